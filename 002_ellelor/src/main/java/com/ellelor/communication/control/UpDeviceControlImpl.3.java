package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.Arrays;
import java.util.List;

/**
 * Upgrade facade over an Hs2sProControl; it reads the control's package-visible insSet,
 * commandCacheControl and mac directly.
 */
class UpDeviceControlImpl implements UpDeviceControl {
    final Hs2sProControl control;

    UpDeviceControlImpl(Hs2sProControl control) {
        this.control = control;
    }

    /**
     * Set upgrade information
     *
     * @param info
     */

    @Override
    public void setInformation(List info) {
        control.insSet.setInfo(info);
    }

    /**
     * Set the firmware
     *
     * @param data
     * @param listData
     */

    @Override
    public void setData(FirmWare data, List listData) {
        control.insSet.setFirmWare(data, listData);
    }

    /**
     * start upgrade
     */

    @Override
    public void startUpgrade() {
        // A -1 timeout is passed so the upgrade command gets no 4500 ms limit; it is held until
        // finish, stop or an error action arrives.
        control.commandCacheControl.commandExecuteInsSet(Arrays.asList(
                "action.up.device.finish.up", "action.up.device.stop.up",
                "action.device.error", "error_bp")
                , -1L, new StartUpgradeCallback(this));

    }

    /**
     * stop upgrade
     */
    @Override
    public void stopUpgrade() {
        // Sent straight to the instruction set, not queued, so it is not held behind a pending
        // startUpgrade.
        control.insSet.stopUpdate();
    }

    /**
     * Set the upgrade state
     *
     * @param upState
     */

    @Override
    public void setCurrentState(boolean upState) {
        control.insSet.setCurrentState(control.mac, upState);
    }

    /**
     * Judge the upgrade
     *
     * @param callback
     */

    @Override
    public void judgeUpgrade(DeviceInfoCallback callback) {

        // Ends on the upgrade info reply or a device error, within 4500 ms.
        control.commandCacheControl.commandExecuteInsSet(Arrays.asList(
                "action.up.device.up.info",
                "action.device.error")
                , 4500L, new JudgeUpgradeCallback(this, callback));
    }

    @Override
    public boolean isUpgradeState() {
        // Returns false when no instruction set exists, without querying the state.
        if (null != control.insSet && control.insSet.getCurrentState(control.mac)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the current mac
     *
     * @param mac
     */

    @Override
    public void setCurrentMac(String mac) {
        control.mac = mac;
    }

    /**
     * Get the current mac
     *
     * @return
     */

    @Override
    public String getCurrentMac() {
        return control.mac;
    }
}
