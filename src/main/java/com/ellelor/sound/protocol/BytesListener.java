/*
 * Callback that receives each complete message as a byte array.
 */
package com.ellelor.sound.protocol;

public interface BytesListener
{
    void msgBytes(byte[] bytes);
}
