/*
 * Receives BleScanner results: each device found, then a finish or a timeout.
 */
package com.ellelor.sdk.ble.callback;

public interface BleScanCallback {
    void onLeScan(String mac, String deviceType, int rssi, byte[] scanRecord);
    void onScanFinished();
    void onScanTimeout();
}
