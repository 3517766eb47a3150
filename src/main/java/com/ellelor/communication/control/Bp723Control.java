/*
 * Controls a KD723 blood-pressure monitor in one of two modes chosen by the constructor. Built
 * with a BleComm it hands everything to BPControl; built without one it sets up its own
 * A1InSet_KD723 instruction set and command cache in direct mode. In direct mode the inherited
 * BPControl commands answer with error 101 "Invalid state.", while the extra function-info, time
 * and memory commands are queued on the cache and sent by the instruction set. Outside direct mode
 * those extra commands answer with the same error.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.A1InSet_KD723;
import com.ellelor.communication.ins.IdentifyIns2;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Bp723Control extends BPControl {

    // true when built by the constructor without a BleComm
    private Boolean isDirectMode = false;
    private A1InSet_KD723 insSet;

    public Bp723Control(Context context, BaseComm baseComm, BleComm bleComm, String userName,
                        String mac, String deviceName, InsCallback mInsCallback, BaseCommCallback baseCommCallback) {
        // Leaves isDirectMode false, so each overridden call goes to BPControl and the
        // direct-mode-only commands report error 101.
        super(context, baseComm, bleComm, userName, mac, deviceName, mInsCallback, baseCommCallback);
    }

    public Bp723Control(Context context, BaseComm baseComm, String userName,
                        String mac, String deviceName, InsCallback mInsCallback, BaseCommCallback mCallback) {

        // Uses the parent's no-argument constructor and fills the inherited fields from the
        // arguments itself, then builds the KD723 instruction set that the direct-mode methods
        // use.
        super();
        b = baseComm;
        c = context;
        d = mac;
        e = deviceName;
        g = mCallback;
        h = mInsCallback;
        isDirectMode = true;
        IdentifyIns2 identifyInterface = new IdentifyIns2();
        insSet = new A1InSet_KD723(context, baseComm, userName,
                mac, deviceName, mInsCallback, mCallback, isDirectMode, identifyInterface);
        // The command set hands the identify step nothing on this (new link) path, so its
        // timeouts get the callback, mac and link here.
        identifyInterface.setInsSetCallback(mInsCallback, mac, deviceName, baseComm);

        // The direct-mode commands queue on this cache, which is also registered in the manager's
        // shared map under this mac.
        i = new CommandCacheControl(mac, deviceName, null);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, this.i);
    }

    /**
     * Builds a JSON object with the given error code and description and sends it as an error_bp
     * notification.
     */
    private void notifyError(int code, String desc) {
        JSONObject info = new JSONObject();
        try {
            info.put("error", code);
            info.put("description", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        h.onNotify(d, e, "error_bp", info.toString());
    }

    @Override
    public void init() {
        // In direct mode identification goes through the KD723 instruction set built by the second
        // constructor.
        if (isDirectMode) {
            insSet.identify();
        } else {
            super.init();
        }
    }

    //Battery
    @Override
    public void getBattery() {
        // The BPControl operations here are unavailable in direct mode and answer with error 101
        // instead.
        if (isDirectMode) {
            notifyError(101, "Invalid state.");
        } else {
            super.getBattery();
        }
    }

    //set user info and confirm user
    @Override
    public void commandSetUser(int id) {
        if (isDirectMode) {
            notifyError(101, "Invalid state.");
        } else {
            super.commandSetUser(id);
        }
    }

    //set System Time
    @Override
    public void setTime() {
        if (isDirectMode) {
            notifyError(101, "Invalid state.");
        } else {
            super.setTime();
        }
    }

    //get device features
    @Override
    public void getFeature() {
        if (isDirectMode) {
            notifyError(101, "Invalid state.");
        } else {
            super.getFeature();
        }
    }

    //get the measurement data in the memory
    @Override
    public void getData() {
        if (isDirectMode) {
            notifyError(101, "Invalid state.");
        } else {
            super.getData();
        }
    }

    @Override
    public void destroy() {
        if (isDirectMode) {
            // Releases the KD723 set in direct mode, otherwise leaves cleanup to BPControl.
            insSet.destroy();
        } else {
            super.destroy();
        }
    }

    //get Function info
    public void getFunctionInfo() {
        if (isDirectMode) {
            // Queued with the function-info reply, error and timeout actions and 4500; outside
            // direct mode no KD723 set was built, so error 101 is reported instead.
            i.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout"), 4500, () -> {
                insSet.getFunctionInfo();
            });
        } else {
            notifyError(101, "Invalid state.");
        }
    }

    //set blood pressure device time
    public void setTime(boolean is24Hour) {
        if (isDirectMode) {
            i.commandExecuteInsSet(Arrays.asList("action_set_time", "error_bp", "action_communication_timeout"), 4500, () -> {
                // is24Hour is passed unchanged to the instruction set's setTime.
                insSet.setTime(is24Hour);
            });
        } else {
            notifyError(101, "Invalid state.");
        }
    }

    //get memory count
    public void getMemoryCount() {
        if (isDirectMode) {
            i.commandExecuteInsSet(Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout"), 4500, () -> {
                // The memory count, read and delete commands all use user ID 0.
                insSet.getMemoryCountWithUserID(0);
            });
        } else {
            notifyError(101, "Invalid state.");
        }
    }

    //get memory data
    public void getMemoryData() {
        if (isDirectMode) {
            i.commandExecuteInsSet(Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout"), 4500, () -> {
                insSet.getMemoryDataWithUserID(0);
            });
        } else {
            notifyError(101, "Invalid state.");
        }
    }

    //delete memory data
    public void deleteMemoryData() {
        if (isDirectMode) {
            i.commandExecuteInsSet(Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout"), 4500, () -> {
                insSet.deleteMemoryData(0);
            });
        } else {
            notifyError(101, "Invalid state.");
        }
    }

}
