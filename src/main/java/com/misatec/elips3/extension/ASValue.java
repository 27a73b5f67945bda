package com.misatec.elips3.extension;

/**
 * Holds a native value handle; a new instance holds zero until a call such as ASGetProperty fills
 * it.
 */
public class ASValue {
	private long value;
    public ASValue() { this.value = 0; }
    private ASValue(long value) { this.value = value; }

    public native double toDouble(ASContext ctxt);
}
