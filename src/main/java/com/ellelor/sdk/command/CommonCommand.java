/*
 * Supplies a device key as bytes and a one-byte device id.
 */
package com.ellelor.sdk.command;

public interface CommonCommand {

    byte[] getDeviceKey();

    byte getDeviceId();
}
