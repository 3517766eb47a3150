package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;

/**
 * Queued command that asks the device for upgrade information and hands the result to the given
 * callback when the cache runs it.
 */
class QueryInfoCommand implements CommandCacheInterface {
    final DeviceInfoCallback deviceInfoCallback;
    final UpDeviceControlImpl impl;

    QueryInfoCommand(UpDeviceControlImpl impl, DeviceInfoCallback deviceInfoCallback) {
        this.impl = impl;
        this.deviceInfoCallback = deviceInfoCallback;
    }

    public void commandListener() {
        // The callback is kept in the command, so each query reports to the callback it was
        // created with.
        this.impl.owner.insSet.queryInformation(this.deviceInfoCallback);
    }
}
