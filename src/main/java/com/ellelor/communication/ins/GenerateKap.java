/*
 * Loads a native library when the class is first initialised and declares its native entry points;
 * getKa and getDataFromByteArray pass their arguments straight to getKey and processSampleDataByte
 * and return the native results unchanged.
 */
package com.ellelor.communication.ins;

public class GenerateKap {

    static {
        System.loadLibrary("iHealth");
    }
    public native byte[] getKey(String name);
    public static native String decrypt(byte[] sampleByte);
    public native double processSampleDataByte(byte[] sampleByte, int size);

    public GenerateKap() {

    }

    public byte[] getKa(String name) {
        return getKey(name);
    }

    public double getDataFromByteArray(byte[] ByteData, int size) {
        double ret ;

        ret = processSampleDataByte( ByteData,size );
        return ret;
    }



}
