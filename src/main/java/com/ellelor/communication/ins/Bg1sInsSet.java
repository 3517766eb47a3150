/*
 * Drives one Bluetooth blood glucose meter: each public command builds a frame whose first byte is
 * the device type 0xA2 and second byte a command code, arms the inherited timeout for the expected
 * reply, and hands the frame to a BleCommProtocol2 bound to this object. Replies come back through
 * haveNewData, which stops the pending timeout for that action, parses the payload, reports JSON
 * through the InsCallback and, for several device-initiated events, sends an acknowledgement
 * frame. A connection starts with identify, whose challenge-response handshake runs through
 * actions 251, 253 and 254. Actions this class does not handle fall through to the inherited
 * upgrade handler.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class Bg1sInsSet extends IdentifyIns2 implements NewDataCallback {

    private static final String TAG = "Bg1sInsSet";
    /**
     * Device type byte passed to the protocol and to the handshake helpers; every outgoing frame
     * here also starts with the same 0xA2 value.
     */
    private static final byte deviceType = (byte) 0xA2;
    private String mAddress = "";
    private String mUserName = "";
    private BaseCommCallback mBaseCommCallback;
    private String mType = "";
    private Context mContext;
    private BaseCommProtocol btcm;
    private InsCallback mInsCallback;
    private BaseComm mComm;

    public Bg1sInsSet(String username, BaseComm comm, Context context, String mac, String type,
            BaseCommCallback mBaseCommCallback, InsCallback mInsCallback) {
        this.mUserName = username;
        this.mComm = comm;
        this.mContext = context;
        this.mAddress = mac;
        this.mType = type;
        this.mInsCallback = mInsCallback;
        this.mBaseCommCallback = mBaseCommCallback;
        // The protocol is given this object as its NewDataCallback, so every decoded packet for
        // this address arrives in haveNewData.
        btcm = new BleCommProtocol2(context, comm, mac, deviceType, this);
        // Registers the same callback, address, type, link and protocol with the inherited
        // identify/upgrade logic, which needs them before identify or any upgrade traffic is used.
        this.setInsSetCallback(this.mInsCallback, mac, type, comm, btcm, context);
    }

    /**
     * 发起设备认证
     */
    public void identify() {
        // Arms the timeout under id 250 with 251, 253 and 254 as the handshake replies;
        // haveNewData stops it when one of them arrives and continues the exchange from 251.
        startTimeout(250, 4000L, 251, 253, 254);
        btcm.packageData(mAddress, identify(deviceType));
    }

    /**
     * 获取设备状态
     */
    public void getDeviceStatus() {
        Log.p(TAG, Log.Level.INFO, "getDeviceStatus");
        byte[] order = new byte[]{(byte) 0xA2, (byte) 0xA0};
        // Each simple command keys its timeout on its own command byte, matching the action code
        // the reply is dispatched on.
        startTimeout(order[1], 4000L, order[1]);
        btcm.packageData(mAddress, order);
    }

    /**
     * 设置测量上报模式
     * 
     * @param mode 测量模式，0 或 1
     */
    public void setMeasureMode(int mode) {
        Log.p(TAG, Log.Level.INFO, "setMeasureMode");
        // Frame is header plus mode byte plus one zero byte of padding.
        byte[] order = new byte[]{(byte) 0xA2, (byte) 0xA1, 0, 0};
        // Any mode other than 0 or 1 leaves the mode byte at zero, so it behaves like mode 0.
        if (mode == 0) {
            order[2] = (byte) (0x00);
        } else if (mode == 1) {
            order[2] = (byte) (0x01);
        }
        startTimeout(order[1], 4000L, order[1]);
        btcm.packageData(mAddress, order);
    }

    /**
     * 发起查询装置码
     */
    public void queryDeviceCode() {
        Log.p(TAG, Log.Level.INFO, "queryDeviceCode");
        byte[] order = new byte[]{(byte) 0xA2, (byte) 0xA8};
        startTimeout(order[1], 4000L, order[1]);
        btcm.packageData(mAddress, order);
    }

    /**
     * 设置装置码（124 字节）
     */
    public void setDeviceCode(byte[] deviceCode) {
        Log.p(TAG, Log.Level.INFO, "setDeviceCode");
        // 2-byte header followed by exactly 124 bytes of code; deviceCode must hold at least 124
        // bytes or the copy throws ArrayIndexOutOfBoundsException, and bytes past index 123 are
        // ignored.
        byte[] order = new byte[126];
        order[0] = (byte) 0xA2;
        order[1] = (byte) 0xA9;
        for (int i = 0; i < 124; i++) {
            order[2 + i] = deviceCode[i];
        }
        startTimeout(order[1], 4000L, order[1]);
        btcm.packageData(mAddress, order);
    }

    /**
     * 将手机当前时间同步到设备
     */
    public void syncTime() {
        Log.p(TAG, Log.Level.INFO, "setDeviceCode");
        byte[] order = new byte[6];
        order[0] = (byte) 0xA2;
        order[1] = (byte) 0x10;
        // Four big-endian seconds fill bytes 2 to 5, so the 6-byte frame is exactly full.
        byte[] temp = getTimeDifferenceInSeconds();
        for (int i = 0; i < temp.length; i++) {
            order[i + 2] = temp[i];
        }
        startTimeout(order[1], 4000L, order[1]);
        btcm.packageData(mAddress, order);
    }

    /**
     * Counts whole seconds since a fixed millisecond offset and packs them as a 4-byte big-endian
     * int; for example, a current time of offset + 86,400,000 ms gives 86400 = 0x00015180,
     * returned as 00 01 51 80.
     */
    public static byte[] getTimeDifferenceInSeconds() {
        long currentTimeMillis = System.currentTimeMillis();

        long target20000101TimeMillis = 946684800000L;

        long timeDifferenceMillis = currentTimeMillis - target20000101TimeMillis;
        long timeDifferenceSeconds = timeDifferenceMillis / 1000;
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN); // 设置字节顺序为大端
        // The long is narrowed to int, so only the low 32 bits are sent.
        buffer.putInt((int) timeDifferenceSeconds); // 将整数写入字节数组

        return buffer.array(); // 返回字节数组
    }

    /**
     * Inverse of the packing above, read as unsigned: FF FF FF FF becomes 4294967295 rather than
     * -1 because the int is masked with 0xffffffffL.
     */
    public static long bytesToSeconds(byte[] bytes) {
        if (bytes.length != 4) {
            throw new IllegalArgumentException("Input byte array must have exactly 4 bytes.");
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.BIG_ENDIAN); // 设置字节顺序为大端

        long value = buffer.getInt() & 0xffffffffL; // 读取 int 值并转换为 long 类型

        return value;
    }

    /*
     * @params bytes An empty array sends the default parameters; otherwise the bytes are
     * copied after the command header
     */
    public void setTime(byte[] bytes) {
        Log.p(TAG, Log.Level.INFO, "setDeviceCode");
        int cmd = 0x11;
        byte[] order = new byte[6];
        order[0] = (byte) 0xA2;
        order[1] = (byte) cmd;
        // Empty input sends 04 00 00 followed by a zero byte; non-empty input fills from byte 2
        // and leaves unfilled bytes zero, and more than four bytes overflow the 6-byte frame and
        // throw.
        if (bytes.length == 0) {
            order[2] = 0x04;
            order[3] = 0x00;
            order[4] = 0x00;
        } else {
            for (int i = 0; i < bytes.length; i++) {
                order[i + 2] = bytes[i];
            }
        }
        startTimeout(cmd, 4000L, cmd);
        btcm.packageData(mAddress, order);
    }

    public void queryTime(byte[] bytes) {
        Log.p(TAG, Log.Level.INFO, "setDeviceCode");
        int cmd = 0x12;
        // Only the header is set; the remaining four bytes are sent as zero.
        byte[] order = new byte[6];
        order[0] = (byte) 0xA2;
        order[1] = (byte) cmd;
        startTimeout(cmd, 4000L, cmd);
        btcm.packageData(mAddress, order);
    }

    /**
     * Acknowledges a device-initiated packet with a 4-byte frame echoing the command code and one
     * status byte; the last byte is always zero.
     */
    private void ack(int cmd, int data) {
        Log.p(TAG, Log.Level.INFO, "ack");
        byte[] ack = new byte[4];
        ack[0] = (byte) 0xA2;
        ack[1] = (byte) cmd;
        ack[2] = (byte) data;
        btcm.packageData(mAddress, ack);
    }

    /**
     * Same acknowledgement frame with the status byte left at zero.
     */
    private void ack(int cmd) {
        Log.p(TAG, Log.Level.INFO, "ack");
        byte[] ack = new byte[4];
        ack[0] = (byte) 0xA2;
        ack[1] = (byte) cmd;
        btcm.packageData(mAddress, ack);
    }

    @Override
    public void haveNewData(int action, int packageIndex, byte[] data) {
        // The timeout for this action is cleared before dispatch, so a reply arriving after its
        // timeout is still parsed.
        stopTimeout(action);

        switch (action) {
            case 0x10:
                mInsCallback.onNotify(mAddress, mType, "action_sync_time", "");
                break;

            case 0x11:
                mInsCallback.onNotify(mAddress, mType, "action_set_time", "");
                break;

            case 0x12:
                mInsCallback.onNotify(mAddress, mType, "action_query_time", "");
                break;

            // Device-initiated time event: reported with the same action name as the query reply,
            // then acknowledged so the device sees the packet was received.
            case 0x13:
                mInsCallback.onNotify(mAddress, mType, "action_query_time", "");
                ack(0x13);
                break;

            case 0xA0:
                analyzeDeviceInfo(data);
                break;

            case 0xA2:
                analyzeErrorCode(data);
                // Error reports are acknowledged after the callback has been notified.
                ack(0xA2);
                break;

            case 0xA4:
                JSONObject mobj = new JSONObject();
                // Status 1 adds "strip in" and 2 adds "strip out"; other values are reported with
                // only insertion_status.
                int insertStatus = data[0] & 0xff;
                try {
                    mobj.put("insertion_status", insertStatus);
                    switch (insertStatus) {
                        case 0:
                            break;

                        case 1:
                            mobj.put("describe", "strip in");
                            break;

                        case 2:
                            mobj.put("describe", "strip out");
                            break;

                        default:
                            break;
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_strip_insertion_status", mobj.toString());
                    // The acknowledgement echoes the status byte; it runs inside the try, so a
                    // JSONException skips both the notification and the ack.
                    ack(0xA4, insertStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 0xA3:
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("describe", "get blood");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Blood-detected event is reported without an acknowledgement.
                mInsCallback.onNotify(mAddress, mType, "action_get_blood", jsonObject.toString());

                break;

            case 0xA5:
                // Byte 0 is the measure mode; bytes 1 and 2 are the high and low bytes of the
                // result.
                int flg = data[0] & 0xff;
                int fgsj = data[1] & 0xff;
                int fgdj = data[2] & 0xff;

                // Combines the two bytes into one value: 0x01, 0x2C gives 1 * 256 + 44 = 300.
                fgsj = fgsj * 0x100 + fgdj;
                JSONObject jobj = new JSONObject();
                try {

                    // Values below 20 are reported as error 401 and values above 600 as error 402;
                    // only 20 to 600 inclusive reach action_measure_result, e.g. 300 with mode 1
                    // gives {"measure_mode":1,"measure_result":300}.
                    if (fgsj < 20) {
                        jobj.put("error_num", 401);
                        jobj.put("description", "Result is too low");
                        mInsCallback.onNotify(mAddress, mType, "action_error", jobj.toString());
                    } else if (fgsj > 600) {
                        jobj.put("error_num", 402);
                        jobj.put("description", "Result is too high");
                        mInsCallback.onNotify(mAddress, mType, "action_error", jobj.toString());
                    } else {
                        jobj.put("measure_mode", flg);
                        jobj.put("measure_result", fgsj);
                        mInsCallback.onNotify(mAddress, mType, "action_measure_result", jobj.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Acknowledged whether the value was in range or an error, and even if building
                // the JSON failed.
                ack(0xA5);
                break;

            case 0xA8:
                analyzeDeviceCode(data);
                break;

            case 0xA9: {
                int d = data[0] & 0xff;
                JSONObject o = new JSONObject();
                try {
                    o.put("insertion_status", d);
                    // Status 0, 1 and 2 map to success, failure and refusal; other values carry
                    // only the numeric status.
                    switch (d) {
                        case 0:// set code successful
                            o.put("describe", "set code successful");
                            break;

                        case 1:// set code fail
                            o.put("describe", "set code fail");
                            break;

                        case 2:
                            o.put("describe", "Refuse to update");
                            break;

                        default:
                            break;
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_set_device_code", o.toString());
                    ack(0xA4, d);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 0xA1: {
                JSONObject object = new JSONObject();
                // Reports the device's status byte for the measure-mode command unchanged; no
                // acknowledgement is sent.
                int status = data[0] & 0xff;
                try {
                    object.put("status", status);
                    mInsCallback.onNotify(mAddress, mType, "action_set_measure_mode", object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;

            case 251: {
                // Handshake step: the device's challenge is turned into a response by the
                // inherited deciphering, and a new timeout with id 252 waits for the final 253 or
                // 254.
                byte[] temp = deciphering(data, mType, deviceType);
                startTimeout(252, 4000L, 253, 254);
                // Sent with a null address, unlike every other frame in this class.
                btcm.packageData(null, temp);
            }
                break;

            case 253: {
                // Handshake accepted: reports connection state 1 to the connection callback.
                mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
            }
                break;

            case 254: {
                // Handshake rejected: the link is dropped and error 1011 is posted under the
                // "certification" path.
                mComm.disconnect();
                uploadErrorInfo(1011, "FE", "certification");
            }
                break;

            default:
                // Any action not listed above, including upgrade traffic, is passed to the
                // inherited upgrade handler.
                haveNewDataForUpgrade(action, packageIndex, data);
                break;
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] command) {

    }

    /**
     * Expects at least three bytes: battery level, then the two version codes reported under the
     * bg1s keys.
     */
    private void analyzeDeviceInfo(byte[] data) {
        int battery = data[0] & 0xff;
        int bg = data[1] & 0xff;
        int ctl = data[2] & 0xff;

        JSONObject tem = new JSONObject();
        try {
            tem.put("battery", battery);
            tem.put("info_version_code_blood_bg1s", bg);
            tem.put("info_version_code_ctl_bg1s", ctl);
            mInsCallback.onNotify(mAddress, mType, "action_get_device_info", tem.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }

    }

    private void analyzeDeviceCode(byte[] data) {
        int bloodCheckCodeResult = data[0] & 0xff;
        // Joins the two bytes as decimal text with no separator, so 1 and 12 give "112", the same
        // as 11 and 2.
        String bloodCode = "" + (data[1] & 0xff) + "" + (data[2] & 0xff) + "";
        int bloodCodeCRCH = data[3] & 0xff;
        int bloodCodeCRCL = data[4] & 0xff;
        // CRC is big-endian over bytes 3 and 4: 0x12, 0x34 gives 18 * 256 + 52 = 4660.
        int bloodCodeCRC = bloodCodeCRCH * 256 + bloodCodeCRCL;

        // Bytes 5 to 9 repeat the layout of bytes 0 to 4 for the control code, so data needs at
        // least ten bytes.
        int ctlCheckCodeResult = data[5] & 0xff;
        String ctlCode = "" + (data[6] & 0xff) + "" + (data[7] & 0xff) + "";
        int ctlCodeCRCH = data[8] & 0xff;
        int ctlCodeCRCL = data[9] & 0xff;
        int ctlCodeCRC = ctlCodeCRCH * 256 + ctlCodeCRCL;

        JSONObject tem = new JSONObject();
        try {
            tem.put("blood_check_code_result", bloodCheckCodeResult);
            tem.put("blood_code", bloodCode);
            tem.put("blood_code_crc", bloodCodeCRC);
            tem.put("ctl_check_code_result", ctlCheckCodeResult);
            tem.put("ctl_code", ctlCode);
            tem.put("ctl_code_crc", ctlCodeCRC);
            mInsCallback.onNotify(mAddress, mType, "action_check_code", tem.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }

    }

    private void analyzeErrorCode(byte[] data) {
        JSONObject tem = new JSONObject();
        // Codes 1 to 7 and 0xF describe measurement faults and 0x55 to 0x58 upgrade outcomes;
        // other codes are reported with error_num only.
        int error_num = data[0] & 0xff;

        try {
            tem.put("error_num", error_num);
            switch (error_num) {
                case 1:
                    tem.put("error_description", "Low battery voltage");

                    break;
                case 2:
                    tem.put("error_description", "2.5V benchmark instability");

                    break;
                case 3:
                    tem.put("error_description", "scrap test strip");

                    break;
                case 4:
                    tem.put("error_description", "EEPROM exception (Code read failure)");

                    break;
                case 5:
                    tem.put("error_description", "Low ambient temperature");

                    break;
                case 6:
                    tem.put("error_description", "high ambient temperature");

                    break;
                case 7:
                    tem.put("error_description", "blood drip ahead of time (blood drip before Bluetooth connection)");

                    break;
                case 0xF:
                    tem.put("error_description", "Other Unknown Errors");
                    break;
                case 0x55:
                    tem.put("error_description", "Upgrade completed");
                    break;
                case 0x56:
                    tem.put("error_description", "Upgrade firmware verification failed, no upgrade");
                    break;
                case 0x57:
                    tem.put("error_description", "An exception occurred in the upgrade process and a rollback occurred");
                    break;
                case 0x58:
                    tem.put("error_description", "User rolled back");
                    break;
                default:
                    break;
            }
            // Every error code is sent as action_error, including upgrade completion (0x55).
            mInsCallback.onNotify(mAddress, mType, "action_error", tem.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the error through the shared SemaTextHttpsPost instance; any exception is printed and
     * swallowed, so a failed upload never interrupts the disconnect path that calls it.
     */
    private void uploadErrorInfo(int error_id, String error_msg, String error_key_path) {
        try {
            SemaTextHttpsPost.getInstance().postMessage(mAddress, mType,
                    String.valueOf(error_id), error_msg, error_key_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
