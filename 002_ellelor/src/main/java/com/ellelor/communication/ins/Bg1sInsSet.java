/*
 * Drives one Bluetooth glucose-meter connection. Each public method builds a short command frame
 * starting with the byte -94 and a command byte, arms a 4000 ms timeout through the inherited
 * startTimeout, and hands the frame to a BleCommProtocol2 instance. That protocol object is
 * created with this class as its NewDataCallback, so replies arrive in haveNewData. haveNewData
 * first stops the timeout for that instruction, then passes the payload to the InsCallback as a
 * JSON string with an action name. The connection starts with identify: the device's 251 reply is
 * deciphered and sent back, and a 253 or 254 reply then reports success or disconnects. Replies
 * 162, 164, 165, 169 and 19 are answered with an acknowledgement frame.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.SemaTextReporter;
import com.ellelor.communication.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class Bg1sInsSet extends IdentifyIns2 implements NewDataCallback
{
    /**
     * Builds and sends every command and ack frame; its data callback is this instance.
     */
    private BaseCommProtocol protocol4;
    /**
     * Receives each parsed reply as address, device type, action name and a JSON string, or an
     * empty string for the time actions.
     */
    private InsCallback insCallback3;
    private String userName;
    /**
     * Passed with every notification and to packageData, except the certification answer in case
     * 251, which passes null.
     */
    private String mac3;
    private String type;
    private BaseComm comm;
    private Context context4;
    /**
     * Used only when reply 253 arrives, to report the connection state change.
     */
    private BaseCommCallback baseCommCallback;

    public Bg1sInsSet(String username, BaseComm communicate, Context context, String macAddress, String deviceType, BaseCommCallback baseCommCallbackP, InsCallback insCallbackP)
    {
        userName = username;
        comm = communicate;
        context4 = context;
        mac3 = macAddress;
        type = deviceType;
        insCallback3 = insCallbackP;
        baseCommCallback = baseCommCallbackP;
        // Passing this as the last argument routes decoded replies to haveNewData; -94 is also
        // written as byte 0 of every frame built below.
        protocol4 = new BleCommProtocol2(context, communicate, macAddress, (byte) -94, this);
        // Gives the inherited IdentifyIns2 part the same callback, address, type, link and
        // protocol objects this class uses.
        setInsSetCallback(insCallbackP, macAddress, deviceType, communicate, protocol4, context);
    }

    /**
     * Returns the current time as a 4-byte big-endian count of whole seconds since the epoch that
     * the constant offset marks; syncTime uses it as its payload. Example: 100000 seconds gives
     * 0x00 0x01 0x86 0xA0.
     */
    public static byte[] getTimeDifferenceInSeconds() {
        long millisSince2000 = System.currentTimeMillis() - 946684800000L;

        long secondsSince2000 = millisSince2000 / 1000;

        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // The long is narrowed to int, keeping the low 32 bits; bytesToSeconds reads them back as
        // unsigned.
        buffer.putInt((int) secondsSince2000);
        return buffer.array();
    }

    /**
     * Inverse of getTimeDifferenceInSeconds; any length other than 4 throws
     * IllegalArgumentException.
     */
    public static long bytesToSeconds(byte[] bytes) {
        if (bytes.length != 4) {
            throw new IllegalArgumentException("Input byte array must have exactly 4 bytes.");
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int secondsSince2000 = buffer.getInt();

        // Masking with 0xFFFFFFFFL reads the int as unsigned, so bytes FF FF FF FF give 4294967295
        // rather than -1.
        return secondsSince2000 & 0xFFFFFFFFL;
    }

    /**
     * Sends the 4-byte ack frame [-94, ins, status, 0]; ins and status are cut to their low byte,
     * so 164 goes out as 0xA4.
     */
    private void sendAckWithStatus(int ins, int status){
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "ack");
        byte[] _ack = new byte[4];
        _ack[0] = -94;
        _ack[1] = (byte) ins;
        _ack[2] = (byte) status;
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Same frame as sendAckWithStatus, with the status byte left at 0.
     */
    private void sendAck(int ins)
    {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "ack");
        byte[] _ack = new byte[4];
        _ack[0] = -94;
        _ack[1] = (byte) ins;
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Payload bytes 0 to 2 are the battery and two version codes, each read unsigned with & 0xFF
     * so 0xC8 becomes 200, not -56; the payload needs at least 3 bytes.
     */
    private void handleDeviceInfo(byte[] returnData) {
        int battery = returnData[0] & 0xFF;
        int info_version_code_blood = returnData[1] & 0xFF;
        int info_version_code_ctl = returnData[2] & 0xFF;

        JSONObject entity = new JSONObject();
        try {
            entity.put("battery", battery);
            entity.put("info_version_code_blood_bg1s", info_version_code_blood);
            entity.put("info_version_code_ctl_bg1s", info_version_code_ctl);
            insCallback3.onNotify(mac3, type, "action_get_device_info", entity.toString());
        } catch (JSONException e) {
            Log.printMethodInfo("Bg1sInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Splits a 10-byte payload into two groups of five: a result byte, two code bytes and a
     * big-endian 16-bit CRC. Example: CRC bytes 0x12 0x34 give 18*256+52 = 4660.
     */
    private void handleCheckCode(byte[] returnData) {
        int blood_result = returnData[0] & 0xFF;
        // The two code bytes are joined as decimal text with no separator or padding, so 5 and 12
        // give "512".
        String blood_code = (returnData[1] & 0xFF) + "" + (returnData[2] & 0xFF) + "";
        int blood_code_crc = (returnData[3] & 0xFF) * 256 + (returnData[4] & 0xFF);
        int ctl_result = returnData[5] & 0xFF;
        String ctl_code = (returnData[6] & 0xFF) + "" + (returnData[7] & 0xFF) + "";
        int ctl_code_crc = (returnData[8] & 0xFF) * 256 + (returnData[9] & 0xFF);

        JSONObject entity = new JSONObject();
        try {
            entity.put("blood_check_code_result", blood_result);
            entity.put("blood_code", blood_code);
            entity.put("blood_code_crc", blood_code_crc);
            entity.put("ctl_check_code_result", ctl_result);
            entity.put("ctl_code", ctl_code);
            entity.put("ctl_code_crc", ctl_code_crc);
            insCallback3.onNotify(mac3, type, "action_check_code", entity.toString());
        } catch (JSONException e) {
            Log.printMethodInfo("Bg1sInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Known codes add an error_description; any other code is sent with error_num only, and in
     * every case the result goes out as action_error.
     */
    private void handleErrorCode(byte[] returnData) {
        JSONObject entity = new JSONObject();
        int code = returnData[0] & 0xFF;
        try {
            entity.put("error_num", code);
            switch(code) {
                case 0x01:
                    entity.put("error_description", "Low battery voltage");
                    break;
                case 0x02:
                    entity.put("error_description", "2.5V benchmark instability");
                    break;
                case 0x03:
                    entity.put("error_description", "scrap test strip");
                    break;
                case 0x04:
                    entity.put("error_description", "EEPROM exception (Code read failure)");
                    break;
                case 0x05:
                    entity.put("error_description", "Low ambient temperature");
                    break;
                case 0x06:
                    entity.put("error_description", "high ambient temperature");
                    break;
                case 0x07:
                    entity.put("error_description", "blood drip ahead of time (blood drip before Bluetooth connection)");
                    break;
                case 0x0F:
                    entity.put("error_description", "Other Unknown Errors");
                    break;
                case 0x55:
                    entity.put("error_description", "Upgrade completed");
                    break;
                case 0x56:
                    entity.put("error_description", "Upgrade firmware verification failed, no upgrade");
                    break;
                case 0x57:
                    entity.put("error_description", "An exception occurred in the upgrade process and a rollback occurred");
                    break;
                case 0x58:
                    entity.put("error_description", "User rolled back");
                    break;
            }
            insCallback3.onNotify(mac3, type, "action_error", entity.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the error id as text to SemaTextReporter; any exception is caught and printed, so a
     * failed report does not end reply handling.
     */
    private void reportError(int error_id, String error_msg, String error_key_path) {
        try {
            SemaTextReporter.getInstance().reportError(mac3, type, error_id + "", error_msg, error_key_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the handshake: a timeout keyed 250 that lists 251, 253 and 254, then the inherited
     * identify frame for prefix -94; reply 251 continues it in haveNewData.
     */
    public void identify()
    {
        startTimeout(250, 4000L, new int[]{251, 253, 254});
        protocol4.packageData(mac3, identify((byte) -94));
    }

    /**
     * Sends a 2-byte query with command 0xA0; the answer arrives as instruction 160, the same byte
     * read unsigned, and is parsed by handleDeviceInfo.
     */
    public void getDeviceStatus()
    {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "getDeviceStatus");
        byte[] _ack = new byte[2];
        _ack[0] = -94;
        _ack[1] = -96; // 0xA0

        // The timeout is armed before the send, so it already exists when the reply calls
        // stopTimeout.
        startTimeout(-96, 4000L, new int[]{-96});
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Byte 2 holds the mode. Only 0 and 1 are written explicitly; any other value leaves the array
     * default of 0, the same as mode 0. Reply 161 comes back as a status byte under
     * action_set_measure_mode.
     */
    public void setMeasureMode(int mode)
    {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "setMeasureMode");
        byte[] _ack = new byte[4];
        _ack[0] = -94;
        _ack[1] = -95; // 0xA1
        if (mode == 0) {
            _ack[2] = 0x00;
        } else if (mode == 1) {
            _ack[2] = 0x01;
        }
        _ack[3] = 0x00;

        startTimeout(-95, 4000L, new int[]{-95});
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Sends command 0xA8; reply 168 is parsed by handleCheckCode.
     */
    public void queryDeviceCode() {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "queryDeviceCode");
        byte[] _ack = new byte[2];
        _ack[0] = -94;
        _ack[1] = -88; // 0xA8

        startTimeout(-88, 4000L, new int[]{-88});
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Builds a 126-byte frame from the 2-byte header and the first 124 bytes of deviceCode.
     * deviceCode must hold at least 124 bytes, or the copy throws ArrayIndexOutOfBoundsException.
     * The answer arrives as reply 169.
     */
    public void setDeviceCode(byte[] deviceCode) {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "setDeviceCode");
        byte[] _ack = new byte[126];
        _ack[0] = -94;
        byte cmd = -87; // 0xA9
        _ack[1] = cmd;

        for(int i = 0; i < 124; i++){
            _ack[i+2] = deviceCode[i];
        }

        startTimeout(cmd, 4000L, new int[]{cmd});
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Sends command 0x10 with the 4-byte seconds value in bytes 2 to 5, which fills the 6-byte
     * frame exactly; reply 16 is reported as action_sync_time.
     */
    public void syncTime()
    {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "setDeviceCode");
        byte[] _ack = new byte[6];
        _ack[0] = -94;
        byte cmd = 0x10;
        _ack[1] = cmd;

        byte[] time = getTimeDifferenceInSeconds();
        for(int i = 0; i < time.length; i++){
            _ack[i+2] = time[i];
        }

        startTimeout(cmd, 4000L, new int[]{cmd});
        protocol4.packageData(mac3, _ack);
    }

    /**
     * Sends command 0x11; the caller's bytes are copied from index 2, so at most four fit the
     * 6-byte frame.
     */
    public void setTime(byte[] time)
    {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "setDeviceCode");
        byte[] _ack = new byte[6];
        _ack[0] = -94;
        byte cmd = 0x11;
        _ack[1] = cmd;

        // An empty array falls back to the payload 0x04 0x00 0x00, with byte 5 left at 0.
        if(time.length == 0) {
            _ack[2] = 0x04;
            _ack[3] = 0x00;
            _ack[4] = 0x00;
        } else {
            for(int i = 0; i < time.length; i++){
                _ack[i+2] = time[i];
            }
        }

        startTimeout(cmd, 4000L, new int[]{cmd});
        protocol4.packageData(mac3, _ack);
    }

    /**
     * The time argument is not used. The frame carries command 0x12, the time query, with
     * zero payload.
     */
    public void queryTime(byte[] time)
    {
        Log.printMethodInfo("Bg1sInsSet", Log.Level.INFO, "setDeviceCode");
        byte[] _ack = new byte[6];
        _ack[0] = -94;
        byte cmd = 0x12;
        _ack[1] = cmd;

        startTimeout(cmd, 4000L, new int[]{cmd});
        protocol4.packageData(mac3, _ack);
    }

    @Override
    public void haveNewData(int ins, int state, byte[] returnData)
    {
        // Cancels the pending timeout keyed by this instruction before any handling.
        stopTimeout(ins);
        JSONObject entity = new JSONObject();
        switch (ins)
        {
            case 251: // certification response
                // Certification step two: the inherited routine deciphers the challenge in
                // returnData and the result is sent straight back; the new timeout keyed 252 waits
                // for 253 or 254.
                byte[] data = deciphering(returnData, type, (byte) -94);
                startTimeout(252, 4000L, new int[]{253, 254});
                protocol4.packageData(null, data);
                break;

            case 253: // connection complete
                baseCommCallback.onConnectionStateChange(mac3, type, 1, 0, null);
                break;

            case 254: // certification failed
                // On failure the link is dropped, then error 1011 is reported with key path
                // "certification".
                comm.disconnect();
                reportError(1011, "FE", "certification");
                break;

            case 160: // device info
                handleDeviceInfo(returnData);
                break;

            case 161: // measure mode set
                JSONObject json = new JSONObject();
                int status = returnData[0] & 0xFF;
                try {
                    json.put("status", status);
                    insCallback3.onNotify(mac3, type, "action_set_measure_mode", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 162: // error code
                handleErrorCode(returnData);
                // The device's error report is acknowledged after the app has been notified.
                sendAck(162);
                break;

            case 163: // blood applied
                JSONObject json1 = new JSONObject();
                try {
                    json1.put("describe", "get blood");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                insCallback3.onNotify(mac3, type, "action_get_blood", json1.toString());
                break;

            case 164: // strip insertion status
                JSONObject json2 = new JSONObject();
                int insertion_status = returnData[0] & 0xFF;

                try {
                    json2.put("insertion_status", insertion_status);
                    switch(insertion_status) {
                        case 0x01:
                            json2.put("describe", "strip in");
                            break;
                        case 0x02:
                            json2.put("describe", "strip out");
                            break;
                    }

                    insCallback3.onNotify(mac3, type, "action_strip_insertion_status", json2.toString());
                    // The ack echoes the insertion status back in byte 2; statuses other than 1
                    // and 2 are reported without a describe field.
                    sendAckWithStatus(164, insertion_status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 165: // measure result
                JSONObject json3 = new JSONObject();
                int measure_mode = returnData[0] & 0xFF;
                // The reading is a big-endian 16-bit value in bytes 1 and 2. Values below 20 go
                // out as action_error 0x0191 (401), and values above 600 as 0x0192 (402). Example:
                // bytes 0x00 0x78 give 120, which is in range, so action_measure_result carries
                // the mode and 120.
                int result = (returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF);
                if(result < 20) {
                    try {
                        json3.put("error_num", 0x0191);
                        json3.put("description", "Result is too low");

                        insCallback3.onNotify(mac3, type, "action_error", json3.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(result > 600) {
                    try {
                        json3.put("error_num", 0x0192);
                        json3.put("description", "Result is too high");

                        insCallback3.onNotify(mac3, type, "action_error", json3.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        json3.put("measure_mode", measure_mode);
                        json3.put("measure_result", result);

                        insCallback3.onNotify(mac3, type, "action_measure_result", json3.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The ack is sent for every measure reply, in range or not.
                sendAck(165);
                break;

            case 169: // device code set
                JSONObject json4 = new JSONObject();
                int insertion_status1 = returnData[0] & 0xFF;

                try {
                    json4.put("insertion_status", insertion_status1);
                    // Status 0 means success, 1 failure and 2 refusal; any other value carries
                    // only the number.
                    switch(insertion_status1) {
                        case 0x00:
                            json4.put("describe", "set code successful");
                            break;
                        case 0x01:
                            json4.put("describe", "set code fail");
                            break;
                        case 0x02:
                            json4.put("describe", "Refuse to update");
                            break;
                    }

                    insCallback3.onNotify(mac3, type, "action_set_device_code", json4.toString());
                    sendAckWithStatus(164, insertion_status1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 168: // check code
                handleCheckCode(returnData);
                break;

            case 16: // time synced
                insCallback3.onNotify(mac3, type, "action_sync_time", "");
                break;

            case 17: // time set
                insCallback3.onNotify(mac3, type, "action_set_time", "");
                break;

            // Replies 18 and 19 both notify action_query_time with an empty payload; only 19 is
            // acknowledged.
            case 18:
                insCallback3.onNotify(mac3, type, "action_query_time", "");
                break;

            case 19:
                insCallback3.onNotify(mac3, type, "action_query_time", "");
                sendAck(19);
                break;
            default:
                // Any instruction not listed above goes to the inherited upgrade handler.
                haveNewDataForUpgrade(ins, state, returnData);
                break;
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data)
    {
    }
}
