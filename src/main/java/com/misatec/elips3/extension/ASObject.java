/*
 * Keeps a long field, zero from the public constructor or given to the private one; object
 * creation, calls and property access are native.
 */
package com.misatec.elips3.extension;

public class ASObject {
	private long object;
    public ASObject() { this.object = 0; }
    private ASObject(long object) { this.object = object; }

    public static native int ASCreateObject(ASContext ctxt, String classPath, int numArgs, ASValue args[], ASObject object);

    public native int ASCall(ASContext ctxt, int numArgs, ASValue args[], ASValue result);
    public native int ASCallProperty(ASContext ctxt, String propName, int numArgs, ASValue args[], ASValue result);

    /**
     * MyAlarmImpl reads the fresh ASValue passed here afterwards, so the property value comes back
     * through that argument.
     */
    public native int ASGetProperty(ASContext ctxt, String propName, ASValue result);
    public native int ASSetProperty(ASContext ctxt, String propName, ASValue result);
}
