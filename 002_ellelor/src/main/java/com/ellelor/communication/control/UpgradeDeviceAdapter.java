/*
 * Exposes upgrade control to callers by forwarding each call to the controller's identifyIns, and
 * keeps the current mac on the controller. Most operations first check that identifyIns is set; if
 * it is not, they report error 101 "Invalid state." through the controller and do nothing else.
 * Starting an upgrade and querying device info do not run at once. They are wrapped in listener
 * objects and passed to the controller together with action names.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

class UpgradeDeviceAdapter implements UpDeviceControl {
    final UpgradeController controller;

    UpgradeDeviceAdapter(UpgradeController upgradeController) {
        this.controller = upgradeController;
    }

    @Override
    public void setInformation(List list) {
        this.controller.identifyIns.setInfo(list);
    }

    @Override
    public void setData(FirmWare firmWare, List list) {
        if (this.controller.identifyIns != null) {
            this.controller.identifyIns.setFirmWare(firmWare, list);
        } else {
            this.controller.reportError(101, "Invalid state.");
        }
    }

    @Override
    public void startUpgrade() {
        if (this.controller.identifyIns != null) {
            // The update begins only when the controller runs UpdateStartListener; the three
            // action names passed along are the finish, stop and error actions.
            this.controller.startUpgradeCommand(new UpdateStartListener(this), "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
            return;
        }
        this.controller.reportError(101, "Invalid state.");
    }

    @Override
    public void stopUpgrade() {
        if (this.controller.identifyIns != null) {
            this.controller.identifyIns.stopUpdate();
        } else {
            this.controller.reportError(101, "Invalid state.");
        }
    }

    @Override
    public void setCurrentState(boolean isUpgrade) {
        if (this.controller.identifyIns != null) {
            // The state is stored under the controller's deviceMac, which is a different field
            // from the currentMac set by setCurrentMac.
            this.controller.identifyIns.setCurrentState(this.controller.deviceMac, isUpgrade);
        } else {
            this.controller.reportError(101, "Invalid state.");
        }
    }

    @Override
    public void judgeUpgrade(DeviceInfoCallback deviceInfoCallback) {
        if (this.controller.identifyIns != null) {
            this.controller.startInfoCommand(new DeviceInfoQueryListener(this, deviceInfoCallback), "action.up.device.up.info", "action.device.error");
        } else {
            this.controller.reportError(101, "Invalid state.");
        }
    }

    @Override
    public boolean isUpgradeState() {
        // With no identifyIns this returns false rather than reporting an error.
        if (this.controller.identifyIns == null || !this.controller.identifyIns.getCurrentState(this.controller.deviceMac)) {
            return false;
        }
        return true;
    }

    @Override
    public void setCurrentMac(String mac) {
        this.controller.currentMac = mac;
    }

    @Override
    public String getCurrentMac() {
        return this.controller.currentMac;
    }
}
