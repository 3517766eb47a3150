/*
 * Implements the upgrade interface for a Bp5sControl by forwarding to the identify object it
 * shares with that control's instruction set. Starting an upgrade and querying upgrade information
 * are queued on the control's command cache, and the work runs in UpgradeStartCallback and
 * JudgeUpgradeCallback when the cache calls them. Stopping and state changes call the identify
 * object directly, and the current upgrade mac lives in the control's currentMac field.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.Arrays;
import java.util.List;

class Bp5sUpgradeControl implements UpDeviceControl {
    final Bp5sControl control;

    Bp5sUpgradeControl(Bp5sControl control) {
        this.control = control;
    }

    @Override
    public void setInformation(List info) {
        control.identifier.setInfo(info);
    }

    @Override
    public void setData(FirmWare fw, List info) {
        control.identifier.setFirmWare(fw, info);
    }

    @Override
    public void startUpgrade() {
        // Waits on finish, stop and error actions with -1 as the timeout value; the upgrade itself
        // begins in UpgradeStartCallback.
        control.commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up", "action.up.device.stop.up", "action.device.error", "error_bp"), -1, new UpgradeStartCallback(this));
    }

    @Override
    public void stopUpgrade() {
        control.identifier.stopUpdate();
    }

    @Override
    public void setCurrentState(boolean isUpdate) {
        control.identifier.setCurrentState(control.deviceMac, isUpdate);
    }

    @Override
    public void judgeUpgrade(final DeviceInfoCallback info) {
        // Waits on the upgrade-info or device-error action with 4500; the query runs in
        // JudgeUpgradeCallback and reports through the caller's DeviceInfoCallback.
        control.commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error"), 4500, new JudgeUpgradeCallback(this, info));
    }

    @Override
    public boolean isUpgradeState() {
        // After the control is destroyed insSet is null, so this returns false whatever state the
        // identify object holds.
        if (control.insSet != null && control.identifier.getCurrentState(control.deviceMac))
            return true;
        return false;
    }

    /**
     * 设置当前升级设备的mac
     */
    @Override
    public void setCurrentMac(String mac) {
        control.currentMac = mac;
    }

    /**
     * 获取当前升级配置的mac
     */
    @Override
    public String getCurrentMac() {
        return control.currentMac;
    }

    /**
     * Keeps the upgrade control and the caller's callback until the cache dispatches the query.
     */
    static class JudgeUpgradeCallback implements CommandCacheInterface {
        final DeviceInfoCallback callback;
        final Bp5sUpgradeControl upgradeControl;

        JudgeUpgradeCallback(Bp5sUpgradeControl upgradeControl, DeviceInfoCallback callback) {
            this.upgradeControl = upgradeControl;
            this.callback = callback;
        }

        @Override
        public void commandListener() {
            upgradeControl.control.identifier.queryInformation(callback);
        }
    }
}
