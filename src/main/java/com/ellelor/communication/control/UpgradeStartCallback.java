/*
 * Starts the firmware upgrade when the command cache runs it, by calling startUpdate on the
 * identify object of the Bp5sControl behind the given upgrade control.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;

class UpgradeStartCallback implements CommandCacheInterface {
    final Bp5sUpgradeControl upgradeControl;

    UpgradeStartCallback(Bp5sUpgradeControl upgradeControl) {
        this.upgradeControl = upgradeControl;
    }

    @Override
    public void commandListener() {
        upgradeControl.control.identifier.startUpdate();
    }
}
