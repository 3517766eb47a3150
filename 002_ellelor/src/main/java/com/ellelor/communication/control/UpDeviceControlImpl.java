package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.Arrays;
import java.util.List;

/**
 * Upgrade operations for a Bg1sControl, reaching into its package-visible insSet,
 * commandCacheControl and mac fields.
 */
class UpDeviceControlImpl implements UpDeviceControl {

    final Bg1sControl bg1sControl;

    UpDeviceControlImpl(Bg1sControl bg1sControl) {
        this.bg1sControl = bg1sControl;
    }

    @Override
    public void setInformation(List infoList) {
        // Unlike isUpgradeState, these calls do not null-check insSet.
        bg1sControl.insSet.setInfo(infoList);
    }

    @Override
    public void setData(FirmWare firmWare, List infoList) {
        bg1sControl.insSet.setFirmWare(firmWare, infoList);
    }

    @Override
    public void startUpgrade() {
        // A timeout of -1 is passed, unlike the fixed timeouts of the other commands, so this
        // command waits on finish, stop or error actions.
        bg1sControl.commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up",
                "action.up.device.stop.up", "action.device.error", "error_num"), -1L, new StartUpgradeListener(this));
    }

    @Override
    public void stopUpgrade() {
        bg1sControl.insSet.stopUpdate();
    }

    @Override
    public void setCurrentState(boolean isUpdate) {
        bg1sControl.insSet.setCurrentState(bg1sControl.mac, isUpdate);
    }

    @Override
    public void judgeUpgrade(DeviceInfoCallback deviceInfoCallback) {
        // Upgrade info is awaited for up to 4500 ms, slightly longer than ordinary commands.
        bg1sControl.commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.up.info",
                        "action.device.error", "error_num"), 4500L,
                new JudgeUpgradeListener(this, deviceInfoCallback));
    }

    @Override
    public boolean isUpgradeState() {
        if (bg1sControl.insSet != null && bg1sControl.insSet.getCurrentState(bg1sControl.mac)) {
            return true;
        }
        return false;
    }

    @Override
    public void setCurrentMac(String macAddress) {
        // Rewrites the mac on the owning control, which later disconnects and state checks use.
        bg1sControl.mac = macAddress;
    }

    @Override
    public String getCurrentMac() {
        return bg1sControl.mac;
    }

}
