/*
 * Sends pulse oximeter commands for one device address. Each request first checks that the
 * instruction set still exists, and that the accessory firmware is new enough for the time and
 * device-info requests. It then hands the instruction to a per-address command cache, together
 * with the callback actions that end it and a timeout. The constructor builds both the instruction
 * set and the cache, and registers the cache in the shared manager by address. Failures reach the
 * InsCallback as ACTION_ERROR_PO with a JSON body of error number and description. An anonymous
 * UpDeviceControl exposes firmware-upgrade steps over the same instruction set and cache.
 */
package com.ellelor.communication.control;

import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.AcInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.IDPS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Po3Control implements DeviceControl {

    private BaseComm mBaseComm;

    private String mAddress;
    private final String mType;

    private AcInsSet mAcInsSet;
    private InsCallback mInsCallback;
    private CommandCacheControl mCommandCacheControl;

    public Po3Control(
            String userName,
            Context context,
            String devicePrefix,
            BaseComm baseComm,
            String address,
            String type,
            BaseCommCallback baseCommCallback,
            InsCallback insCallback) {
        mBaseComm = baseComm;
        mAddress = address;
        mType = type;
        mInsCallback = insCallback;
        mAcInsSet =
                new AcInsSet(
                        userName,
                        context,
                        mBaseComm,
                        address,
                        devicePrefix,
                        type,
                        baseCommCallback,
                        insCallback);
        mCommandCacheControl = new CommandCacheControl(address, type, PoProfile.ACTION_ERROR_PO);
        // The cache is registered under the device address so that code outside this class can
        // find this device's cache.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, mCommandCacheControl);
    }

    @Override
    public void init() {
        // Initialisation only starts device identification through the instruction set.
        mAcInsSet.identify();
    }

    @Override
    public void disconnect() {
        // While a firmware upgrade is running for this address and type, disconnect stops the
        // upgrade instead of closing the link.
        if (UpgradeControl.getInstance().isUpgradeState(mAddress, mType)) {
            UpgradeControl.getInstance().stopUpgrade(mAddress, mType);
        } else {
            mBaseComm.disconnect(mAddress);
        }
    }

    @Override
    @Deprecated
    public void destroy() {
        // The null check makes repeated destroy calls harmless. After destroy, most command and
        // upgrade calls take their error branch and report error 101.
        if (mAcInsSet != null) {
            mAcInsSet.destroy();
            mAcInsSet = null;
        }
    }
    /**
     * Get device current time.
     */
    public void getTime() {
        IDPS idps = iHealthDevicesManager.getInstance().getIdps(mAddress);
        String firmwareVersion = idps.getAccessoryFirmwareVersion();
        // Example: firmware "3.1.9" gives 319, which is below 320, so the call reports error 403
        // and sends nothing. "3.2.0" gives 320 and is allowed.
        if (checkFirmware(firmwareVersion, 320) < 0) {
            notifyError(403, "Unsupported");
            return;
        }

        if (mAcInsSet != null) {
            // The cached command finishes when ACTION_GET_TIME or ACTION_ERROR_PO arrives, or when
            // the 4500 timeout runs out.
            executeCommandWithCache(() -> mAcInsSet.getTime(), 4500, PoProfile.ACTION_GET_TIME, PoProfile.ACTION_ERROR_PO);
        } else {
            notifyError();
        }
    }

    /** Get device information. */
    public void getDeviceInfo() {
        IDPS idps = iHealthDevicesManager.getInstance().getIdps(mAddress);
        String firmwareVersion = idps.getAccessoryFirmwareVersion();
        // An empty version string is rejected here, before the pattern check runs.
        if (TextUtils.isEmpty(firmwareVersion)) {
            notifyError(403, "Unsupported");
            return;
        }
        // Device info needs at least 311, so "3.1.1" passes and "3.0.9" (309) is rejected.
        if (checkFirmware(firmwareVersion, 311) < 0) {
            notifyError(403, "Unsupported");
            return;
        }
        if (mAcInsSet != null) {
            executeCommandWithCache(
                    () -> mAcInsSet.getDeviceInfo(),
                    4500,
                    PoProfile.ACTION_GET_DEVICE_INFO,
                    PoProfile.ACTION_ERROR_PO);
        } else {
            notifyError();
        }
    }

    /**
     * Check Firmware.
     *
     * @return 1 if the "x.y.z" firmware version, read as x*100 + y*10 + z, is at least
     *         the given version, otherwise -1.
     */
    private int checkFirmware(String firmwareVersion, int version) {
        // find() only needs a single-digit "d.d.d" run somewhere in the string. The value itself
        // comes from the first three dot-separated fields of the whole string.
        String pattern = "\\d\\.\\d\\.\\d";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(firmwareVersion);
        if (m.find()) {
            String[] fw = firmwareVersion.split("\\.");
            // The fields are weighted 100, 10 and 1, so "3.2.0" becomes 300 + 20 + 0 = 320.
            int f = Integer.parseInt(fw[0]) * 100 + Integer.parseInt(fw[1]) * 10 + Integer.parseInt(fw[2]);
            // A value equal to the threshold counts as supported, so the result is only ever 1 or
            // -1, never 0.
            if (f < version) {
                return -1;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Whether the device supports the new method of getting the device time.
     *
     * @return true if supported, false otherwise.
     */
    public boolean supportNewPO3GetDeviceTime() {
        IDPS idps = iHealthDevicesManager.getInstance().getIdps(mAddress);

        String firmwareVersion = idps.getAccessoryFirmwareVersion();
        // Returns true exactly when the version value is at least 320, the same threshold getTime
        // requires.
        if (checkFirmware(firmwareVersion, 320) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Set device local time.
     */
    public void setTime() {
        if (mAcInsSet != null) {
            // Setting the time ends on ACTION_SET_TIME or the PO error action.
            executeCommandWithCache(() -> mAcInsSet.a2Ins(), 4500, PoProfile.ACTION_SET_TIME, PoProfile.ACTION_ERROR_PO);
        } else {
            notifyError();
        }
    }

    /** Get Device current battery level. */
    public void getBattery() {
        if (mAcInsSet != null) {
            executeCommandWithCache(() -> mAcInsSet.getBatteryLevel(), 4500, PoProfile.ACTION_BATTERY_PO, PoProfile.ACTION_ERROR_PO);
        } else {
            notifyError();
        }
    }

    /** Start a measurement. */
    public void startMeasure() {
        if (mAcInsSet != null) {
            // A measurement request completes on the ready action, on result data, or on an error,
            // whichever the cache sees first.
            executeCommandWithCache(() -> mAcInsSet.a5Ins(), 4500, PoProfile.ACTION_READY_MEASURE, PoProfile.ACTION_RESULTDATA_PO, PoProfile.ACTION_ERROR_PO);
        } else {
            notifyError();
        }
    }

    /**
     * Get device historical data.
     * Get all historical data.
     */
    public void getHistoryData() {
        if (mAcInsSet != null) {
            // History transfer gets a much longer 30000 timeout than the other commands. It ends
            // on offline data, on the no-offline-data action, or on an error.
            executeCommandWithCache(() -> mAcInsSet.a9Ins(), 30000, PoProfile.ACTION_OFFLINEDATA_PO, PoProfile.ACTION_NO_OFFLINEDATA_PO, PoProfile.ACTION_ERROR_PO);
        } else {
            notifyError();
        }
    }

    /** Notify error ins set is null. */
    private void notifyError() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Code 101 marks that the instruction set has already been destroyed.
            jsonObject.put(PoProfile.ERROR_NUM_PO, 101);
            jsonObject.put(PoProfile.ERROR_DESCRIPTION_PO, "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Errors go straight to the callback, not through the command cache.
        mInsCallback.onNotify(mAddress, mType, PoProfile.ACTION_ERROR_PO, jsonObject.toString());
    }

    /**
     * Notify an error.
     *
     * @param errorNum The error num.
     * @param description The error description.
     */
    private void notifyError(int errorNum, String description) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PoProfile.ERROR_NUM_PO, errorNum);
            jsonObject.put(PoProfile.ERROR_DESCRIPTION_PO, description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mInsCallback.onNotify(mAddress, mType, PoProfile.ACTION_ERROR_PO, jsonObject.toString());
    }

    private UpDeviceControl mUpDeviceControl = new UpDeviceControl() {

        // The MAC is only stored and returned here. Nothing else in this class reads it.
        String mCurrentMac;

        @Override
        public void setInformation(List<Byte> informationList) {
            if (mAcInsSet != null) {
                mAcInsSet.setInfo(informationList);
            } else {
                notifyError();
            }
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> bytesList) {
            if (mAcInsSet != null) {
                mAcInsSet.setFirmWare(firmWare, bytesList);
            } else {
                notifyError();
            }
        }

        @Override
        public void startUpgrade() {
            if (mAcInsSet != null) {
                // An upgrade may run for an unbounded time, so no timeout is set. It ends on the
                // finish, stop or device-error action.
                executeCommandWithCacheNoTimeout(
                        () -> mAcInsSet.startUpdate(),
                        "action.up.device.finish.up",
                        "action.up.device.stop.up",
                        "action.device.error");
            } else {
                notifyError();
            }
        }

        @Override
        public void stopUpgrade() {
            if (mAcInsSet != null) {
                // Stopping is sent directly rather than queued in the cache, so it does not wait
                // behind a running cached command such as the upgrade.
                mAcInsSet.stopUpdate();
            } else {
                notifyError();
            }
        }

        @Override
        public void setCurrentState(boolean state) {
            if (mAcInsSet != null) {
                mAcInsSet.setCurrentState(mAddress, state);
            } else {
                notifyError();
            }
        }

        @Override
        public void judgeUpgrade(DeviceInfoCallback callback) {
            if (mAcInsSet != null) {
                // The upgrade-information query passes the caller's callback to the instruction
                // set. The cache waits for the up-info or device-error action.
                executeCommandWithCache(
                        () -> mAcInsSet.queryInformation(callback),
                        4500,
                        "action.up.device.up.info",
                        "action.device.error");
            } else {
                notifyError();
            }
        }

        @Override
        public boolean isUpgradeState() {
            // After destroy this reports false rather than sending an error, so disconnect falls
            // back to a plain disconnect.
            boolean state = false;
            if (mAcInsSet != null) {
                state = mAcInsSet.getCurrentState(mAddress);
            }
            return state;
        }

        @Override
        public void setCurrentMac(String mac) {
            mCurrentMac = mac;
        }

        @Override
        public String getCurrentMac() {
            return mCurrentMac;
        }
    };

    public UpDeviceControl getUpDeviceControl() {
        return mUpDeviceControl;
    }

    /**
     * Builds the list of actions that complete the command, with the mandatory action first and
     * the rest in call order. For example, getHistoryData yields [offlineData_po,
     * noOfflineData_po, error_po]. The list and timeout then go to the cache, which runs the
     * command.
     */
    private void executeCommandWithCache(
            CommandCacheInterface command,
            int timeout,
            String mandatoryAction,
            String... otherActions) {
        // The capacity of 1 is only a starting size. The list grows as the extra actions are
        // added.
        List<String> actionList = new ArrayList<>(1);
        actionList.add(mandatoryAction);
        actionList.addAll(Arrays.asList(otherActions));
        mCommandCacheControl.commandExecuteInsSet(actionList, timeout, command);
    }

    private void executeCommandWithCacheNoTimeout(
            CommandCacheInterface command, String mandatoryAction, String... otherActions) {
        List<String> actionList = new ArrayList<>(1);
        actionList.add(mandatoryAction);
        actionList.addAll(Arrays.asList(otherActions));
        // Builds the list the same way as executeCommandWithCache, but passes -1L in place of a
        // timeout.
        mCommandCacheControl.commandExecuteInsSet(actionList, -1L, command);
    }
}
