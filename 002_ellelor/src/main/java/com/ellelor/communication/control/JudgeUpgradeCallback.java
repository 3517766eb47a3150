package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;

/**
 * Queued command that asks the identifier for upgrade information. The result is delivered to the
 * callback given by the caller.
 */
class JudgeUpgradeCallback implements CommandCacheInterface {
    final DeviceInfoCallback callback;
    final Bp5sUpgradeControl upgradeControl;

    JudgeUpgradeCallback(Bp5sUpgradeControl upgradeControl, DeviceInfoCallback callback) {
        this.upgradeControl = upgradeControl;
        this.callback = callback;
    }

    @Override
    public void commandListener() {
        upgradeControl.control.identifier.queryInformation(callback);
    }
}
