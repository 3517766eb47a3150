package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

/**
 * Upgrade operations for an ECG3USBControl; every call goes through the owner's insSet and reports
 * error 500 if that is missing.
 */
class UpDeviceControlImpl implements UpDeviceControl {
    final ECG3USBControl owner;
    private String currentMac;

    UpDeviceControlImpl(ECG3USBControl owner) {
        this.owner = owner;
    }

    /**
     * Passed on directly without queuing, so it takes effect at once even if a queued command is
     * still running.
     */
    public void setInformation(List info) {
        if (this.owner.insSet != null) {
            this.owner.insSet.setInfo((List) info);
        } else {
            this.owner.notifyError(500, "Invalid state.");
        }
    }

    public void setData(FirmWare firmWare, List list) {
        if (this.owner.insSet != null) {
            this.owner.insSet.setFirmWare(firmWare, (List) list);
        } else {
            this.owner.notifyError(500, "Invalid state.");
        }
    }

    public void startUpgrade() {
        if (this.owner.insSet != null) {
            // The upgrade command is finished by finish, stop or device-error actions, with the
            // owner's 4500 ms timeout on "action.up.device.finish.up".
            this.owner.executeCommand(new StartUpdateCommand(this), "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
        } else {
            this.owner.notifyError(500, "Invalid state.");
        }
    }

    public void stopUpgrade() {
        if (this.owner.insSet != null) {
            // Stopping is not queued so it can interrupt an upgrade that is still occupying the
            // command cache.
            this.owner.insSet.stopUpdate();
        } else {
            this.owner.notifyError(500, "Invalid state.");
        }
    }

    public void setCurrentState(boolean isUpgrade) {
        if (this.owner.insSet != null) {
            this.owner.insSet.setCurrentState(this.owner.mac, isUpgrade);
        } else {
            this.owner.notifyError(500, "Invalid state.");
        }
    }

    public void judgeUpgrade(DeviceInfoCallback deviceInfoCallback) {
        if (this.owner.insSet != null) {
            this.owner.executeCommand(new QueryInfoCommand(this, deviceInfoCallback), "action.up.device.up.info", "action.device.error");
        } else {
            this.owner.notifyError(500, "Invalid state.");
        }
    }

    public boolean isUpgradeState() {
        // With no insSet this reports false rather than raising an error.
        if (this.owner.insSet == null || !this.owner.insSet.getCurrentState(this.owner.mac)) {
            return false;
        }
        return true;
    }

    /**
     * Stored only here; none of the other methods shown read it.
     */
    public void setCurrentMac(String currentMac) {
        this.currentMac = currentMac;
    }

    public String getCurrentMac() {
        return this.currentMac;
    }
}
