package com.ellelor.communication.manager;

import android.content.Context;

import com.ido.ble.BLEManager;
import com.ido.ble.bluetooth.device.BLEDevice;
import com.ido.ble.callback.ScanCallBack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for and connects AM5 bands through the band SDK; its scan and link events go to the
 * callback given to init. The bands a scan found are kept, by mac without colons, for
 * connectDevice.
 */
public class AM5Manager {

    private static final AM5Manager INSTANCE = new AM5Manager();

    private final Map<String, BLEDevice> foundDevices = new ConcurrentHashMap<>();
    private BleDeviceCallbackBase callback;

    private final ScanCallBack.ICallBack scanCallBack = new ScanCallBack.ICallBack() {
        @Override
        public void onFindDevice(BLEDevice device) {
            // Keyed without colons, so connectDevice expects a mac in that form. A band seen again
            // replaces its earlier entry.
            foundDevices.put(device.mDeviceAddress.replace(":", ""), device);
            callback.onFindDevice(device);
        }

        @Override
        public void onScanFinished() {
            callback.onScanFinished();
        }
    };

    public static AM5Manager getInstance() {
        return INSTANCE;
    }

    private AM5Manager() {
    }

    void init(Context context, BleDeviceCallbackBase callback) {
        // On a later init the old registrations are removed first, so events reach only the new
        // callback.
        if (this.callback != null) {
            BLEManager.unregisterScanCallBack(scanCallBack);
            BLEManager.unregisterConnectCallBack(this.callback);
        }
        this.callback = callback;
        BLEManager.init(context);
        BLEManager.registerScanCallBack(scanCallBack);
        // The same object takes link events, as BleDeviceCallbackBase implements both interfaces.
        BLEManager.registerConnectCallBack(callback);
    }

    public void startScanDevice() {
        BLEManager.startScanDevices();
    }

    public void stopScanDevice() {
        BLEManager.stopScanDevices();
    }

    /**
     * Connects a band found by the scan; false when no scan found this mac.
     */
    public boolean connectDevice(String mac) {
        // foundDevices is never cleared here, so a band from any earlier scan can still be
        // connected.
        BLEDevice device = foundDevices.get(mac);
        if (device == null) {
            return false;
        }
        BLEManager.connect(device);
        return true;
    }
}
