/*
 * Drives a Bluetooth meter that measures blood on test strips, over a byte protocol whose outgoing
 * packets all start with the device byte 0xA2. Public command methods build a short byte array,
 * arm a timeout on the identify helper keyed by the command code, and hand the bytes to the
 * protocol object. The protocol calls back haveNewData with each reply, which stops that timeout
 * and dispatches on the reply code to JSON notifications through insCallback. Connection starts
 * with identify(), whose challenge-response exchange ends in a connection-state callback. Status,
 * code-table upload and paged offline download are multi-step exchanges whose progress lives in
 * instance fields shared between haveNewData and the request methods.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.ErrorReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.CrcCheck;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives replies as the NewDataCallback handed to the protocol in the constructor, so one
 * instance serves the single address stored in mac.
 */
public class Bg5sInsSet implements NewDataCallback {

    /**
     * Version of the table sent by sendCode(1); a meter whose status reply shows a lower blood
     * code version is sent that table.
     */
    public static final int BLOOD_CODE_VERSION = 3;

    /**
     * Same rule for sendCode(2) and the control code version, checked after a status reply and
     * again after each upload is acknowledged.
     */
    public static final int CTL_CODE_VERSION = 3;

    /**
     * Reply codes handled by haveNewData; any code not listed maps to Unknown and reaches the
     * default branch, where it goes to the upgrade handler.
     */
    private enum Command {
        Unknown(0x00),
        Verification_Feedback(0xFB),
        Verification_Success(0xFD),
        Verification_Failed(0xFE),
        SetUnit_Success(0x23),
        SendCode_Success(0x25),
        GetStatusInfo_Success(0x26),
        GetErrorCode(0x2C),
        StartMeasure_Success(0x31),
        Strip_In(0x33),
        Blood_In(0x34),
        Strip_Out(0x35),
        Measure_Result(0x36),
        Charging_Enter(0x37),
        Changing_Quit(0x38),
        DeleteOfflineData_Success(0x43),
        KeepLink_Success(0x45),
        DeleteUsedStrip_Success(0x47),
        SetTime_Success(0x49),
        SyncOfflineData_Data(0x4B),
        SetOfflineMode(0xA0),
        CloseBluetooth(0xA1),
        SetDisplayMode(0xA2);

        int code;

        Command(int code) {
            this.code = code;
        }

        /**
         * Linear search over all constants; no match returns Unknown rather than null, so the
         * switch in haveNewData always gets a constant.
         */
        static Command fromCode(int code) {
            for (Command command : values()) {
                if (command.code == code)
                    return command;
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // Logged form, for example Strip_In prints as "Strip_In(0x33)".
            return String.format("%s(0x%02X)", name(), code);
        }
    }

    private long maxUint32 = 0xFFFFFFFFL;

    private BaseComm baseComm;

    private BaseCommProtocol protocol;

    private Context context;

    private String mac;

    private String type;

    private BaseCommCallback commCallback;

    private InsCallback insCallback;

    private IdentifyInterface identifyIns;

    /**
     * Fixed in the constructor; selects the protocol and identify implementations and the cipher
     * name used for the verification feedback.
     */
    private boolean isNewBaseComm;

    /**
     * Total stored records from the last status reply; stays -1 until one arrives, and is what the
     * download's final count check compares against.
     */
    private int offlineDataCount = -1;

    /**
     * Versions reported by the meter, raised to the local constants just before a table is sent so
     * each upload happens once per chain.
     */
    private int codeVersionBlood = 0;

    private int codeVersionCtl = 0;

    private String userName;

    /**
     * Set by getStatusInfo; when true the next status reply starts an offline download instead of
     * being reported.
     */
    private boolean syncOfflineData = false;

    /**
     * Holder for one decoded offline record until toJsonArray or appendToJsonArray copies it into
     * JSON.
     */
    private class BGData {
        String date;
        int value;
        boolean timeProofing;
        float timeZone;
        String dataId;

        public BGData() {
        }

        public BGData(String bGData_Date, int bGData_Value, boolean bGData_TimeProofing) {
            date = bGData_Date;
            value = bGData_Value;
            timeProofing = bGData_TimeProofing;
        }

        public String getBGData_Date() {
            return date;
        }

        public int getBGData_Value() {
            return value;
        }

        public boolean getBGData_TimeProofing() {
            return timeProofing;
        }

        public void setBGData_Date(String bGData_Date) {
            this.date = bGData_Date;
        }

        public void setBGData_Value(int bGData_Value) {
            this.value = bGData_Value;
        }

        public void setBGData_TimeProofing(boolean bGData_TimeProofing) {
            this.timeProofing = bGData_TimeProofing;
        }

        public String getDataID() {
            return dataId;
        }

        public void setDataID(String dataID) {
            this.dataId = dataID;
        }

        public float getBGData_TimeZone() {
            return timeZone;
        }

        public void setBGData_TimeZone(float BGData_TimeZone) {
            this.timeZone = BGData_TimeZone;
        }

    }

    /**
     * Both protocol variants get this instance as the data callback and 0xA2 as the device byte;
     * only the older variant's identify helper is given the callbacks, address, type and protocol
     * through setInsSetCallback.
     */
    public Bg5sInsSet(String userName, BaseComm comm, Context context, String Mac, String Type,
            BaseCommCallback baseCommCallback, InsCallback insCallback, boolean newBaseComm) {
        this.userName = userName;
        this.baseComm = comm;
        this.context = context;
        this.mac = Mac;
        this.type = Type;
        this.insCallback = insCallback;
        this.commCallback = baseCommCallback;
        this.isNewBaseComm = newBaseComm;
        if (isNewBaseComm) {
            protocol = new BleCommProtocol2(context, comm, mac, (byte) 0xA2, this);
            identifyIns = new IdentifyIns2();
        } else {
            protocol = new BleCommProtocol(context, comm, mac, (byte) 0xA2, this);
            identifyIns = new IdentifyIns();
            identifyIns.setInsSetCallback(insCallback, Mac, Type, comm, protocol, this.context);
        }
    }

    /**
     * Arms timeout 250, accepting 0xFB, 0xFD or 0xFE, before sending the challenge, the same
     * arm-then-send order every command method uses; the answer comes back as
     * Verification_Feedback.
     */
    public void identify() {
        identifyIns.startTimeout(250, 4000, 0xFB, 0xFD, 0xFE);
        protocol.packageData(mac, identifyIns.identify((byte) 0xA2));
    }

    public void setInfo(List<Byte> data) {
        identifyIns.setInfo(data);
    }

    public void setFirmWare(FirmWare firmWare, List<byte[]> packets) {
        identifyIns.setFirmWare(firmWare, packets);
    }

    public void startUpdate() {
        identifyIns.startUpdate();
    }

    public void stopUpdate() {
        identifyIns.stopUpdate();
    }

    public void setCurrentState(String mac, boolean receiveUpdateRequest) {
        identifyIns.setCurrentState(mac, receiveUpdateRequest);
    }

    public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
        identifyIns.queryInformation(deviceInfoCallback);
    }

    public boolean getCurrentState(String mac) {
        return identifyIns.getCurrentState(mac);
    }

    /**
     * Entry point for every reply. stopTimeout receives the received code before any case runs, so
     * even replies that end in an error notification pass through it. Each case fills inforNotify
     * and reports it with an action name; several unsolicited events are also acknowledged by
     * echoing their code.
     */
    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {
        // Unknown codes are logged by raw hex, since Command has no name for them.
        Command command = Command.fromCode(what);
        if (command == Command.Unknown) {
            Log.p("Bg5sInsSet", Log.Level.DEBUG, "haveNewData",
                    String.format("Command(0x%02X)", what), stateId, ByteBufferUtil.Bytes2HexString(returnData));
        } else {
            Log.p("Bg5sInsSet", Log.Level.DEBUG, "haveNewData", command, stateId, ByteBufferUtil.Bytes2HexString(returnData));
        }
        identifyIns.stopTimeout(what);
        JSONObject inforNotify = new JSONObject();
        switch (command) {
            case Verification_Feedback:
                // Second verification step: the meter's challenge is deciphered with "BG5S" on the
                // newer protocol or "BG5L" on the older one, and the answer is sent under timeout
                // 252, which now accepts only 0xFD or 0xFE.
                byte[] VerifyFeedbackPacket = new byte[0];
                if (isNewBaseComm) {
                    VerifyFeedbackPacket = identifyIns.deciphering(returnData, "BG5S", (byte) 0xA2);
                } else {
                    VerifyFeedbackPacket = identifyIns.deciphering(returnData, "BG5L", (byte) 0xA2);
                }
                identifyIns.startTimeout(252, 4000, 0xFD, 0xFE);
                protocol.packageData(mac, VerifyFeedbackPacket);
                break;
            case Verification_Success:
                // Reports connection state 1 to the comm layer once verification passes.
                commCallback.onConnectionStateChange(mac, type, 1, 0, null);
                break;
            case Verification_Failed:
                // Verification rejected: the link is dropped and error 1011 is reported under the
                // "certification" key path.
                baseComm.disconnect();
                reportError(1011, "FE", "certification");
                break;
            case SetUnit_Success:
                insCallback.onNotify(mac, type, "action_set_unit", inforNotify.toString());
                break;
            case SendCode_Success:
                try {
                    // Reports the low bit of the first reply byte, 1 or 0, as the upload result.
                    inforNotify.put("send_code_result", (returnData[0] & 0x01) == 1 ? 1 : ((returnData[0] & 0x01) == 0 ? 0 : -1));
                    insCallback.onNotify(mac, type, "action_send_code", inforNotify.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Second link of the upload chain: after the blood table is acknowledged, the
                // control table follows if the control version is still older. Raising
                // codeVersionCtl first means the next acknowledgement finds no gap and the chain
                // stops.
                if (CTL_CODE_VERSION > codeVersionCtl) {
                    codeVersionCtl = CTL_CODE_VERSION;
                    sendCode(2);
                }
                break;
            case GetStatusInfo_Success:
                // Status replies shorter than 15 bytes are dropped with no notification and no
                // download start.
                if (returnData.length < 15) break;
                int battery = returnData[0] & 0xff;
                // Battery outside 1..100 is reported as 255; a raw 0 or 0xC8 both become 255.
                if (battery <= 0 || battery > 100) {
                    battery = 0xFF;
                }
                // Bytes 1..6 are year past 2000, month, day, hour, minute and second; bytes 24, 3,
                // 7, 9, 5, 0 give "2024-03-07 09:05:00".
                String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", returnData[1] + 2000, returnData[2], returnData[3], returnData[4], returnData[5], returnData[6]);
                float timeZone;
                // Quarter hours with the sign in the high bit: 0x14 gives 20/4 = 5.0 and 0x88
                // gives -(8/4) = -2.0.
                if ((returnData[7] & 0x80) == 0)
                    timeZone = returnData[7] / 4.0f;
                else
                    timeZone = 0 - (returnData[7] & 0x7F) / 4.0f;
                // Big-endian 16-bit counts, so bytes 0x01, 0x2C give 300.
                int usedStrip = (returnData[8] & 0xff) * 256 + (returnData[9] & 0xff);
                offlineDataCount = (returnData[10] & 0xff) * 256 + (returnData[11] & 0xff);
                codeVersionBlood = returnData[12] & 0xff;
                codeVersionCtl = returnData[13] & 0xff;
                int unit = returnData[14] & 0xff;
                // Unit values other than 0, 1 or 2 are reported as -1.
                unit = (unit == 0 || unit == 1 || unit == 2) ? unit : -1;
                Log.v("Bg5sInsSet", "GET STATUS INFO : " + "battery = " + battery + " time = " + time + " timeZone = " + timeZone + " usedStrip = " + usedStrip + " offlineDataNum = " + offlineDataCount + " codeVersionBlood = " + codeVersionBlood + " codeVersionCTL = " + codeVersionCtl + " unit = " + unit);
                if (syncOfflineData) {
                    // each packet carries up to 19 records
                    pendingPackets = offlineDataCount / 19 + 1;
                    packetIndex = 0;
                    if (pendingPackets != 0) {
                        requestOfflineData(packetIndex);
                        pendingPackets--;
                        packetIndex++;
                    }
                } else {
                    try {
                        inforNotify.put("info_battery_level", battery);
                        inforNotify.put("info_time", time);
                        inforNotify.put("info_timezone", timeZone);
                        inforNotify.put("info_used_strip", usedStrip);
                        inforNotify.put("info_offline_data_num", offlineDataCount);
                        inforNotify.put("info_code_version_blood", codeVersionBlood);
                        inforNotify.put("info_code_version_ctl", codeVersionCtl);
                        inforNotify.put("info_unit", unit);
                        insCallback.onNotify(mac, type, "action_get_status_info", inforNotify.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Upload chain start: a stale blood table is sent and the case ends, so the
                // control table waits for SendCode_Success; only a current blood version lets the
                // control check run here. This runs in both report and download modes.
                if (BLOOD_CODE_VERSION > codeVersionBlood) {
                    codeVersionBlood = BLOOD_CODE_VERSION;
                    sendCode(1);
                    break;
                }
                if (CTL_CODE_VERSION > codeVersionCtl) {
                    codeVersionCtl = CTL_CODE_VERSION;
                    sendCode(2);
                    break;
                }
                break;
            case GetErrorCode:
                // Acknowledges the error event by echoing its code, then maps the number through
                // getErrMessageFromErrNum.
                sendSimpleCommand((byte) what);
                Log.v("Bg5sInsSet", "GET ERROR CODE :" + returnData[0]);
                try {
                    int num = returnData[0] & 0xFF;
                    inforNotify.put("error_num", num);
                    inforNotify.put("error_description", getErrMessageFromErrNum(num));
                    insCallback.onNotify(mac, type, "action_error", inforNotify.toString());
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
                break;
            case StartMeasure_Success:
                insCallback.onNotify(mac, type, "action_start_measure", inforNotify.toString());
                break;
            case Strip_In:
                sendSimpleCommand((byte) what);
                insCallback.onNotify(mac, type, "action_strip_in", inforNotify.toString());
                break;
            case Blood_In:
                insCallback.onNotify(mac, type, "action_get_blood", inforNotify.toString());
                break;
            case Strip_Out:
                sendSimpleCommand((byte) what);
                insCallback.onNotify(mac, type, "action_strip_out", inforNotify.toString());
                break;
            case Measure_Result:
                // Counts the measurement for statistics before acknowledging it; the value is
                // big-endian, so 0x00, 0x78 gives 120, and the data ID takes the address, current
                // timestamp and value.
                StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                sendSimpleCommand((byte) what);
                int value = (returnData[0] & 0xFF) * 256 + (returnData[1] & 0xFF);
                Log.v("Bg5sInsSet", "GET VALUE :" + value);
                try {
                    inforNotify.put("result_value", value);
                    inforNotify.put("dataID", ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.getTs(), value));
                    insCallback.onNotify(mac, type, "action_result", inforNotify.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Charging_Enter:
                sendSimpleCommand((byte) what);
                insCallback.onNotify(mac, type, "action_enter_charged_state", inforNotify.toString());
                break;
            case Changing_Quit:
                sendSimpleCommand((byte) what);
                insCallback.onNotify(mac, type, "action_leave_charged_state", inforNotify.toString());
                break;
            case DeleteOfflineData_Success:
                insCallback.onNotify(mac, type, "action_delete_offline_data", inforNotify.toString());
                break;
            case KeepLink_Success:
                insCallback.onNotify(mac, type, "action_keep_link", inforNotify.toString());
                break;
            case DeleteUsedStrip_Success:
                insCallback.onNotify(mac, type, "action_delete_used_strip", inforNotify.toString());
                break;
            case SetTime_Success:
                insCallback.onNotify(mac, type, "action_set_time", inforNotify.toString());
                break;
            case SyncOfflineData_Data:
                // SYNC OFFLINE DATA
                if (returnData.length < 2) break;
                // Byte 0 is the number of records in this page and byte 1 is the page index it
                // answers.
                Log.v("Bg5sInsSet", "Packet of returnData[0] = " + returnData[0] + " returnData[1] = " + returnData[1]);
                // With no stored records, any page is answered with an empty array and skips the
                // size and index checks.
                if (0 < offlineDataCount) {
                    // While pages remain to be requested, each received page must hold 19 records;
                    // only the last may be short. A short one reports error 402 and no further
                    // page is requested.
                    if (pendingPackets > 0 && returnData[0] != 19) {
                        Log.w("Bg5sInsSet", "Packet of offline data is not full.");
                        try {
                            inforNotify.put("error_num", 402);
                            inforNotify.put("error_description", "Packet of offline data is not full.");
                            insCallback.onNotify(mac, type, "action_error", inforNotify.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    }
                    // packetIndex was incremented after the request, so packetIndex - 1 is the
                    // page just asked for; a reply for another page reports 403 and stops the
                    // download.
                    if (packetIndex - 1 != returnData[1]) {
                        Log.w("Bg5sInsSet", "Packet index not match.");
                        try {
                            inforNotify.put("error_num", 403);
                            inforNotify.put("error_description", "Packet index not match.");
                            insCallback.onNotify(mac, type, "action_error", inforNotify.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    }
                    // Drops the count byte so data[0] is the page index and records start at
                    // data[1], matching the offsets parseOfflineData reads.
                    byte[] data = new byte[returnData.length - 1];
                    System.arraycopy(returnData, 1, data, 0, returnData.length - 1);
                    ArrayList offlineDataList = parseOfflineData(returnData[0], data);
                    // The first page starts a new array; later pages append to it.
                    if (offlineData == null) {
                        offlineData = toJsonArray(offlineDataList);
                    } else {
                        offlineData = appendToJsonArray(offlineData, offlineDataList);
                    }
                    // More pages pending: request the next and wait. For 40 records, pages 0 and 1
                    // bring 19 each and trigger requests for 1 and 2; page 2 arrives with 0
                    // pending, holds 2, and the total 40 matches the status count.
                    if (pendingPackets > 0) {
                        requestOfflineData(packetIndex);
                        pendingPackets--;
                        packetIndex++;
                        break;
                    } else if (offlineDataCount == offlineData.length()) {
                        try {
                            inforNotify.put("offline_data", offlineData);
                            insCallback.onNotify(mac, type, "action_get_offline_data", inforNotify.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        try {
                            inforNotify.put("error_num", 401);
                            inforNotify.put("error_description", "Record total number not match transfer total number of offline data.");
                            insCallback.onNotify(mac, type, "action_error", inforNotify.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Cleared after a finished download, matched or not, so the next download
                    // starts a fresh array.
                    offlineData = null;
                } else {
                    try {
                        inforNotify.put("offline_data", new JSONArray());
                        insCallback.onNotify(mac, type, "action_get_offline_data", inforNotify.toString());
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
                break;
            case SetOfflineMode:
                // These three acknowledgements report a null payload rather than an empty JSON
                // object.
                insCallback.onNotify(mac, type, "action_set_offline_measurement_mode", null);
                break;
            case CloseBluetooth:
                insCallback.onNotify(mac, type, "action_close_bluetooth", null);
                break;
            case SetDisplayMode:
                insCallback.onNotify(mac, type, "action_set_display_mode", null);
                break;
            default:
                // Only Unknown reaches here, since every other constant has its own case; those
                // codes go to the identify helper's upgrade handler.
                identifyIns.haveNewDataForUpgrade(what, stateId, returnData);
                break;

        }
    }

    /**
     * Pages still to request in the current download; set from the status reply and counted down
     * as each request goes out.
     */
    private int pendingPackets = 0;

    /**
     * Index of the next page to request, one ahead of the page whose reply is awaited.
     */
    private int packetIndex = 0;

    /**
     * Records gathered so far across pages; null between downloads.
     */
    private JSONArray offlineData = null;

    @Override
    public void haveNewDataUuid(String uuid, byte[] value) {

    }

    /**
     * Drops callbacks and context and destroys the protocol before clearing it; identifyIns and
     * baseComm stay in place.
     */
    public void destroy() {
        commCallback = null;
        insCallback = null;
        this.context = null;
        if (protocol != null)
            protocol.destroy();
        protocol = null;
    }

    /**
     * The flag is stored before sending because the reply handler reads it to choose between
     * reporting status and starting a download; bytes after the command code stay zero.
     */
    public void getStatusInfo(boolean syncOfflineData) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "getStatusInfo", syncOfflineData);
        this.syncOfflineData = syncOfflineData;
        byte[] b = new byte[5];
        b[0] = (byte) 0xA2;
        b[1] = 0x26;
        identifyIns.startTimeout(38, 4000, 0x26);
        protocol.packageData(mac, b);
    }

    public void startMeasure(int type) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "startMeasure", type);
        // Only the low byte is sent, so 0x101 becomes 0x01.
        type = type & 0xff;
        byte[] par = new byte[3];
        par[0] = (byte) 0xA2;
        par[1] = 0x31;
        par[2] = (byte) type;
        identifyIns.startTimeout(49, 4000, 0x31);
        protocol.packageData(mac, par);
    }

    public void setTime(Date date, float timeZone) {
        byte[] timeBuffer = new byte[9];
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Fields are taken in UTC, so the bytes carry the UTC time of date and the offset travels
        // separately in the last byte.
        dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String curtime = dataFormat.format(date);
        Log.p("Bg5sInsSet", Log.Level.INFO, "setTime", curtime, timeZone);
        // Year is sent as an offset from 2000 in one byte.
        int year = Integer.parseInt(curtime.split(" ")[0].split("-")[0]) - 2000;
        int month = Integer.parseInt(curtime.split(" ")[0].split("-")[1]);
        int day = Integer.parseInt(curtime.split(" ")[0].split("-")[2]);
        int hour = Integer.parseInt(curtime.split(" ")[1].split(":")[0]);
        int minute = Integer.parseInt(curtime.split(" ")[1].split(":")[1]);
        int second = Integer.parseInt(curtime.split(" ")[1].split(":")[2]);
        // time zone in quarter hours, sign in the high bit
        int temp = (int) (timeZone * 4);
        timeBuffer[0] = (byte) 0xA2;
        timeBuffer[1] = 0x49;
        timeBuffer[2] = (byte) year;
        timeBuffer[3] = (byte) month;
        timeBuffer[4] = (byte) day;
        timeBuffer[5] = (byte) hour;
        timeBuffer[6] = (byte) minute;
        timeBuffer[7] = (byte) second;
        // The cast above truncates toward zero: -5.5 gives -22, sent as 0x80 | 22 = 0x96; 8.0
        // gives 32, sent as 0x20; 5.3 gives 21.
        if (temp < 0) {
            timeBuffer[8] = (byte) (0x80 | Math.abs(temp));
        } else {
            timeBuffer[8] = (byte) (0x7f & Math.abs(temp));
        }
        identifyIns.startTimeout(73, 4000, 0x49);
        protocol.packageData(mac, timeBuffer);
    }

    /**
     * Set unit
     */
    public void setUnit(int unit) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "setUnit", unit);
        byte[] data = new byte[5];
        data[0] = (byte) 0xA2;
        data[1] = 0x23;
        data[2] = (byte) unit;
        identifyIns.startTimeout(35, 4000, 0x23);
        protocol.packageData(mac, data);
    }

    /**
     * Command code 0xA2 equals the device byte, so bytes 0 and 1 are both 0xA2; byte 2 is 1 for
     * bright and 0 otherwise.
     */
    public void setDisplayMode(boolean isBright) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "setDisplayMode", isBright);
        byte[] data = new byte[5];
        data[0] = (byte) 0xA2;
        data[1] = (byte) 0xA2;
        data[2] = (byte) (isBright ? 0x01 : 0x00);
        identifyIns.startTimeout(162, 4000, 0xA2);
        protocol.packageData(mac, data);
    }

    /**
     * Payload is 122 table bytes plus a two-byte big-endian CRC after a three-byte header of
     * device byte, 0x25 and codeType, 127 bytes in all; a CRC of 0x1234 puts 0x12 then 0x34 last.
     * codeType must be 1 or 2, since any other value leaves temp null and the copy throws
     * NullPointerException.
     */
    public void sendCode(int codeType) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "sendCode", codeType);
        byte[] crc = new byte[124];
        byte[] packet = new byte[127];
        byte[] temp = null;
        packet[0] = (byte) 0xA2;
        packet[1] = 0x25;
        packet[2] = (byte) codeType;
        if (codeType == 0x01) {
            temp = ByteBufferUtil.hexStringToByte("02323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A04CA04B10497047D046304490430042303E203BB03A2036E033A0321030702FA10273D464E6F32496581AC1447689BFA03FF031306170842");
        } else if (codeType == 0x02) {
            temp = ByteBufferUtil.hexStringToByte("0E323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A0584054F051C04EB04BC04900467045303E803C903AD037B035303430335032F10273D464E6F32496581AC1447689BFA03FF03130617029E");
        }
        System.arraycopy(temp, 0, crc, 0, 122);
        // The CRC is computed over the 122 table bytes taken as unsigned values.
        CrcCheck crcCheck = new CrcCheck(toUnsignedInts(crc, 122));
        int code = crcCheck.getCRCValue();
        crc[122] = (byte) ((code & 0xff00) >> 8);
        crc[123] = (byte) (code & 0xff);
        for (int i = 0; i < 124; i++) {
            packet[i + 3] = crc[i];
        }
        identifyIns.startTimeout(37, 4000, 0x25);
        protocol.packageData(mac, packet);
    }

    /**
     * Widens signed bytes to 0..255, so -1 becomes 255 and 0x7F stays 127; only the first length
     * bytes are read.
     */
    private static int[] toUnsignedInts(byte[] buffer, int length) {
        int[] b = new int[length];
        for (int i = 0; i < length; i++) {
            if (buffer[i] < 0) {
                b[i] = buffer[i] + 256;
            } else {
                b[i] = buffer[i];
            }
        }
        return b;
    }

    public void deleteUsedStrip() {
        Log.p("Bg5sInsSet", Log.Level.INFO, "deleteUsedStrip");
        byte[] par = new byte[3];
        par[0] = (byte) 0xA2;
        par[1] = 0x47;
        identifyIns.startTimeout(71, 4000, 0x47);
        protocol.packageData(mac, par);
    }

    public void deleteOfflineData() {
        Log.p("Bg5sInsSet", Log.Level.INFO, "deleteOfflineData");
        byte[] par = new byte[3];
        par[0] = (byte) 0xA2;
        par[1] = 0x43;
        identifyIns.startTimeout(67, 4000, 0x43);
        protocol.packageData(mac, par);
    }

    /**
     * Byte 2 holds the page index, so only indices 0..255 fit.
     */
    private void requestOfflineData(int index) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "getOfflineData", index);
        byte[] b = new byte[5];
        b[0] = (byte) 0xA2;
        b[1] = 0x4B;
        b[2] = (byte) index;
        identifyIns.startTimeout(75, 4000, 0x4B);
        protocol.packageData(mac, b);
    }

    /**
     * Decodes up to recordNum records of 7 bytes; record r occupies offlineData[7r+1..7r+7], since
     * offlineData[0] is the page index. The loop also stops once a record's last byte would fall
     * past the array, so a short page yields fewer records instead of an exception.
     */
    private ArrayList parseOfflineData(int recordNum, byte[] offlineData) {
        ArrayList list = new ArrayList();
        int indexOfOfflineData = 0;
        for (int i = 0; i < recordNum && indexOfOfflineData + 7 < offlineData.length; i++) {
            // Year is the low 7 bits of byte 1; the high bit is the time-proof flag read below,
            // where 0 gives true.
            String year = String.valueOf(2000 + (offlineData[indexOfOfflineData + 1] & 0x7F));
            String month = (offlineData[indexOfOfflineData + 2] & 0x0F) < 10 ? '0' + String.valueOf(offlineData[indexOfOfflineData + 2] & 0x0F) : String.valueOf(offlineData[indexOfOfflineData + 2] & 0x0F);
            // Seconds are split: the high nibble of byte 2 shifted down two places gives multiples
            // of 4, plus the top two bits of byte 5. Byte 2 = 0x53 (month 3) and byte 5 = 0xC7
            // (minute 7) give 20 + 3 = 23.
            String second = (((offlineData[indexOfOfflineData + 2] & 0xF0) >> 2) + ((offlineData[indexOfOfflineData + 5] & 0xC0) >> 6)) < 10 ? '0' + String.valueOf(((offlineData[indexOfOfflineData + 2] & 0xF0) >> 2) + ((offlineData[indexOfOfflineData + 5] & 0xC0) >> 6)) : String.valueOf(((offlineData[indexOfOfflineData + 2] & 0xF0) >> 2) + ((offlineData[indexOfOfflineData + 5] & 0xC0) >> 6));
            float timeZoneTemp = 0.0f;
            // Eight bits over two bytes: the top 3 bits of byte 3 stay in place and the top 5 bits
            // of byte 6 move down three. Byte 3 = 0xA5 (day 5) and byte 6 = 0x41 give 0xA0 + 0x08
            // = 0xA8, sign set, 0x28 = 40 quarters, so -10.0.
            int timeZoneHex = (offlineData[indexOfOfflineData + 3] & 0xE0) + ((offlineData[indexOfOfflineData + 6] & 0xF8) >> 3);
            if ((timeZoneHex & 0x80) == 0) {
                timeZoneTemp = (timeZoneHex & 0x7F) / 4.0f;
            } else {
                timeZoneTemp = 0 - (timeZoneHex & 0x7F) / 4.0f;
            }
            Log.i("Bg5sInsSet", "timeZoneTemp: " + timeZoneTemp);
            String day = (offlineData[indexOfOfflineData + 3] & 0x1F) < 10 ? '0' + String.valueOf(offlineData[indexOfOfflineData + 3] & 0x1F) : String.valueOf(offlineData[indexOfOfflineData + 3] & 0x1F);
            String hour = (offlineData[indexOfOfflineData + 4] & 0xFF) < 10 ? '0' + String.valueOf(offlineData[indexOfOfflineData + 4] & 0xFF) : String.valueOf(offlineData[indexOfOfflineData + 4] & 0xFF);
            String minute = (offlineData[indexOfOfflineData + 5] & 0x3F) < 10 ? '0' + String.valueOf(offlineData[indexOfOfflineData + 5] & 0x3F) : String.valueOf(offlineData[indexOfOfflineData + 5] & 0x3F);
            String time = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
            // Value is 10 bits, the low two bits of byte 6 above byte 7: byte 6 = 0x41 and byte 7
            // = 0x2C give 256 + 44 = 300.
            int value = (offlineData[indexOfOfflineData + 6] & 0x03) * 256 + (offlineData[indexOfOfflineData + 7] & 0xFF);
            // records are laid out 7 bytes apart
            indexOfOfflineData += 7;
            BGData bgData = new BGData();
            // indexOfOfflineData has already advanced, so -7 + 1 points back at this record's byte
            // 1.
            bgData.setBGData_TimeProofing(((offlineData[indexOfOfflineData - 7 + 1] & 0x80) >> 7) == 0);
            bgData.setBGData_TimeZone(timeZoneTemp);
            bgData.setBGData_Date(time);
            // The data ID takes the decoded time string converted to a timestamp, not the time of
            // download.
            bgData.setDataID(ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.String2TS(time), value));
            bgData.setBGData_Value(value);
            list.add(bgData);
        }
        return list;
    }

    /**
     * Builds a new array with one object per record, counting each as a statistic by its date; a
     * JSON failure returns null.
     */
    private JSONArray toJsonArray(ArrayList dataFromBG) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            int number = dataFromBG.size();
            for (int i = 0; i < number; i++) {
                StatisticalManager.getInstance().statisticalPoint(2, ((BGData) dataFromBG.get(i)).getBGData_Date(), type, mac);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data_time_proof", ((BGData) dataFromBG.get(i)).getBGData_TimeProofing());
                jsonObj.put("data_value", ((BGData) dataFromBG.get(i)).getBGData_Value());
                jsonObj.put("data_measure_time", ((BGData) dataFromBG.get(i)).getBGData_Date());
                jsonObj.put("data_measure_timezone", ((BGData) dataFromBG.get(i)).getBGData_TimeZone());
                jsonObj.put("dataID", ((BGData) dataFromBG.get(i)).getDataID());
                jsonArray.put(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonArray;
    }

    /**
     * Same conversion as toJsonArray but appends into the given array and returns it, so
     * offlineData grows across pages.
     */
    private JSONArray appendToJsonArray(JSONArray jsonArray, ArrayList dataFromBG) {
        try {
            int number = dataFromBG.size();
            for (int i = 0; i < number; i++) {
                StatisticalManager.getInstance().statisticalPoint(2, ((BGData) dataFromBG.get(i)).getBGData_Date(), type, mac);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data_time_proof", ((BGData) dataFromBG.get(i)).getBGData_TimeProofing());
                jsonObj.put("data_value", ((BGData) dataFromBG.get(i)).getBGData_Value());
                jsonObj.put("data_measure_time", ((BGData) dataFromBG.get(i)).getBGData_Date());
                jsonObj.put("data_measure_timezone", ((BGData) dataFromBG.get(i)).getBGData_TimeZone());
                jsonObj.put("dataID", ((BGData) dataFromBG.get(i)).getDataID());
                jsonArray.put(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonArray;
    }

    /**
     * Two-byte echo with no timeout armed; exceptions are printed and dropped so the handler that
     * called it continues to its notification.
     */
    private void sendSimpleCommand(byte cmd) {
        try {
            byte[] bs = new byte[2];
            bs[0] = (byte) 0xA2;
            bs[1] = cmd;
            protocol.packageData(mac, bs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeBluetooth() {
        Log.p("Bg5sInsSet", Log.Level.INFO, "closeBluetooth");
        byte[] par = new byte[3];
        par[0] = (byte) 0xA2;
        par[1] = (byte) 0xA1;
        identifyIns.startTimeout(161, 4000, 0xA1);
        protocol.packageData(mac, par);
    }

    /**
     * num is cut to one byte, so 256 sends 0.
     */
    public void enableOfflineMeasurementMode(int num) {
        Log.p("Bg5sInsSet", Log.Level.INFO, "enableOfflineMeasurementMode", num);
        byte bNum = (byte) num;
        byte[] par = new byte[3];
        par[0] = (byte) 0xA2;
        par[1] = (byte) 0xA0;
        par[2] = bNum;
        identifyIns.startTimeout(160, 4000, 0xA0);
        protocol.packageData(mac, par);
    }

    /**
     * Codes 5 and 6 share the temperature message; codes outside 0..10 keep the default text.
     */
    public String getErrMessageFromErrNum(int errNum) {
        String errMsg = "unKnow error message";
        switch (errNum) {
            case 0:
                errMsg = "Battery is low.";
                break;
            case 1:
                errMsg = "Pull out strip during measurement.";
                break;
            case 2:
                errMsg = "Invalid reference voltage.";
                break;
            case 3:
                errMsg = "Strip is used, discard the test strip and repeat the test with a new strip.";
                break;
            case 4:
                errMsg = "EEPROM data error occurred.";
                break;
            case 5:
            case 6:
                errMsg = "The environmental temperature is beyond normal range, place the meter at room temperature for at least 30 minutes, then repeat the test.";
                break;
            case 7:
                errMsg = "Bluetooth module failure.";
                break;
            case 8:
                errMsg = "Measurement result is low.";
                break;
            case 9:
                errMsg = "Measurement result is high.";
                break;
            case 10:
                errMsg = "EProduction leak checked.";
                break;
            default:
                break;
        }
        return errMsg;
    }

    /**
     * Reporter exceptions are printed and swallowed, so the rejection path in haveNewData still
     * completes.
     */
    private void reportError(int errorNum, String errorMsg, String keyPath) {
        try {
            ErrorReporter.getInstance().reportError(mac, type, String.valueOf(errorNum), errorMsg, keyPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps timeout ids, which equal the command byte in decimal (0x25 is 37, 0x26 is 38, 0x4B is
     * 75), to method names; 38 names the download when syncOfflineData is set, and other ids go to
     * the identify helper.
     */
    public String getCommandDescription(int command) {
        switch (command) {
            case 37:
                return "sendCode()";
            case 35:
                return "setUnit()";
            case 73:
                return "setTime()";
            case 67:
                return "deleteOfflineData()";
            case 75:
                return "getOfflineData()";
            case 71:
                return "deleteUsedStrip()";
            case 38:
                return syncOfflineData ? "getOfflineData()" : "getStatusInfo()";
            case 49:
                return "startMeasure()";
            default:
                return identifyIns.getCommandDescription(command);
        }
    }
}
