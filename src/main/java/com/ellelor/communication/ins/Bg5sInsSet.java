/*
 * Builds two-byte command frames that start with 0xA2 for a test-strip meter and sends them
 * through a BleCommProtocol2. Device replies come back into haveNewData, which turns them into
 * action strings and JSON for the InsCallback. The identify handshake, the reply timeouts and
 * firmware upgrade are handed to an IdentifyInterface, and each send method arms a timeout named
 * after its command byte before it sends. The status reply can, in turn, start an offline-record
 * download, which spreads across several haveNewData calls through the offlineDataNum, eeTime,
 * eeCount and array fields. It can also push newer code tables with sendCode.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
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
 * Implements NewDataCallback because the constructor passes this object to the protocol, which
 * calls haveNewData with every decoded reply.
 */
public class Bg5sInsSet implements NewDataCallback {

    private BaseCommProtocol btcm;
    private BaseComm mComm;
    private Context mContext;
    private String mAddress = "";
    private String mType = "";
    private String mUserName = "";
    private int stripType;
    private int stripNum;
    private int measureType;
    private String overDate;
    private String QRCode;
    private long UpbottleId = 0xffffffffL;
    private boolean isNewBaseComm;

    private InsCallback mInsCallback;
    private BaseCommCallback mBaseCommCallback;
    private int mDeviceType;

    /**
     * Record count from the last status reply. It starts at -1, so a sync packet that arrives
     * before any status reply takes the "no offline data" path.
     */
    private int offlineDataNum = -1;
    /**
     * Set by getStatusInfo. When true, the next status reply starts an offline download and is not
     * reported as status info.
     */
    private boolean isSyncOfflineData = false;
    /**
     * Records gathered so far during an offline download. It is null between downloads and is
     * reset to null once the last packet is handled.
     */
    private JSONArray array = null;
    /**
     * Offline packets still to be requested. eeCount is the index of the next packet to request,
     * so the packet now expected has index eeCount - 1.
     */
    private int eeTime = 0;
    private int eeCount = 0;

    private final static String TAG = "Bg5sInsSet";

    /**
     * Equals 0xA2, the same value written as the first byte of every command frame. It is also
     * passed to the protocol and to the identify steps.
     */
    private static final byte deviceType = (byte) 162;
    private IdentifyInterface identifyInterface;

    /**
     * Both branches build the same protocol object with this as its reply callback. isNewBaseComm
     * only picks IdentifyIns2 or IdentifyIns, and later picks the label used when deciphering the
     * verification challenge.
     */
    public Bg5sInsSet(String userName, BaseComm com, Context context, String address, String type, BaseCommCallback communicationCallback, InsCallback insSetCallback, boolean isNewBaseComm) {
        mUserName = userName;
        mComm = com;
        mContext = context;
        mAddress = address;
        this.mType = type;
        mInsCallback = insSetCallback;
        mBaseCommCallback = communicationCallback;
        this.isNewBaseComm = isNewBaseComm;


        if(isNewBaseComm) {
            btcm = new BleCommProtocol2(context, com, address, deviceType, this);
            identifyInterface = new IdentifyIns2();
            identifyInterface.setInsSetCallback(insSetCallback, address, type, com, btcm, mContext);
        } else {
            btcm = new BleCommProtocol2(context, com, address, deviceType, this);
            identifyInterface = new IdentifyIns();
            identifyInterface.setInsSetCallback(insSetCallback , address, type, com, btcm, mContext);
        }
    }

    /**
     * 250 is 0xFA, the request the identify step builds. 251, 253 and 254 are 0xFB, 0xFD and 0xFE,
     * the Verification_Feedback, Success and Failed replies that haveNewData expects next.
     */
    public void identify() {
        identifyInterface.startTimeout(250, 4000, 251, 253, 254);

        btcm.packageData(mAddress, identifyInterface.identify(deviceType));
    }

    /**
     * The flag is stored before sending, because the 0x26 reply handler reads it to choose between
     * reporting status and starting an offline download.
     */
    public void getStatusInfo(boolean isSyncOfflineData) {

        Log.p(TAG, Log.Level.INFO, "getStatusInfo", isSyncOfflineData);
        this.isSyncOfflineData = isSyncOfflineData;
        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x26;

        // 38 is 0x26 in decimal. Every sender passes its command byte as the first and last
        // timeout arguments, and haveNewData clears the timeout with stopTimeout(what).
        identifyInterface.startTimeout(38, 4000, 38);
        btcm.packageData(mAddress, returnCommand);

    }

    public void setTime(Date date, float timeZone) {

        byte[] returnCommand = new byte[9];

        // Formatting in UTC with Locale.US gives ASCII digits in a fixed layout, so the splits
        // below can read each field by position. The clock fields sent are UTC, and the offset
        // travels separately in byte 8.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateStr = sdf.format(date);

        Log.p(TAG, Log.Level.INFO, "setTime", dateStr, timeZone);

        // Year is sent as an offset from 2000 so it fits in one byte.
        Integer year = Integer.parseInt(dateStr.split(" ")[0].split("-")[0]) - 2000;
        Integer month = Integer.parseInt(dateStr.split(" ")[0].split("-")[1]);
        Integer day = Integer.parseInt(dateStr.split(" ")[0].split("-")[2]);
        Integer hour = Integer.parseInt(dateStr.split(" ")[1].split(":")[0]);
        Integer min = Integer.parseInt(dateStr.split(" ")[1].split(":")[1]);
        Integer sec = Integer.parseInt(dateStr.split(" ")[1].split(":")[2]);

        // The offset is sent in quarter hours. For example, -5.5 gives -22, and +8 gives 32. The
        // cast truncates offsets that are not whole quarters.
        int timeZone_Byte = (int) (timeZone * 4);
        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x49;
        returnCommand[2] = year.byteValue();
        returnCommand[3] = month.byteValue();
        returnCommand[4] = day.byteValue();
        returnCommand[5] = hour.byteValue();
        returnCommand[6] = min.byteValue();
        returnCommand[7] = sec.byteValue();
        // Sign-magnitude byte: bit 7 is the sign and the low seven bits are the quarter hours. For
        // example, -22 becomes 22 | 0x80 = 0x96, and 32 becomes 0x20. The status reply decodes
        // this same layout.
        if (timeZone_Byte < 0) {
            timeZone_Byte = Math.abs(timeZone_Byte);
            returnCommand[8] = (byte) (timeZone_Byte | (byte) 0x80);
        } else {
            timeZone_Byte = Math.abs(timeZone_Byte);
            returnCommand[8] = (byte) (timeZone_Byte & (byte) 0x7F);
        }

        identifyInterface.startTimeout(73, 4000, 73);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * 35 is command 0x23. The status reply reports a unit of 0, 1 or 2 and maps any other value to
     * -1.
     */
    public void setUnit(int unit) {

        Log.p(TAG, Log.Level.INFO, "setUnit", unit);

        byte[] returnCommand = new byte[5];

        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x23;
        returnCommand[2] = (byte) unit;

        identifyInterface.startTimeout(35, 4000, 35);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Command 0xA2 sends 1 for true and 0 for false. Its reply matches the SetDisplayMode entry in
     * Command.
     */
    public void setDisplayMode(boolean mode) {
        Log.p(TAG, Log.Level.INFO, "setDisplayMode", mode);

        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0xa2;
        returnCommand[2] = (byte) (mode == true ? 0x01 : 0x00);

        identifyInterface.startTimeout(162, 4000, 162);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Code-table versions reported by the last status reply. They are raised to the constants
     * below just before the matching table is sent, so later replies do not send it again.
     */
    private int mCodeVersionBlood = 0;
    private int mCodeVersionCTL = 0;

    //type:1--上传血糖；2--上传质控
    public void sendCode(int type) {
        // Type 1 sends the blood table and type 2 the control table. Any other value leaves temp
        // null, and System.arraycopy then throws NullPointerException.
        Log.p(TAG, Log.Level.INFO, "sendCode", type);
        // Frame layout: 0xA2, 0x25 and the type take three bytes, followed by 124 code bytes, for
        // 127 bytes in total.
        byte[] codes = new byte[124];
        byte[] returnCommand = new byte[127];
        byte[] temp = null;
        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x25;
        returnCommand[2] = (byte) type;

        if (type == 1) {
            temp = ByteBufferUtil.hexStringToByte(gdh_Blood_BG5S);
        } else if (type == 2) {
            temp = ByteBufferUtil.hexStringToByte(gdh_CTL_BG5S);
        }
        // Only the first 122 bytes of the table are used. The CRC stored in the hex text is
        // dropped and a new one is computed below.
        System.arraycopy(temp, 0, codes, 0, 122);// 去掉两位crc校验

        // crc校验
        CrcCheck cc = new CrcCheck(hexByteToInt(codes, 122));
        // The CRC runs over the 122 bytes as unsigned values. It is appended high byte first, so
        // 0x1A2B would be stored as 0x1A then 0x2B.
        int chechsum = cc.getCRCValue();
        codes[122] = (byte) ((chechsum & 0xff00) >> 8);
        codes[123] = (byte) (chechsum & 0xff);

        for (int na = 0; na < codes.length; na++) {
            returnCommand[3 + na] = codes[na];
        }

        identifyInterface.startTimeout(37, 4000, 37);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Command 0x47, with timeout 71.
     */
    public void deleteUsedStrip() {
        Log.p(TAG, Log.Level.INFO, "deleteUsedStrip");

        byte[] returnCommand = new byte[3];

        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x47;

        identifyInterface.startTimeout(71, 4000, 71);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Command 0x43, with timeout 67.
     */
    public void deleteOfflineData() {

        Log.p(TAG, Log.Level.INFO, "deleteOfflineData");

        byte[] returnCommand = new byte[3];

        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x43;

        identifyInterface.startTimeout(67, 4000, 67);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Requests offline packet number i. The device echoes i in returnData[1], and the sync handler
     * compares it with eeCount - 1.
     */
    private void getOfflineData(int i) {
        Log.p(TAG, Log.Level.INFO, "getOfflineData", i);

        byte[] returnCommand = new byte[5];

        returnCommand[0] = (byte) 0xA2;
        returnCommand[1] = 0x4b;
        returnCommand[2] = (byte) i;

        identifyInterface.startTimeout(75, 4000, 75);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Command 0x31. The measure type goes in byte 2 and is truncated to a byte.
     */
    public void startMeasure(int measureType) {

        Log.p(TAG, Log.Level.INFO, "startMeasure", measureType);

        byte[] returnCommand = new byte[3];

        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0x31;
        returnCommand[2] = (byte) measureType;

        identifyInterface.startTimeout(49, 4000, 49);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Command 0xA1, with timeout 161.
     */
    public void closeBluetooth(){

        Log.p(TAG, Log.Level.INFO, "closeBluetooth");

        byte[] returnCommand = new byte[3];

        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0xa1;

        identifyInterface.startTimeout(161, 4000, 161);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Command 0xA0, with timeout 160. The enable value is sent as one byte.
     */
    public void enableOfflineMeasurementMode(int enable){

        Log.p(TAG, Log.Level.INFO, "enableOfflineMeasurementMode", enable);

        byte[] returnCommand = new byte[3];

        returnCommand[0] = (byte) 0xa2;
        returnCommand[1] = (byte) 0xa0;
        returnCommand[2] = (byte) enable;

        identifyInterface.startTimeout(160, 4000, 160);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Turns signed bytes into 0..255 for the CRC. For example, -1 becomes 256 + -1 = 255. Only the
     * first len bytes are converted.
     */
    private static int[] hexByteToInt(byte[] bt, int len) {
        int[] in = new int[len];
        for (int i = 0; i < len; i++) {
            in[i] = bt[i];
            if (in[i] < 0) {
                in[i] = 256 + in[i];
            }
        }
        return in;
    }

    /**
     * Acknowledges a message the device sent on its own by echoing its command byte after 0xA2.
     * Unlike the send methods, it arms no timeout and any exception is only printed.
     */
    private void ask(byte command) {
        try {
            byte[] returnCommand = new byte[2];

            returnCommand[0] = (byte) 0xa2;
            returnCommand[1] = command;

            btcm.packageData(mAddress, returnCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps reply command bytes to names. Values are compared as ints, so callers must pass the
     * byte as 0..255 for entries such as 0xFB to match.
     */
    private enum Command {
        Unknown(0),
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

        int what;

        Command(int what) {
            this.what = what;
        }

        /**
         * Linear search over all entries. Any value not listed, including upgrade replies, gives
         * Unknown, which haveNewData sends to the upgrade handler.
         */
        static Command parseCommand(int what) {
            for (Command command : Command.values()) {
                if (command.what == what) {
                    return command;
                }
            }

            return Unknown;
        }

        @Override
        public String toString() {
            // For example, Strip_In prints as "Strip_In(0x33)".
            return String.format("%s(0x%02X)", name(), what);
        }
    }

    /**
     * Every reply first clears the pending timeout for its command byte. It is then handled by its
     * Command entry, and many handlers send an ack or a follow-up request themselves.
     */
    public void haveNewData(int what, int stateID, byte[] returnData) {
        Command command = Command.parseCommand(what);

        if (command == Command.Unknown) {
            Log.p(TAG, Log.Level.DEBUG, "haveNewData", (command = Command.parseCommand(what))
                    == Command.Unknown ? String.format("Command(0x%02X)", what) : command, stateID, ByteBufferUtil.Bytes2HexString(returnData));
        } else {
            Log.p(TAG, Log.Level.DEBUG, "haveNewData", command, stateID, ByteBufferUtil.Bytes2HexString(returnData));
        }

        // This runs before the switch, so even a reply that returns early below still clears its
        // timeout.
        identifyInterface.stopTimeout(what);

        JSONObject jo = new JSONObject();
        switch (command) {
            case Verification_Feedback:
                byte[] req;
                // The label passed with the challenge depends on which identify implementation the
                // constructor chose.
                if(isNewBaseComm){
                    req = identifyInterface.deciphering(returnData, "BG5S", deviceType);
                } else {
                    req = identifyInterface.deciphering(returnData, "BG5L", deviceType);
                }
                // 252 is the answer to the challenge. It waits for 253 (0xFD) or 254 (0xFE), which
                // the next two cases handle.
                identifyInterface.startTimeout(252, 4000, 253, 254);
                btcm.packageData(mAddress, req);
                break;
            case Verification_Success:
                // Reports the connection as established only after the device accepts the answer.
                mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
                break;
            case Verification_Failed:
                // A failed verification drops the link and posts error 1011 with key path
                // "certification".
                mComm.disconnect();
                uploadErrorInfo(1011, "FE", "certification");
                break;
            case SetUnit_Success:
                mInsCallback.onNotify(mAddress, mType, "action_set_unit", jo.toString());
                break;
            case SetTime_Success:
                mInsCallback.onNotify(mAddress, mType, "action_set_time", jo.toString());
                break;
            case SetDisplayMode:
                mInsCallback.onNotify(mAddress, mType, "action_set_display_mode", null);

                break;
            case SendCode_Success:
                try {
                    // Bit 0 of the first reply byte gives 1 or 0. The mask can only yield those
                    // two, so the -1 branch is not reached.
                    jo.put("send_code_result", ((returnData[0] & 0x01) == 0x01) ? 1 : ((returnData[0] & 0x01) == 0x00 ? 0 : -1));

                    mInsCallback.onNotify(mAddress, mType, "action_send_code", jo.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This continues the update chain begun by the status reply. After the blood table
                // is accepted, the control table is sent if its version is still behind.
                if (CTL_CODE_VERSION > mCodeVersionCTL) {
                    mCodeVersionCTL = CTL_CODE_VERSION;
                    sendCode(2);
                }
                break;
            case GetStatusInfo_Success:
                // Needs at least 15 bytes. A shorter reply returns here without any callback, sync
                // or code push.
                if (returnData.length < 15)
                    return;
                // 当前电量；
                int battery = returnData[0] & 0xFF;
                // A battery value of 0 or above 100 is reported as 0xFF.
                if (battery <= 0 || battery > 100) battery = 0xFF;
                // 当前时间；
                String time = String.format(Locale.US,
                        "%04d-%02d-%02d %02d:%02d:%02d",
                        returnData[1] + 2000,
                        returnData[2],
                        returnData[3],
                        returnData[4],
                        returnData[5],
                        returnData[6]);
                // 当前时区；
                float timeZone;
                // Same sign-magnitude quarter-hour layout that setTime writes. For example, 0x96
                // gives -(0x16)/4 = -5.5, and 0x20 gives 8.0.
                if ((returnData[7] & (byte) 0x80) == 0x00) {
                    timeZone = (returnData[7]) / 4.0F;
                } else {
                    timeZone = 0 - (returnData[7] & 0x7F) / 4.0F;
                }
                // 当前试纸剩余量；
                int usedStrip = (returnData[8] & 0xFF) * 256 + (returnData[9] & 0xFF);
                // 离线存储数量；
                offlineDataNum = (returnData[10] & 0xFF) * 256 + (returnData[11] & 0xFF);
                // 血糖代码版本；
                mCodeVersionBlood = returnData[12] & 0xFF;
                // 质控代码版本；
                mCodeVersionCTL = returnData[13] & 0xFF;
                // 当前单位；
                int unit = (returnData[14] & 0xFF);
                // Any unit other than 0, 1 or 2 is reported as -1.
                if (unit != 0 && unit != 1 && unit != 2) unit = -1;

                Log.v(TAG, "GET STATUS INFO"
                        + " : battery = " + battery
                        + " time = " + time
                        + " timeZone = " + timeZone
                        + " usedStrip = " + usedStrip
                        + " offlineDataNum = " + offlineDataNum
                        + " codeVersionBlood = " + mCodeVersionBlood
                        + " codeVersionCTL = " + mCodeVersionCTL
                        + " unit = " + unit);

                if (isSyncOfflineData) {
                    // Packets hold up to 19 records, and one packet is always requested. For
                    // example, 40 records give 40/19 + 1 = 3 packets with indices 0, 1 and 2, and
                    // 38 records also give 3 packets, the last holding none.
                    eeTime = (offlineDataNum / 19) + 1;
                    eeCount = 0;
                    array = null;
                    // eeTime is at least 1 here, so packet 0 is always requested. Afterward eeTime
                    // counts the packets still to request and eeCount points at index 1.
                    if (eeTime != 0) {
                        getOfflineData(eeCount);
                        eeTime--;
                        eeCount++;
                    }
                } else {
                    try {
                        jo.put("info_battery_level", battery);
                        jo.put("info_time", time);
                        jo.put("info_timezone", timeZone);
                        jo.put("info_used_strip", usedStrip);
                        jo.put("info_offline_data_num", offlineDataNum);
                        jo.put("info_code_version_blood", mCodeVersionBlood);
                        jo.put("info_code_version_ctl", mCodeVersionCTL);
                        jo.put("info_unit", unit);


                        mInsCallback.onNotify(mAddress, mType, "action_get_status_info", jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not a sync started. The blood table is pushed first, and the
                // control table is pushed here only if the blood table is current. Otherwise the
                // SendCode_Success handler sends it after the blood table.
                if (BLOOD_CODE_VERSION > mCodeVersionBlood) {
                    mCodeVersionBlood = BLOOD_CODE_VERSION;
                    sendCode(1);
                } else if (CTL_CODE_VERSION > mCodeVersionCTL) {
                    mCodeVersionCTL = CTL_CODE_VERSION;
                    sendCode(2);
                }
                break;
            case GetErrorCode:
                // Acknowledges the error before reporting it. The first reply byte, read as
                // 0..255, is mapped to text by getErrMessageFromErrNum.
                ask((byte) what);
                Log.v(TAG, "GET ERROR CODE :" + returnData[0]);
                try {
                    int errNum = (returnData[0] & 0xFF);
                    jo.put("error_num", errNum);
                    String msg = getErrMessageFromErrNum(errNum);
                    jo.put("error_description", msg);

                    mInsCallback.onNotify(mAddress, mType, "action_error", jo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case StartMeasure_Success:
                mInsCallback.onNotify(mAddress, mType, "action_start_measure", jo.toString());
                break;
            case Strip_In:
                ask((byte) what);
                mInsCallback.onNotify(mAddress, mType, "action_strip_in", jo.toString());
                break;
            case Blood_In:
                mInsCallback.onNotify(mAddress, mType, "action_get_blood", jo.toString());
                break;
            case Strip_Out:
                ask((byte) what);
                mInsCallback.onNotify(mAddress, mType, "action_strip_out", jo.toString());
                break;
            case Measure_Result:
                // Counts a live measurement before the result is acknowledged and reported.
                StatisticalManager.getInstance().statisticalPoint(1, null, mType, mAddress);

                ask((byte) what);
                // Big-endian 16-bit value. For example, bytes 0x00 and 0x78 give 120.
                int value = ((returnData[1] & 0xFF) + (returnData[0] & 0xFF) * 256);
                Log.v(TAG, "GET VALUE :" + value);

                try {
                    jo.put("result_value", value);

                    // The ID is built from the address, the current time stamp and the value, so
                    // an identical reading taken at another time gets a different ID.
                    jo.put("dataID",ByteBufferUtil.getBgDataId(mAddress, ByteBufferUtil.getTs(), value));
                    mInsCallback.onNotify(mAddress, mType, "action_result", jo.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Charging_Enter:
                ask((byte) what);

                mInsCallback.onNotify(mAddress, mType, "action_enter_charged_state", jo.toString());
                break;
            case Changing_Quit:
                ask((byte) what);

                mInsCallback.onNotify(mAddress, mType, "action_leave_charged_state", jo.toString());
                break;
            case DeleteOfflineData_Success:
                mInsCallback.onNotify(mAddress, mType, "action_delete_offline_data", jo.toString());
                break;
            case KeepLink_Success:
                mInsCallback.onNotify(mAddress, mType, "action_keep_link", jo.toString());
                break;
            case DeleteUsedStrip_Success:
                mInsCallback.onNotify(mAddress, mType, "action_delete_used_strip", jo.toString());
                break;
            case SyncOfflineData_Data:
                Log.v(TAG, "Packet of returnData[0] = " + returnData[0] + " returnData[1] = " + returnData[1]);
                // No stored records (or no status reply yet) produces an empty offline_data list,
                // and sync state is left unchanged.
                if (offlineDataNum < 1) {
                    //如果返回的离线数据量小于1，则不请求离线数据，返回离线数据为空
                    try {
                        jo.put("offline_data", new JSONArray());

                        mInsCallback.onNotify(mAddress, mType, "action_get_offline_data", jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (eeTime > 0 && returnData[0] != 0x13) {
                    //不足19条，但不是最后一包
                    Log.w(TAG, "Packet of offline data is not full.");
                    try {
                        jo.put("error_num", 402);
                        jo.put("error_description", "Packet of offline data is not full.");

                        mInsCallback.onNotify(mAddress, mType, "action_error", jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (eeCount - 1 != returnData[1]) {
                    //index不符合
                    Log.w(TAG, "Packet index not match.");
                    try {
                        jo.put("error_num", 403);
                        jo.put("error_description", "Packet index not match.");

                        mInsCallback.onNotify(mAddress, mType, "action_error", jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    // Drops the count byte. data[0] is then the packet index, and records start at
                    // data[1].
                    byte[] data = new byte[returnData.length - 1];
                    System.arraycopy(returnData, 1, data, 0, returnData.length - 1);
                    ArrayList<BGData> bg = getBGDataList(returnData[0], data);
                    if (array == null) {
                        array = createStringArrayToJson(bg);
                    } else {
                        array = addStringArrayToJson(array, bg);
                    }
                    // More packets remain, so the next index is requested and the counters
                    // advance. Each received packet triggers exactly one new request.
                    if (eeTime > 0) {
                        getOfflineData(eeCount);
                        eeTime--;
                        eeCount++;
                    } else {
                        //最后一包离线数据
                        if (offlineDataNum == array.length()) {
                            try {
                                jo.put("offline_data", array);

                                mInsCallback.onNotify(mAddress, mType, "action_get_offline_data", jo.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jo.put("error_num", 401);
                                jo.put("error_description", "Record total number not match transfer total number of offline data.");

                                mInsCallback.onNotify(mAddress, mType, "action_error", jo.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared after success or error 401, so the next download starts with a
                        // new array.
                        array = null;
                    }
                }
                break;
            case SetOfflineMode:
                mInsCallback.onNotify(mAddress, mType, "action_set_offline_measurement_mode", null);
                break;
            case CloseBluetooth:
                mInsCallback.onNotify(mAddress, mType, "action_close_bluetooth", null);

                break;
            default:
                // Unknown command bytes, such as upgrade replies, go to the identify object. The
                // listed entries without a case also end up here.
                identifyInterface.haveNewDataForUpgrade(what, stateID, returnData);
                break;
        }
    }

    /**
     * Reads size records of 7 bytes each. Record k occupies data[7k+1] to data[7k+7], after the
     * index byte at data[0].
     */
    private ArrayList<BGData> getBGDataList(int size, byte[] data) {

        ArrayList<BGData> arrayList = new ArrayList<>();
        for (int i = 0, j = 0; i < size; i++) {

            // Byte 1: the low seven bits are the year after 2000. Bit 7 is the time-proof flag
            // read below, which is true when the bit is 0.
            String year = String.valueOf((data[j + 1] & 0x7F) + 2000);

            String month = null;
            if ((data[j + 2] & 0x0F) < 10) {
                month = "0" + String.valueOf(data[j + 2] & 0x0F);
            } else {
                month = String.valueOf(data[j + 2] & 0x0F);
            }

            // Seconds are split across two bytes. The high nibble of byte 2 gives bits 5..2, and
            // the top two bits of byte 5 give bits 1..0. For example, nibble 0xA and top bits 0b11
            // give 40 + 3 = 43.
            int secondInt = ((data[j + 2] & 0xF0) >> 2) + ((data[j + 5] & 0xC0) >> 6);
            String second = null;
            if (secondInt < 10) {
                second = "0" + String.valueOf(secondInt);
            } else {
                second = String.valueOf(secondInt);
            }

            // Time zone is split the same way. The top three bits of byte 3 stay as bits 7..5, and
            // the top five bits of byte 6 become bits 4..0. Bit 7 is then the sign and the low
            // seven bits are quarter hours.
            int timeZoneTemp = (data[j + 3] & 0xE0) + ((data[j + 6] & 0xF8) >> 3);
            float timeZoneVal = 0.0F;
            if ((timeZoneTemp & 0x80) == 0x00) {
                timeZoneVal = (timeZoneTemp & 0x7F) / 4.0F;
            } else {
                timeZoneVal = 0 - (timeZoneTemp & 0x7F) / 4.0F;
            }
            Log.i(TAG, "timeZoneTemp: " + timeZoneVal);

            // Day is the low five bits of byte 3, hour is all of byte 4, and minute is the low six
            // bits of byte 5. Each is zero-padded to two digits.
            String day = null;
            if ((data[j + 3] & 0x1F) < 10) {
                day = "0" + String.valueOf(data[j + 3] & 0x1F);
            } else {
                day = String.valueOf(data[j + 3] & 0x1F);
            }

            String hour = null;
            if ((data[j + 4] & 0xFF) < 10) {
                hour = "0" + String.valueOf(data[j + 4] & 0xFF);
            } else {
                hour = String.valueOf(data[j + 4] & 0xFF);
            }

            String min = null;
            if ((data[j + 5] & 0x3F) < 10) {
                min = "0" + String.valueOf(data[j + 5] & 0x3F);
            } else {
                min = String.valueOf(data[j + 5] & 0x3F);
            }

            String date = year + "-" + month + "-" + day + " " + hour + ":" + min + ":" + second;
            // 10-bit reading: the low two bits of byte 6 are the high part. For example, 0x01 and
            // 0x2C give 256 + 44 = 300.
            int value = (data[j + 6] & 0x03) * 256 + (data[j + 7] & 0xFF);

            boolean timeProofing = (((data[j + 1] & 0x80) >> 7) == 0);

            BGData obj = new BGData();
            obj.setBGData_TimeProofing(timeProofing);
            obj.setBGData_TimeZone(timeZoneVal);
            obj.setBGData_Date(date);
            // The ID uses the device's record time, so the same record gets the same ID if it is
            // downloaded again.
            obj.setDataID(ByteBufferUtil.getBgDataId(mAddress, ByteBufferUtil.String2TS(date), value));
            obj.setBGData_Value(value);

            arrayList.add(obj);

            j += 7;
        }
        return arrayList;
    }

    /**
     * Starts a new JSON list from the first packet and records one statistics point for each
     * record. A JSONException returns null in place of the list.
     */
    private JSONArray createStringArrayToJson(ArrayList<BGData> list) {
        try {
            JSONArray dataJson = new JSONArray();
            JSONObject stoneObject;
            int length = list.size();
            for (int ss = 0; ss < length; ss++) {
                StatisticalManager.getInstance().statisticalPoint(2, list.get(ss).getBGData_Date(), mType, mAddress);
                stoneObject = new JSONObject();
                stoneObject.put("data_time_proof", list.get(ss).getBGData_TimeProofing());//时间校准标志
                stoneObject.put("data_value", list.get(ss).getBGData_Value());
                stoneObject.put("data_measure_time", list.get(ss).getBGData_Date());
                stoneObject.put("data_measure_timezone", list.get(ss).getBGData_TimeZone());
                stoneObject.put("dataID", list.get(ss).getDataID());
                dataJson.put(stoneObject);
            }
            return dataJson;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds records to the existing list in place and returns that same list. addStringArrayToJson
     * and createStringArrayToJson write the same keys.
     */
    private JSONArray addStringArrayToJson(JSONArray dataJson, ArrayList<BGData> list) {
        try {

            JSONObject stoneObject;
            int length = list.size();
            for (int ss = 0; ss < length; ss++) {
                StatisticalManager.getInstance().statisticalPoint(2, list.get(ss).getBGData_Date(), mType, mAddress);
                stoneObject = new JSONObject();
                stoneObject.put("data_time_proof", list.get(ss).getBGData_TimeProofing());//时间校准标志
                stoneObject.put("data_value", list.get(ss).getBGData_Value());
                stoneObject.put("data_measure_time", list.get(ss).getBGData_Date());
                stoneObject.put("data_measure_timezone", list.get(ss).getBGData_TimeZone());
                stoneObject.put("dataID", list.get(ss).getDataID());

                dataJson.put(stoneObject);
            }
            return dataJson;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Holds one decoded offline record until it is written to JSON. getBGDataList uses only the
     * no-argument constructor and the setters.
     */
    private class BGData {
        String BGData_Date;
        int BGData_Value;
        boolean BGData_TimeProofing;
        String DataID;
        float BGData_TimeZone;

        public BGData() {

        }

        public BGData(String Date, int Value, boolean TimeProofing) {

            this.BGData_Date = Date;
            this.BGData_Value = Value;
            this.BGData_TimeProofing = TimeProofing;

        }

        public String getBGData_Date() {
            return BGData_Date;
        }

        public int getBGData_Value() {
            return BGData_Value;
        }

        public boolean getBGData_TimeProofing() {
            return BGData_TimeProofing;
        }

        public void setBGData_Date(String Date) {
            this.BGData_Date = Date;
        }

        public void setBGData_Value(int Value) {
            this.BGData_Value = Value;
        }

        public void setBGData_TimeProofing(boolean TimeProofing) {
            this.BGData_TimeProofing = TimeProofing;
        }

        public String getDataID() {
            return DataID;
        }

        public void setDataID(String DataID) {
            this.DataID = DataID;
        }

        public float getBGData_TimeZone() {
            return BGData_TimeZone;
        }

        public void setBGData_TimeZone(float bGData_TimeZone) {
            BGData_TimeZone = bGData_TimeZone;
        }

    }

    /**
     * Does nothing with UUID-based data.
     */
    public void haveNewDataUuid(String uuid, byte[] command) {
    }

    public void setInfo(List<Byte> lb_buf) {
        identifyInterface.setInfo(lb_buf);
        }


    public void setFirmWare(FirmWare po_firmWare, List<byte[]> li_data) {
        identifyInterface.setFirmWare(po_firmWare, li_data);
    }

    /**
     * 开始升级
     *
     */
    public void startUpdate() {
        identifyInterface.startUpdate();
    }

    /**
     * 停止升级
     *
     */
    public void stopUpdate() {
        identifyInterface.stopUpdate();
    }

    /**
     * 设置当前工作状态
     *
     * @param mac
     * @param isWorking
     */
    public void setCurrentState(String mac, boolean isWorking) {
        identifyInterface.setCurrentState(mac, isWorking);
    }

    /**
     * 设置获取设备信息回调
     *
     * @param deviceInfoCallback
     */
    public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
        identifyInterface.queryInformation(deviceInfoCallback);
    }

    public boolean getCurrentState(String mac) {
       return identifyInterface.getCurrentState(mac);
    }

    /**
     * Clears the callbacks and tears down the protocol before dropping it. The null check lets
     * destroy run twice without error.
     */
    public void destroy() {
        mBaseCommCallback = null;
        mInsCallback = null;
        mContext = null;
        if (btcm != null) {
            btcm.destroy();
        }
        btcm = null;
    }

    /**
     * Maps the error byte from a GetErrorCode reply to text. Codes 5 and 6 share one message, and
     * any code above 0x0A gets the default text.
     */
    public String getErrMessageFromErrNum(int errCode) {
        String errMessage = "unKnow message";
        switch (errCode) {
            case 0:
                errMessage = "Battery is low.";
                break;
            case 1:
                errMessage = "Pull out strip during measurement.";
                break;
            case 2:
                errMessage = "Invalid reference voltage.";
                break;
            case 3:
                errMessage = "Strip is used, discard the test strip and repeat the test with a new strip.";
                break;
            case 4:
                errMessage = "EEPROM data error occurred.";
                break;
            case 5:
            case 6:
                errMessage = "The environmental temperature is beyond normal range, place the meter at room temperature for at least 30 minutes, then repeat the test.";
                break;
            case 7:
                errMessage = "Bluetooth module failure.";
                break;
            case 8:
                errMessage = "Measurement result is low.";
                break;
            case 9:
                errMessage = "Measurement result is high.";
                break;
            case 0x0a:
                errMessage = "EProduction leak checked.";
                break;
            default:
                errMessage = "unKnow error message";
                break;
        }
        return errMessage;
    }

    public String getCommandDescription(int command) {
        switch (command) {
            case 0x26:
                // 0x26 is used both for status queries and to start a sync, so the description
                // follows the last flag passed to getStatusInfo.
                return isSyncOfflineData ? "getOfflineData()" : "getStatusInfo()";
            case 0x23:
                return "setUnit()";
            case 0x31:
                return "startMeasure()";
            case 0x25:
                return "sendCode()";
            case 0x43:
                return "deleteOfflineData()";
            case 0x47:
                return "deleteUsedStrip()";
            case 0x4b:
                return "getOfflineData()";
            case 0x49:
                return "setTime()";
            default:
                return identifyInterface.getCommandDescription(command);
        }
    }

    /**
     * Sends an error report to the remote service. Any exception is printed and not rethrown, so
     * verification failure handling goes on.
     */
    private void uploadErrorInfo(int error_id, String error_msg, String error_key_path)
    {
        try {
            SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, error_id + "", error_msg, error_key_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code-table versions compared with those in the status reply. A device reporting less than 3
     * gets the matching table from sendCode.
     */
    public static final int BLOOD_CODE_VERSION = 3;
    public static final int CTL_CODE_VERSION = 3;
    /**
     * Code tables as hex text. sendCode turns them into bytes, keeps the first 122, and appends a
     * CRC it computes itself.
     */
    private static final String gdh_Blood_BG5S = "02323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A04CA04B10497047D046304490430042303E203BB03A2036E033A0321030702FA10273D464E6F32496581AC1447689BFA03FF031306170842";
    private static final String gdh_CTL_BG5S = "0E323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A0584054F051C04EB04BC04900467045303E803C903AD037B035303430335032F10273D464E6F32496581AC1447689BFA03FF03130617029E";
}
