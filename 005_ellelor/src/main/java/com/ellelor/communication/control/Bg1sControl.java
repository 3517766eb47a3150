/*
 * Drives one BG1S meter over the BaseComm link it is given. The constructor builds a Bg1sInsSet
 * that issues the device instructions, and a CommandCacheControl that queues them; the queue is
 * registered with the shared iHealthDevicesManager under the mac. Each public query or setting
 * wraps its Bg1sInsSet call in a CommandCacheInterface and passes it to commandExecuteInsSet, with
 * the action names the command is tied to and a timeout value. init asks the instruction set to
 * identify the device, and the object returned by getUpDeviceControl uses the same queue and
 * instruction set for firmware upgrades.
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

    private static final String TAG = "Bg1sControl";
    private final String mType;
    private Context mContext;
    /**
     * Device address used by disconnect, getIDPS and the upgrade state lookups. setCurrentMac on
     * the upgrade object can replace it after construction, while the cache stays registered under
     * the mac given to the constructor.
     */
    private String mAddress;
    private InsCallback mInsCallback;
    private BaseComm mComm;
    private CommandCacheControl commandCacheControl;
    private Bg1sInsSet mBg1sInsSet;

    public Bg1sControl(Context context, BaseComm comm,
                       String user, String mac, String type,
                       InsCallback callBack, BaseCommCallback baseCommCallback) {
        mType = type;
        mContext = context;
        mComm = comm;
        mAddress = mac;
        mInsCallback = callBack;
        mBg1sInsSet = new Bg1sInsSet(user, comm, context, mac, type, baseCommCallback, callBack);
        commandCacheControl = new CommandCacheControl(mac,type,null);
        // Registering under the mac makes this controller's command cache reachable through the
        // manager singleton by device address.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac,commandCacheControl);
    }

    @Override
    public void init() {
        if (mBg1sInsSet != null) {
            mBg1sInsSet.identify();
        }
    }

    @Override
    public void disconnect() {
        if (mBg1sInsSet != null) {
            mComm.disconnect(mAddress);
        }
    }

    @Override
    public void destroy() {
        // destroy only disconnects the link, so the cache registered in the manager map is left in
        // place.
        disconnect();
    }

    public void getDeviceStatus(){
        if (mBg1sInsSet != null){
            // Each queued command lists its own reply action with the shared error action and the
            // literal timeout action name, plus a 4000 timeout. The listener body is what actually
            // sends the instruction.
            List<String> actionStr = Arrays.asList(Bg1sProfile.ACTION_GET_DEVICE_INFO,
                    Bg1sProfile.ACTION_ERROR_BG1S, "action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(actionStr, 4000L,
                    new CommandCacheInterface() {
                        @Override
                        public void commandListener() {
                            mBg1sInsSet.getDeviceStatus();
                        }
                    });
        }
    }

    /**
     * mode is final so the anonymous listener can capture it. The value is passed unchanged to the
     * instruction set.
     */
    public void setMeasureMode(final int mode){
        if (mBg1sInsSet != null){
            List<String> actionStr = Arrays.asList(Bg1sProfile.ACTION_SET_MEASURE_MODE,
                    Bg1sProfile.ACTION_ERROR_BG1S, "action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(actionStr, 4000L,
                    new CommandCacheInterface() {
                        @Override
                        public void commandListener() {
                            mBg1sInsSet.setMeasureMode(mode);
                        }
                    });
        }
    }

    public void queryDeviceCode(){
        if (mBg1sInsSet != null){
            List<String> actionStr = Arrays.asList(Bg1sProfile.ACTION_CHECK_CODE,
                    Bg1sProfile.ACTION_ERROR_BG1S, "action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(actionStr, 4000L,
                    new CommandCacheInterface() {
                        @Override
                        public void commandListener() {
                            mBg1sInsSet.queryDeviceCode();
                        }
                    });
        }
    }

    /**
     * The code array is captured by reference in the listener and is not copied here.
     */
    public void setDeviceCode(final byte[] code){
        if (mBg1sInsSet != null){
            List<String> actionStr = Arrays.asList(Bg1sProfile.ACTION_SET_DEVICE_CODE,
                    Bg1sProfile.ACTION_ERROR_BG1S, "action_communication_timeout");
            commandCacheControl.commandExecuteInsSet(actionStr, 4000L,
                    new CommandCacheInterface() {
                        @Override
                        public void commandListener() {
                            mBg1sInsSet.setDeviceCode(code);
                        }
                    });
        }
    }

    /**
     * Upgrade hooks for this device, all backed by the same Bg1sInsSet. setInformation and setData
     * pass data straight through, while startUpgrade and judgeUpgrade go through the command cache
     * like the measuring commands.
     */
    private UpDeviceControl mUpDeviceControl = new UpDeviceControl() {
        @Override
        public void setInformation(List<Byte> data) {
            mBg1sInsSet.setInfo(data);
        }

        @Override
        public void setData(FirmWare mFirmWare, List<byte[]> data) {
            mBg1sInsSet.setFirmWare(mFirmWare, data);
        }

        @Override
        public void startUpgrade() {
            // The upgrade is queued with finish, stop and error action names, and with -1 in place
            // of the fixed timeouts the other commands pass.
            List<String> actionStr = Arrays.asList("action.up.device.finish.up",
                    "action.up.device.stop.up", "action.device.error", "error_num");
            commandCacheControl.commandExecuteInsSet(actionStr, -1, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    mBg1sInsSet.startUpdate();
                }
            });
        }

        @Override
        public void stopUpgrade() {
            mBg1sInsSet.stopUpdate();
        }

        @Override
        public void setCurrentState(boolean isUpgrade) {
            mBg1sInsSet.setCurrentState(mAddress, isUpgrade);
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback callback) {
            // The upgrade information query passes 4500, which is longer than the 4000 used by the
            // measuring commands, and reports through the caller's DeviceInfoCallback.
            List<String> actionStr = Arrays.asList("action.up.device.up.info", "action.device.error", "error_num");
            commandCacheControl.commandExecuteInsSet(actionStr, 4500, new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    mBg1sInsSet.queryInformation(callback);
                }
            });
        }

        @Override
        public boolean isUpgradeState() {
            // Returns false without calling the instruction set when it is null; otherwise the
            // state is looked up by the current mAddress.
            return mBg1sInsSet != null && mBg1sInsSet.getCurrentState(mAddress);
        }

        @Override
        public void setCurrentMac(String mac) {
            mAddress = mac;
        }

        @Override
        public String getCurrentMac() {
            return mAddress;
        }
    };

    public UpDeviceControl getUpDeviceControl() {
            return mUpDeviceControl;
    }

    /**
     * The IDPS is read from the manager by the current address, so it follows any setCurrentMac
     * change.
     */
    public String getIDPS(){
        return iHealthDevicesManager.getInstance().getDevicesIDPS(mAddress);
    }
}
