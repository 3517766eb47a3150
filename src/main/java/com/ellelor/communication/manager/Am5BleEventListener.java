/*
 * Turns connection and scan events from the ido BLE library into the manager's AM5 callbacks. Scan
 * hits with one of two device names are posted to the manager's handler as Am5ScanResultNotifier
 * runs, and a connect success creates an Am5Control and records the mac in controls and
 * connectedDevices. Each connection event first calls the base class, then sends a numeric state
 * code through both onDeviceConnectionStateChange overloads of every callback registered for the
 * mac and "AM5". A device connecting or connected with no registered callback is disconnected at
 * once, and failures and disconnects end in releaseDevice.
 */
package com.ellelor.communication.manager;

import com.ido.ble.bluetooth.device.BLEDevice;
import com.ellelor.communication.control.Am5Control;
import com.ellelor.communication.utils.Log;

import java.util.List;

class Am5BleEventListener extends BleDeviceCallbackBase {
    final iHealthDevicesManager outer;

    Am5BleEventListener(iHealthDevicesManager manager) {
        this.outer = manager;
    }

    @Override
    public void onScanFindDevice(BLEDevice device) {
        String mac = device.mDeviceAddress.replace(":", "");
        // Only these device names are reported as AM5
        if ("ID130Plus Color HR".equals(device.mDeviceName) || "ID130S".equals(device.mDeviceName)) {
            int rssi = device.mRssi;
            Log.d(iHealthDevicesManager.TAG, "onScanFindDevice ---> type: AM5 mac: " + mac);
            // Notification is posted to the manager's handler, so scan results arrive at callbacks
            // on the main thread, after this callback returns.
            this.outer.handler.post(new Am5ScanResultNotifier(this, mac, rssi));
        }
    }

    @Override
    public void onScanFinished() {
        // Super runs first; afterwards a scan waiting in pendingScanRunnable, if any, is posted to
        // the handler so it begins once this scan has ended.
        super.onScanFinished();
        if (this.outer.pendingScanRunnable != null) {
            this.outer.handler.post(this.outer.pendingScanRunnable);
        }
    }

    @Override
    public void onConnectSuccess(BLEDevice device) {
        super.onConnectSuccess(device);
        Log.d(iHealthDevicesManager.TAG, "onConnectSuccess ---> mac: " + device.mDeviceAddress);
        // The control and the connectedDevices entry are stored before the callback check, so they
        // exist even when the device is disconnected just after.
        this.outer.controls.put(device.mDeviceAddress.replace(":", ""), new Am5Control(this.outer.context, device.mDeviceAddress.replace(":", ""), "AM5", this.outer.getInsCallback()));
        this.outer.connectedDevices.put(device.mDeviceAddress.replace(":", ""), "AM5");
        List<iHealthDevicesCallback> callbackList = this.outer.callbackManager.getCallbacklist(device.mDeviceAddress.replace(":", ""), "AM5");
        // Each non-null callback gets state code 1 twice, once per overload; with no callbacks for
        // this mac the device is disconnected instead.
        if (callbackList.size() > 0) {
            for (iHealthDevicesCallback callback : callbackList) {
                if (callback != null) {
                    callback.onDeviceConnectionStateChange(device.mDeviceAddress.replace(":", ""), "AM5", 1, 0);
                    callback.onDeviceConnectionStateChange(device.mDeviceAddress.replace(":", ""), "AM5", 1, 0, null);
                }
            }
            return;
        }
        iHealthDevicesManager.getInstance().disconnectDevice(device.mDeviceAddress.replace(":", ""), "AM5");
    }

    @Override
    public void onConnecting(BLEDevice device) {
        super.onConnecting(device);
        // Only this handler checks device for null; a null device is passed to super and otherwise
        // ignored.
        if (device != null) {
            List<iHealthDevicesCallback> callbackList = this.outer.callbackManager.getCallbacklist(device.mDeviceAddress.replace(":", ""), "AM5");
            // A connect attempt nobody listens for is cut off here, before any state is recorded
            // for it.
            if (callbackList.size() <= 0) {
                iHealthDevicesManager.getInstance().disconnectDevice(device.mDeviceAddress.replace(":", ""), "AM5");
                return;
            }
            for (iHealthDevicesCallback callback : callbackList) {
                if (callback != null) {
                    callback.onDeviceConnectionStateChange(device.mDeviceAddress.replace(":", ""), "AM5", 0, 0);
                    callback.onDeviceConnectionStateChange(device.mDeviceAddress.replace(":", ""), "AM5", 0, 0, null);
                }
            }
        }
    }

    @Override
    public void onConnectFailed(BLEDevice device) {
        super.onConnectFailed(device);
        Log.d(iHealthDevicesManager.TAG, "onConnectFailed ---> mac: " + device.mDeviceAddress);
        List<iHealthDevicesCallback> callbackList = this.outer.callbackManager.getCallbacklist(device.mDeviceAddress.replace(":", ""), "AM5");
        // With no registered callbacks the method returns before releaseDevice, so the manager's
        // records for the mac stay as they are.
        if (callbackList.size() <= 0) {
            return;
        }
        for (iHealthDevicesCallback callback : callbackList) {
            if (callback != null) {
                callback.onDeviceConnectionStateChange(device.mDeviceAddress.replace(":", ""), "AM5", 3, 0);
                callback.onDeviceConnectionStateChange(device.mDeviceAddress.replace(":", ""), "AM5", 3, 0, null);
            }
        }
        // An empty mac skips releaseDevice, though the callbacks have already been told.
        if (device.mDeviceAddress.replace(":", "").isEmpty()) {
            return;
        }
        this.outer.releaseDevice(device.mDeviceAddress.replace(":", ""), "AM5");
    }

    @Override
    public void onDisConnect(BLEDevice device) {
        super.onDisConnect(device);
        Log.d(iHealthDevicesManager.TAG, "onDisConnect ---> mac: " + device.mDeviceAddress);
        String mac = device.mDeviceAddress.replace(":", "");
        List<iHealthDevicesCallback> callbackList = this.outer.callbackManager.getCallbacklist(mac, "AM5");
        if (callbackList.size() <= 0) {
            return;
        }
        for (iHealthDevicesCallback callback : callbackList) {
            if (callback != null) {
                callback.onDeviceConnectionStateChange(mac, "AM5", 2, 0);
                callback.onDeviceConnectionStateChange(mac, "AM5", 2, 0, null);
            }
        }
        if (mac.isEmpty()) {
            return;
        }
        // The control is destroyed before releaseDevice; the cast expects the entry for this mac
        // to be the Am5Control that onConnectSuccess stored.
        Am5Control ctrl = (Am5Control) this.outer.controls.get(mac);
        if (ctrl != null) {
            ctrl.destroy();
        }
        this.outer.releaseDevice(mac, "AM5");
    }
}
