package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;

/**
 * Holds the caller's callback until the cache runs the query, then passes it to queryInformation.
 */
class JudgeUpgradeCallback implements CommandCacheInterface {

    final UpDeviceControlImpl impl;
    final DeviceInfoCallback callback;

    JudgeUpgradeCallback(UpDeviceControlImpl upDeviceControlImpl, DeviceInfoCallback callback) {
        impl = upDeviceControlImpl;
        this.callback = callback;
    }

    @Override
    public void commandListener() {
        // The query result is delivered to the stored callback.
        impl.control.insSet.queryInformation(callback);
    }
}
