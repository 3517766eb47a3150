/*
 * Takes the device information that CheckUpgradeThread requested and passes it on to the upgrade
 * control, together with that thread's mac, type and firmware fields.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;

import org.json.JSONObject;

class UpgradeInfoCallback implements DeviceInfoCallback {
    final CheckUpgradeThread checkThread;

    UpgradeInfoCallback(CheckUpgradeThread checkThread) {
        this.checkThread = checkThread;
    }

    public void setData(JSONObject info) {
        // A null answer counts as a failed query and is reported as error 201, so
        // handleUpgradeInfo only ever receives non-null info.
        if (info == null) {
            this.checkThread.control.notifyError(this.checkThread.mac,
                    this.checkThread.type, 201);// fail to query
        } else {
            this.checkThread.control.handleUpgradeInfo(this.checkThread.mac,
                    this.checkThread.type, info,
                    this.checkThread.firmwareVersion,
                    this.checkThread.firmwareType);
        }
    }
}
