/*
 * Listener for connection lifecycle events; every method receives the device's MAC and device type
 * strings.
 */
package com.ellelor.sdk.ble.callback;

public interface BleConnectCallback {
    void onGattConnectSuccess(String mac,String deviceType);
    void onConnectSuccess(String mac,String deviceType);
    void onConnectFail(String mac,String deviceType);
    void onDisConnected(String mac, String deviceType);
    void onAuthFailed(String mac,String deviceType);
}
