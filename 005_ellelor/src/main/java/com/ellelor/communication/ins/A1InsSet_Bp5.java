/*
 * Builds five-byte commands that start with 0xA1 for the blood-pressure device, and turns the
 * device's replies into JSON notifications sent through mInsCallback.onNotify. Commands go out
 * through btcm.packageData. Replies arrive in haveNewData, which calls ask() for some codes, stops
 * the timeout pending for the code, then routes the reply by code to a parser and re-arms timeouts
 * while a measurement runs. The inherited isStopMeasure flag is set by result, error and stop
 * replies, and from then on it blocks the zeroing, pressure and wave notifications. Offline
 * history arrives in packets that are joined in offlineData until the device marks the last one.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp5 extends A1InsSetCommon {
    private String TAG = "A1InsSet_Bp5";
    /**
     * Reference to the same IdentifyInterface given to the parent constructor, used here to start
     * and stop reply timeouts by command code.
     */
    private IdentifyInterface identifyInterface;

    public A1InsSet_Bp5(Context context, BaseComm btcm, String userName, String mac, String type, InsCallback insCallback,
                        BaseCommCallback mBaseCommCallback, boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(context, btcm, userName, mac, type, insCallback, mBaseCommCallback, isNewBaseComm, identifyInterface);
        Log.p(TAG, Log.Level.INFO, "A1InsSet_Bp5——Constructor", userName, mac, type);
        this.identifyInterface = identifyInterface;
    }

    @Override
    public void getOfflineData() {
        Log.p(TAG, Log.Level.INFO, "getOffLineData");
        // Command 0x41 asks for one packet of stored history. It is also sent again by
        // analyzeOfflineDataNum and analyzeOfflineData to fetch the next packet.
        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = (byte) 0x41;
        returnCommand[2] = (byte) 0x01;
        returnCommand[3] = (byte) 0x00;
        returnCommand[4] = (byte) 0x00;
        btcm.packageData(mac, returnCommand);
        // Arms the 0x41 timeout with the reply codes 0x41 (data) and 0x38 (error) listed after the
        // value 4000.
        identifyInterface.startTimeout(0x41, 4000, 0x41, 0x38);
    }

    /**
     * @Description Enable offline measure
     */
    public void enableOfflineMeasure() {
        Log.p(TAG, Log.Level.INFO, "enableOfflineMeasure");
        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = (byte) 0x24;
        returnCommand[2] = (byte) 0x55;
        returnCommand[3] = (byte) 0x00;
        returnCommand[4] = (byte) 0x00;
        btcm.packageData(mac, returnCommand);

        // The enable notification goes out as soon as the command is sent, without waiting for a
        // device reply; byte 2 (0x55) selects "enable_offline_bp".
        offlineMeasureCallBack(returnCommand[2]);
    }

    /**
     * @Description Disable offline measure
     */
    public void disableOfflineMeasure() {
        Log.p(TAG, Log.Level.INFO, "disableOfflineMeasure");
        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = (byte) 0x24;
        returnCommand[2] = 0x00;
        returnCommand[3] = (byte) 0x00;
        returnCommand[4] = (byte) 0x00;
        btcm.packageData(mac, returnCommand);
        // Byte 2 is 0x00 here, so offlineMeasureCallBack reports "disenable_offline_bp" right
        // after sending.
        offlineMeasureCallBack(returnCommand[2]);
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId, ByteBufferUtil.Bytes2HexString(returnData));
        // When stateId is 0, these measurement and history codes are answered with ask() before
        // they are parsed; other codes and other stateId values skip it.
        if (0 == stateId
                && (what == 0x32 || what == 0x3b || what == 0x30 || what == 0x3E || what == 0x3C || what == 0x3D
                || what == 0x36 || what == 0x38 || what == 0x3A)) {
            this.ask();
        }
        // The pending timeout for this code is stopped before dispatch, so the branches below that
        // call startTimeout re-arm from a clean state.
        identifyInterface.stopTimeout(what);
        switch (what) {
            case 0x20: // Get battery
                analyzeBattery(returnData);
                break;
            case 0x21: // Is enable offline
                isEnableOffline(returnData);
                break;
            case 0x30://Zoreing press
                // Zeroing progress is only reported while no result, error or stop has ended the
                // measurement.
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x30, 4000, 0x30, 0x32, 0x3B, 0x38, 0x37);
                    mInsCallback.onNotify(mac, mType, "zoreing_bp", new JSONObject().toString());
                }
                break;

            case 0x32://Zoreover press
                if (!isStopMeasure) {
                    // After zero pressure is reached, the timeout's follow-up list adds pressure
                    // (0x3E) and result (0x36) to the stop, error and interrupt codes.
                    identifyInterface.startTimeout(0x32, 4000, 0x32, 0x3E, 0x3B, 0x38, 0x37, 0x36);
                    mInsCallback.onNotify(mac, mType, "zoreover_bp", new JSONObject().toString());
                }
                break;
            case 0x36://Measure result
                // Set before parsing, so pressure and wave packets that arrive after the result
                // are ignored.
                isStopMeasure = true;
                convertOnline(returnData);
                break;
            case 0x37: // Interrupted notice
                mInsCallback.onNotify(mac, mType, "interrupted_bp", null);
                break;
            case 0x38://Error number
                isStopMeasure = true;
                analyzeErrorNum(returnData);
                break;
            case 0x3B://Measuring stop
                isStopMeasure = true;
                mInsCallback.onNotify(mac, mType, "stop", null);
                break;
            case 0x3C: // Pulse wave
                if (!isStopMeasure) {
                    // Wave packets re-arm a timeout whose list includes 0xff as well as the
                    // measurement codes; the heartbeat variant below uses the same list.
                    identifyInterface.startTimeout(0x3C, 4000, 0x3C, 0x3D, 0x3E, 0x36, 0x3B, 0x38, 0x37, 0xff);
                    convertWave(returnData, false);
                }
                break;
            case 0x3D: // Pulse wave with heartbeat
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x3D, 4000, 0x3C, 0x3D, 0x3E, 0x36, 0x3B, 0x38, 0x37, 0xff);
                    convertWave(returnData, true);
                }
                break;
            case 0x3E://Measure pressure
                if (!isStopMeasure) {
                    identifyInterface.startTimeout(0x3E, 4000, 0x3E, 0x3C, 0x3D, 0x3B, 0x38, 0x37, 0xff);
                    convertPressure(returnData);
                }
                break;
            case 0x40:// Get offline data number
                analyzeOfflineDataNum(returnData);
                break;
            case 0x41:// Get offline data
                analyzeOfflineData(returnData);
                break;
            case 0xF0: // IDPS
                packageIDPS(returnData);
                break;
            default:
                // Codes not handled here, such as other shared commands, fall to the parent class.
                super.haveNewData(what, stateId, returnData);
                break;
        }
    }

    private void analyzeBattery(byte[] returnData) {
        // Values outside 1..100 are reported as 100. For example, byte 0x55 reports 85, and 0x00
        // or 0xC8 report 100.
        int batteryLevel = returnData[0] & 0xff;
        if (batteryLevel <= 0 || batteryLevel > 100) {
            batteryLevel = 100;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("battery", batteryLevel);
            mInsCallback.onNotify(mac, mType, "battery_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void isEnableOffline(byte[] returnData) {
        // Offline status is bit 3 of byte 4. For example, 0x08 gives true and 0x07 gives false.
        boolean isOffline = ((returnData[4] & 0x08) != 0x00);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("offlinestatus", isOffline);
            mInsCallback.onNotify(mac, mType, "is_enable_offline", jsonObject
                    .toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void convertPressure(byte[] data) {
        // The big-endian 16-bit raw value is scaled by 300/4096 with rounding. For example, 0x08
        // 0x00 gives (2048*300+150)/4096 = 150.
        int pressureData = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pressure", pressureData);
            mInsCallback.onNotify(mac, mType, "online_pressure_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void convertWave(byte[] data, boolean heartbeat) {
        // Same pressure scaling as convertPressure; bytes 2 onward carry the wave samples.
        int pressure = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;
        byte[] measureData = new byte[8];
        // The copy fills an 8-slot buffer. When the packet has fewer than ten bytes, the unfilled
        // trailing slots stay 0; a 6-byte packet gives four samples followed by four zeros.
        System.arraycopy(data, 2, measureData, 0, data.length - 2);
        // The wave is built as text shaped like a JSON array and stored as a string value, not as
        // a JSONArray.
        String wave = "[" + String.valueOf(measureData[0] & 0xff) + "," + String.valueOf(measureData[1] & 0xff) + ","
                + String.valueOf(measureData[2] & 0xff) + "," + String.valueOf(measureData[3] & 0xff) + ","
                + String.valueOf(measureData[4] & 0xff) + "," + String.valueOf(measureData[5] & 0xff) + ","
                + String.valueOf(measureData[6] & 0xff) + "," + String.valueOf(measureData[7] & 0xff) + "]";

        JSONObject o = new JSONObject();
        try {
            o.put("pressure", pressure);
            o.put("heartbeat", heartbeat);
            o.put("wave", wave);
            mInsCallback.onNotify(mac, mType, "online_pulsewave_bp", o.toString());
        } catch (Exception e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void convertOnline(byte[] data) {
        // Records a statistics point of kind 1 for this device before the result is parsed.
        StatisticalManager.getInstance().statisticalPoint(1, null, mType,
                mac);
        int high_pressure_temp = (int) (data[0] & 0xff);
        int low_pressure = (int) (data[1] & 0xff);
        int pulse = (int) (data[2] & 0xff);
        int ahr = (int) (data[3] & 0xff);
        int hsd = (int) (data[4] & 0xff);
        // The device sends systolic as an offset above diastolic. For example, bytes 40 and 80
        // give sys 120 and dia 80.
        int high_pressure = high_pressure_temp + low_pressure;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sys", high_pressure);
            jsonObject.put("dia", low_pressure);
            jsonObject.put("heartRate", pulse);
            // Any non-zero arrhythmia byte (and below, any non-zero hsd byte) maps to true.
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

            // dataID is an MD5 of the MAC, the sum of the three raw bytes as text, and the current
            // timestamp, so the same reading taken at another time gets a different ID.
            jsonObject.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, (high_pressure_temp + pulse + low_pressure) + "", ByteBufferUtil.getTs())));
            mInsCallback.onNotify(mac, mType, "online_result_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }


    /**
     * Holds history bytes merged across 0x41 packets. It is set back to null after each complete
     * download is converted.
     */
    private byte[] offlineData;

    private void analyzeOfflineDataNum(byte[] returnData) {
        // The record count is taken from byte 1 only, so counts above 255 cannot be expressed.
        int num = (int) (returnData[1] & 0xff);
        JSONObject jsonObject = new JSONObject();
        // The inherited getOfflineData flag chooses the path. During a download a zero count sends
        // an empty history and a non-zero count requests the first packet; otherwise the count is
        // only reported as "offlinenum".
        if (num == 0 && getOfflineData) {
            mInsCallback.onNotify(mac, mType, "historicaldata_bp", new JSONObject().toString());
        } else if (num != 0 && getOfflineData) {
            getOfflineData();
        } else if (!getOfflineData) {
            try {
                jsonObject.put("offlinenum", num);
                mInsCallback.onNotify(mac, mType, "offlinenum", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    private void analyzeOfflineData(byte[] returnData) {
        // Each packet's payload from index 2 onward is appended to what has been collected so far.
        offlineData = ByteBufferUtil.BufferMerger(offlineData, ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData));
        // Byte 1 set to 0 marks the final packet; any other value triggers a request for the next
        // one.
        if (returnData[1] == 0x00) {
            if (offlineData != null) {
                convertOffline(offlineData);
                offlineData = null;
            }
        } else {
            this.getOfflineData();
        }
    }

    private void convertOffline(byte[] data) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        // Records are 8 bytes each; leftover bytes that do not fill a record are ignored.
        int num = data.length / 8;

        try {
            for (int i = 0; i < num; i++) {

                // Byte 0 holds the year offset from 2000 in its low 7 bits and the arrhythmia flag
                // in bit 7. Byte 1 holds the month in its low 4 bits and the hsd flag in bit 7.
                // Day, hour and minute are masked from bytes 2 to 4.
                String year = String.valueOf(2000 + ((int) data[i * 8] & 0x7f));
                int month = (int) (data[1 + i * 8] & 0x0f);
                int day = (int) (data[2 + i * 8] & 0x1f);
                int hour = (int) (data[3 + i * 8] & 0x3f);
                int min = (int) (data[4 + i * 8] & 0x3f);
                int temp = (int) data[5 + i * 8] & 0xff;
                int dia = (int) data[6 + i * 8] & 0xff;
                // As in convertOnline, systolic is stored as an offset. For example, temp 40 and
                // dia 80 give sys 120.
                int sys = temp + dia;
                int pulse = (int) data[7 + i * 8] & 0xff;
                int ahr = (int) (data[i * 8] & 0xff) >> 7;
                int hsd = (int) (data[1 + i * 8] & 0xff) >> 7;

                // Locale.US keeps the zero-padded digits ASCII. Seconds are not stored by the
                // device, so they are always ":00".
                String dateStr = year + "-" + String.format(Locale.US, "%02d", month) + "-" + String.format(Locale.US, "%02d", day)
                        + " " + String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", min) + ":00";
                JSONObject stoneObject = new JSONObject();
                stoneObject.put("time", dateStr);
                stoneObject.put("sys", sys);
                stoneObject.put("dia", dia);
                stoneObject.put("heartRate", pulse);
                if (ahr == 0) {
                    stoneObject.put("arrhythmia", false);
                } else {
                    stoneObject.put("arrhythmia", true);
                }

                if (hsd == 0) {
                    stoneObject.put("hsd", false);
                } else {
                    stoneObject.put("hsd", true);
                }
                // Unlike online results, the dataID uses the record's own time parsed from
                // dateStr, so the same stored record yields the same ID when downloaded again.
                stoneObject.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, temp + pulse + dia + "", ByteBufferUtil.String2TS(dateStr))));
                // Records a statistics point of kind 2 with the record time for each history
                // entry.
                StatisticalManager.getInstance().statisticalPoint(2, dateStr, mType, mac);
                array.put(stoneObject);
                long ts = System.currentTimeMillis() / 1000; // Timestamp

            }
            object.putOpt("data", array);
            // The history is sent once, as a single notification that carries every parsed record
            // in "data".
            mInsCallback.onNotify(mac, mType, "historicaldata_bp", object.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void analyzeErrorNum(byte[] returnData) {
        // The error code is byte 0 read as unsigned; its text comes from the inherited
        // descriptionOfError.
        int errorNum = (int) (returnData[0] & 0xff);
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

    /**
     * @param flag 0x55 offline measure enabled; 0x00 offline measure disabled
     */
    private void offlineMeasureCallBack(byte flag) {
        // Flags other than 0x55 and 0x00 produce no notification.
        switch (flag) {
            case (byte) 0x55:
                mInsCallback.onNotify(mac, mType, "enable_offline_bp", null);
                break;
            case (byte) 0x00:
                mInsCallback.onNotify(mac, mType, "disenable_offline_bp", null);
                break;
            default:
                break;
        }
    }

    /**
     * @Description destroy
     */
    @Override
    public void destroy() {
        Log.p(TAG, Log.Level.INFO, "destroy");
        super.destroy();
    }

    /**
     * @param command
     * @return
     * @Description getCommandDescription,you can find command description by command
     */
    @Override
    public String getCommandDescription(int command) {
        String message = "";
        switch (command) {
            // The byte-cast labels equal the plain values, because 0x41 and 0x24 are below 0x80.
            // Unmatched codes fall back to the parent's descriptions.
            case (byte) 0x41:

                message = "getOfflineData()";
                break;
            case (byte) 0x24:
                message = "enbleOffline() or disableOffline() ";
                break;
            default:
                message = super.getCommandDescription(command);
                break;
        }
        return message;
    }
}
