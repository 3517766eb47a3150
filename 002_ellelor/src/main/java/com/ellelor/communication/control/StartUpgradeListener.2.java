package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;

/**
 * Run by the command cache when its turn comes, so startUpdate is sent only after the commands
 * queued before it.
 */
class StartUpgradeListener implements CommandCacheInterface {
    final Pt3sbtUpDeviceControl upDeviceControl;

    StartUpgradeListener(Pt3sbtUpDeviceControl upDeviceControl) {
        this.upDeviceControl = upDeviceControl;
    }

    @Override
    public void commandListener() {
        this.upDeviceControl.control.insSet.startUpdate();
    }


}
