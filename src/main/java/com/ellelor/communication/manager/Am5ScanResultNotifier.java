package com.ellelor.communication.manager;

import java.util.List;

/**
 * Delivers one AM5 scan hit to every callback registered for this mac and type, on the manager's
 * handler rather than the BLE scan callback thread.
 */
class Am5ScanResultNotifier implements Runnable {
    final String mac;
    final Am5BleEventListener listener;
    final int rssi;

    Am5ScanResultNotifier(Am5BleEventListener listener, String mac, int rssi) {
        this.listener = listener;
        this.mac = mac;
        this.rssi = rssi;
    }

    @Override // java.lang.Runnable
    public void run() {
        List<iHealthDevicesCallback> callbackList = this.listener.outer.callbackManager.getCallbacklist(this.mac, "AM5");
        for (iHealthDevicesCallback callback : callbackList) {
            // The registry list may hold null slots, so each entry is checked before it is called.
            if (callback != null) {
                callback.onScanDevice(this.mac, "AM5", this.rssi, null);
            }
        }
    }
}
