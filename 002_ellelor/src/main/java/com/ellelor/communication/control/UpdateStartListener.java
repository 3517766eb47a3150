/*
 * Deferred command, created by the adapter's startUpgrade, that tells the controller's identifyIns
 * to start the update once the command cache runs it.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;

class UpdateStartListener implements CommandCacheInterface {
    final UpgradeDeviceAdapter adapter;

    UpdateStartListener(UpgradeDeviceAdapter upgradeDeviceAdapter) {
        this.adapter = upgradeDeviceAdapter;
    }

    @Override
    public void commandListener() {
        this.adapter.controller.identifyIns.startUpdate();
    }
}
