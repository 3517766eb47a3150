/*
 * Builds command frames for a Bluetooth device and turns its replies into JSON notifications
 * covering device info, measure mode, time, results, strip status, history, strip codes and
 * factory data. Each public command starts its frame with 0xa2, arms a 4000 ms timeout through the
 * superclass and sends the frame via protocol3. protocol3 calls back into haveNewData, which stops
 * the timeout for the incoming instruction, parses the payload and reports to InsCallback by
 * action name. The identify handshake runs through instructions 0xfb, 0xfd and 0xfe. Strip status,
 * measure results and strip-code reports are acknowledged back to the device.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.SemaTextReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.DateUtils;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the command sender and the NewDataCallback for its own protocol instance, so
 * every reply for this device comes back to haveNewData here.
 */
public class Bg1aInsSet extends IdentifyIns2 implements NewDataCallback{

    /**
     * Used only to drop the link when the handshake is answered with 0xfe.
     */
    private BaseComm            comm;
    /**
     * Told connection state 1 only after the handshake succeeds with 0xfd.
     */
    private BaseCommCallback    connectionCallback;

    private String              deviceType2;
    /**
     * Device address used as the target of outgoing frames and passed with every notification and
     * error report.
     */
    private String              mac2;
    /**
     * Last strip status parsed by notifyStripStatus. It is public, so other code can read it, and
     * it starts at 1 until the device sends a status.
     */
    public int stripStatus = 1;

    private InsCallback         callback;
    private Context             context3;

    /**
     * Protocol layer that frames and sends outgoing bytes and delivers parsed replies to
     * haveNewData.
     */
    private BaseCommProtocol    protocol3;
    private String userName;

    public Bg1aInsSet(String userName, BaseComm comm, Context context, String mac,
                      String deviceType, BaseCommCallback baseCommCallback, InsCallback callback) {
        super();
        this.userName = userName;
        this.comm = comm;
        this.context3 = context;
        this.mac2 = mac;
        this.deviceType2 = deviceType;
        this.callback = callback;
        this.connectionCallback = baseCommCallback;
        // Passing this as the callback is what routes incoming data to haveNewData. The 0xa2 given
        // here is the same head byte every outgoing frame carries.
        protocol3 = new BleCommProtocol2(context, comm, mac, (byte) 0xa2, this);
        // Hands the same callback, address, type, link and protocol to the superclass, whose
        // timeout and identify helpers this class calls.
        setInsSetCallback(callback, mac, deviceType, comm, protocol3, context);
    }

    /**
     * Answer.
     */
    private void sendAckWithStatus(int instruction, int status) {
        Log.p("BG1AInsSet", Log.Level.INFO, "ack");
        // Ack frame layout is head byte, echoed instruction, status byte, then one trailing zero
        // byte.
        byte[] ack = new byte[4];
        ack[0] = (byte) 0xa2;
        ack[1] = (byte) instruction;
        ack[2] = (byte) status;
        // Frames are sent to mac2, unlike the handshake answer in haveNewData, which passes null.
        protocol3.packageData(mac2, ack);
    }

    /**
     * Answer.
     */
    private void sendAck(int instruction) {
        Log.p("BG1AInsSet", Log.Level.INFO, "ack");
        // Same four-byte layout as sendAckWithStatus, but the status byte stays zero.
        byte[] ack = new byte[4];
        ack[0] = (byte) 0xa2;
        ack[1] = (byte) instruction;
        protocol3.packageData(mac2, ack);
    }

    public void identify() {
        // Starts the handshake. The timeout is keyed 0xfa and lists 0xfb, 0xfd and 0xfe as the
        // replies that can arrive next.
        startTimeout(0xfa, 4000L, new int[]{0xfb, 0xfd, 0xfe});
        // The challenge bytes come from the superclass identify helper, built for head byte 0xa2.
        protocol3.packageData(mac2, identify((byte)0xa2));
    }

    public void getDeviceInfo() {
        Log.p("BG1AInsSet", Log.Level.INFO, "getDeviceInfo");
        byte[] deviceInfoIns = new byte[2];
        deviceInfoIns[0] = (byte) 0xa2;
        deviceInfoIns[1] = (byte) 0xa0;
        // Each command arms its own 4000 ms timeout before sending, listing the instruction or
        // instructions whose arrival stops it.
        startTimeout((byte) 0xa0, 4000L, new int[]{(byte) 0xa0});
        protocol3.packageData(mac2, deviceInfoIns);
    }

    public void setMeasureMode(int mode) {
        Log.p("BG1AInsSet", Log.Level.INFO, "setMeasureMode");
        byte[] modeIns = new byte[4];
        modeIns[0] = (byte) 0xa2;
        modeIns[1] = (byte) 0xa1;
        // Only modes 0 and 1 are mapped. Any other value leaves byte 2 at its default zero, so it
        // is sent the same as mode 0.
        if (mode == 0) {
            modeIns[2] = 0x00;
        } else if (mode == 1) {
            modeIns[2] = 0x01;
        }
        startTimeout((byte) 0xa1, 4000L, new int[]{(byte) 0xa1});
        protocol3.packageData(mac2, modeIns);
    }

    public void setDeviceTime(long date) {
        Log.p("BG1AInsSet", Log.Level.INFO, "setDeviceTime");
        // The seconds count is written as a 32-bit value, so only its low four bytes reach the
        // device.
        long time = getSecondsSince2000(date);
        byte[] timeBytes = new byte[4];
        // Big-endian split: i = 0 shifts by 24 and i = 3 by 0, so 0x12345678 becomes bytes 12 34
        // 56 78.
        for (int i = 0; i < 4; i++) {
            timeBytes[i] = (byte) ((time >> 8 * (4 - (i + 1))) & 0xFF);
        }
        byte[] deviceTimeIns = new byte[6];
        deviceTimeIns[0] =(byte) 0xa2;
        deviceTimeIns[1] =(byte) 0xa4;
        deviceTimeIns[2] = timeBytes[0];
        deviceTimeIns[3] = timeBytes[1];
        deviceTimeIns[4] = timeBytes[2];
        deviceTimeIns[5] = timeBytes[3];
        // A 0xa4 reply makes haveNewData report action_set_device_time with an empty payload.
        startTimeout((byte) 0xa4, 4000L, new int[]{(byte) 0xa4});
        protocol3.packageData(mac2, deviceTimeIns);
    }

    public void getHistoryData() {
        Log.p("BG1AInsSet", Log.Level.INFO, "getHistoryData");
        byte[] getHistoryData = new byte[2];
        getHistoryData[0] = (byte) 0xa2;
        getHistoryData[1] = (byte) 0xa5;
        // The reply is a count byte followed by 42-byte records, parsed in the 0xa5 branch of
        // haveNewData.
        startTimeout((byte) 0xa5, 4000L, new int[]{(byte) 0xa5});
        protocol3.packageData(mac2, getHistoryData);
    }

    public void deleteHistoryData() {
        Log.p("BG1AInsSet", Log.Level.INFO, "deleteHistoryData");
        byte[] deleteHistoryData = new byte[2];
        deleteHistoryData[0] = (byte) 0xa2;
        deleteHistoryData[1] = (byte) 0xa6;
        // Confirmation arrives as 0xa6 and is reported as action_delete_history_result with no
        // payload.
        startTimeout((byte) 0xa6, 4000L, new int[]{(byte) 0xa6});
        protocol3.packageData(mac2, deleteHistoryData);
    }

    public void setFactoryMode(int type) {
        Log.p("BG1AInsSet", Log.Level.INFO, "setFactoryMode");
        byte[] setFactoryMode = new byte[4];
        setFactoryMode[0] = (byte) 0xa2;
        setFactoryMode[1] = (byte) 0xc1;
        // Only types 3, 4 and 9 are copied into the frame. Any other type sends zero in byte 2.
        if (type == 3) {
            setFactoryMode[2] = (byte) 0x03;
        } else if (type == 4) {
            setFactoryMode[2] = (byte) 0x04;
        } else if (type == 9) {
            setFactoryMode[2] = (byte) 0x09;
        }
        startTimeout((byte) 0xc1, 4000L, new int[]{(byte) 0xc1});
        protocol3.packageData(mac2, setFactoryMode);
    }

    /**
     * Queries the strip code of the given type
     */
    public void queryDeviceCode(int type) {
        Log.p("BG1AInsSet", Log.Level.INFO, "queryDeviceCode");
        // The type is narrowed to one byte, so 257 is sent as 1.
        byte codeType = (byte) type;
        byte[] getCodeIns = new byte[3];
        getCodeIns[0] = (byte) 0xa2;
        getCodeIns[1] = (byte) 0xa8;
        getCodeIns[2] = codeType;
        // The timeout lists both 0xa8 and 0xa9; the 0xa9 branch in haveNewData parses the result
        // of the query.
        startTimeout((byte) 0xa8, 4000L, new int[]{(byte) 0xa8, 0xa9});
        protocol3.packageData(mac2, getCodeIns);
    }

    /**
     * Sets the strip code of the given type
     */
    public void setDeviceCode(int type, byte[] code) {
        Log.p("BG1AInsSet", Log.Level.INFO, "setDeviceCode");
        // The frame is 214 bytes: head, command, type, then exactly 211 code bytes.
        byte[] setCodeIns = new byte[214];
        setCodeIns[0] = (byte) 0xa2;
        setCodeIns[1] = (byte) 0xaa;
        setCodeIns[2] = (byte) type;
        // Code must hold at least 211 bytes or the copy throws ArrayIndexOutOfBoundsException.
        // Bytes past index 210 are ignored.
        for (int i = 0; i < 211; i++) {
            setCodeIns[3 + i] = code[i];
        }
        // The outcome arrives either as 0xaa, handled by parseSetCodeResult, or as 0xab, which is
        // reported and acknowledged.
        startTimeout((byte) 0xaa, 4000L, new int[]{(byte) 0xaa, 0xab});
        protocol3.packageData(mac2, setCodeIns);
    }

    /**
     * Entry point for every reply. It stops the matching timeout, then branches on the instruction
     * byte. Each branch reads fixed offsets from returnData, builds JSON and calls
     * InsCallback.onNotify with an action name. An instruction with no case is ignored after its
     * timeout is stopped. A JSONException in a branch is printed and that notification is skipped.
     */
    @Override
    public void haveNewData(int instruction, int deviceStateId, byte[] returnData) {
        // Stopped before parsing, so a reply that throws during parsing still clears its timeout.
        stopTimeout(instruction);
        String data;
        JSONObject turnObject;
        switch (instruction) {
            case 0xfb:
                // The device's 0xfb challenge is answered with bytes the superclass derives from
                // it. A new timeout then waits for 0xfd (accepted) or 0xfe (rejected).
                byte[] defaultCode = deciphering(returnData,deviceType2,(byte) 0xa2);
                startTimeout(0xfc,4000L,new int[]{0xfd,0xfe});
                protocol3.packageData(null,defaultCode);
                break;
            case 0xfd:
                // Handshake accepted: the connection listener gets state 1 for this device.
                connectionCallback.onConnectionStateChange(mac2, deviceType2, 1, 0, null);
                break;
            case 0xfe:
                // Handshake rejected: the link is dropped and the failure is sent to the error
                // reporter with code 1011.
                comm.disconnect();
                this.reportError(1011, "FE", "certification");
                break;
            case 0xa0: // Device information
                parseDeviceInfo(returnData);
                break;
            case 0xa1: // Set the measurement mode
                turnObject = new JSONObject();
                String jsonData;
                // A first byte of 240 is reported as an action_error. Any other value is passed
                // through as the mode-change status; for example, 0 gives {"status":0}.
                int errorNum = returnData[0] & 0xff;
                if (errorNum == 240) {
                    try {
                        turnObject.put("error_num", errorNum);
                        turnObject.put("error_description", "Reject Change MeasureType");
                        jsonData = turnObject.toString();
                        callback.onNotify(mac2, deviceType2, "action_error", jsonData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        turnObject.put("status", errorNum);
                        jsonData = turnObject.toString();
                        callback.onNotify(mac2, deviceType2, "action_set_measure_mode", jsonData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 0xa2: // Test paper plug-in status
                // Strip reports are acknowledged with instruction 0xa2 whether they carried a
                // status or an error code.
                dispatchStripStatus(returnData);
                sendAck(0xa2);
                break;
            case 0xa3: // Test results
                JSONObject turnObject1 = new JSONObject();
                // Result payload layout: byte 0 is the error code, byte 1 the strip type, bytes 2
                // and 3 the big-endian result, and bytes 4 onward a 33-byte log.
                int stripType = returnData[1] & 0xff;
                // Bytes 0x00 0x7B give 123. The extreme values 0 and 65535 are handled below as
                // out-of-range markers, not as readings.
                int tempDouble = ((returnData[2] & 0xff) * 256 + (returnData[3] & 0xff));
                try {
                    int errorCode = returnData[0] & 0xff;
                    if (errorCode == 0) {
                        // analyzeLogData reads 33 bytes, so a successful result needs at least 37
                        // bytes in returnData.
                        byte[] jsonBytes1 = new byte[returnData.length - 4];
                        System.arraycopy(returnData, 4, jsonBytes1, 0, jsonBytes1.length);
                        JSONObject jsonData1 = analyzeLogData(turnObject1, jsonBytes1);
                        // Out-of-range results still carry the log fields, but under action_error
                        // with codes 401 (too low) or 402 (too high).
                        if (tempDouble == 0) {
                            jsonData1.put("error_num", 401);
                            jsonData1.put("error_description", "Result is too low");
                            String jsonData2 = jsonData1.toString();
                            callback.onNotify(mac2, deviceType2, "action_error", jsonData2);
                        } else if (tempDouble == 65535) {
                            jsonData1.put("error_num", 402);
                            jsonData1.put("error_description", "Result is too high");
                            String jsonData2 = jsonData1.toString();
                            callback.onNotify(mac2, deviceType2, "action_error", jsonData2);
                        } else {
                            jsonData1.put("result", tempDouble);
                            jsonData1.put("mode", stripType);
                            String jsonData2 = jsonData1.toString();
                            callback.onNotify(mac2, deviceType2, "action_measure_result", jsonData2);
                        }
                    } else {
                        // A non-zero error code skips the result and log and goes through the
                        // shared error-code table.
                        notifyErrorCode(errorCode & 0xff);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Acknowledged after parsing, on success and on error alike. The ack is skipped
                // only if parsing throws a runtime exception.
                sendAck(0xa3);
                break;
            case 0xa4: // Set the time
                callback.onNotify(mac2, deviceType2, "action_set_device_time", "");
                break;
            case 0xa5: // Get historical data
                // The device's count is capped by how many full 42-byte records follow it. With 85
                // bytes, (85 − 1) / 42 = 2, so at most two records are read even if byte 0 says 5.
                int numEntry = Math.min(returnData[0] & 0xff, (returnData.length - 1) / 42);
                JSONArray err_arr = new JSONArray();
                for (int i = 0; i < numEntry; i++) {
                    try {
                        JSONObject turnObject2 = new JSONObject();
                        // Record i starts at i * 42 + 1: a time-error flag, a 4-byte big-endian
                        // time, an error byte, a mode byte, a 2-byte result, then a 33-byte log at
                        // offset +10.
                        turnObject2.put("measure_time_is_error", returnData[i * 42 + 1] & 0xff);
                        long time = ((returnData[i * 42 + 2] & 0xff) * 16777216L
                                + (returnData[i * 42 + 3] & 0xff) * 65536L
                                + (returnData[i * 42 + 4] & 0xff) * 256L + (returnData[i * 42 + 5] & 0xff));
                        String cTime;
                        // The device time counts seconds from 2000/01/01 00:00:00 in the default
                        // time zone. Adding that epoch's Unix seconds turns it into Unix seconds;
                        // for example, 86400 becomes the following midnight.
                        String dateTime = "2000/01/01 00:00:00";
                        String Template = "yyyy/MM/dd hh:mm:ss";
                        SimpleDateFormat format = new SimpleDateFormat(Template);
                        try {
                            java.util.Date date = format.parse(dateTime);
                            time = time + date.getTime() / 1000;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Formatted back in the default time zone, so the string shows the
                        // device's wall-clock time.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date d = new Date(time * 1000);
                        String timeStr = sdf.format(d);
                        cTime = timeStr;
                        turnObject2.put("measure_time_device", cTime);
                        turnObject2.put("error_num", returnData[i * 42 + 6] & 0xff);
                        turnObject2.put("mode", returnData[i * 42 + 7] & 0xff);
                        turnObject2.put("result", ((returnData[i * 42 + 8] & 0xff) * 256) + (returnData[i * 42 + 9] & 0xff));

                        // Each record's log is the 33 bytes after its result field, the exact size
                        // analyzeLogData reads.
                        byte[] jsonBytes = new byte[33];
                        System.arraycopy(returnData, i * 42 + 10, jsonBytes, 0, jsonBytes.length);
                        turnObject2 = analyzeLogData(turnObject2, jsonBytes);
                        err_arr.put(turnObject2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Sent even when no record was read, as an empty JSON array.
                data = err_arr.toString();
                callback.onNotify(mac2, deviceType2, "action_measure_result_history", data);
                break;
            case 0xa6:
                callback.onNotify(mac2, deviceType2, "action_delete_history_result", "");
                break;
            case 0xa9: // Strip code query result
                JSONObject jsonObject = new JSONObject();
                // Byte 0 echoes the code type and byte 1 is the query state.
                int codeType = returnData[0] & 0xff;
                String str;
                int codeState = returnData[1] & 0xff;
                try {
                    jsonObject.put("strip_code_type", codeType);
                    // Any state other than 0xfc to 0xff leaves describe unset but still sends the
                    // ack and the notification.
                    switch (codeState) {
                        case 0xfc:
                            str = "query is not support";
                            jsonObject.put("describe", str);
                            break;
                        case 0xfd:
                            str = "query code fail";
                            jsonObject.put("describe", str);
                            break;
                        case 0xfe:
                            // Only the success state carries a code: 211 bytes from offset 2,
                            // shown as hex inside the describe text.
                            byte[] code = new byte[211];
                            System.arraycopy(returnData, 2, code, 0, code.length);
                            str = "query code ok" + "   code:" + ByteBufferUtil.Bytes2HexString(code);
                            jsonObject.put("describe", str);
                            break;
                        case 0xff:
                            str = "device is busy";
                            jsonObject.put("describe", str);
                            break;
                    }
                    // The ack echoes the device's state byte back under instruction 0xa9.
                    sendAckWithStatus(0xa9, codeState);
                    String result = jsonObject.toString();
                    callback.onNotify(mac2, deviceType2, "action_get_device_code", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0xaa: // Set strip code reply
                // The boolean outcome is not used here, and no notification is sent for 0xaa.
                parseSetCodeResult(returnData);
                break;
            case 0xab: // Strip code set result
                JSONObject jsonObject1 = new JSONObject();
                int codeType1 = returnData[0] & 0xff;
                String str1;
                int codeState1 = returnData[1] & 0xff;
                try {
                    jsonObject1.put("strip_code_type", codeType1);
                    // Same state codes as the query result, with set-specific texts; an unknown
                    // state again leaves describe unset.
                    switch (codeState1) {
                        case 0xfc:
                            str1 = "query is not support";
                            jsonObject1.put("describe", str1);
                            break;
                        case 0xfd:
                            str1 = "set code fail";
                            jsonObject1.put("describe", str1);
                            break;
                        case 0xfe:
                            str1 = "set code ok";
                            jsonObject1.put("describe", str1);
                            break;
                        case 0xff:
                            str1 = "device is busy";
                            jsonObject1.put("describe", str1);
                            break;
                    }
                    // Acknowledged before notifying, echoing the state byte under 0xab.
                    sendAckWithStatus(0xab, codeState1);
                    String result = jsonObject1.toString();
                    callback.onNotify(mac2, deviceType2, "action_set_device_code", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0xc2: // Factory related data return
                JSONObject factJson = new JSONObject();
                // Five 4-byte big-endian values fill bytes 0 to 19. Long multipliers keep values
                // of 0x80000000 and up positive.
                long straighten_step = (((returnData[0] & 0xff) * 16777216L) + ((returnData[1] & 0xff)
                        * 65536L) + ((returnData[2] & 0xff) * 256L) + (returnData[3] & 0xff));
                long straighten_break = (((returnData[4] & 0xff) * 16777216L) + ((returnData[5] & 0xff)
                        * 65536L) + ((returnData[6] & 0xff) * 256L) + (returnData[7] & 0xff));
                long straighten_sample = (((returnData[8] & 0xff) * 16777216L) + ((returnData[9] & 0xff)
                        * 65536L) + ((returnData[10] & 0xff) * 256L) + (returnData[11] & 0xff));
                long straighten_xm1 = (((returnData[12] & 0xff) * 16777216L) + ((returnData[13] & 0xff)
                        * 65536L) + ((returnData[14] & 0xff) * 256L) + (returnData[15] & 0xff));
                long straighten_xm2 = (((returnData[16] & 0xff) * 16777216L) + ((returnData[17] & 0xff)
                        * 65536L) + ((returnData[18] & 0xff) * 256L) + (returnData[19] & 0xff));
                try {
                    factJson.put("factory_data_impedance_channel", straighten_step);
                    factJson.put("factory_data_disruptor", straighten_break);
                    factJson.put("factory_data_sampling", straighten_sample);
                    factJson.put("factory_data_xm1", straighten_xm1);
                    factJson.put("factory_data_xm2", straighten_xm2);
                    // The log is read from offset 2, so its fields overlap the values above. The
                    // payload needs at least 35 bytes for analyzeLogData.
                    byte[] jsonBytes = new byte[returnData.length - 2];
                    System.arraycopy(returnData, 2, jsonBytes, 0, jsonBytes.length);
                    JSONObject jsonObject2 = analyzeLogData(factJson, jsonBytes);
                    data = jsonObject2.toString();
                    callback.onNotify(mac2, deviceType2, "action_factory_data_ctl", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0xc3: // Temperature sensing value
                JSONObject snJson = new JSONObject();
                // A 2-byte big-endian reading; for example, 0x01 0x2C gives 300.
                int temp = ((returnData[0] & 0xff) * 256) + (returnData[1] & 0xff);
                try {
                    snJson.put("factory_data_temperature", temp);
                    data = snJson.toString();
                    callback.onNotify(mac2, deviceType2, "action_factory_data_temperature", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0xc4: // Factory calibration data
                JSONObject modelJson = new JSONObject();
                // Byte 0 is the calibration step, and the five 4-byte values follow at offsets 1
                // to 20, one byte later than in the 0xc2 layout.
                int calibration_step = (returnData[0] & 0xff);
                long error_step = (((returnData[1] & 0xff) * 16777216L) + ((returnData[2] & 0xff)
                        * 65536L) + ((returnData[3] & 0xff) * 256L) + (returnData[4] & 0xff));
                long error_break = (((returnData[5] & 0xff) * 16777216L) + ((returnData[6] & 0xff)
                        * 65536L) + ((returnData[7] & 0xff) * 256L) + (returnData[8] & 0xff));
                long error_sample = (((returnData[9] & 0xff) * 16777216L) + ((returnData[10] & 0xff)
                        * 65536L) + ((returnData[11] & 0xff) * 256L) + (returnData[12] & 0xff));
                long error_xm1 = (((returnData[13] & 0xff) * 16777216L) + ((returnData[14] & 0xff)
                        * 65536L) + ((returnData[15] & 0xff) * 256L) + (returnData[16] & 0xff));
                long error_xm2 = (((returnData[17] & 0xff) * 16777216L) + ((returnData[18] & 0xff)
                        * 65536L) + ((returnData[19] & 0xff) * 256L) + (returnData[20] & 0xff));
                try {
                    modelJson.put("factory_data_calibration_step", calibration_step);
                    modelJson.put("factory_data_impedance_channel", error_step);
                    modelJson.put("factory_data_disruptor", error_break);
                    modelJson.put("factory_data_sampling", error_sample);
                    modelJson.put("factory_data_xm1", error_xm1);
                    modelJson.put("factory_data_xm2", error_xm2);
                    // As in 0xc2, the log starts at offset 2 and overlaps the step and first
                    // values.
                    byte[] jsonBytes = new byte[returnData.length - 2];
                    System.arraycopy(returnData, 2, jsonBytes, 0, jsonBytes.length);
                    JSONObject snObject = analyzeLogData(modelJson, jsonBytes);
                    data = snObject.toString();
                    callback.onNotify(mac2, deviceType2, "action_factory_data_calibration", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0xc5: // Factory calibration result
                JSONObject boardJson = new JSONObject();
                // A two-byte payload: calibration step, then its result code.
                int calibration_step2 = (returnData[0] & 0xff);
                int error_code = (returnData[1] & 0xff);
                try {
                    boardJson.put("factory_data_calibration_step", calibration_step2);
                    boardJson.put("factory_data_calibration_result", error_code);
                    data = boardJson.toString();
                    callback.onNotify(mac2, deviceType2, "action_factory_data_calibration_result", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * UUID-tagged data is accepted and ignored.
     */
    @Override
    public void haveNewDataUuid(final String uuid,final byte[] data) {

    }

    /**
     * Reads a fixed layout: battery at 0, history status at 5, a 4-byte device time at 6, version
     * characters at 10 and 13, and zero-terminated strings of up to 16 bytes at 16, 32, 54, 70 and
     * 86. Hardware version characters are at 48 and 51. The payload must reach past offset 86 or
     * the reads throw.
     */
    private void parseDeviceInfo(byte[] returnData) {
        int battery = (returnData[0] & 0xff);
        byte[] for_communication = new byte[] {returnData[1], returnData[2], returnData[3], returnData[4]};
        int historyStatus= (returnData[5] & 0xff);
        // Converted the same way as history times: seconds since 2000-01-01 local midnight, then
        // formatted as yyyy-MM-dd HH:mm:ss.
        long time = ((returnData[6] & 0xff) * 16777216L
                + (returnData[7] & 0xff) * 65536L + (returnData[8] & 0xff) * 256L + (returnData[9] & 0xff));
        String cTime;
        String dateTime = "2000/01/01 00:00:00";
        String Template = "yyyy/MM/dd hh:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(Template);
        try {
            java.util.Date date = format.parse(dateTime);
            time = time + date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date d = new Date(time * 1000);
        cTime = sdf.format(d);
        String sCTime =  cTime;
        byte[] rVersion = new byte[3];
        byte[] rHVersion = new byte[3];
        System.arraycopy(returnData, 10, rVersion, 0, 3);
        System.arraycopy(returnData, 13, rHVersion, 0, 3);
        // Each byte is printed as a character, so the bytes '1', '0', '2' give "1.0.2".
        String licensed_version = String.format("%c.%c.%c",
                rVersion[0], rVersion[1], rVersion[2]);
        String standard_version = String.format("%c.%c.%c",
                rHVersion[0], rHVersion[1], rHVersion[2]);
        // The lengths are found before the buffers are sized, so each buffer holds just the
        // non-zero bytes of its field, at most 16.
        int protocolLen = this.getStringLength(returnData, 16);
        byte[] bufferProtocol = new byte[protocolLen];
        int accessoryNameLen = this.getStringLength(returnData, 32);
        byte[] bufferMacAddr = new byte[accessoryNameLen];
        byte[] bufferRHardwareVersion = new byte[3];
        byte[] bufferSHardwareVersion = new byte[3];
        int manufTableLen = this.getStringLength(returnData, 54);
        byte[] bufferTable = new byte[manufTableLen];
        int modelIDRLen = this.getStringLength(returnData, 70);
        byte[] bufferModelIDR = new byte[modelIDRLen];
        int modelIDSLen = this.getStringLength(returnData, 86);
        byte[] bufferModelIDS = new byte[modelIDSLen];
        System.arraycopy(returnData, 16, bufferProtocol, 0, protocolLen);
        System.arraycopy(returnData, 32, bufferMacAddr, 0, accessoryNameLen);
        System.arraycopy(returnData, 48, bufferRHardwareVersion, 0, 3);
        System.arraycopy(returnData, 51, bufferSHardwareVersion, 0, 3);
        System.arraycopy(returnData, 54, bufferTable, 0, manufTableLen);
        System.arraycopy(returnData, 70, bufferModelIDR, 0, modelIDRLen);
        System.arraycopy(returnData, 86, bufferModelIDS, 0, modelIDSLen);
        JSONObject o1 = new JSONObject();
        try {
            // Fields are decoded as UTF-8 without their zero terminators.
            String strBufferProtocol = new String(bufferProtocol, "UTF-8");
            String strBufferMacAddr = new String(bufferMacAddr, "UTF-8");
            String strRHardwareVersion = String.format("%c.%c.%c",
                    bufferRHardwareVersion[0], bufferRHardwareVersion[1],
                    bufferRHardwareVersion[2]);
            String strSHardwareVersion = String.format("%c.%c.%c",
                    bufferSHardwareVersion[0], bufferSHardwareVersion[1],
                    bufferSHardwareVersion[2]);
            String strManufTable = new String(bufferTable, "UTF-8");
            String strModelIDR = new String(bufferModelIDR, "UTF-8");

            o1.put("protocol",strBufferProtocol);
            o1.put("accessoryname",strBufferMacAddr);
            o1.put("firmwareversion",strRHardwareVersion);
            o1.put("hardwareversion",strSHardwareVersion);
            o1.put("manufacture",strManufTable);
            o1.put("modenumber",strModelIDR);
            o1.put("battery", battery);
            o1.put("info_history_status_bg1a", historyStatus);
            o1.put("info_local_time", sCTime);
            callback.onNotify(mac2, deviceType2, "action_get_device_info", o1.toString());
        } catch (JSONException e) {
            Log.p("BG1AInsSet", Log.Level.WARN, "Exception", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch only rewraps the
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * A first byte of 0x07 marks an error report: bytes 1 and 2 form a big-endian code, so 0x00
     * 0x04 gives error 4. Any other first byte is a strip status.
     */
    private void dispatchStripStatus(byte[] returnData) {
        if (returnData[0] == (byte) 0x07) {
            int errorNum = (returnData[1] & 0xff) * 256 + (returnData[2] & 0xff);
            notifyErrorCode(errorNum);
        } else {
            notifyStripStatus(returnData);
        }
    }

    private void notifyStripStatus(byte[] returnData) {
        JSONObject o1 = new JSONObject();
        int status = (returnData[0] & 0xff);
        // Recorded before the JSON is built, so the field updates even if the notification fails.
        stripStatus = status;
        try {
            o1.put("status", status);
            // Only statuses 0 and 1 carry a strip type, read big-endian from bytes 1 and 2. Other
            // statuses send the status alone.
            if (status == 0) {
                o1.put("stripType", (returnData[1] & 0xff) * 256 + (returnData[2] & 0xff));
            } else if (status == 1) {
                o1.put("stripType", (returnData[1] & 0xff) * 256 + (returnData[2] & 0xff));
            }
            callback.onNotify(mac2, deviceType2, "action_strip_insertion_status", o1.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps device error codes to fixed texts. An unlisted code is still sent as action_error with
     * only error_num.
     */
    private void notifyErrorCode(int errorNum) {
        JSONObject object = new JSONObject();

        try {
            object.put("error_num", errorNum);
            switch (errorNum) {
                case 1:
                    object.put("error_description", "The calculation result is zero");
                    break;
                case 2:
                    object.put("error_description", "Abnormal low current");
                    break;
                case 3:
                    object.put("error_description", "Algorithm connection error");
                    break;
                case 4:
                    object.put("error_description", "Blood-sucking timeout");
                    break;
                case 5:
                    object.put("error_description", "Missing XM1 error");
                    break;
                case 6:
                    object.put("error_description", "Sample exception");
                    break;
                case 10:
                    object.put("error_description", "Self-inspection error");
                    break;
                case 11:
                    object.put("error_description", "Unrecognized test paper type error");
                    break;
                case 12:
                    object.put("error_description", "Waste test strip");
                    break;
                case 14:
                    object.put("error_description", "Low power alarm (<2.6V)");
                    break;
                case 15:
                    object.put("error_description", "High voltage alarm (>4V)");
                    break;
                case 16:
                    object.put("error_description", "Temperature low out of range");
                    break;
                case 17:
                    object.put("error_description", "Temperature high out of range");
                    break;
                case 18:
                    object.put("error_description", "Flash write failed");
                    break;
                case 20:
                    object.put("error_description", "No calibration inspection mark");
                    break;
                case 21:
                    object.put("error_description", "No calibration recheck inspection mark");
                    break;
                case 22:
                    object.put("error_description", "No test paper socket inspection mark");
                    break;
                case 23:
                    object.put("error_description", "Early blood-sucking");
                    break;
                case 240:
                    object.put("error_description", "Reject Change MeasureType");
                    break;
            }
            String result = object.toString();
            callback.onNotify(mac2, deviceType2, "action_error", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures from the reporter are printed and swallowed, so the disconnect path in haveNewData
     * continues. The numeric code is sent as a string.
     */
    private void reportError(int error_code, String key, String note) {
        try {
            SemaTextReporter reporter = SemaTextReporter.getInstance();
            reporter.reportError(mac2, deviceType2, error_code + "", key, note);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts non-zero bytes from offset until a zero byte or the array end, capped at 16. For
     * example, 'B', 'G', '1', 0 gives 3, and twenty non-zero bytes give 16. An offset at or past
     * the end gives 0.
     */
    private int getStringLength(byte[] b, int offset) {
        int flag = 0;
        for (int count = offset, len = b.length; count < len ; count++) {
            if (b[count] != 0) {
                flag++;
                // The cap is checked after incrementing, so the loop returns as the 16th non-zero
                // byte is counted.
                if (flag > 15) {
                    return flag;
                }
            } else {
                return flag;
            }
        }
        return flag;
    }

    /**
     * Formats millis as a local-time string, then asks DateUtils for the distance between it and
     * "2000-01-01 00:00:00" in the same pattern. setDeviceTime writes the returned count into its
     * frame.
     */
    private long getSecondsSince2000(long millis) {
        long currentDateTime = millis;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date d = new Date(currentDateTime);
        String currentDateTimeString = sdf.format(d);
        Log.e("BG1AInsSet", "getDistanceFromDate()  currentDateTimeString: " + currentDateTimeString);
        long time = DateUtils.getSecondsOfDistanceTimes(currentDateTimeString, "2000-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
        Log.e("BG1AInsSet", "getDistanceFromDate()  time: " + time);
        return time;
    }

    private boolean parseSetCodeResult(byte[] result) {
        JSONObject turnObject = new JSONObject();
        // Null or empty input returns false before any byte is read.
        if(result == null || result.length < 1){
            return false;
        }
        try {
            // Only state 0xfe returns true. States 0xfc, 0xfd, 0xff and any unlisted state return
            // false. The describe text is built but not sent anywhere.
            int codeState = (result[0] & 0xff);
            switch (codeState) {
                case 0xfc:
                    turnObject.put("describe", "query is not support");
                    break;
                case 0xfd:
                    turnObject.put("describe", "set code fail");
                    return false;
                case 0xfe:
                    turnObject.put("describe", "set code ok");
                    return true;
                case 0xff:
                    turnObject.put("describe", "device is busy");
                    return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Decodes a fixed 33-byte log block into data_log_* keys on the given object, or on a new one
     * if null. It returns the same object, so callers keep their earlier fields. Fewer than 33
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    public JSONObject analyzeLogData(JSONObject jsonObject, byte[] returnData) {
        Log.p("BG1AInsSet", Log.Level.INFO, "analyzeLogData");
        // Layout: strip type and unit bytes, two 2-byte values at 2 and 4, five 4-byte big-endian
        // values at 6, 10, 14, 18 and 22, three single bytes at 26 to 28, and two 2-byte times at
        // 29 and 31.
        int data_log_strip_type = returnData[0] & 0xff;
        int data_log_unit = returnData[1] & 0xff;
        int data_log_battery_voltage = (returnData[2] & 0xff) * 256 + (returnData[3] & 0xff);
        int data_log_temperature = (returnData[4] & 0xff) * 256 + (returnData[5] & 0xff);
        // Combined with int arithmetic, so a leading byte of 0x80 or more gives a negative result,
        // unlike the long values in haveNewData.
        int data_log_resistance = (returnData[6] & 0xff) * 16777216 + (returnData[7] & 0xff) * 65536
                + (returnData[8] & 0xff) * 256 + (returnData[9] & 0xff);
        int data_log_i0 = (returnData[10] & 0xff) * 16777216 + (returnData[11] & 0xff) * 65536
                + (returnData[12] & 0xff) * 256 + (returnData[13] & 0xff);
        int data_log_i1 = (returnData[14] & 0xff) * 16777216 + (returnData[15] & 0xff) * 65536
                + (returnData[16] & 0xff) * 256 + (returnData[17] & 0xff);
        int data_log_i2 = (returnData[18] & 0xff) * 16777216 + (returnData[19] & 0xff) * 65536
                + (returnData[20] & 0xff) * 256 + (returnData[21] & 0xff);
        int data_log_i3 = (returnData[22] & 0xff) * 16777216 + (returnData[23] & 0xff) * 65536
                + (returnData[24] & 0xff) * 256 + (returnData[25] & 0xff);
        int data_log_is_avg = returnData[26] & 0xff;
        int data_log_is_ctl = returnData[27] & 0xff;
        int data_log_error_code = returnData[28] & 0xff;
        int data_log_time_xm = (returnData[29] & 0xff) * 256 + (returnData[30] & 0xff);
        int data_log_time_open = (returnData[31] & 0xff) * 256 + (returnData[32] & 0xff);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("data_log_strip_type", data_log_strip_type);
            jsonObject.put("data_log_unit", data_log_unit);
            jsonObject.put("data_log_battery_voltage", data_log_battery_voltage);
            jsonObject.put("data_log_temperature", data_log_temperature);
            jsonObject.put("data_log_resistance", data_log_resistance);
            jsonObject.put("data_log_i0", data_log_i0);
            jsonObject.put("data_log_i1", data_log_i1);
            jsonObject.put("data_log_i2", data_log_i2);
            jsonObject.put("data_log_i3", data_log_i3);
            jsonObject.put("data_log_is_avg", data_log_is_avg);
            jsonObject.put("data_log_is_ctl", data_log_is_ctl);
            jsonObject.put("data_log_error_code", data_log_error_code);
            jsonObject.put("data_log_time_xm", data_log_time_xm);
            jsonObject.put("data_log_time_open", data_log_time_open);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException, the keys put before the failure remain and the object is still
        // returned.
        return jsonObject;
    }

}
