/*
 * Drives an ECG device over a BaseComm link by wrapping each public request in a
 * CommandCacheInterface and handing it to a per-device CommandCacheControl, together with the
 * action names that end it and a 4500 ms timeout. The constructor must run first: it builds the
 * ECG3InsSet that sends the instructions and registers the cache in iHealthDevicesManager under
 * the device mac. When no instruction set is present, a request is not queued and an error is sent
 * to the InsCallback instead.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.ECG3InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ECG3Control implements DeviceControl {

    /**
     * Both start empty and are set once by the constructor; they key the cache registration and
     * tag every error callback sent from here.
     */
    private String mac = "";
    private String deviceType = "";

    private InsCallback insCallback = null;

    private BaseComm comm;
    private ECG3InsSet insSet;
    private CommandCacheControl commandCache;

    public ECG3Control(Context context, BaseComm mComm, String username, String mac, String deviceType, InsCallback insCallback, BaseCommCallback mBaseCommCallback) {
        Log.p("ECG3Control", Log.Level.INFO, "ECG3Control", username, mac, deviceType);
        this.comm = mComm;
        this.insCallback = insCallback;
        this.mac = mac;
        this.deviceType = deviceType;
        // The instruction set gets the same InsCallback and BaseCommCallback, so it can report
        // results itself; this class sends only invalid-state errors on insCallback.
        insSet = new ECG3InsSet(username, mComm, context, mac, deviceType, mBaseCommCallback, insCallback);
        commandCache = new CommandCacheControl(mac, deviceType, "action_error");
        // Keyed by mac, so the manager can find this device's cache by its address.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    private void notifyInvalidState() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fixed code 101; if a put throws, the exception is only printed and the notify below
            // still goes out with whatever fields were set.
            jsonObject.put("error_number", 101);
            jsonObject.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        insCallback.onNotify(mac, deviceType, "action_error", jsonObject.toString());
    }

    // Queues the command; the first action plus the extra ones end it, with a 4500 ms timeout
    private void executeCommand(CommandCacheInterface cmd, String timeoutAction, String... notifyActions) {
        // For getBattery the list becomes ["action_get_battery", "action_error"]; the capacity of
        // 1 is only a starting size and grows as the extra names are added.
        ArrayList<String> list = new ArrayList<>(1);
        list.add(timeoutAction);
        list.addAll(Arrays.asList(notifyActions));
        commandCache.commandExecuteInsSet(list, 4500L, cmd);
    }

    @Deprecated
    @Override
    public void init() {
        // Calls identify directly rather than through the command cache, so it is neither queued
        // nor timed out.
        insSet.identify();
    }

    @Deprecated
    @Override
    public void destroy() {
        disconnect();
    }

    @Override
    public void disconnect() {
        // During an upgrade of this device the upgrade is stopped instead of the link being
        // dropped; only one of the two branches runs.
        if (UpgradeControl.getInstance().isUpgradeState(mac, deviceType)) {
            UpgradeControl.getInstance().stopUpgrade(mac, deviceType);
        } else {
            comm.disconnect(mac);
        }
    }

    public void getBattery() {
        // When insSet is missing nothing is queued and the caller receives error 101 instead; the
        // three methods below follow the same pattern.
        if (insSet != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            }, "action_get_battery", "action_error");
        } else {
            notifyInvalidState();
        }
    }

    public void setTime() {
        if (insSet != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setTime();
                }
            }, "action_set_time", "action_error");
        } else {
            notifyInvalidState();
        }
    }

    public void startMeasure() {
        if (insSet != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.startMeasure();
                }
            }, "action_start_online_measurement", "action_error");
        } else {
            notifyInvalidState();
        }
    }

    public void stopMeasure() {
        if (insSet != null) {
            executeCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.stopMeasure();
                }
            }, "action_stop_online_measurement", "action_error");
        } else {
            notifyInvalidState();
        }
    }
}
