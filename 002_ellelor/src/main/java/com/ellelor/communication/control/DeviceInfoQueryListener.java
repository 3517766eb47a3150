/*
 * Deferred command that, when the command cache calls commandListener, asks the controller's
 * identifyIns to query device information and hand the result to the stored callback; judgeUpgrade
 * creates it.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;

class DeviceInfoQueryListener implements CommandCacheInterface {
    final DeviceInfoCallback callback;
    final UpgradeDeviceAdapter adapter;

    DeviceInfoQueryListener(UpgradeDeviceAdapter upgradeDeviceAdapter, DeviceInfoCallback deviceInfoCallback) {
        this.adapter = upgradeDeviceAdapter;
        this.callback = deviceInfoCallback;
    }

    @Override
    public void commandListener() {
        this.adapter.controller.identifyIns.queryInformation(this.callback);
    }
}
