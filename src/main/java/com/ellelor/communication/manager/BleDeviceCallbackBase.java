package com.ellelor.communication.manager;

import com.ido.ble.bluetooth.device.BLEDevice;
import com.ido.ble.callback.ConnectCallBack;
import com.ido.ble.callback.ScanCallBack;

/**
 * The scan and link events of the band SDK (AM5), each handed to a method a subclass may
 * override; the defaults do nothing.
 */
abstract class BleDeviceCallbackBase implements ScanCallBack.ICallBack, ConnectCallBack.ICallBack {

    @Override
    public void onFindDevice(BLEDevice device) {
        // Subclasses override onScanFindDevice rather than this method.
        onScanFindDevice(device);
    }

    @Override
    public void onConnectBreak(BLEDevice device) {
        // A broken link is reported through onDisConnect.
        onDisConnect(device);
    }

    public void onScanFindDevice(BLEDevice device) {
    }

    @Override
    public void onScanFinished() {
    }

    @Override
    public void onConnecting(BLEDevice device) {
    }

    @Override
    public void onConnectSuccess(BLEDevice device) {
    }

    @Override
    public void onConnectFailed(BLEDevice device) {
    }

    public void onDisConnect(BLEDevice device) {
    }
}
