/*
 * Cache listener that Pt3sbtUpDeviceControl.judgeUpgrade queues. When it runs, it asks the owning
 * control's current insSet for device information and hands the answer to the given
 * DeviceInfoCallback.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;

class QueryInfoListener implements CommandCacheInterface {
    final Pt3sbtUpDeviceControl upDeviceControl;
    final DeviceInfoCallback callback;

    QueryInfoListener(Pt3sbtUpDeviceControl upDeviceControl, DeviceInfoCallback callback) {
        this.upDeviceControl = upDeviceControl;
        this.callback = callback;
    }

    @Override
    public void commandListener() {
        upDeviceControl.control.insSet.queryInformation(callback);
    }
}
