/*
 * Every hook is an empty method, so a subclass overrides only the scan, connection and
 * authentication events it needs; BleDeviceManager forwards each of its events to the one instance
 * given to init.
 */
package com.ellelor.communication.manager;

import java.util.Map;

public abstract class BleDeviceCallback {

    public void onLeScan(String mac, String type, int rssi, Map<String, Object> manufactureData) {}

    public void onScanFinished() {}

    public void onScanTimeout() {}

    public void onGattConnectSuccess(String mac, String type) {}

    public void onConnectSuccess(String mac, String type) {}

    public void onConnectFail(String mac, String type) {}

    public void onDisConnected(String mac, String type) {}

    public void onAuthFailed(String mac, String type) {}
}
