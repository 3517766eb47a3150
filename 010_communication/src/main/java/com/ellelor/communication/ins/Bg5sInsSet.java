/*
 * Drives a test-strip meter over a byte-level link. Each public command builds a small frame that
 * starts with 0xA2 and a command code, starts a reply timeout on the identifier, and hands the
 * frame to the protocol for the device at mac. Replies come back through haveNewData, which maps
 * the order code to Command, passes it to stopTimeout, acknowledges the meter where needed and
 * reports the result as JSON through insCallback. The connection is reported up only after the
 * identify challenge and the 0xFB/0xFD exchange succeed. Offline records are fetched by calling
 * getStatusInfo(true): its reply sets the record count and starts a packet-by-packet loop, whose
 * state lives in the offline fields until the JSON array or an error is delivered.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.newprotocol.NewCommProtocol;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.report.ErrorReporter;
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

public class Bg5sInsSet implements NewDataCallback {

    private static final String TAG = "Bg5sInsSet";
    /**
     * CODE version of blood.
     */
    public static final int BLOOD_CODE_VERSION = 3;
    /**
     * CODE version of CTL.
     */
    public static final int CTL_CODE_VERSION = 3;
    // ================================ parameter ================================
    private Context context;
    private String userName = "";
    private String mac = "";
    private String type = "";
    private BaseComm baseComm;
    private BaseCommProtocol protocol;
    private BaseCommCallback commCallback;
    private InsCallback insCallback;
    private long unsetValue = 0xFFFFFFFFL;
    /**
     * Record count from the last parsed status reply. It stays -1 until one has been parsed, and
     * any value below 1 makes an offline-data packet be answered with an empty array.
     */
    private int offlineDataNum = -1;
    /**
     * Set by getStatusInfo. It decides whether the status reply is reported to the caller or
     * starts the offline download, and it also changes how getCommandDescription names code 0x26.
     */
    private boolean syncOfflineData = false;
    /**
     * Accumulates decoded records across packets. It is reset to null when a sync starts, and
     * again after the sync ends with either the array or error 401.
     */
    private JSONArray offlineData = null;
    /**
     * Number of packets still to request. packetIndex is the index of the next request, so after
     * each request it is one past the packet being awaited; that is why replies are checked
     * against packetIndex - 1.
     */
    private int packetsRemaining = 0;
    private int packetIndex = 0;
    /**
     * Chooses the protocol class, the identifier class and the model name given to deciphering:
     * "BG5S" when true, "BG5L" when false.
     */
    private boolean isNewBaseComm;
    private IdentifyInterface identifier;

    /**
     * Passes this object to the protocol as its NewDataCallback, so every decoded reply arrives in
     * haveNewData; 0xA2 is the same leading byte every outgoing frame carries. Only the older path
     * hands the callbacks, protocol and context to the identifier through setInsSetCallback.
     */
    public Bg5sInsSet(String userName, BaseComm baseComm, Context context, String mac, String type,
                      BaseCommCallback commCallback, InsCallback insCallback, boolean isNewBaseComm) {
        this.userName = userName;
        this.baseComm = baseComm;
        this.context = context;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        this.commCallback = commCallback;
        this.isNewBaseComm = isNewBaseComm;

        if (isNewBaseComm) {
            protocol = new NewCommProtocol(context, baseComm, mac, (byte) 0xA2, this);
            identifier = new IdentifyIns2();
        } else {
            protocol = new BleCommProtocol(context, baseComm, mac, (byte) 0xA2, this);
            identifier = new IdentifyIns();
            identifier.setInsSetCallback(insCallback, mac, type, baseComm, protocol, this.context);
        }
    }


    /**
     * The startTimeout call names 250 and then 251, 253 and 254. These are the
     * Verification_Feedback, Verification_Success and Verification_Failed codes that haveNewData
     * handles for this exchange. The challenge frame itself is built by the identifier.
     */
    public void identify() {
        identifier.startTimeout(250, 4000, 251, 253, 254);
        protocol.packageData(mac, identifier.identify((byte) 0xA2));
    }


    /**
     * The frame is 0xA2, 0x26 and three zero bytes. The flag is stored here because the reply
     * handler reads it to choose between reporting status and starting the offline download.
     */
    public void getStatusInfo(boolean syncOfflineData) {
        Log.p(TAG, Log.Level.INFO, "getStatusInfo", syncOfflineData);
        this.syncOfflineData = syncOfflineData;
        byte[] data = new byte[5];
        data[0] = (byte) 0xA2;
        data[1] = 0x26;
        // Every command follows the same pattern: startTimeout receives the command code, 4000 and
        // the reply code expected. haveNewData then passes each arriving order to stopTimeout
        // before handling it.
        identifier.startTimeout(0x26, 4000, 0x26);
        protocol.packageData(mac, data);
    }


    public void setTime(Date date, float timeZone) {
        byte[] data = new byte[9];
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The date is formatted in UTC, so the six clock bytes carry UTC fields while the local
        // offset travels separately in data[8].
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateStr = formatter.format(date);
        Log.p(TAG, Log.Level.INFO, "setTime", dateStr, timeZone);
        // The year is sent as its offset from 2000, and the other fields are sent as their plain
        // values.
        Integer year = Integer.parseInt(dateStr.split(" ")[0].split("-")[0]) - 2000;
        Integer month = Integer.parseInt(dateStr.split(" ")[0].split("-")[1]);
        Integer day = Integer.parseInt(dateStr.split(" ")[0].split("-")[2]);
        Integer hour = Integer.parseInt(dateStr.split(" ")[1].split(":")[0]);
        Integer min = Integer.parseInt(dateStr.split(" ")[1].split(":")[1]);
        Integer sec = Integer.parseInt(dateStr.split(" ")[1].split(":")[2]);
        // The offset is counted in quarter hours, so 5.5 becomes 22 and 8 becomes 32. The int cast
        // truncates toward zero, so any remainder finer than 0.25 is lost.
        int temp = (int) (timeZone * 4);
        data[0] = (byte) 0xA2;
        data[1] = 0x49;
        data[2] = year.byteValue();
        data[3] = month.byteValue();
        data[4] = day.byteValue();
        data[5] = hour.byteValue();
        data[6] = min.byteValue();
        data[7] = sec.byteValue();
        // Sign-and-magnitude encoding: bit 7 marks a negative offset and the low 7 bits carry the
        // magnitude. For example, -5.5 gives -22 and the byte 0x80 | 22 = 0x96, while 8 gives
        // 0x20. The status reply decodes the same layout.
        if (temp < 0) {
            data[8] = (byte) (0x80 | Math.abs(temp));
        } else {
            data[8] = (byte) (0x7F & Math.abs(temp));
        }
        identifier.startTimeout(0x49, 4000, 0x49);
        protocol.packageData(mac, data);
    }


    // ================================ measure command ==============================

    public void setUnit(int unit) {
        // The unit byte is sent unchecked. The status reply treats only 0, 1 and 2 as valid units
        // and reports any other value as -1.
        Log.p(TAG, Log.Level.INFO, "setUnit", unit);
        byte[] data = new byte[5];
        data[0] = (byte) 0xA2;
        data[1] = 0x23;
        data[2] = (byte) unit;
        identifier.startTimeout(0x23, 4000, 0x23);
        protocol.packageData(mac, data);
    }


    /**
     * send CODE step:
     * <p>
     * 	1. sendCode(1) for the blood CODE;<br>
     * 	2. wait for feedback signal and check CODE result;<br>
     * 	3. sendCode(2) for the CTL CODE;<br>
     * 	4. wait for feedback signal and check result; <br>
     * </p>
     * 
     * @param codeType 1 for the blood CODE, 2 for the CTL CODE
     */

    public void sendCode(int codeType) {
        // codeType must be 1 or 2, since only those select a table; any other value leaves
        // codeData null before the copy. The frame is 127 bytes: 0xA2, 0x25, codeType, then 122
        // table bytes followed by their two CRC bytes.
        Log.p(TAG, Log.Level.INFO, "sendCode", codeType);
        byte[] buff = new byte[124];
        byte[] date = new byte[127];
        byte[] codeData = null;
        date[0] = (byte) 0xA2;
        date[1] = 0x25;
        date[2] = (byte) codeType;

        if (codeType == 1) {
            String code24 = "02323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A04CA04B10497047D046304490430042303E203BB03A2036E033A0321030702FA10273D464E6F32496581AC1447689BFA03FF031306170842";
            codeData = ByteBufferUtil.hexStringToByte(code24);
        } else if (codeType == 2) {
            String code25 = "0E323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A0584054F051C04EB04BC04900467045303E803C903AD037B035303430335032F10273D464E6F32496581AC1447689BFA03FF03130617029E";
            codeData = ByteBufferUtil.hexStringToByte(code25);
        }
        // Only the first 122 bytes of the decoded table are copied, which leaves buff[122] and
        // buff[123] for the CRC.
        System.arraycopy(codeData, 0, buff, 0, 122);

        // CrcCheck receives the 122 bytes as values from 0 to 255 rather than as signed bytes.
        int[] tempCode = toUnsignedInts(buff, 122);
        CrcCheck crc = new CrcCheck(tempCode);
        int crcValue = crc.getCRCValue();
        // The CRC is stored high byte first: 0x1234 puts 0x12 at buff[122] and 0x34 at buff[123].
        // Any bits above 16 are dropped.
        byte hc = (byte) ((0xFF00 & crcValue) >> 8);
        byte lc = (byte) (0x00FF & crcValue);
        buff[122] = hc;
        buff[123] = lc;
        // Places the 124-byte payload behind the three header bytes, filling date[3] through
        // date[126].
        for (int i = 0; i < 124; i++) {
            date[i + 3] = buff[i];
        }
        identifier.startTimeout(0x25, 4000, 0x25);
        protocol.packageData(mac, date);

    }


    public void deleteUsedStrip() {
        // Three-byte frame 0xA2, 0x47, 0. The reply with the same code is reported as
        // action_delete_used_strip with an empty object.
        Log.p(TAG, Log.Level.INFO, "deleteUsedStrip");
        byte[] data = new byte[3];
        data[0] = (byte) 0xA2;
        data[1] = (byte) 0x47;
        identifier.startTimeout(0x47, 4000, 0x47);
        protocol.packageData(mac, data);
    }


    public void deleteOfflineData() {
        Log.p(TAG, Log.Level.INFO, "deleteOfflineData");
        byte[] data = new byte[3];
        data[0] = (byte) 0xA2;
        data[1] = (byte) 0x43;
        identifier.startTimeout(0x43, 4000, 0x43);
        protocol.packageData(mac, data);
    }


    private void requestOfflineData(int packetIndex) {
        // Asks for one offline packet. The index is truncated to a byte, and the reply is matched
        // against it in the SyncOfflineData_Data branch of haveNewData.
        Log.p(TAG, Log.Level.INFO, "getOfflineData", packetIndex);
        byte[] data = new byte[5];
        data[0] = (byte) 0xA2;
        data[1] = (byte) 0x4B;
        data[2] = (byte) packetIndex;
        identifier.startTimeout(0x4B, 4000, 0x4B);
        protocol.packageData(mac, data);
    }


    public void startMeasure(int type) {
        // The type byte is passed through unchecked. Its reply only triggers action_start_measure;
        // strip, blood and result events arrive later as separate orders.
        Log.p(TAG, Log.Level.INFO, "startMeasure", type);
        byte[] data = new byte[3];
        data[0] = (byte) 0xA2;
        data[1] = 0x31;
        data[2] = (byte) type;
        identifier.startTimeout(0x31, 4000, 0x31);
        protocol.packageData(mac, data);
    }


    public void enableOfflineMeasurementMode(int type) {
        // The matching 0xA0 reply is reported with a null payload instead of a JSON string.
        Log.p(TAG, Log.Level.INFO, "enableOfflineMeasurementMode", type);
        byte[] data = new byte[3];
        data[0] = (byte) 0xA2;
        data[1] = (byte) 0xA0;
        data[2] = (byte) type;
        identifier.startTimeout(0xA0, 4000, 0xA0);
        protocol.packageData(mac, data);
    }

    private static int[] toUnsignedInts(byte[] b, int size) {
        // Converts the first size bytes to unsigned values by adding 256 to negatives, so 0xFA
        // (-6) becomes 250. b must hold at least size bytes.
        int[] s = new int[size];
        for (int i = 0; i < size; i++) {
            s[i] = b[i];
            if (s[i] < 0) {
                s[i] = 256 + s[i];
            }
        }
        return s;
    }

    // --------------------------------
    // receive data
    // --------------------------------

    private void sendAck(byte ackCode){
        // Acknowledges a meter event by echoing its order code behind 0xA2. No timeout is started
        // here. Any exception from the protocol is printed and swallowed, so the caller still goes
        // on to notify insCallback.
        try {
            byte[] data = new byte[2];
            data[0] = (byte) 0xA2;
            data[1] = ackCode;
            protocol.packageData(mac, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInfo(List<Byte> messageList) {
        // This method and the ones below, up to getCurrentState, forward unchanged to the
        // identifier chosen in the constructor.
        identifier.setInfo(messageList);
    }

    public void setFirmWare(FirmWare firmWare, List<byte[]> dat){
        identifier.setFirmWare(firmWare,dat);
    }

    public void startUpdate() {
        identifier.startUpdate();
    }

    public void stopUpdate() {
        identifier.stopUpdate();
    }

    public void setCurrentState(String mac,boolean isUpgrade) {
        identifier.setCurrentState(mac,isUpgrade);
    }

    public void queryInformation(DeviceInfoCallback callback) {
        identifier.queryInformation(callback);
    }

    public boolean getCurrentState(String mac){
        return identifier.getCurrentState(mac);
    }

    /**
     * 指令
     */
    private enum Command {
        /**
         * Reply order codes understood by haveNewData. Several equal the command they answer
         * (0x23, 0x25, 0x26 and so on), while 0x33 to 0x38 have no matching command in this class.
         */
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
        SetOfflineMode(0xA0),;

        int code;

        Command(int c) {
            code = c;
        }

        static Command fromCode(int c) {
            // Linear scan over all constants. Any code without a constant, and 0x00 itself, yields
            // Unknown, which haveNewData routes to its default branch.
            for (Command command : Command.values()) {
                if (command.code == c) {
                    return command;
                }
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // Shows the name with the code in hex for the debug log, for example Strip_In(0x33).
            return String.format("%s(0x%02X)", name(), code);
        }
    }

    /**
     * Every reply is passed to stopTimeout before the switch, including Unknown orders. One empty
     * JSONObject is created per reply and filled only by the branches that report data; the others
     * send "{}".
     */
    @Override
    public void haveNewData(int order, int serialNumber, byte[] returnData) {
        Command com = Command.fromCode(order);
        if (com == Command.Unknown)
            Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("Command(0x%02X)", order), serialNumber,
                    ByteBufferUtil.Bytes2HexString(returnData));
        else
            Log.p(TAG, Log.Level.DEBUG, "haveNewData", com, serialNumber, ByteBufferUtil.Bytes2HexString(returnData));

        identifier.stopTimeout(order);

        JSONObject obj = new JSONObject();
        switch (com) {
            case Verification_Feedback:
                byte[] returnDatas;
                if (isNewBaseComm) {
                    // The identifier turns the meter's challenge into the answer frame, using the
                    // model name that matches the protocol in use. The next timeout waits for 0xFD
                    // or 0xFE.
                    returnDatas = identifier.deciphering(returnData, "BG5S", (byte) 0xA2);
                } else {
                    returnDatas = identifier.deciphering(returnData, "BG5L", (byte) 0xA2);
                }
                identifier.startTimeout(0xFC, 4000, 0xFD, 0xFE);
                protocol.packageData(mac, returnDatas);
                break;
            case Verification_Success:
                // This is the only place commCallback hears of the connection (state 1), and it
                // happens after the meter accepts the answer.
                commCallback.onConnectionStateChange(mac, type, 1, 0, null);
                break;
            case Verification_Failed:
                // A rejected answer drops the link and reports error 1011 with parameter "FE".
                baseComm.disconnect();
                uploadError(1011, "FE", "certification");
                break;
            case SetUnit_Success:
                insCallback.onNotify(mac, type, "action_set_unit", obj.toString());
                break;
            case SendCode_Success:
                try {
                    // Bit 0 of the first byte gives the result: set yields 1, clear yields 0, and
                    // the other bits are ignored.
                    obj.put("send_code_result",
                            (returnData[0] & 0x01) == 0x01 ? 1 : (returnData[0] & 0x01) == 0x0 ? 0 : -1);
                    insCallback.onNotify(mac, type, "action_send_code", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GetStatusInfo_Success:
                // Replies shorter than 15 bytes are dropped with no notification, and
                // offlineDataNum keeps its previous value.
                if (returnData.length < 15) {
                    return;
                }
                int battery = returnData[0] & 0xff;
                // Battery values of 0 or above 100 are reported as 255.
                if (battery <= 0 || battery > 100) {
                    battery = 255;
                }
                // Bytes 1 to 6 are the year offset from 2000, month, day, hour, minute and second.
                // They are formatted as signed bytes.
                String measureTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                        returnData[1] + 2000, returnData[2], returnData[3], returnData[4], returnData[5], returnData[6]);

                float timeZone = 0;
                // Same layout setTime writes: 0x96 decodes to -(0x16)/4 = -5.5, and 0x20 decodes
                // to 8.0.
                if ((returnData[7] & 0x80) == 0) {
                    timeZone = returnData[7] / (float) 4;
                } else {
                    timeZone = 0 - (returnData[7] & 0x7F) / (float) 4;
                }
                // Both counts are big-endian 16-bit values: bytes 0x00, 0x2A give 42 offline
                // records.
                int usedStrip = (returnData[8] & 0xff) * 256 + (returnData[9] & 0xff);
                offlineDataNum = (returnData[10] & 0xff) * 256 + (returnData[11] & 0xff);
                int bloodCodeVersion = returnData[12] & 0xff;
                int ctlCodeVersion = returnData[13] & 0xff;
                // When the meter reports a version below 3, the matching table is sent at once.
                // Both sends can go out back to back, each starting its own timeout, before the
                // status is reported or the sync starts.
                if (BLOOD_CODE_VERSION > bloodCodeVersion) {
                    sendCode(1);
                }
                if (CTL_CODE_VERSION > ctlCodeVersion) {
                    sendCode(2);
                }
                int unit = returnData[14] & 0xff;
                if (unit != 0 && unit != 1 && unit != 2) {
                    unit = -1;
                }
                Log.v(TAG,
                        "GET STATUS INFO : battery = " + battery + " time = " + measureTime + " timeZone = "
                                + timeZone + " usedStrip = " + usedStrip + " offlineDataNum = "
                                + offlineDataNum + " codeVersionBlood = " + bloodCodeVersion
                                + " codeVersionCTL = " + ctlCodeVersion + " unit = " + unit);
                if (syncOfflineData) {
                    // Records come 19 per packet, and the formula always adds one packet. For 42
                    // records it gives 3 packets, indices 0, 1 and 2, while 0 records still gives
                    // 1 packet, which then gets the empty-array answer. The first request is sent
                    // here, and each data reply requests the next.
                    packetsRemaining = offlineDataNum / 19 + 1;
                    packetIndex = 0;
                    offlineData = null;
                    if (packetsRemaining != 0) {
                        requestOfflineData(packetIndex);
                        packetsRemaining--;
                        packetIndex++;
                    }
                } else {
                    try {
                        obj.put("info_battery_level", battery);
                        obj.put("info_time", measureTime);
                        obj.put("info_timezone", timeZone);
                        obj.put("info_used_strip", usedStrip);
                        obj.put("info_offline_data_num", offlineDataNum);
                        obj.put("info_code_version_blood", bloodCodeVersion);
                        obj.put("info_code_version_ctl", ctlCodeVersion);
                        obj.put("info_unit", unit);
                        insCallback.onNotify(mac, type, "action_get_status_info", obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case GetErrorCode:
                // The ack goes out before the JSON is built, so the meter is answered even if
                // building the notification fails.
                sendAck((byte) order);
                Log.v(TAG, "GET ERROR CODE :" + returnData[0]);
                try {
                    int errorNum = returnData[0] & 0xff;
                    String errorMessage = getErrMessageFromErrNum(errorNum);
                    obj.put("error_num", errorNum);
                    obj.put("error_description", errorMessage);
                    insCallback.onNotify(mac, type, "action_error", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case StartMeasure_Success:
                insCallback.onNotify(mac, type, "action_start_measure", obj.toString());
                break;
            case Strip_In:
                // acknowledge to the meter
                sendAck((byte) order);
                insCallback.onNotify(mac, type, "action_strip_in", obj.toString());
                break;
            case Blood_In:
                insCallback.onNotify(mac, type, "action_get_blood", obj.toString());
                break;
            case Strip_Out:
                sendAck((byte) order);
                insCallback.onNotify(mac, type, "action_strip_out", obj.toString());
                break;
            case Measure_Result:
                StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                sendAck((byte) order);
                // The reading is big-endian: bytes 0x01, 0x2C give 300. The dataID is built from
                // the mac, the current timestamp and the value.
                int value = (returnData[1] & 0xff) + (returnData[0] & 0xff) * 256;
                Log.v(TAG, "GET VALUE :" + value);
                String ts = ByteBufferUtil.getTs();
                try {
                    obj.put("result_value", value);
                    String id = ByteBufferUtil.getBgDataId(mac, ts, value);
                    obj.put("dataID", id);
                    insCallback.onNotify(mac, type, "action_result", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Charging_Enter:
                // acknowledge to the meter
                sendAck((byte) order);
                insCallback.onNotify(mac, type, "action_enter_charged_state", obj.toString());
                break;
            case Changing_Quit:
                // acknowledge to the meter
                sendAck((byte) order);
                insCallback.onNotify(mac, type, "action_leave_charged_state", obj.toString());
                break;
            case DeleteOfflineData_Success:
                insCallback.onNotify(mac, type, "action_delete_offline_data", obj.toString());
                break;
            case KeepLink_Success:
                insCallback.onNotify(mac, type, "action_keep_link", obj.toString());
                break;
            case DeleteUsedStrip_Success:
                insCallback.onNotify(mac, type, "action_delete_used_strip", obj.toString());
                break;
            case SetTime_Success:
                insCallback.onNotify(mac, type, "action_set_time", obj.toString());
                break;
            case SetOfflineMode:
                insCallback.onNotify(mac, type, "action_set_offline_measurement_mode", null);
                break;
            case SyncOfflineData_Data:
                // Packets shorter than two bytes are ignored silently. Byte 0 holds the record
                // count and byte 1 the packet index.
                if (returnData.length < 2) {
                    return;
                }

                Log.v(TAG, "Packet of returnData[0] = " + returnData[0] + " returnData[1] = " + returnData[1]);
                // With no records known, each data packet is answered with an empty offline_data
                // array. This also happens before any status reply has been parsed, since
                // offlineDataNum starts at -1.
                if (offlineDataNum < 1) {
                    try {
                        obj.put("offline_data", new JSONArray());
                        insCallback.onNotify(mac, type, "action_get_offline_data", obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Every packet except the last must carry 0x13 (19) records, and a short one
                // raises error 402. The last packet is exempt because packetsRemaining is already
                // 0 when it arrives. This check and the next one return without requesting again,
                // so the download stops with the partial records still held.
                if (packetsRemaining > 0 && 0x13 != returnData[0]) {
                    Log.w(TAG, "Packet of offline data is not full.");
                    try {
                        obj.put("error_num", 402);
                        obj.put("error_description", "Packet of offline data is not full.");
                        insCallback.onNotify(mac, type, "action_error", obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // The index must equal the one last requested, which is packetIndex - 1 because
                // packetIndex was advanced after the request. A mismatch raises error 403.
                if (packetIndex - 1 != returnData[1]) {
                    Log.w(TAG, "Packet index not match.");
                    try {
                        obj.put("error_num", 403);
                        obj.put("error_description", "Packet index not match.");
                        insCallback.onNotify(mac, type, "action_error", obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Drops the record count, so data[0] is the packet index and records start at
                // data[1]; the count is passed to parseOfflineRecords separately.
                byte[] data = new byte[returnData.length - 1];
                System.arraycopy(returnData, 1, data, 0, returnData.length - 1);
                ArrayList<BGData> datas = parseOfflineRecords(returnData[0], data);
                if (offlineData == null) {
                    offlineData = toJsonArray(datas);
                } else {
                    offlineData = appendToJsonArray(offlineData, datas);
                }

                // While packets remain, the next one is requested; otherwise the collected total
                // is compared with the status count. With 42 records, packets 0 and 1 hold 19 each
                // and packet 2 holds 4, so 42 matches and the array is sent; any other total gives
                // error 401. Either way the buffer is cleared for the next sync.
                if (packetsRemaining > 0) {
                    requestOfflineData(packetIndex);
                    packetsRemaining--;
                    packetIndex++;
                } else {
                    if (offlineDataNum == offlineData.length()) {
                        try {
                            obj.put("offline_data", offlineData);
                            insCallback.onNotify(mac, type, "action_get_offline_data", obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            obj.put("error_num", 401);
                            obj.put("error_description",
                                    "Record total number not match transfer total number of offline data.");
                            insCallback.onNotify(mac, type, "action_error", obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    offlineData = null;
                }
                break;
            default:
                // Codes not handled above, including Unknown, reach the identifier with the
                // original order code.
                identifier.haveNewDataForUpgrade(order, serialNumber, returnData);
                break;
        }
    }

    /**
     * One decoded offline record. parseOfflineRecords fills it through its setters, and the JSON
     * builders read it back.
     */
    private class BGData {

        /** 测量数据ID */
        String dataID;

        /** 测量日期(yyyy-MM-dd HH:mm:ss) */
        String date;

        /** 测量数值 */
        int value;

        /** 测量时区 */
        float timeZone;

        /**
         * 测量时间校对过
         */
        boolean timeProofing;

        public BGData() {

        }

        public BGData(String date, int value, boolean timeProofing) {
            this.date = date;
            this.value = value;
            this.timeProofing = timeProofing;
        }

        /**
         * 获取测量日期
         */
        public String getBGData_Date() {
            return date;
        }

        /**
         * 获取测量数值
         */
        public int getBGData_Value() {
            return value;
        }

        /**
         * 获取测量时间校对
         */
        public boolean getBGData_TimeProofing() {
            return timeProofing;
        }

        /**
         * 设置测量日期
         */
        public void setBGData_Date(String date) {
            this.date = date;
        }

        /**
         * 设置测量数值
         */
        public void setBGData_Value(int value) {
            this.value = value;
        }

        /**
         * 设置测量时间校对
         */
        public void setBGData_TimeProofing(boolean timeProofing) {
            this.timeProofing = timeProofing;
        }

        /**
         * 获取测量数据ID
         */
        public String getDataID() {
            return dataID;
        }

        /**
         * 设置测量数据ID
         */
        public void setDataID(String dataID) {
            this.dataID = dataID;
        }

        /**
         * 获取测量时区
         */
        public float getBGData_TimeZone() {
            return timeZone;
        }

        /**
         * 设置测量时区
         */
        public void setBGData_TimeZone(float BGData_TimeZone) {
            timeZone = BGData_TimeZone;
        }

    }

    /**
     * Data addressed by UUID is ignored; replies are handled only through haveNewData's order
     * codes.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] command) {

    }

    /**
     * Drops the callbacks and destroys the protocol, while the identifier is kept. After this no
     * command method may be called, since each one sends through protocol, which is now null.
     */
    public void destroy() {
        commCallback = null;
        insCallback = null;
        context = null;
        if(protocol!=null){
            protocol.destroy();
        }
        protocol = null;

    }

    private ArrayList<BGData> parseOfflineRecords(int packetRecordNum, byte[] returnData) {
        int k = 0;
        String date;
        int value;
        boolean timeProofing;
        ArrayList<BGData> datas = new ArrayList<>();
        // Each record is 7 bytes starting at returnData[1]. The count used is the smaller of the
        // packet's claimed count and what the buffer holds, so a 29-byte buffer yields at most (29
        // - 1) / 7 = 4 records and a truncated packet yields fewer.
        int availableRecordNum = Math.max(0, (returnData.length - 1) / 7);
        int recordNum = Math.min(packetRecordNum, availableRecordNum);

        for (int i = 0; i < recordNum; i++) {
            // In byte 1, bit 7 is the time-proof flag and the low 7 bits are the year offset from
            // 2000.
            String year = (returnData[k + 1] & 0x7f) + 2000 + "";
            String month = null;

            // Byte 2's low nibble is the month; its high nibble supplies four bits of the six-bit
            // value built below.
            if ((returnData[k + 2] & 0x0f) < 10) {
                month = "0" + (returnData[k + 2] & 0x0f) + "";
            } else {
                month = (returnData[k + 2] & 0x0f) + "";
            }

            String min = null;
            int seconds = 0;

            // Six-bit value taken from byte 2's high nibble (as bits 5 to 2) and byte 5's top two
            // bits (as bits 1 to 0). Byte 2 = 0x5C and byte 5 = 0x87 give 20 + 2 = 22, with month
            // 12. This value becomes the last field of the date string.
            seconds = ((returnData[k + 5] & 0xc0) >> 6) + ((returnData[k + 2] & 0xf0) >> 2);

            if (seconds < 10) {
                min = "0" + seconds + "";
            } else {
                min = seconds + "";
            }

            float timeZone = 0;

            // high 3 bits from byte 3, low 5 bits from byte 6
            byte temp = (byte) ((returnData[k + 3] & 0xe0) | ((returnData[k + 6] & 0xf8) >> 3));

            // The combined byte uses the status reply's sign-and-magnitude layout. Byte 3 = 0x2F
            // and byte 6 = 0x01 give 0x20, or 8.0 hours, while byte 3's low five bits give day 15.
            if ((temp & 0x80) == 0) {
                timeZone = (temp & 0x7f) / (float) 4;
            } else {
                timeZone = 0 - (temp & 0x7f) / (float) 4;
            }

            String day = null;
            if ((returnData[k + 3] & 0x1f) < 10) {
                day = "0" + (returnData[k + 3] & 0x1f) + "";
            } else {
                day = (returnData[k + 3] & 0x1f) + "";
            }

            String hour = null;
            if ((returnData[k + 4] & 0xff) < 10) {
                hour = "0" + (returnData[k + 4] & 0xff) + "";
            } else {
                hour = (returnData[k + 4] & 0xff) + "";
            }

            String sec = null;
            // Byte 5's low six bits form the middle time field. With 0x87 that is "07", so the
            // example string ends ":07:22".
            if ((returnData[k + 5] & 0x3f) < 10) {
                sec = "0" + (returnData[k + 5] & 0x3f) + "";
            } else {
                sec = (returnData[k + 5] & 0x3f) + "";
            }
            date = year + "-" + month + "-" + day + " " + hour + ":" + sec + ":" + min;
            // Byte 6 is shared: its top five bits went into the time zone and its low two bits are
            // bits 9 to 8 of the value. Byte 6 = 0x01 and byte 7 = 0x2C give 300, and the maximum
            // is 1023.
            value = (returnData[k + 6] & 0x03) * 256 + (returnData[k + 7] & 0xff);
            BGData data = new BGData();
            // A clear bit 7 in byte 1 marks the time as proofed (true).
            data.setBGData_TimeProofing(((returnData[k + 1] & 0x80) >> 7) == 0 ? true : false);
            data.setBGData_TimeZone(timeZone);
            data.setBGData_Date(date);
            // The ID is built from the mac, the record's own date as a timestamp and the value,
            // not from the time of download.
            String dataID = ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.String2TS(date), value);
            data.setDataID(dataID);
            data.setBGData_Value(value);
            datas.add(data);

            // Moves to the next 7-byte record.
            k = k + 7;
        }
        return datas;

    }

    private JSONArray toJsonArray(ArrayList<BGData> datas) {
        // Builds a new array for the first packet, and each record also logs a statistics point of
        // type 2 with its date. On a JSONException the partial array is discarded and null is
        // returned.
        JSONArray array = null;
        try {
            array = new JSONArray();
            int len = datas.size();
            for (int i = 0; i < len; i++) {
                StatisticalManager.getInstance().statisticalPoint(2, datas.get(i).getBGData_Date(), type, mac);
                JSONObject obj = new JSONObject();
                obj.put("data_time_proof", datas.get(i).getBGData_TimeProofing());
                obj.put("data_value", datas.get(i).getBGData_Value());
                obj.put("data_measure_time", datas.get(i).getBGData_Date());
                obj.put("data_measure_timezone", datas.get(i).getBGData_TimeZone());
                obj.put("dataID", datas.get(i).getDataID());
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return array;
    }

    private JSONArray appendToJsonArray(JSONArray array, ArrayList<BGData> datas) {
        // Same conversion, but it appends to and returns the array passed in, so later packets
        // extend the one held in offlineData.
        try {
            int len = datas.size();
            for (int i = 0; i < len; i++) {
                StatisticalManager.getInstance().statisticalPoint(2, datas.get(i).getBGData_Date(), type, mac);
                JSONObject obj = new JSONObject();
                obj.put("data_time_proof", datas.get(i).getBGData_TimeProofing());
                obj.put("data_value", datas.get(i).getBGData_Value());
                obj.put("data_measure_time", datas.get(i).getBGData_Date());
                obj.put("data_measure_timezone", datas.get(i).getBGData_TimeZone());
                obj.put("dataID", datas.get(i).getDataID());
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return array;
    }

    public String getErrMessageFromErrNum(int errNum) {
        // Maps the meter's error byte (0 to 255 after masking) to text. Codes 5 and 6 share a
        // message, and anything above 10 gets the generic text.
        String message = "unKnow message";
        switch (errNum){
            case 0:
                message = "Battery is low.";
                break;
            case 1:
                message = "Pull out strip during measurement.";
                break;
            case 2:
                message = "Invalid reference voltage.";
                break;
            case 3:
                message = "Strip is used, discard the test strip and repeat the test with a new strip.";
                break;
            case 4:
                message = "EEPROM data error occurred.";
                break;
            case 5:
            case 6:
                message = "The environmental temperature is beyond normal range, place the meter at room temperature for at least 30 minutes, then repeat the test.";
                break;
            case 7:
                message = "Bluetooth module failure.";
                break;
            case 8:
                message = "Measurement result is low.";
                break;
            case 9:
                message = "Measurement result is high.";
                break;
            case 10:
                message = "EProduction leak checked.";
                break;
            default:
                message = "unKnow error message";
                break;
        }
        return message;
    }

    public String getCommandDescription(int command) {
        // Names the command method behind a code. For 0x26 the name depends on the current
        // syncOfflineData flag, and codes not listed here are named by the identifier.
        String description = "empty";
        switch (command) {
            case 0x23:
                description = "setUnit()";
                break;
            case 0x25:
                description = "sendCode()";
                break;
            case 0x26:
                if (syncOfflineData){
                    description = "getOfflineData()";
                }else{
                    description = "getStatusInfo()";
                }
                break;
            case 0x31:
                description = "startMeasure()";
                break;
            case 0x43:
                description = "deleteOfflineData()";
                break;
            case 0x47:
                description = "deleteUsedStrip()";
                break;
            case 0x49:
                description = "setTime()";
                break;
            case 0x4B:
                description = "getOfflineData()";
                break;
            default:
                description = identifier.getCommandDescription(command);
                break;
        }
        return description;
    }

    private void uploadError(int errNum, String param, String message) {
        // The error number is sent as a string. Failures are printed and not passed on, so the
        // disconnect path in haveNewData carries on.
        try {
            ErrorReporter.getInstance().reportError(mac, type, errNum + "", param, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
