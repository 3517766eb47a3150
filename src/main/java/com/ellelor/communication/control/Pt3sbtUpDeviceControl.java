/*
 * Upgrade handler tied to one Pt3sbtControl. Every step is delegated to the owner's insSet. The
 * two device exchanges, the information query and the upgrade start, are queued on the owner's
 * command cache; stopping is sent directly. The upgrading state is kept by insSet keyed by the
 * owner's current mac, so setCurrentMac changes which device's state later calls read and write.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.Arrays;
import java.util.List;

/**
 * Pt3sbt设备的固件升级控制
 */
class Pt3sbtUpDeviceControl implements UpDeviceControl {
    final Pt3sbtControl control;


    Pt3sbtUpDeviceControl(Pt3sbtControl mControl) {
        this.control = mControl;
    }

    public void setInformation(List<Byte> firmWareValue) {
        this.control.insSet.setInfo(firmWareValue);
    }

    /* 设置固件数据 */
    public void setData(FirmWare updatePackage, List<byte[]> fileDatas) {
        this.control.insSet.setFirmWare(updatePackage, fileDatas);
    }

    /**
     * 设置当前mac地址
     */
    public void setCurrentMac(String mac) {
        // This writes the owner's field itself, so the owner's later disconnect and error reports
        // use this address too. The cache keeps the address it was created with.
        control.mac = mac;

    }

    /**
     * 获取当前mac地址
     */
    public String getCurrentMac() {
        return control.mac;
    }

    /**
     * 开始升级
     */
    public void startUpgrade() {
        // There is no time limit (-1). The start request ends on a finish, stop or device-error
        // action, or "error_number".
        control.commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up",
                "action.up.device.stop.up", "action.device.error",
                "error_number"), -1L,
                new StartUpgradeListener(this));

    }

    /**
     * 停止升级
     */
    public void stopUpgrade() {
        // Stopping is not queued; it goes straight to insSet.
        this.control.insSet.stopUpdate();

    }

    /**
     * 设置升级的状态
     */
    public void setCurrentState(boolean state) {
        this.control.insSet.setCurrentState(control.mac, state);

    }

    /**
     * 查询是否需要升级
     */
    public void judgeUpgrade(DeviceInfoCallback callback) {

        // The query uses the 4500 limit. The answer reaches callback through
        // insSet.queryInformation when QueryInfoListener runs.
        control.commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error", "error_number"), 4500L, new QueryInfoListener(this, callback));

    }

    /**
     * 是否在升级状态
     */
    public boolean isUpgradeState() {
        // This returns false when the owner's insSet has been released, as well as when no upgrade
        // is recorded for the current mac.
        if (this.control.insSet != null
                && this.control.insSet.getCurrentState(control.mac)) {
            return true;
        }
        return false;
    }

    /**
     * The cache holds this listener; startUpdate is called only when the cache runs it.
     */
    static class StartUpgradeListener implements CommandCacheInterface {
        final Pt3sbtUpDeviceControl upDeviceControl;

        StartUpgradeListener(Pt3sbtUpDeviceControl upDeviceControl) {
            this.upDeviceControl = upDeviceControl;
        }

        @Override
        public void commandListener() {
            this.upDeviceControl.control.insSet.startUpdate();
        }


    }
}
