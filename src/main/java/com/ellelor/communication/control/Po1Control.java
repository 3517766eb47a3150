/*
 * Drives a PO1 device through a Po1Prot built in the constructor, which does the protocol work.
 * The buzzer switch and battery read go through a CommandCacheControl registered for the address.
 * Each waits for its own action or ACTION_ERROR_PO1, with 4500 as the limit. When no protocol
 * object exists, the command is not queued and an error message goes to the InsCallback instead.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.Po1Prot;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     Po1Control to operate PO1
 * </p>
 *
 */
public class Po1Control implements DeviceControl {
    private static final String TAG = Po1Control.class.getSimpleName();
    private BaseComm mBaseComm;
    private String mAddress;
    private final String mType;
    private Po1Prot mPo1Prot;
    private BaseCommCallback mBaseCommCallback;
    private InsCallback mInsCallback;
    private CommandCacheControl mCommandCacheControl;
    public Po1Control(String username, Context mContext, String accessoryFirm,
                      BaseComm comm, String address, String type,
                      BaseCommCallback baseCommCallback, InsCallback insCallback) {
        mBaseComm = comm;
        mAddress = address;
        mType = type;
        mInsCallback = insCallback;

        mPo1Prot = new Po1Prot(username, mContext, mBaseComm, address, accessoryFirm,
                type, baseCommCallback, insCallback);
        mCommandCacheControl = new CommandCacheControl(address, type, Po1Profile.ACTION_ERROR_PO1);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, mCommandCacheControl);
    }

    @Override
    public void init() {
        // init starts with identify, so identification is the first exchange after this control is
        // set up.
        mPo1Prot.identify();
    }
    @Override
    public void disconnect() {
        mBaseComm.disconnect(mAddress);
    }

    public void openBuzzer(final boolean opened) {
        if (mPo1Prot != null) {
            executeCommandWithCache(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    if (opened) {
                        // The boolean maps to a single flag value, 0x01 for true and 0x00 for
                        // false, which is sent when the cache runs the command.
                        mPo1Prot.openBuzzer(0x01);
                    } else {
                        mPo1Prot.openBuzzer(0x00);
                    }
                }
            }, Po1Profile.ACTION_SET_BUZZER, Po1Profile.ACTION_ERROR_PO1);
        } else {
            notifyError();
        }
    }

    public void getBattery() {
        if (mPo1Prot != null) {
            executeCommandWithCache(new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    mPo1Prot.getBattery();
                }
            }, Po1Profile.ACTION_GET_BATTERY, Po1Profile.ACTION_ERROR_PO1);
        } else {
            notifyError();
        }
    }

    @Override
    public void destroy() {

    }

    private void executeCommandWithCache(CommandCacheInterface command, String mandatoryAction, String ... moreActions) {
        // The mandatory action always comes first, then the extras in order; for openBuzzer the
        // list is ACTION_SET_BUZZER then ACTION_ERROR_PO1. Capacity 1 is only a starting size, and
        // the list grows to hold the extras.
        List<String> actionList = new ArrayList<>(1);
        actionList.add(mandatoryAction);
        actionList.addAll(Arrays.asList(moreActions));
        mCommandCacheControl.commandExecuteInsSet(actionList, 4500L, command);
    }

    private void notifyError() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Builds a payload with error id 101 and the text Invalid state. A JSONException is
            // only printed, and the message is sent either way with whatever the object holds.
            jsonObject.put(Po1Profile.ERROR_ID, 101);
            jsonObject.put(Po1Profile.ERROR_DESCRIPTION, "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mInsCallback.onNotify(mAddress, mType, Po1Profile.ACTION_ERROR_PO1, jsonObject.toString());
    }
}
