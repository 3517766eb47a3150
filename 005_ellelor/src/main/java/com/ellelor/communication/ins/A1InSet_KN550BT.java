/*
 * Drives a blood-pressure meter over a BaseComm link by sending short command frames and decoding
 * the replies into JSON notifications. Each request method builds a frame that starts with 0xA1
 * followed by a command code, arms a timeout on identifyInterface, and sends the frame with
 * btcm.packageData. Replies arrive in haveNewData, which cancels that timeout and dispatches on
 * the reply code to a parser; each parser reports through mInsCallback.onNotify with an action
 * string. Offline history is read in chunks: a count reply (64) starts the reads, and each chunk
 * is appended to offlineData until a chunk's flag byte is zero. The completed buffer is then
 * decoded and cleared. The inherited protocolString chooses between the two function-info layouts,
 * the two record layouts and the two read commands.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InSet_KN550BT extends A1InsSetCommon {

    private final static String TAG = A1InSet_KN550BT.class.getSimpleName();

    //callback
    private IdentifyInterface identifyInterface;

    //data
    private byte[] offlineData;

    @Override
    public void destroy() {
        // Only logs the call; all teardown is done by the superclass.
        Log.p(TAG, Log.Level.INFO, "destroy");

        super.destroy();
    }

    public A1InSet_KN550BT(Context mContext, BaseComm btcm, String userName, String mac, String type, InsCallback mCallback, BaseCommCallback mBaseCommCallback, boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(mContext, btcm, userName, mac, type, mCallback, mBaseCommCallback, isNewBaseComm, identifyInterface);
        Log.p(TAG, Log.Level.INFO, "A1InSet_KN550BT\u2014\u2014Constructor", userName, mac, type);
        // Stored in addition to being passed to super, so this class can call startTimeout and
        // stopTimeout directly.
        this.identifyInterface = identifyInterface;
    }

    @Override
    public String getCommandDescription(int command) {
        String commandDescription;
        switch (command) {
            case 96:
                commandDescription = "getStatusOfDisplay()";
                break;
            case 97:
                commandDescription = "setStatusOfDisplay()";
                break;
            default:
                commandDescription = super.getCommandDescription(command);
                break;
        }
        return commandDescription;
    }

    /**
     * get the status of the device's display
     * callback type: action_show_config
     */
    public void getStatusOfDisplay(){
        Log.p(TAG, Log.Level.INFO, "querySettingOfShow");

        // The read frame is five bytes: the header, the command code 96 and three zero bytes. The
        // reply is decoded by analyzeShowSetting.
        byte[] command = new byte[5];
        command[0] = (byte) 0xA1;
        command[1] = (byte) 96;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        // 56: error response
        identifyInterface.startTimeout(96, 4000L, 96, 56);
        btcm.packageData(mac, command);
    }

    /**
     * set the status of the device's display
     * @param isBackLightOn whether the back light is on
     * @param isClockOn whether the clock is shown
     * callback type: action_set_status_display_success
     */
    public void setStatusOfDisplay(boolean isBackLightOn, boolean isClockOn){
        Log.p(TAG, Log.Level.INFO, "configSettingOfShow", isBackLightOn, isClockOn);

        byte[] command = new byte[5];
        command[0] = (byte) 0xA1;
        command[1] = (byte) 97;
        // Packs both flags into byte 2. Bit 0 is the backlight and bit 1 is the clock, so both on
        // gives 0x03 and clock only gives 0x02. These are the same bits that analyzeShowSetting
        // reads back.
        command[2] = isBackLightOn?(byte) 0x01:(byte) 0x00;
        command[2] |= isClockOn?(byte) 0x02:(byte)0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        // Reply 97 carries no payload that is read; haveNewData only emits
        // action_set_status_display_success for it.
        identifyInterface.startTimeout(97, 4000L, 97, 56);
        btcm.packageData(mac, command);
    }


    /**
     * read offline data
     */
    private void getOfflineData_new() {
        Log.p(TAG, Log.Level.INFO, "getOfflineData_new");

        // Used instead of getOfflineData when protocolString matches the literal checked in
        // analyzeOfflineDataNum. Byte 2 carries the inherited Memory_Size, truncated to one byte.
        byte[] returnCommand = new byte[5];
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = (byte) 74;
        returnCommand[2] = (byte) (Memory_Size);
        returnCommand[3] = 0x00;
        returnCommand[4] = 0x00;

        // Each chunk request re-arms the timeout, because analyzeOfflineData calls this again for
        // every chunk whose flag byte is nonzero.
        identifyInterface.startTimeout(74, 4000L, 74, 56);
        btcm.packageData(mac, returnCommand);
    }
    public void getTime(){
        Log.p(TAG, Log.Level.INFO, "getTime");
        // Unlike the other requests, this frame is only two bytes: the header and command 98. The
        // reply goes to parseGetTime.
        byte[] returnCommand = new byte[2];
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = (byte) 98;
        identifyInterface.startTimeout(98, 4000L, 98, 56);
        btcm.packageData(mac, returnCommand);
    }

    @Override
    public void haveNewData(int what, int state, byte[] data) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X",what), state, ByteBufferUtil.Bytes2HexString(data));

        // Cancels the pending timeout for this reply code before any parsing. A reply therefore
        // stops its timer even if the parser below throws on a short payload.
        identifyInterface.stopTimeout(what);
        switch (what) {

            case 56:
                analyzeErrorNum(data);
                break;

            case 32:
                analyzeBattery(data);
                break;

            case 33:
                // The new layout adds fields such as memory capacity and display-setting support.
                // Both branches emit the same function_info_bp action.
                if ("com.jiuan.BPAV21".equals(protocolString)) {
                    analyzeFunctionInfo_new(data);
                } else {
                    analyzeFunctionInfo(data);
                }
                break;

            case 64:
                analyzeOfflineDataNum(data);
                break;

            case 70:
                analyzeOfflineData(data);
                break;

            case 71:
                mInsCallback.onNotify(mac, mType, "get_historical_over_bp", null);
                break;

            case 74:
                // Codes 70 and 74 share one parser; they differ only in which read command
                // produced them.
                analyzeOfflineData(data);
                break;

            case 96:
                analyzeShowSetting(data);
                break;

            case 97:
                mInsCallback.onNotify(mac, mType, "action_set_status_display_success", null);
                break;

            case 98:
                parseGetTime(data);
                break;
            default:
                // Codes not handled here, including those of commands defined in A1InsSetCommon,
                // are parsed by the superclass.
                super.haveNewData(what, state, data);
                break;
        }
    }


    /**
     * analyze the battery data
     */
    private void analyzeBattery(byte[] data) {

        // Masks to an unsigned byte. A reading of 0 or above 100 is reported as 100; for example,
        // 0xC8 (200) is sent as battery 100.
        int battery = data[0] & 0xff;
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }

        JSONObject batteryObject = new JSONObject();
        try {
            batteryObject.put("battery", battery);

            mInsCallback.onNotify(mac, mType, "battery_bp", batteryObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * analyze the function data
     */
    private void analyzeFunctionInfo(byte[] data) {

        if (data != null) {
            // Bits of byte 1 and byte 6 are decoded independently, so data must be at least 7
            // bytes long. Byte 0 and bits 0x08, 0x20 and 0x80 of byte 1 are not reported in this
            // layout.
            boolean upAirMeasureFlg = (data[1] & 0x01) == 0 ? false : true;
            boolean armMeasureFlg = (data[1] & 0x02) == 0 ? false : true;
            boolean haveAngleSensorFlg = (data[1] & 0x04) == 0 ? false : true;
            boolean haveOfflineFlg = (data[1] & 0x10) == 0 ? false : true;
            boolean haveHSDFlg = (data[1] & 0x40) == 0 ? false : true;

            boolean haveAngleSetFlg = (data[6] & 0x01) == 0 ? false : true;
            boolean mutableUploadFlg = (data[6] & 0x02) == 0 ? false : true;
            boolean selfUpdateFlg = (data[6] & 0x04) == 0 ? false : true;
            JSONObject functionInfoObject = new JSONObject();
            try {
                functionInfoObject.put("upAirMeasureFlg", upAirMeasureFlg);
                functionInfoObject.put("armMeasureFlg", armMeasureFlg);
                functionInfoObject.put("haveAngleSensor", haveAngleSensorFlg);
                functionInfoObject.put("haveOffline", haveOfflineFlg);
                functionInfoObject.put("haveHSD", haveHSDFlg);
                functionInfoObject.put("haveAngleSet", haveAngleSetFlg);
                functionInfoObject.put("mutableUpload", mutableUploadFlg);
                functionInfoObject.put("selfUpdate", selfUpdateFlg);

                mInsCallback.onNotify(mac, mType, "function_info_bp", functionInfoObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * analyze the function data_new
     */
    private void analyzeFunctionInfo_new(byte[] data) {

        if (data != null) {
            // Byte 0 is passed on as a raw number. This layout reads up to index 8, so the payload
            // must be at least 9 bytes.
            int function_operating_state = data[0] & 0xff;
            boolean upAirMeasureFlg = (data[1] & 0x01) == 0 ? false : true;
            boolean armMeasureFlg = (data[1] & 0x02) == 0 ? false : true;
            boolean haveAngleSensorFlg = (data[1] & 0x04) == 0 ? false : true;
            boolean function_have_repeatedly_measure = (data[1] & 0x80) == 0 ? false : true;
            boolean haveOfflineFlg = (data[1] & 0x10) == 0 ? false : true;
            boolean haveHSDFlg = (data[1] & 0x40) == 0 ? false : true;
            int function_memory_group = data[2] & 0xff;
            // Little-endian across non-adjacent bytes, with byte 3 as the low part and byte 7 as
            // the high part. For example, data[3]=0x2C and data[7]=0x01 give 44 + 256 = 300.
            int function_max_memory_capacity = (data[3] & 0xff) + (data[7] * 0x100);
            boolean function_have_show_unit_setting = (data[4] & 0x10) == 0 ? false : true;
            // Reported as 0 or 1 rather than a boolean, unlike the other flags.
            int function_show_unit = (data[4] & 0x20) == 0 ? 0 : 1;


            boolean haveAngleSetFlg = (data[6] & 0x01) == 0 ? false : true;
            boolean mutableUploadFlg = (data[6] & 0x02) == 0 ? false : true;
            boolean selfUpdateFlg = (data[6] & 0x04) == 0 ? false : true;

            boolean function_have_backLight_setting = (data[8] & 0x01) == 0 ? false : true;
            boolean function_have_clockShow_setting = (data[8] & 0x02) == 0 ? false : true;
            JSONObject functionInfoObject = new JSONObject();
            try {
                functionInfoObject.put("function_operating_state", function_operating_state);
                functionInfoObject.put("upAirMeasureFlg", upAirMeasureFlg);
                functionInfoObject.put("armMeasureFlg", armMeasureFlg);
                functionInfoObject.put("haveAngleSensor", haveAngleSensorFlg);
                functionInfoObject.put("function_have_repeatedly_measure", function_have_repeatedly_measure);
                functionInfoObject.put("haveOffline", haveOfflineFlg);
                functionInfoObject.put("haveHSD", haveHSDFlg);
                functionInfoObject.put("function_memory_group", function_memory_group);
                functionInfoObject.put("function_max_memory_capacity", function_max_memory_capacity);
                functionInfoObject.put("function_have_show_unit_setting", function_have_show_unit_setting);
                functionInfoObject.put("function_show_unit", function_show_unit);
                functionInfoObject.put("haveAngleSet", haveAngleSetFlg);
                functionInfoObject.put("mutableUpload", mutableUploadFlg);
                functionInfoObject.put("selfUpdate", selfUpdateFlg);
                functionInfoObject.put("function_have_backLight_setting", function_have_backLight_setting);
                functionInfoObject.put("function_have_clockShow_setting", function_have_clockShow_setting);

                mInsCallback.onNotify(mac, mType, "function_info_bp", functionInfoObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * analyze the offline data number
     */
    private void analyzeOfflineDataNum(byte[] data) {

        // The count comes from byte 1; byte 0 is ignored. The getOfflineData flag, inherited,
        // decides whether the count is only reported or whether the records are fetched.
        int offlineNum = data[1] & 0xFF;
        boolean hasOfflineBP = offlineNum != 0x00;
        JSONObject offlineNumObject = new JSONObject();
        if (!hasOfflineBP && getOfflineData) {
            // With nothing stored and a fetch requested, historicaldata_bp is sent with an empty
            // object, so no data array is present.
            mInsCallback.onNotify(mac, mType, "historicaldata_bp", offlineNumObject.toString());
        } else if (hasOfflineBP && getOfflineData) {

            if ("com.jiuan.BPAV21".equals(protocolString)) {
                getOfflineData_new();
            } else {
                getOfflineData();
            }
        } else if (!getOfflineData) {
            // When only the count was asked for, it is reported as offlinenum, even when it is
            // zero.
            try {
                offlineNumObject.put("offlinenum", offlineNum);
                mInsCallback.onNotify(mac, mType, "offlinenum", offlineNumObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * analyze the offline data
     */
    private void analyzeOfflineData(byte[] data) {

        // Appends the payload after the two leading bytes to whatever earlier chunks left in
        // offlineData. Byte 1 is then checked as the "more to come" flag.
        offlineData = ByteBufferUtil.BufferMerger(offlineData, ByteBufferUtil.bytesCutt(2, data.length - 1, data));
        int nextFlag = data[1] & 0xFF;
        if (nextFlag == 0) {
            if (offlineData != null) {
                if ("com.jiuan.BPAV21".equals(protocolString)) {
                    convertOffline_new(offlineData);
                } else {
                    convertOffline(offlineData);
                }
                offlineData = null;
            }

            // Runs after every final chunk, even when no data was buffered. For firmware that
            // parses below 201 or does not parse, for example "1.9.9" giving 199,
            // getOfflineDataOver is also sent. Firmware at 2.0.1 or above gets no such call.
            IDPS idps = iHealthDevicesManager.getInstance().getIdps(mac);
            String firmware = idps.getAccessoryFirmwareVersion();
            if (checkFirmware(firmware, 201) == -1) {
                getOfflineDataOver();
            }
        } else {
            // A nonzero flag requests the next chunk with the same command family, which continues
            // the loop through haveNewData.
            if ("com.jiuan.BPAV21".equals(protocolString)) {
                getOfflineData_new();
            } else {
                getOfflineData();
            }
        }
    }

    /**
     * convert the offline data, and callback it
     */
    private void convertOffline(byte[] offlineData) {

        // Records are fixed at 10 bytes, and any trailing partial record is ignored; a 25-byte
        // buffer yields 2 records. Byte 8 and byte 9 of each record are not read here.
        JSONArray jsonArray = new JSONArray();
        int offlineSum = offlineData.length / 10;
        for (int x = 0; x < offlineSum; x++) {
            // The top bit of the year byte and of the month byte are flags, read below as
            // arrhythmia and hsd, so they are masked off here.
            int year = offlineData[0 + 10 * x] & 0x7F;
            int month = offlineData[1 + 10 * x] & 0x7F;
            int day = offlineData[2 + 10 * x] & 0xFF;
            int hour = offlineData[3 + 10 * x] & 0xFF;
            int minute = offlineData[4 + 10 * x] & 0xFF;
            String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":00";

            int pressure_different = offlineData[5 + 10 * x] & 0xFF;
            int dia = offlineData[6 + 10 * x] & 0xFF;
            // The device stores the difference between sys and dia rather than sys itself. A
            // difference of 40 with dia 80 gives sys 120.
            int sys = dia + pressure_different;
            int heartRate = offlineData[7 + 10 * x] & 0xFF;

            boolean ahr = (offlineData[0 + 10 * x] & 0x80) == 0 ? false : true;
            boolean hsd = (offlineData[1 + 10 * x] & 0x80) == 0 ? false : true;

            // The expression reduces to sys + heartRate, so sys 120 and heart rate 70 give "190".
            // That value, the mac and the parsed timestamp are hashed into the record's dataID.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mac, (sys - dia + dia + heartRate) + "", ByteBufferUtil.String2TS(time)));
            // Logs one statistics point per decoded record, keyed by the record's time string.
            StatisticalManager.getInstance().statisticalPoint(2, time, mType, mac);
            JSONObject offlineObject = new JSONObject();
            try {
                offlineObject.put("time", time);
                offlineObject.put("sys", sys);
                offlineObject.put("dia", dia);
                offlineObject.put("heartRate", heartRate);
                offlineObject.put("arrhythmia", ahr);
                offlineObject.put("hsd", hsd);
                offlineObject.put("dataID", dataID);

            } catch (JSONException e) {
                // A failed put still appends the partly filled object to the array.
                e.printStackTrace();
            }
            jsonArray.put(offlineObject);
        }

        JSONObject callbackObject = new JSONObject();
        try {
            callbackObject.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mInsCallback.onNotify(mac, mType, "historicaldata_bp", callbackObject.toString());
    }

    /**
     * convert the offline data_new
     */
    private void convertOffline_new(byte[] offlineData) {

        JSONArray jsonArray = new JSONArray();
        // Records are 11 bytes in this layout. Seconds come from byte 5, and the year and month
        // bytes carry no flags, so they are masked with 0xFF.
        int offlineSum = offlineData.length / 11;
        for (int x = 0; x < offlineSum; x++) {
            int year = offlineData[0 + 11 * x] & 0xFF;
            int month = offlineData[1 + 11 * x] & 0xFF;
            int day = offlineData[2 + 11 * x] & 0xFF;
            int hour = offlineData[3 + 11 * x] & 0xFF;
            int minute = offlineData[4 + 11 * x] & 0xFF;
            int second = offlineData[5 + 11 * x] & 0xFF;
            String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);

            int pressure_different = offlineData[6 + 11 * x] & 0xFF;
            int dia = offlineData[7 + 11 * x] & 0xFF;
            int sys = dia + pressure_different;
            int heartRate = offlineData[8 + 11 * x] & 0xFF;
            int ID = offlineData[9 + 11 * x] & 0xFF;

            // Byte 10 holds the record flags: 0x80 is arrhythmia and 0x10 is body movement. Bit
            // 0x01 is read further down only on newer firmware.
            boolean ahr = (offlineData[10 + 11 * x] & 0x80) == 0 ? false : true;

            boolean bodyMovement = (offlineData[10 + 11 * x] & 0x10) == 0 ? false : true;

            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mac, (sys - dia + dia + heartRate) + "", ByteBufferUtil.String2TS(time)));
            StatisticalManager.getInstance().statisticalPoint(2, time, mType, mac);
            JSONObject offlineObject = new JSONObject();
            try {
                offlineObject.put("time", time);
                offlineObject.put("sys", sys);
                offlineObject.put("dia", dia);
                offlineObject.put("heartRate", heartRate);
                offlineObject.put("scheme_id", ID);
                offlineObject.put("arrhythmia", ahr);
                offlineObject.put("body_movement", bodyMovement);
                offlineObject.put("dataID", dataID);

                // Firmware is looked up once per record. time_calibration is added only when the
                // version parses above 200; for example "2.0.1" gives 201, so the key is present,
                // while "2.0.0" gives 200, so it is omitted.
                IDPS idps = iHealthDevicesManager.getInstance().getIdps(mac);
                String firmware = idps.getAccessoryFirmwareVersion();
                int compare = checkFirmware(firmware, 200);
                if (compare == 1) {
                    boolean timeCalibration = (offlineData[10 + 11 * x] & 0x01) == 0 ? false : true;
                    offlineObject.put("time_calibration", timeCalibration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(offlineObject);
        }

        JSONObject callbackObject = new JSONObject();
        try {
            callbackObject.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mInsCallback.onNotify(mac, mType, "historicaldata_bp", callbackObject.toString());
    }

    /**
     * analyze the error number, and callback it
     */
    private void analyzeErrorNum(byte[] data) {

        // Byte 0 is the error code. Its text comes from the inherited descriptionOfError, and the
        // device type is included in the payload as well.
        int error = data[0] & 0xFF;
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("type", mType);
            errorObject.put("error", error);
            errorObject.put("description", descriptionOfError(error));

            mInsCallback.onNotify(mac, mType, "error_bp", errorObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void analyzeShowSetting(byte[] data) {

        // Reads the same two bits that setStatusOfDisplay writes into its command byte. A reply of
        // 0x01, for example, means backlight on and clock off.
        boolean is_backLight_on_bp = (data[0] & 0x01) == 0 ? false : true;
        boolean is_clock_on_bp = (data[0] & 0x02) == 0 ? false : true;
        JSONObject callbackObject = new JSONObject();
        try {
            callbackObject.put("is_backLight_on_bp", is_backLight_on_bp);
            callbackObject.put("is_clock_on_bp", is_clock_on_bp);
            mInsCallback.onNotify(mac, mType, "action_show_config", callbackObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void parseGetTime(byte[] data){
        // Bytes 0 to 5 are year, month, day, hour, minute and second, so the reply must be at
        // least 6 bytes. The year is a two-digit offset that is prefixed with "20".
        int year = data[0] & 0xFF;
        int month = data[1] & 0xFF;
        int day = data[2] & 0xFF;
        int hour = data[3] & 0xFF;
        int minute = data[4] & 0xFF;
        int second = data[5] & 0xFF;

        JSONObject callbackObject = new JSONObject();

        try {
            String date = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);
            callbackObject.put("date",date);
            mInsCallback.onNotify(mac, mType, "action_get_time", callbackObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * compare a firmware version "x.y.z" with a version number xyz
     * @return -1 if lower or not parsable, 0 if equal, 1 if higher
     */
    private int checkFirmware(String firm, int a) {
        // The pattern only tests that three single digits separated by dots appear somewhere in
        // the string. The value itself is built from the first three dot-separated fields.
        String patternStr = "\\d\\.\\d\\.\\d";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(firm);
        if (matcher.find()) {
            String[] firms = firm.split("\\.");
            // Weights the digits by 100, 10 and 1, so "2.0.1" becomes 201 and "1.9.9" becomes 199.
            // This weighting is only meaningful for single-digit parts.
            int num = Integer.parseInt(firms[0]) * 100 + Integer.parseInt(firms[1]) * 10 + Integer.parseInt(firms[2]);
            if (num < a) {
                return -1;
            } else if (num == a) {
                return 0;
            } else {
                return 1;
            }
        }
        // A version string without a match is treated as lower than any threshold.
        return -1;
    }

}
