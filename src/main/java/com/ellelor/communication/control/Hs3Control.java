/*
 * Controls an Hs3 device by wrapping an Hs3InsSet and a CommandCacheControl, which the constructor
 * registers in the iHealthDevicesManager singleton under the device mac. Requests are queued
 * through sendCommand with a 50000L timeout. destroy clears the instruction set, after which
 * getOfflineData reports error 101 instead of sending anything.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.Hs3InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs3Control implements DeviceControl {
    private BaseComm baseComm;

    private InsCallback insCallback;

    private Hs3InsSet insSet;
    private final String deviceType;


    CommandCacheControl commandCacheControl;

    private String deviceMac;

    public Hs3Control(String callbackId, BaseComm mBaseComm, Context _context, String devmac, String deviceType, BaseCommCallback mBaseCommCallback, InsCallback insCallback) {

        this.baseComm = mBaseComm;
        this.deviceMac = devmac;
        this.deviceType = deviceType;
        this.insCallback = insCallback;
        insSet = new Hs3InsSet(callbackId, mBaseComm, _context, devmac, deviceType, mBaseCommCallback, insCallback);
        // Unlike Hs2sProControl, the cache is given error_hs as its third argument.
        commandCacheControl = new CommandCacheControl(devmac, this.deviceType, "error_hs");

        iHealthDevicesManager.getInstance().commandCacheControlMap.put(devmac, commandCacheControl);

    }

    /**
     * Builds the wait list with firstCommand first and the varargs after it in order; for example,
     * historical_data_hs, action_no_historical_data and error_hs give a three-entry list.
     */
    private void sendCommand(final CommandCacheInterface commandCacheInterface, final String firstCommand, final String... commands) {
        List<String> cmdList = new ArrayList<String>(1);
        cmdList.add(firstCommand);
        cmdList.addAll(Arrays.asList(commands));
        commandCacheControl.commandExecuteInsSet(cmdList, 50000L, commandCacheInterface);
    }


    @Override
    public void init() {
        // There is no null check, so this must run before destroy clears insSet.
        insSet.createChannel();
    }

    @Override
    public void disconnect() {
        baseComm.disconnect();
    }

    @Override
    @Deprecated
    public void destroy() {
        if (insSet != null) {
            // Nulling insSet is what getOfflineData checks to refuse further requests.
            insSet.destroy();
            insSet = null;
        }

    }

    private void notifyInvalidState() {
        JSONObject info = new JSONObject();
        try {
            info.put("error_num", 101);
            info.put("error_description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reported on error_hs, the same action that getOfflineData's request waits for.
        insCallback.onNotify(deviceMac, deviceType, "error_hs", info.toString());
    }
    /**
     * start reading offline data.
     *
     * waits for historical_data_hs, action_no_historical_data or error_hs.
     * notifies error_hs with error 101 when the instruction set has been destroyed.
     */

    public void getOfflineData() {
        if (insSet != null) {

            sendCommand(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Reads the insSet field when the cache dispatches, not when the request is
                    // queued, so a destroy in between leaves it null here.
                    insSet.getOffLineDataNum();
                }
            }, "historical_data_hs", "action_no_historical_data", "error_hs");
        } else {
            notifyInvalidState();
        }

    }

}
