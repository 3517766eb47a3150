/*
 * Reports whether writing the given bytes succeeded or failed.
 */
package com.ellelor.sdk.command;

public interface CommandWriteCallback {
    void onWriteSuccess(byte[] data);
    void onWriteFailure(byte[] data);
}
