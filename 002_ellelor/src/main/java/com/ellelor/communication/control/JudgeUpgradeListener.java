package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;

/**
 * Queued action for judgeUpgrade; holds the caller's callback until the cache dispatches the
 * query, and the result goes to that callback.
 */
class JudgeUpgradeListener implements CommandCacheInterface {
    final UpDeviceControlImpl upDeviceControlImpl;
    final DeviceInfoCallback  callback;

    JudgeUpgradeListener(UpDeviceControlImpl upDeviceControlImpl, DeviceInfoCallback deviceInfoCallback) {
        this.upDeviceControlImpl = upDeviceControlImpl;
        this.callback = deviceInfoCallback;
    }

    @Override
    public void commandListener() {
        upDeviceControlImpl.bg1sControl.insSet.queryInformation(callback);
    }
}
