/*
 * Receives data from a device as a MAC, a key and a value string.
 */
package com.ellelor.sdk.command;

public interface CommandCallback {
    void onReceive(String deviceMac, String key, String data);
}
