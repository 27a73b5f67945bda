/*
 * Holds a long field, zero after the public constructor and set only by the private one; each
 * array operation is a native call taking an ASContext.
 */
package com.misatec.elips3.extension;

public class ASArray {
	private long array;
    public ASArray() { this.array = 0; }
    private ASArray(long array) { this.array = array; }
    public  static native int ASCreateArray(ASContext ctxt,int len, ASArray value);
    public native int ASArrayLength(ASContext ctxt);
    public native ASValue ASArrayGet(ASContext ctxt,int index);
    public native int ASArraySet(ASContext ctxt,int index, ASValue value);
}
