package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.Log.Level;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set the command of the corresponding response for the sphygmomanometer of KN-550BT .
 */
public class A1InSet_KN550BT extends A1InsSetCommon {
    private static final String logTag2 = A1InSet_KN550BT.class.getSimpleName();

    private byte[] offlineBuffer;
    private IdentifyInterface identifyInterface3;

    public A1InSet_KN550BT(Context context, BaseComm baseComm, String userName, String mac,
                           String type, InsCallback insCallback, BaseCommCallback mBaseCommCallback,
                           boolean isNewBaseComm, IdentifyInterface identifyInterface) {
        super(context, baseComm, userName, mac, type, insCallback, mBaseCommCallback, isNewBaseComm, identifyInterface);
        // Logs the construction with the user name, MAC and type so the connection being set up
        // for this device can be traced.
        Log.p(logTag2,
                Level.INFO,
                "A1InSet_KN550BT——Constructor",
                userName,
                mac,
                type);

        // Kept in a field of this class so each request method here can arm a timeout and
        // haveNewData can cancel it.
        identifyInterface3 = identifyInterface;
    }

    /**
     * Request offline data.(new protocol)
     */
    private void requestOfflineData(){
        Log.p(logTag2,Level.INFO, "getOfflineData_new");
        // memory_Size is sent as a single byte, so only its low 8 bits reach the device.
        byte type = (byte) memory_Size;
        byte[] data = {(byte) 0xA1,(byte) 0x4A,type,(byte) 0x00,(byte) 0x00};

        // Arms a timeout keyed on 0x4A before sending, so it is already running when the reply
        // arrives; haveNewData calls stopTimeout with the reply's code, and 0x38 is also the code
        // that haveNewData routes to parseError.
        identifyInterface3.startTimeout(0x4A, 4000L, 0x4A, 0x38);
        protocol.packageData(mac, data);
    }

    /**
     * Parse battery.
     * @param packet data.
     */
    private void parseBattery(byte[] packet){
        int battery = packet[0] & 0xff;
        // A level of 0 or above 100 is reported as 100; for example a raw byte 0xC8 (200) becomes
        // 100, while 57 passes through unchanged.
        if(battery<=0 || battery>100){
            battery = 100;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("battery", battery);
            insCallback.onNotify(mac, modelType, "battery_bp", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(logTag2,Level.WARN,"Exception", e.getMessage());
        }
    }

    /**
     * Parse function information.
     * @param packet data.
     */
    private void parseFunctionInfo(byte[] packet){
        if(packet != null){
            boolean upAirMeasureFlg = ((packet[1] & 0x01) != 0x00);
            boolean armMeasureFlg = ((packet[1] & 0x02) != 0x00);
            boolean haveAngleSensor = ((packet[1] & 0x04) != 0x00);
            boolean haveOffline = ((packet[1] & 0x10) != 0x00);
            boolean haveHSD = ((packet[1] & 0x40) != 0x00);

            boolean haveAngleSet = ((packet[6] & 0x01) != 0x00);
            boolean mutableUpload = ((packet[6] & 0x02) != 0x00);
            boolean selfUpdate = ((packet[6] & 0x04) != 0x00);


            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jsonObject.put("armMeasureFlg", armMeasureFlg);
                jsonObject.put("haveAngleSensor", haveAngleSensor);
                jsonObject.put("haveOffline", haveOffline);
                jsonObject.put("haveHSD", haveHSD);
                jsonObject.put("haveAngleSet", haveAngleSet);
                jsonObject.put("mutableUpload", mutableUpload);
                jsonObject.put("selfUpdate", selfUpdate);
                insCallback.onNotify(mac, modelType, "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(logTag2,Level.WARN,"Exception", e.getMessage());
            }
        }
    }

    /**
     * Parse extended function information.
     * @param packet data.
     */
    private void parseExtendedFunctionInfo(byte[] packet){
        if(packet != null){
            int functionOperatingState = packet[0] & 0xff;
            boolean upAirMeasureFlg = (packet[1] & 1) != 0x00;
            boolean armMeasureFlg = (packet[1] & 2) != 0x00;
            boolean haveAngleSensor = (packet[1] & 4) != 0x00;
            boolean haveOffline = (packet[1] & 0x10) != 0x00;
            boolean haveHSD = (packet[1] & 0x40) != 0x00;
            boolean haveRepeatlyMeasure = (packet[1] & 0x80) != 0x00;
            // Byte 7 is multiplied by 256 and added to the unsigned byte 3, so byte 7 acts as the
            // high byte: 0x2C in byte 3 and 0x01 in byte 7 give 44 + 256 = 300.
            int memoryGroup = packet[2] & 0xff;
            //byte 3 + byte 7
            int maxMemoryCapacity = (packet[3] & 0xff) + (packet[7] * 256);
            //byte 4
            boolean haveShowUnitSetting = (packet[4] & 0x10) != 0x00;
            // The unit flag is turned into an int, 1 when bit 0x20 of byte 4 is set and 0
            // otherwise, rather than a boolean like the other flags.
            int showUnit = (packet[4] & 0x20) != 0x00 ? 1:0;
            boolean haveAngleSet = (packet[6] & 0x01) != 0x00;
            boolean mutableUpload = (packet[6] & 0x02) != 0x00;
            boolean selfUpdate = (packet[6] & 0x04) != 0x00;
            boolean haveBackLightSetting = (packet[8] & 0x01) != 0x00;
            boolean haveClockShowSetting = (packet[8] & 0x02) != 0x00;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("function_operating_state", functionOperatingState);
                jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jsonObject.put("armMeasureFlg", armMeasureFlg);
                jsonObject.put("haveAngleSensor", haveAngleSensor);
                jsonObject.put("function_have_repeatedly_measure", haveRepeatlyMeasure);
                jsonObject.put("haveOffline", haveOffline);
                jsonObject.put("haveHSD", haveHSD);
                jsonObject.put("function_memory_group", memoryGroup);
                jsonObject.put("function_max_memory_capacity", maxMemoryCapacity);
                jsonObject.put("function_have_show_unit_setting", haveShowUnitSetting);
                jsonObject.put("function_show_unit", showUnit);
                jsonObject.put("haveAngleSet", haveAngleSet);
                jsonObject.put("mutableUpload", mutableUpload);
                jsonObject.put("selfUpdate", selfUpdate);
                jsonObject.put("function_have_backLight_setting", haveBackLightSetting);
                jsonObject.put("function_have_clockShow_setting", haveClockShowSetting);
                insCallback.onNotify(mac, modelType, "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(logTag2,Level.WARN,"Exception", e.getMessage());
            }
        }
    }

    /**
     * Parse offline number.
     * @param content to parse.
     */
    private void parseOfflineCount(byte[] content){
        int offlineCount = content[1] & 0xff;

        JSONObject obj = new JSONObject();

        // When readings were requested and the count is 0, an empty JSON object is sent under
        // "historicaldata_bp" so the caller still gets a history reply.
        if (offlineCount == 0 && getOfflineData) {
            insCallback.onNotify(mac, modelType, "historicaldata_bp", obj.toString());
        } else if(offlineCount != 0 && getOfflineData){
            if ("com.jiuan.BPAV21".equals(protocolString)) {
                requestOfflineData();
            }else {
                getOfflineData();
            }
        } else if(!getOfflineData){
            try {
                obj.put("offlinenum", offlineCount);
                insCallback.onNotify(mac, modelType, "offlinenum", obj.toString());
            } catch (JSONException e) {
                Log.p(logTag2, Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * Prepare to receive offline data.
     * @param returnData original.
     */
    private void onOfflineDataPacket(byte[] returnData){
        // Keeps the slice from index 2 to the last index of each reply and appends it to what
        // earlier chunks left in offlineBuffer.
        offlineBuffer = ByteBufferUtil.BufferMerger(offlineBuffer, ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData));

        // A zero in byte 1 ends the transfer: the collected bytes are parsed in one pass, and the
        // buffer is cleared only after the parse returns, since parseHistoryV2 reads offlineBuffer
        // as well as its argument.
        if (returnData[1] == 0) {
            if (offlineBuffer != null) {
                if ("com.jiuan.BPAV21".equals(protocolString)) {
                    parseHistoryV2(offlineBuffer);
                }else {
                    parseHistoryV1(offlineBuffer);
                }
                offlineBuffer = null;
            }
            // Firmware below 2.0.1, including any version string not in x.y.z form, gets an
            // explicit end-of-transfer request; from 2.0.1 up no request is sent here.
            if (compareFirmwareVersion(iHealthDevicesManager.getInstance().getIdps(mac).getAccessoryFirmwareVersion(), 201) == -1) {
                getOfflineDataOver();
            }
        } else {
            // A nonzero byte 1 means more chunks remain, so the matching request is sent again for
            // the next one.
            if ("com.jiuan.BPAV21".equals(protocolString)) {
                requestOfflineData();
            }else {
                getOfflineData();
            }
        }
    }

    /**
     * Parse offline history data.
     * @param content to parse.
     */
    private void parseHistoryV1(byte[] content){

        boolean ECG_zhengchang = false; // normal
        boolean HSD_zhengchang = false; // normal


        JSONArray jsonArray = new JSONArray();
        JSONObject obj = null;
        String t = null;  //The absolute time
        String dataID = null; //users distinction between each piece of data
        int y, m, d, h, mi;
        // Integer division drops a trailing partial record: 25 bytes give 2 records and the last 5
        // bytes are ignored.
        int lengthCount = content.length/10;

        int sbp = 0;
        int dbp = 0;
        int pulse = 0;
        for(int i = 0;i < lengthCount;i++){
            // Only the low 7 bits of bytes 0 and 1 hold the year and month, because their high
            // bits carry the arrhythmia and HSD flags read further down.
            y = content[i*10+0]&0x7f;
            m = content[i*10+1]&0x7F;
            d = content[i*10+2]&0xFF;
            h = content[i*10+3]&0xFF;
            mi = content[i*10+4]&0xFF;
            // This format keeps no seconds in a record, so the time string always ends in ":00".
            t = "20"+String.format(Locale.US, "%02d", y)+"-"+
                    String.format(Locale.US, "%02d", m)+"-"+
                    String.format(Locale.US, "%02d", d)+" "+
                    String.format(Locale.US, "%02d", h)+":"+
                    String.format(Locale.US, "%02d", mi)+":00";

            // Systolic is byte 6 added to byte 5, so byte 5 holds the amount above diastolic:
            // bytes 40 and 80 give sys 120 and dia 80.
            sbp = (content[i*10+5]&0xFF) + (content[i*10+6]&0xFF);
            dbp = content[i*10+6]&0xFF;

            pulse = content[i*10+7]&0xFF;
            if((content[i*10+0]&0x80) != 0){ // 1 means arrhythmia
                ECG_zhengchang= true;
            }else{
                ECG_zhengchang= false;
            }

            if((content[i*10+1]&0x80) != 0){ // 1 means HSD
                HSD_zhengchang= true;
            }else{
                HSD_zhengchang= false;
            }

            // the id is built from the raw byte 5, not from the summed systolic value
            dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mac, (content[i*10+5]&0xFF) + pulse + dbp + "", ByteBufferUtil.String2TS(t)));

            // Records a statistics point for each reading, with its time string, model type and
            // MAC.
            StatisticalManager.getInstance().statisticalPoint(2, t, modelType, mac);
            obj = new JSONObject();
            try {
                obj.put("time", t);
                obj.put("sys", sbp);
                obj.put("dia", dbp);
                obj.put("heartRate", pulse);
                obj.put("arrhythmia", ECG_zhengchang);
                obj.put("hsd", HSD_zhengchang);
                obj.put("dataID", dataID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(obj);
        }

        JSONObject data = new JSONObject();
        try {
            data.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        insCallback.onNotify(mac, modelType, "historicaldata_bp", data.toString());
    }

    /**
     * Parse offline history data(new protocol).
     * @param content to parse.
     */
    private void parseHistoryV2(byte[] content){
        boolean ECG_zhengchang = false; // normal
        boolean BM_zhengchang = false; // normal

        JSONArray jsonArray = new JSONArray();
        JSONObject obj = null;
        String t = null;  //The absolute time
        String dataID = null; //users distinction between each piece of data
        int y, m, d, h, mi, s;
        // As in the older format, a trailing partial record is dropped: 30 bytes give 2 records
        // and 8 bytes are ignored.
        int lengthCount = content.length/11;

        int sbp = 0;
        int dbp = 0;
        int pulse = 0;
        int scheme = 0;
        boolean isCalibration = false;
        for(int i = 0;i < lengthCount;i++){
            // The full 8 bits of each date byte are used here, since the flags sit in byte 10 of
            // the record instead.
            y = content[i*11+0]&0xFF;
            m = content[i*11+1]&0xFF;
            d = content[i*11+2]&0xFF;
            h = content[i*11+3]&0xFF;
            mi = content[i*11+4]&0xFF;
            s = content[i*11+5]&0xFF;
            t = "20"+String.format(Locale.US, "%02d", y)+"-"+
                    String.format(Locale.US, "%02d", m)+"-"+
                    String.format(Locale.US, "%02d", d)+" "+
                    String.format(Locale.US, "%02d", h)+":"+
                    String.format(Locale.US, "%02d", mi)+":"+
                    String.format(Locale.US, "%02d", s);

            // Byte 7 is diastolic and is also added to byte 6 to give systolic: bytes 45 and 75
            // give sys 120 and dia 75.
            sbp = (content[i*11+6]&0xFF) + (content[i*11+7]&0xFF);
            dbp = content[i*11+7]&0xFF;
            pulse = content[i*11+8]&0xFF;
            scheme = content[i*11+9]&0xFF;

            // Byte 10 packs the flags: 0x80 arrhythmia, 0x10 body movement, and 0x01 time
            // calibration, which is added further down only for newer firmware.
            if((content[i*11+10]&0x80) != 0){ // 1 means arrhythmia
                ECG_zhengchang= true;
            }else{
                ECG_zhengchang= false;
            }

            if((content[i*11+10]&0x10) != 0){ // 1 means body movement
                BM_zhengchang= true;
            }else{
                BM_zhengchang= false;
            }

            // the id is built from the raw byte 6, not from the summed systolic value
            dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mac, (content[i*11+6]&0xFF) + pulse + dbp + "", ByteBufferUtil.String2TS(t)));

            StatisticalManager.getInstance().statisticalPoint(2, t, modelType, mac);

            obj = new JSONObject();
            try {
                obj.put("time", t);
                obj.put("sys", sbp);
                obj.put("dia", dbp);
                obj.put("heartRate", pulse);
                obj.put("scheme_id", scheme);
                obj.put("arrhythmia", ECG_zhengchang);
                obj.put("body_movement", BM_zhengchang);
                obj.put("dataID", dataID);
                // The calibration flag is added only when firmware is above 2.0.0, that is 2.0.1
                // or later, and is read from offlineBuffer, which during this call is the same
                // array passed in by onOfflineDataPacket.
                if (compareFirmwareVersion(iHealthDevicesManager.getInstance().getIdps(mac).getAccessoryFirmwareVersion(), 200) == 1) {
                    isCalibration = (offlineBuffer[i*11+10] & 0x01) != 0x00;
                    obj.put("time_calibration", isCalibration);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(obj);
        }

        JSONObject data = new JSONObject();
        try {
            data.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        insCallback.onNotify(mac, modelType, "historicaldata_bp", data.toString());
    }

    /**
     * Parse error code.
     * @param content to parse.
     */
    private void parseError(byte[] content){
        int code = content[0] & 0xFF;
        JSONObject item;

        String desp = "";
        item = new JSONObject();
        try {
            item.put("type",modelType);
            item.put("error",code);
            desp = getErrorDescription(code);
            item.put("description", desp);
            insCallback.onNotify(mac, modelType, "error_bp", item.toString());
        } catch (JSONException e) {
            Log.p(logTag2,Level.WARN,"Exception", e.getMessage());
        }
    }

    /**
     * Parse setting of back light and clock.
     * @param content to parse.
     */
    private void parseDisplayConfig(byte[] content){
        boolean backLight = (content[0] & 0x01)!=0x00;
        boolean clock = (content[0] & 0x02)!=0x00;

        JSONObject item = new JSONObject();
        try {
            item.put("is_backLight_on_bp", backLight);
            item.put("is_clock_on_bp", clock);
            insCallback.onNotify(mac, modelType, "action_show_config", item.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse device time.
     * @param content to parse.
     */
    private void parseTime(byte[] content){
        int year = content[0] & 0xFF;
        int month = content[1] & 0xFF;
        int date = content[2] & 0xFF;
        int hour = content[3] & 0xFF;
        int minute = content[4] & 0xFF;
        int second = content[5] & 0xFF;

        JSONObject item = new JSONObject();
        try {
            String t = "20"+String.format(Locale.US, "%02d", year)+"-"+
                    String.format(Locale.US, "%02d", month)+"-"+
                    String.format(Locale.US, "%02d", date)+" "+
                    String.format(Locale.US, "%02d", hour)+":"+
                    String.format(Locale.US, "%02d", minute)+":"+
                    String.format(Locale.US, "%02d", second);
            item.put("date", t);
            insCallback.onNotify(mac, modelType, "action_get_time", item.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compare firmware version.
     * @param fw in accessory,example "2.0.1".
     * @param version to compare,example 100
     * @return -1：fw < version or fw not in x.y.z form, 0：fw = version, 1：fw > version.
     */
    private int compareFirmwareVersion(String fw, int version) {
        // The pattern is used with find, so one digit, dot, digit, dot, digit anywhere in fw is
        // enough; a string without it returns -1 and counts as older than any version.
        Pattern pattern = Pattern.compile("\\d\\.\\d\\.\\d");
        Matcher matcher = pattern.matcher(fw);
        if (matcher.find()) {
            // Parsing splits the whole string on dots and uses only the first three parts, so the
            // computed number assumes each part is a single digit.
            String [] str = fw.split("\\.");
            int value1 = Integer.parseInt(str[0]) * 100 + Integer.parseInt(str[1]) * 10 + Integer.parseInt(str[2]);
            if (value1 < version) {
                return -1;
            } else if (value1 == version) {
                return 0;
            } else {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Get setting of back light and clock.
     */
    public void getStatusOfDisplay() {
        Log.p(logTag2,Level.INFO, "querySettingOfShow");
        byte datas[] = {(byte) 0xA1, (byte) 0x60, 0x00, 0x00, 0x00};
        identifyInterface3.startTimeout(0x60, 4000L, 0x60, 0x38);
        protocol.packageData(mac, datas);
    }

    /**
     * Set back light and clock.
     * @param backLightOn back light on/off.
     * @param clockOn clock on/off.
     */
    public void setStatusOfDisplay(boolean backLightOn, boolean clockOn) {
        Log.p(logTag2,Level.INFO, "configSettingOfShow", backLightOn, clockOn);
        byte[] data = new byte[5];
        data[0] = (byte) 0xA1;
        data[1] = (byte) 0x61;
        // Both settings share one byte: backlight is bit 0x01 and clock is bit 0x02, so both on
        // gives 0x03 and only the clock on gives 0x02.
        data[2] = (byte) ((backLightOn ? 0x01 : 0x00) | (clockOn ? 0x02 : 0x00));
        data[3] = 0x00;
        data[4] = 0x00;

        identifyInterface3.startTimeout(0x61, 4000L, 0x61, 0x38);
        protocol.packageData(this.mac, data);
    }

    /**
     * Get time in device.
     */
    public void getTime() {
        Log.p(logTag2,Level.INFO, "getTime");
        byte[] data = new byte[2];
        data[0] = (byte) 0xA1;
        data[1] = (byte) 0x62;

        identifyInterface3.startTimeout(0x62, 4000L, 0x62, 0x38);
        protocol.packageData(mac, data);
    }

    /**
     * Receive a notification that new data has been received from the device.
     *
     * @param what        new data type.
     * @param stateId     state id of the data
     * @param returnData  Data received from the device
     */
    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {
        Log.p(logTag2, Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId, ByteBufferUtil.Bytes2HexString(returnData));
        // Cancels the timeout for this code first, whatever the branch, so a reply that arrives in
        // time is never also treated as a timeout.
        identifyInterface3.stopTimeout(what);
        switch (what){
            case 0x20: // battery
                parseBattery(returnData);
                break;
            case 0x40: // offline count
                parseOfflineCount(returnData);
                break;
            // Both history codes use the same chunk handler; onOfflineDataPacket chooses the
            // record format from protocolString, not from which of the two codes arrived.
            case 0x4A: // offline data (new protocol)
            case 0x46: // offline data
                onOfflineDataPacket(returnData);
                break;
            case 0x21:{ // function information
                // The same reply code 0x21 is decoded in two layouts, chosen by protocolString.
                if ("com.jiuan.BPAV21".equals(protocolString)) {
                    parseExtendedFunctionInfo(returnData);
                } else {
                    parseFunctionInfo(returnData);
                }
            }break;
            // The end-of-history reply sends its notification with a null message and no JSON.
            case 0x47: // offline data finished
                insCallback.onNotify(mac, modelType, "get_historical_over_bp", null);
                break;
            case 0x38: // error
                parseError(returnData);
                break;
            case 0x60: // display setting query
                parseDisplayConfig(returnData);
                break;
            case 0x61: // display setting confirmed
                insCallback.onNotify(mac, modelType, "action_set_status_display_success", null);
                break;
            case 0x62: // device time
                parseTime(returnData);
                break;
            default:
                super.haveNewData(what, stateId, returnData);
                break;
        }
    }

    /**
     * When not in use, you should call this method to destroy the device control class.
     */
    @Override
    public void destroy() {
        // Logs the call, then leaves all cleanup to the superclass.
        Log.p(logTag2,Level.INFO,"destroy");
        super.destroy();
    }

    /**
     * Return the description of the command.
     *
     * @param command
     * @return Return command description
     */
    @Override
    public String getCommandDescription(int command) {
        // Only the two display commands have names here; every other command gets its text from
        // the superclass.
        switch (command) {
            case 0x60:
                return "getStatusOfDisplay()";
            case 0x61:
                return "setStatusOfDisplay()";
            default:
                return super.getCommandDescription(command);
        }
    }
}
