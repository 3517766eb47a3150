package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;

/**
 * Queued action for startUpgrade: runs only when the command cache dispatches it.
 */
class StartUpgradeListener implements CommandCacheInterface {
    final UpDeviceControlImpl upDeviceControlImpl;

    StartUpgradeListener(UpDeviceControlImpl upDeviceControlImpl) {
        this.upDeviceControlImpl = upDeviceControlImpl;
    }

    @Override
    public void commandListener() {
        upDeviceControlImpl.bg1sControl.insSet.startUpdate();
    }
}
