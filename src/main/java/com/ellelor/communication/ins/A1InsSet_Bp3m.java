/*
 * Decodes device frames from a blood-pressure measurement into JSON notifications on the
 * InsCallback, extending A1InsSetCommon. haveNewData first acknowledges certain codes with
 * sendAskCommand when stateId is 0. It then stops the pending timeout for the code and dispatches
 * either to a stage handler that re-arms a timeout or to a private parser that emits a
 * notification. The inherited isStopMeasure flag, set by result, error and reset frames, makes
 * later stage frames be dropped. A reset frame also calls identify() again, and codes not handled
 * here fall through to the superclass.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp3m extends A1InsSetCommon {

    private String logTag = "A1InsSet_Bp3m";
    /**
     * Kept alongside the copy given to the superclass; used to stop and start per-code timeouts.
     */
    private IdentifyInterface identifyInterface;

    public A1InsSet_Bp3m(Context context, BaseComm com1, String userName, String mac, String type, InsCallback insCallback, BaseCommCallback mBaseCommCallback, boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(context, com1, userName, mac, type, insCallback, mBaseCommCallback, isNewBaseComm,identifyInterface);
        Log.p(logTag, Log.Level.INFO, "A1InsSet_Bp3m——Constructor", new Object[]{userName, mac,type});
        this.identifyInterface = identifyInterface;
    }



    /**
     * Dispatches one frame by its code what. Every handled case returns, so only unhandled codes
     * reach super.haveNewData.
     */
    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {

        Log.p(logTag, Log.Level.DEBUG, "haveNewData", new Object[]{String.format("0x%02X", what),stateId, ByteBufferUtil.Bytes2HexString(returnData)});

        // The acknowledgement goes out only when stateId is 0, and only for the zeroing, pressure,
        // pulse-wave, result and error codes. It runs before the isStopMeasure checks, so even
        // stage frames that are then dropped are acknowledged.
        if (stateId == 0 && (what == 0x32||what == 0x30||what==0x3e||what==0x3c||what==0x3d||what==0x36||what==0x38)) {
            sendAskCommand();
        }
        // Runs for every code before any startTimeout below, so each stage handler re-arms after
        // the previous timeout is stopped.
        identifyInterface.stopTimeout(what);
        switch (what) {
            case 0x30://校零
                // After isStopMeasure is set, stage frames are dropped silently and skip the
                // superclass.
                if (!isStopMeasure) {
                    //启动下一条指令的超时任务
                    identifyInterface.startTimeout(0x30, 4000L, new int[]{0x30, 0x32, 0x3b, 0x38, 0x37});
                    insCallback.onNotify(mac, modelType, "zoreing_bp", new JSONObject().toString());
                }
                return;
            case 0x32://校零结束
                if (!isStopMeasure) {
                    // Zeroing end only re-arms and notifies; nothing is sent back here apart from
                    // any acknowledgement above.
                    identifyInterface.startTimeout(0x32, 4000L, new int[]{0x32, 0x3e, 0x3b, 0x38, 0x37});
                    insCallback.onNotify(mac, modelType, "zoreover_bp", new JSONObject().toString());
                }
                return;
            case 0x3c://脉搏波数据
                if (!isStopMeasure) {
                    // These code sets include 0xff, the reset code, as well as the result code
                    // 0x36.
                    identifyInterface.startTimeout(0x3c, 4000L, new int[]{0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xff});
                    parsePulseWave(returnData, false);
                }
                return;
            case 0x3d://脉搏波数据（心跳）
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x3d, 4000L, new int[]{0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xff});
                    parsePulseWave(returnData, true);
                }
                return;
            case 0x3e://压力值
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x3e, 4000L, new int[]{0x3e, 0x3c, 0x3d, 0x3b, 0x38, 0x37, 0xff});
                    parsePressure(returnData);
                }
                return;
            case 0x36:
                // Set before parsing, so later stage frames are ignored even if parseResult
                // throws.
                isStopMeasure = true;
                parseResult(returnData);
                return;
            case 0x38:
                isStopMeasure = true;
                // An error only notifies; no code is echoed back here.
                parseError(returnData);
                return;
            case 0x20:
                // Battery frames are handled whatever the state of isStopMeasure.
                parseBattery(returnData);
                return;
            case 0xf0:
                // The payload is passed to parseIdpsResponse from the superclass.
                parseIdpsResponse(returnData);
                return;
            case 0xff:
                // A reset ends the measurement, notifies with a null payload, and then calls
                // identify().
                isStopMeasure = true;
                insCallback.onNotify(mac, modelType, "action_reset_bp3m",null);
                identify();
                return;
        }
        super.haveNewData(what, stateId, returnData);
    }

    /**
     * 电量
     */
    private void parseBattery(byte[] data) {
        int battery = data[0] & 0xff;
        // Readings of 0 or above 100 are reported as 100: byte 0x00 gives 100, while 0x50 gives
        // 80.
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("battery", battery);
            insCallback.onNotify(mac, modelType, "battery_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    private void parsePressure(byte[] data) {
        // Big-endian 16-bit count scaled by 300/4096 with integer division: bytes 0x08,0x00 give
        // (2048*300+150)/4096 = 150.
        int pressure = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;  // 得到袖带压, 单位为mmHg
        JSONObject json = new JSONObject();
        try {
            json.put("pressure", pressure);
            insCallback.onNotify(mac, modelType, "online_pressure_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    /**
     * Unlike the frames parsed by parsePressure, there is no sequence byte here: bytes 0-1 are the
     * cuff pressure and samples start at byte 2.
     */
    private void parsePulseWave(byte[] data, boolean isStartPulse) {
        int pressure = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;  // 得到袖带压, 单位为mmHg
        byte[] wave = new byte[8];
        // Copies every byte after the first two into an 8-slot buffer. A 10-byte payload fills it
        // exactly, a shorter one leaves trailing zeros that are still reported, and more than 10
        // bytes makes arraycopy throw.
        System.arraycopy(data, 2, wave, 0, data.length - 2);
        // All eight samples go out as bracketed text stored as a JSON string.
        String pressure_str = "[" + String.valueOf(wave[0] & 0xff) + "," + String.valueOf(wave[1] & 0xff) + "," + String.valueOf(wave[2] & 0xff) +
                "," + String.valueOf(wave[3] & 0xff) + "," + String.valueOf(wave[4] & 0xff) + "," + String.valueOf(wave[5] & 0xff) + "," +
                String.valueOf(wave[6] & 0xff) + "," + String.valueOf(wave[7] & 0xff) + "]";
        JSONObject json = new JSONObject();
        try {
            json.put("pressure", pressure);
            json.put("heartbeat", isStartPulse);
            json.put("wave", pressure_str);
            insCallback.onNotify(mac, modelType, "online_pulsewave_bp", json.toString());
        } catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    private void parseResult(byte[] data) {
        // Recorded before decoding, so the measurement is counted even if building the JSON fails.
        StatisticalManager.getInstance().statisticalPoint(1, null, modelType, mac);
        int sys = data[0] & 0xff;
        int dia = data[1] & 0xff;
        int pulse = data[2] & 0xff;
        int arr = data[3] & 0xff;
        int hsd = data[4] & 0xff;
        // The reported sys is the sum of the first two bytes: sys byte 45 and dia byte 75 give
        // 120.
        int fullSys = sys + dia;
        try {
            JSONObject json = new JSONObject();
            json.put("sys", fullSys);
            json.put("dia", dia);
            json.put("heartRate",pulse);
            // Any nonzero byte counts as true for both arrhythmia and hsd.
            if (arr == 0) {
                json.put("arrhythmia", false);
            } else {
                json.put("arrhythmia", true);
            }
            if (hsd == 0) {
                json.put("hsd", false);
            } else {
                json.put("hsd", true);
            }
            // Int addition runs before concatenation, so the seed is the decimal sum of the raw
            // sys, pulse and dia bytes: 45, 70 and 75 give "190".
            String strSeed = sys + pulse + dia + "";
            json.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, strSeed, ByteBufferUtil.getTs())));
            insCallback.onNotify(mac, modelType, "online_result_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }



    private void parseError(byte[] data) {
        int error = data[0] & 0xff;
        JSONObject json = new JSONObject();
        try {
            json.put("type", modelType);
            json.put("error", error);
            // The description comes from the superclass's getErrorDescription for the raw error
            // byte.
            json.put("description", getErrorDescription(error));
            insCallback.onNotify(mac, modelType, "error_bp", json.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", new Object[]{e.getMessage()});
        }
    }

    /**
     * Only logs, then leaves all teardown to the superclass.
     */
    @Override
    public void destroy() {

        Log.p(logTag, Log.Level.INFO, "destroy");
        super.destroy();
    }

    /**
     * Adds nothing; every command is described by the superclass.
     */
    @Override
    public String getCommandDescription(int command) {
        return super.getCommandDescription(command);
    }

}
