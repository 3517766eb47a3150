/*
 * Runs one upgrade check for a device off the calling thread. It fetches the device's upgrade
 * handler from UpgradeControl and reports error 100 when there is none. If the device is not
 * already upgrading, it marks it as upgrading and asks it for upgrade information, which comes
 * back through UpgradeInfoCallback.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.utils.Log;

class CheckUpgradeThread extends Thread {
    /**
     * These fields are read later by UpgradeInfoCallback when the device answers.
     */
    final UpgradeControl control;
    final String mac;
    final String type;
    final String firmwareVersion;
    final String firmwareType;

    CheckUpgradeThread(UpgradeControl control, String mac, String type,
                       String firmwareVersion, String firmwareType) {
        this.control = control;
        this.mac = mac;
        this.type = type;
        this.firmwareVersion = firmwareVersion;
        this.firmwareType = firmwareType;
    }

    public void run() {
        UpDeviceControl mUpDeviceControl = this.control
                .getUpDeviceControl(this.mac, this.type);
        if (mUpDeviceControl == null) {
            Log.w("UpgradeControl", "mUpDeviceControl is null for mac = "
                    + this.mac + "   type = " + this.type);
            this.control.notifyError(this.mac, this.type, 100);
            // error
        } else if (!mUpDeviceControl.isUpgradeState()) {// Not upgrading state
            // The state is set before the query, so a second check on the same device sees the
            // upgrading state and returns silently without an error.
            mUpDeviceControl.setCurrentState(true);

            // Query whether an upgrade is needed
            mUpDeviceControl.judgeUpgrade(new UpgradeInfoCallback(this));
        }
    }
}
