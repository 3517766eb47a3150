/*
 * Wraps two native methods from the iHealth library, which is loaded when the class is
 * initialized, behind public methods that pass arguments and results through unchanged.
 */
package com.ellelor.communication.ins;

public class GenerateKap {

	static{
		System.loadLibrary("iHealth");
	}
    public native double processSampleDataByte(byte[] dataIn, int length);
    public native byte[] getKey(String str);       //Key

    public byte[] getKa(String str) {
        return getKey(str);
    }

    public double getDataFromByteArray(byte[] dataIn, int length) {
        return processSampleDataByte(dataIn, length);
    }
}
