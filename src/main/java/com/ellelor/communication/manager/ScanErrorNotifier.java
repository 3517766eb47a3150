/*
 * Carries one scan error, its reason text and latency, and when run logs it and passes it to every
 * non-null callback in the manager's full callback list, not only those registered for one device.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.Log;

import java.util.List;

class ScanErrorNotifier implements Runnable {
    final long latency;
    final iHealthDevicesManager manager;
    final String reason;

    ScanErrorNotifier(iHealthDevicesManager manager, String reason, long latency) {
        this.manager = manager;
        this.reason = reason;
        this.latency = latency;
    }

    @Override // java.lang.Runnable
    public void run() {
        List<iHealthDevicesCallback> callbackList = this.manager.callbackManager.getCallbacklist_All();
        Log.p(iHealthDevicesManager.TAG, Log.Level.INFO, "onScanError", this.reason, Long.valueOf(this.latency));
        for (iHealthDevicesCallback callback : callbackList) {
            if (callback != null) {
                callback.onScanError(this.reason, this.latency);
            }
        }
    }
}
