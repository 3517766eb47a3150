package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;

/**
 * Queued by startUpgrade; it runs only when the command cache reaches the upgrade command.
 */
class StartUpgradeCallback implements CommandCacheInterface {
    final UpDeviceControlImpl impl;

    StartUpgradeCallback(UpDeviceControlImpl upDeviceControlImpl) {
        impl = upDeviceControlImpl;
    }

    @Override
    public void commandListener() {
        impl.control.insSet.startUpdate();
    }
}
