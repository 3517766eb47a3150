/*
 * Decodes packets from a blood-pressure device into JSON notifications sent through mInsCallback,
 * with haveNewData as the single entry point. For each packet it first cancels the timeout for the
 * incoming code. The progress codes 48, 50, 60, 61 and 62 then start a fresh timeout and decode,
 * but only while the inherited isStopMeasure flag is false. Codes 59, 56 and 54 set that flag.
 * seq_before carries the previous wave sequence number from one convertWave call to the next, and
 * codes with no case here go to A1InsSetCommon.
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

public class A1InsSet_Bp3l extends A1InsSetCommon {

    private String TAG = "A1InsSet_Bp3l";

    public A1InsSet_Bp3l(Context context, BaseComm comm, String userName, String mac, String type,
                         InsCallback insCallback, BaseCommCallback mBaseCommCallback,
                         boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(context, comm, userName, mac, type, insCallback, mBaseCommCallback, isNewBaseComm, identifyInterface);

        Log.p(TAG, Log.Level.INFO, "A1InSet_KN550BT  Constructor", userName, mac,
                type);
        // Stored after super returns; haveNewData dereferences it on every packet without a null
        // check, so a null argument fails on the first packet.
        this.identifyInterface = identifyInterface;

    }

    private IdentifyInterface identifyInterface;

    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId, ByteBufferUtil.Bytes2HexString(returnData));

        // Runs for every code, including those passed to super, so each packet cancels the timeout
        // keyed on its own code before the in-progress cases start a new one.
        identifyInterface.stopTimeout(what);

        switch (what) {
            case 32:
                // 电池数据
                analyzeBattery(returnData);
                break;

            case 48:

                // Once 59, 56 or 54 has set isStopMeasure, a late 48 neither notifies nor restarts
                // its timeout.
                if (!isStopMeasure){
                    identifyInterface.startTimeout(48, 4000, 48,
                            50, 59, 56, 55);
                    mInsCallback.onNotify(mac, mType, "zoreing_bp", new JSONObject().toString());
                }

                break;
            case 50:
                if (!isStopMeasure){
                    identifyInterface.startTimeout(50, 4000, 50,
                            62, 59, 56, 55);
                    allPkgOk((byte) what);
                    mInsCallback.onNotify(mac, mType, "zoreover_bp", new JSONObject().toString());
                }
                break;
            case 60:
                // 获取脉搏波和气压
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(60, 4000, 60, 61,
                            62, 54, 59, 56, 55, 255);
                    convertWave(returnData, false);
                }
                break;
            case 61:

                if (!isStopMeasure) {
                    identifyInterface.startTimeout(61, 4000, 60, 61,
                            62, 54, 59, 56, 55, 255);
                    convertWave(returnData, true);
                }

                break;
            case 59:
                // Stop, error (56) and final result (54) all set isStopMeasure, so wave and
                // pressure packets still arriving afterwards are dropped.
                isStopMeasure = true;
                mInsCallback.onNotify(mac, mType, "stop", null);
                break;
            case 56:

                // A1数据中的出错状态
                isStopMeasure = true;
                analyzeErrorNum(returnData);
                allPkgOk((byte) what);
                break;
            case 62:
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(62, 4000, 62, 60, 61,
                            59, 56, 55, 255);
                    convertPressure(returnData);
                }
                break;
            case 54:
                isStopMeasure = true;
                convertOnline( returnData);
                break;
            case 55:
                // Notifies but leaves isStopMeasure unchanged, so later 60, 61 and 62 packets are
                // still decoded.
                mInsCallback.onNotify(mac, mType, "interrupted_bp", null);

                break;
            default:
                super.haveNewData(what, stateId, returnData);
                break;
        }
    }

    private void analyzeBattery(byte[] returnData) {
        // Reads byte 0 as unsigned, so an empty array throws before any notification. Values
        // outside 1..100 are reported as 100: 0 gives 100, 0xFF (255) gives 100 and 0x37 gives 55.
        int battery = returnData[0] & 0xFF;
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("battery", battery);
            mInsCallback.onNotify(mac, mType, "battery_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void convertPressure(byte[] returnData) {
        // Bytes 0 and 1 form a big-endian raw value that is scaled by 300, raised by 150 and then
        // integer-divided by 4096. Example: 0x10 0x00 is 4096, and 4096*300+150 = 1228950, which
        // divided by 4096 gives 300. 0x00 0x00 gives 150/4096 = 0. The largest input, 65535, gives
        // 19660650, well inside int.
        int pressureValue = ((returnData[0] & 0xFF) * 256 + (returnData[1] & 0xFF)) * 300 + 150;
        int pressureSZ = pressureValue / 4096;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pressure", pressureSZ);
            mInsCallback.onNotify(mac, mType, "online_pressure_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Starts at 0, so a first packet with sequence 1 counts as in order.
     */
    private int seq_before = 0;

    private void convertWave(byte[] returnData, boolean isHeartBeat) {
        String waveSZ;

        // Byte 0 is the sequence number, and bytes 1 and 2 carry pressure decoded with the same
        // formula as convertPressure.
        int seq = returnData[0] & 0xff;

        int pressureValue = ((returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF)) * 300 + 150;
        int pressure = pressureValue / 4096;

        // a packet in sequence carries 5 samples, otherwise 10 samples in two halves
        if (seq == 0 || seq == seq_before + 1) {
            int[] bufArray = new int[5];
            for (int i = 3; i < 8; i++) {
                bufArray[i - 3] = returnData[i] & 0xFF;
            }
            waveSZ = "[" + String.valueOf(bufArray[0] & 0xFF) + ","
                    + String.valueOf(bufArray[1] & 0xFF) + ","
                    + String.valueOf(bufArray[2] & 0xFF) + ","
                    + String.valueOf(bufArray[3] & 0xFF) + ","
                    + String.valueOf(bufArray[4] & 0xFF) + "]";
        } else {
            int[] bufArray = new int[10];
            for (int i = 3; i < 13; i++) {
                bufArray[i - 3] = returnData[i] & 0xFF;
            }
            // Emits the later half (bytes 8..12) before the earlier half (bytes 3..7). A packet
            // too short for its branch throws during the copy, which is outside the try block.
            waveSZ = "[" + String.valueOf(bufArray[5] & 0xFF) + ","
                    + String.valueOf(bufArray[6] & 0xFF) + ","
                    + String.valueOf(bufArray[7] & 0xFF) + ","
                    + String.valueOf(bufArray[8] & 0xFF) + ","
                    + String.valueOf(bufArray[9] & 0xFF) + ","
                    + String.valueOf(bufArray[0] & 0xFF) + ","
                    + String.valueOf(bufArray[1] & 0xFF) + ","
                    + String.valueOf(bufArray[2] & 0xFF) + ","
                    + String.valueOf(bufArray[3] & 0xFF) + ","
                    + String.valueOf(bufArray[4] & 0xFF) + "]";
        }

        JSONObject o = new JSONObject();// 脉搏波数据
        try {
            o.put("pressure", pressure);
            o.put("wave", waveSZ);
            o.put("heartbeat", isHeartBeat);
            mInsCallback.onNotify(mac, mType, "online_pulsewave_bp", o.toString());
        } catch (Exception e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }

        // Updated whichever branch ran, so a gap is judged only against the packet just before.
        seq_before = seq;
    }

    private void convertOnline(byte[] returnData) {
        // Counted before any byte is read, so a packet shorter than five bytes is still recorded
        // and then throws outside the try.
        StatisticalManager.getInstance().statisticalPoint(1, null, mType, mac);
        int sys = returnData[0] & 0xFF;
        int dia = returnData[1] & 0xFF;
        int heart = returnData[2] & 0xFF;
        int ahr = returnData[3] & 0xFF;
        int hsd = returnData[4] & 0xFF;
        // The reported systolic value is byte 0 plus byte 1: 0x28 and 0x50 give dia 80 and sys
        // 120.
        sys += dia;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sys", sys);
            jsonObject.put("dia", dia);
            jsonObject.put("heartRate", heart);
            // Any non-zero byte 3 or byte 4 maps to true.
            if (ahr == 0) {
                jsonObject.put("arrhythmia", false);
            } else {
                jsonObject.put("arrhythmia", true);
            }
            if (hsd == 0) {
                jsonObject.put("hsd", false);
            } else {
                jsonObject.put("hsd", true);
            }
            // Sums the raw bytes 0..2, not the adjusted sys. That sum goes with the mac and a
            // timestamp from ByteBufferUtil into the MD5 dataID.
            int randomNumber = (returnData[0] & 0xFF) + (returnData[1] & 0xFF) + (returnData[2] & 0xFF);
            jsonObject.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac,
                    (randomNumber + ""), ByteBufferUtil.getTs())));
            mInsCallback.onNotify(mac, mType, "online_result_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void analyzeErrorNum(byte[] returnData) {
        // The code is sent with mType and the text from the inherited descriptionOfError.
        int errorNum = returnData[0] & 0xFF;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", mType);
            jsonObject.put("error", errorNum);
            jsonObject.put("description", descriptionOfError(errorNum));
            mInsCallback.onNotify(mac, mType, "error_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }


    @Override
    public void destroy() {
        Log.p(TAG, Log.Level.INFO, "destroy");
        super.destroy();
    }

}
