package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BgInsSet;
import com.ellelor.communication.ins.InsCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Control for a BG device. Commands go through a BgInsSet; once destroy() clears it, command
 * methods report error 101 to the app instead of sending.
 */
public class BgControl implements DeviceControl {
    private String type;

    private BaseComm baseComm;
    private BgInsSet insSet;
    private Context context;

    private BaseCommCallback baseCommCallback;
    private InsCallback insCallback;

    private String mac;
    private final String className = getClass().getName();

    /**
     *  The construction function of BgControl
     *
     * @param context Context
     * @param baseComm the instance of BaseComm
     * @param bleComm the instance of BleComm
     * @param userName String device used username
     * @param mac String BG device mac address
     * @param type String device type
     * @param insCallback callback to App
     * @param baseCommCallback BaseComm callback to  BleComm
     */
    public BgControl(Context context, BaseComm baseComm, BleComm bleComm, String userName,
                     String mac, String type, InsCallback insCallback, BaseCommCallback baseCommCallback) {
        this.baseComm = baseComm;
        this.context = context;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        this.baseCommCallback = baseCommCallback;
        insSet = new BgInsSet(context, baseComm, bleComm, userName, mac, type, insCallback, baseCommCallback);
    }

    /**
     *  Send invalid state message(App has disconnected and called the destroy method,
     *  you can not call other method again  )
     */
    private void notifyInvalidState() {
        JSONObject error = new JSONObject();
        try {
            error.put("error_num", 101);
            error.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reported under action "action_error_cbg" for this device's mac and type. If the JSON put
        // fails, the message still goes out with whatever fields were set.
        insCallback.onNotify(mac, type, "action_error_cbg", error.toString());
    }

    @Override
    public void init() {
        // Reports the connection state change straight to the BaseComm callback without sending
        // anything to the device.
        baseCommCallback.onConnectionStateChange(mac, type, 1, 0, null);
    }

    /**
     * send the command of get device battery
     */
    public void getBattery() {
        // insSet is null only after destroy(), so a call after destroy() gives the invalid-state
        // error rather than a NullPointerException.
        if (insSet != null)
            insSet.getBattery();
        else
            notifyInvalidState();
    }

    /**
     * send the command of getting feature
     */
    public void getFeature() {
        if (insSet != null)
            insSet.getFeature();
        else
            notifyInvalidState();
    }

    /**
     * send the command of getting measurement
     */
    public void getMeasurement() {
        if (insSet != null)
            insSet.getMeasurement();
        else
            notifyInvalidState();
    }

    /**
     * send the command of getting measurement context
     */
    public void getMeasurementContext() {
        if (insSet != null)
            insSet.getMeasurementContext();
        else
            notifyInvalidState();
    }

    /**
     * send the command of getting record
     */
    public void getRecord() {
        if (insSet != null)
            insSet.getRecord();
        else
            notifyInvalidState();
    }

    @Override
    public void disconnect() {
        // Goes to BaseComm directly and does not check insSet, so it still works after destroy().
        baseComm.disconnect(mac);
    }


    @Override
    public void destroy() {
        // Repeat calls are harmless: the null check makes destroy() run BgInsSet.destroy() at most
        // once.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

}
