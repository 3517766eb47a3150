/*
 * Hands the device-info JSON produced by an upgrade check to the manager, together with that
 * check's mac and type.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.ins.DeviceInfoCallback;

import org.json.JSONObject;

class DeviceInfoForwarder
 implements DeviceInfoCallback
{

    final UpgradeCheckThread outer;

    DeviceInfoForwarder(UpgradeCheckThread b1)
    {
        super();
        outer = b1;
    }

    @Override
    public void setData(JSONObject jsonobject)
    {
        outer.manager.handleDeviceInfo(outer.mac, outer.type, jsonobject);
    }
}
