/*
 * Wraps one BG1S device connection behind DeviceControl. The constructor builds a Bg1sInsSet,
 * which issues the device commands, and a CommandCacheControl that it registers with the manager
 * under the mac. Each public command is handed to commandCacheControl.commandExecuteInsSet with a
 * list of action names and a timeout. The matching insSet call runs later, inside the listener.
 * The nested UpDeviceControlImpl offers firmware-upgrade operations that share the same insSet,
 * command cache and mac field, so setCurrentMac also changes the address that disconnect and
 * getIDPS use.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.Bg1sInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.Arrays;
import java.util.List;

public class Bg1sControl implements DeviceControl {
    String mac;
    /**
     * Built with this before the constructor body runs. The impl only stores the reference and
     * reads insSet and commandCacheControl later, when its methods are called.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControlImpl(this);
    Bg1sInsSet insSet;
    CommandCacheControl commandCacheControl;
    private Context context;
    private final String deviceType;
    private BaseComm baseComm;
    private InsCallback insCallback;
    public Bg1sControl(Context context, final BaseComm comm, String userName,
                       String mac, String deviceType, InsCallback insCallback, BaseCommCallback mBaseCommCallback) {
        this.deviceType = deviceType;
        this.context = context;
        baseComm=comm;
        this.mac=mac;
        this.insCallback = insCallback;
        insSet=new Bg1sInsSet(userName,comm,context,mac, deviceType, mBaseCommCallback,insCallback);
        commandCacheControl = new CommandCacheControl(mac,deviceType, null);
        // Keyed by the constructor's mac, so the manager can find this cache. A later
        // setCurrentMac does not move this entry.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac,commandCacheControl);
    }
    @Override
    public void init() {
        if (insSet != null) {
            // Starts the exchange with the device by calling identify; the other commands here do
            // not call it themselves.
            insSet.identify();
        }
    }

    @Override
    public void disconnect() {
        if (insSet != null) {
            // Uses the current value of mac, which UpDeviceControlImpl.setCurrentMac may have
            // replaced since construction.
            baseComm.disconnect(mac);
        }
    }

    @Override
    public void destroy() {
        disconnect();
    }

    public void getDeviceStatus(){
        if(insSet != null){
            // These action names go to the command cache with a 4000 ms timeout. The insSet call
            // is not sent now but deferred into commandListener, which the cache invokes.
            List<String> errorActionList = Arrays.asList("action_get_device_info", "action_error", "action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(errorActionList, 4000L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getDeviceStatus();
                }
            });
        }
    }

    /**
     * mode is final so the anonymous listener can capture it for the deferred call.
     */
    public void setMeasureMode(final int mode){
        if(insSet != null){
            List<String> errorActionList = Arrays.asList("action_set_measure_mode", "action_error","action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(errorActionList, 4000L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setMeasureMode(mode);
                }
            });
        }
    }

    public void queryDeviceCode(){
        if(insSet != null){
            List<String> errorActionList = Arrays.asList("action_check_code", "action_error","action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(errorActionList, 4000L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.queryDeviceCode();
                }
            });
        }
    }
    /**
     * The array is captured by reference, not copied here, so changes the caller makes before the
     * listener runs reach setDeviceCode.
     */
    public void setDeviceCode(final byte[] code){
        if(insSet != null){
            List<String> errorActionList = Arrays.asList("action_set_device_code", "action_error","action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(errorActionList, 4000L, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setDeviceCode(code);
                }
            });
        }
    }


    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    public String getIDPS(){
        return iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
    }

    /**
     * Static nested class that reaches the outer control only through the stored reference. Each
     * call reads bg1sControl's fields at call time, so it sees any later change to mac.
     */
    static class UpDeviceControlImpl implements UpDeviceControl {

        final Bg1sControl bg1sControl;

        UpDeviceControlImpl(Bg1sControl bg1sControl) {
            this.bg1sControl = bg1sControl;
        }

        @Override
        public void setInformation(List infoList) {
            bg1sControl.insSet.setInfo(infoList);
        }

        @Override
        public void setData(FirmWare firmWare, List infoList) {
            bg1sControl.insSet.setFirmWare(firmWare, infoList);
        }

        @Override
        public void startUpgrade() {
            // Passes -1L where the other commands here pass 4000L or 4500L. The action list names
            // upgrade finish, stop and error events.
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
            // Queues the information query with a 4500 ms timeout; the callback is carried by
            // JudgeUpgradeListener and handed to queryInformation.
            bg1sControl.commandCacheControl.commandExecuteInsSet(Arrays.asList("action.up.device.up.info",
                            "action.device.error", "error_num"), 4500L,
                    new JudgeUpgradeListener(this, deviceInfoCallback));
        }

        @Override
        public boolean isUpgradeState() {
            // Returns false when insSet is null, without asking for the upgrade state.
            if (bg1sControl.insSet != null && bg1sControl.insSet.getCurrentState(bg1sControl.mac)) {
                return true;
            }
            return false;
        }

        @Override
        public void setCurrentMac(String macAddress) {
            // Changes the mac for the whole outer control, but commandCacheControl keeps the mac
            // it was built with.
            bg1sControl.mac = macAddress;
        }

        @Override
        public String getCurrentMac() {
            return bg1sControl.mac;
        }

    }

    /**
     * Calls startUpdate only when the command cache invokes commandListener, reading insSet
     * through the impl at that moment.
     */
    static class StartUpgradeListener implements CommandCacheInterface {
        final UpDeviceControlImpl upDeviceControlImpl;

        StartUpgradeListener(UpDeviceControlImpl upDeviceControlImpl) {
            this.upDeviceControlImpl = upDeviceControlImpl;
        }

        @Override
        public void commandListener() {
            upDeviceControlImpl.bg1sControl.insSet.startUpdate();
        }
    }

    static class JudgeUpgradeListener implements CommandCacheInterface {
        final UpDeviceControlImpl upDeviceControlImpl;
        final DeviceInfoCallback  callback;

        JudgeUpgradeListener(UpDeviceControlImpl upDeviceControlImpl, DeviceInfoCallback deviceInfoCallback) {
            this.upDeviceControlImpl = upDeviceControlImpl;
            this.callback = deviceInfoCallback;
        }

        @Override
        public void commandListener() {
            // The DeviceInfoCallback given to judgeUpgrade is passed straight through, so its
            // results come from queryInformation.
            upDeviceControlImpl.bg1sControl.insSet.queryInformation(callback);
        }
    }
}
