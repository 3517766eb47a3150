package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;

/**
 * Queued command that starts the firmware upgrade on the owning control's instruction set when the
 * cache runs it.
 */
class StartUpdateCommand implements CommandCacheInterface {
    final UpDeviceControlImpl impl;

    StartUpdateCommand(UpDeviceControlImpl impl) {
        this.impl = impl;
    }

    public void commandListener() {
        this.impl.owner.insSet.startUpdate();
    }
}
