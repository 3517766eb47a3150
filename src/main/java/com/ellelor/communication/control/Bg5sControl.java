/*
 * Wraps one meter's command set behind public request methods. Each request goes through execute,
 * which gives the device's command cache a deferred lambda along with the actions that end it, so
 * the command set is only called when the cache runs the entry. The command set is made in the
 * constructor and nulled by destroy. The request methods and the upgrade hooks check it first, so
 * after destroy they send nothing. Firmware upgrade goes through a separate UpDeviceControl object
 * that shares this command set and cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.Bg5sInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Control for one BG5S meter over BLE (BleCommProtocol2, identified through IdentifyIns2). Each
 * command is queued in the device's command cache and ends on its result action, "action_error"
 * or "action_communication_timeout", or after 4000 ms.
 */
public class Bg5sControl implements DeviceControl {

    private final String mac;
    private final String type;
    private final BaseComm comm;
    private final InsCallback insCallback;
    private final CommandCacheControl commandCache;
    private Bg5sInsSet insSet;

    public Bg5sControl(Context context, BaseComm comm, String userName, String mac, String type,
                       InsCallback insCallback, BaseCommCallback baseCommCallback) {
        this.mac = mac;
        this.type = type;
        this.comm = comm;
        this.insCallback = insCallback;
        insSet = new Bg5sInsSet(userName, comm, context, mac, type, baseCommCallback, insCallback, true);
        commandCache = new CommandCacheControl(mac, type, null);
        // Publishes this cache in the manager's shared map under the MAC, so it can be looked up
        // by that key.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    /**
     * The insSet check happens when the request is queued. The lambda reads the insSet field again
     * when the cache runs it.
     */
    private void execute(String action, CommandCacheInterface command) {
        if (insSet == null) {
            // After destroy: error 101, as the other controls report it.
            try {
                insCallback.onNotify(mac, type, "action_error",
                        new JSONObject().put("error_num", 101).put("error_description", "Invalid state.").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        commandCache.commandExecuteInsSet(Arrays.asList(action, "action_error", "action_communication_timeout"),
                4000L, command);
    }

    @Override
    public void init() {
        // Calls the command set directly rather than through the cache, so identification is not
        // ordered with queued requests.
        if (insSet != null) {
            insSet.identify();
        }
    }

    /** Battery, clock, time zone, used strips, stored records, code versions and unit. */
    public void getStatusInfo() {
        execute("action_get_status_info", () -> insSet.getStatusInfo(false));
    }

    /** The stored records, read page by page after the status. */
    public void getOfflineData() {
        // Runs the same status query as getStatusInfo but with the flag set to true. The cache
        // waits for the offline-data action rather than the status action.
        execute("action_get_offline_data", () -> insSet.getStatusInfo(true));
    }

    /** Sets the clock; timeZone in hours (quarter hours count). */
    public void setTime(Date date, float timeZone) {
        execute("action_set_time", () -> insSet.setTime(date, timeZone));
    }

    public void setUnit(int unit) {
        execute("action_set_unit", () -> insSet.setUnit(unit));
    }

    public void setDisplayMode(boolean mode) {
        execute("action_set_display_mode", () -> insSet.setDisplayMode(mode));
    }

    /** Sends the built-in code table: 1 blood, 2 control solution. */
    public void sendCode(int type) {
        // The parameter shadows the field type. Inside the lambda, type is the code kind (1 or 2),
        // not the device type.
        execute("action_send_code", () -> insSet.sendCode(type));
    }

    public void deleteUsedStrip() {
        execute("action_delete_used_strip", () -> insSet.deleteUsedStrip());
    }

    public void deleteOfflineData() {
        execute("action_delete_offline_data", () -> insSet.deleteOfflineData());
    }

    public void startMeasure(int measureType) {
        execute("action_start_measure", () -> insSet.startMeasure(measureType));
    }

    public void closeBluetooth() {
        execute("action_close_bluetooth", () -> insSet.closeBluetooth());
    }

    public void enableOfflineMeasurementMode(int enable) {
        execute("action_set_offline_measurement_mode", () -> insSet.enableOfflineMeasurementMode(enable));
    }

    @Override
    public void disconnect() {
        // Goes straight to the comm layer without checking insSet, so it still reaches the
        // connection after destroy.
        comm.disconnect(mac);
    }

    @Override
    public void destroy() {
        // Nulling insSet is what turns later requests into error 101 and the upgrade hooks into
        // no-ops. The cache stays registered in the manager's map.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

    /** Firmware upgrade through the command set, as UpgradeControl drives it. */
    private final UpDeviceControl upDeviceControl = new UpDeviceControl() {

        // Only stored and returned. The hooks below pass the outer mac, not this value.
        private String currentMac;

        @Override
        public void setInformation(List<Byte> information) {
            if (insSet != null) {
                insSet.setInfo(information);
            }
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> data) {
            if (insSet != null) {
                insSet.setFirmWare(firmWare, data);
            }
        }

        @Override
        public void startUpgrade() {
            if (insSet != null) {
                // Uses -1 in place of the 4000 ms given to normal requests. It ends on upgrade
                // finish, stop or device error rather than on the shared error actions.
                commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.finish.up",
                        "action.up.device.stop.up", "action.device.error"), -1L, () -> insSet.startUpdate());
            }
        }

        @Override
        public void stopUpgrade() {
            if (insSet != null) {
                insSet.stopUpdate();
            }
        }

        @Override
        public void setCurrentState(boolean isUpgrade) {
            if (insSet != null) {
                insSet.setCurrentState(mac, isUpgrade);
            }
        }

        @Override
        public void judgeUpgrade(DeviceInfoCallback callback) {
            if (insSet != null) {
                // Waits up to 4500 ms, longer than normal requests. The queried information is
                // handed to the caller's DeviceInfoCallback.
                commandCache.commandExecuteInsSet(Arrays.asList("action.up.device.up.info", "action.device.error"),
                        4500L, () -> insSet.queryInformation(callback));
            }
        }

        @Override
        public boolean isUpgradeState() {
            // False after destroy. Otherwise reads the command set's per-MAC upgrade flag written
            // by setCurrentState.
            return insSet != null && insSet.getCurrentState(mac);
        }

        @Override
        public void setCurrentMac(String mac) {
            currentMac = mac;
        }

        @Override
        public String getCurrentMac() {
            return currentMac;
        }
    };

    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }
}
