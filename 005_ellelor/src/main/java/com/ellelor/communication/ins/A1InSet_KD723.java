/*
 * Builds command frames for an A1-protocol blood-pressure device and decodes its replies into JSON
 * notifications. Each public request writes a frame that starts with 0xA1 and a command ID, arms a
 * 4000 ms timeout keyed by that ID, and hands the frame to the transport. Replies come back
 * through haveNewData, which stops the matching timeout and sends the payload to a parser by
 * command ID; unknown IDs fall through to the superclass. Memory download is the only multi-step
 * exchange: pages are appended to a shared buffer and requested one after another until the device
 * marks the last page, and then all records are converted together.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InSet_KD723 extends A1InsSetCommon {
    private static final String TAG = A1InSet_KD723.class.getSimpleName();

    /**
     * Kept here as well as passed to the superclass, because every request arms a timeout on it
     * and haveNewData disarms it.
     */
    private IdentifyInterface identifyInterface;

    /**
     * Command IDs go in byte 1 of each outgoing frame, and haveNewData uses the same values to
     * match replies.
     */
    public static final int COMMAND_SET_TIME = 0x23;
    public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x24;
    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;
    public static final int COMMAND_GET_HISTORY_DATA = 0x41;
    public static final int COMMAND_DELETE_HISTORY_DATA = 0x42;

    /**
     * Collects memory pages during a download; it is null before the first page and is reset to
     * null after the records are converted.
     */
    private byte[] offlineData;
    public A1InSet_KD723(Context mContext, BaseComm btcm, String userName, String mac, String typeString, InsCallback insCallback, BaseCommCallback mBaseCommCallback, boolean newCmdSet, IdentifyInterface mIdentifyInterface) {
        super(mContext, btcm, userName, mac, typeString, insCallback, mBaseCommCallback, newCmdSet, mIdentifyInterface);
        Log.p(TAG, Log.Level.INFO, "A1InSet_KD723——Constructor", userName, mac, typeString);

        this.identifyInterface = mIdentifyInterface;
    }

    /**
     * 设置时间
     *
     * @param is24Hour 时制
     */
    public void setTime(boolean is24Hour) {
        // Frame layout is header, command, then six date and time bytes and a clock-mode byte. The
        // year is sent as an offset from 2000, so 2000 + n becomes n, and any year before 2000 is
        // sent as 0.
        Log.p(TAG, Log.Level.INFO, "setTime");
        byte[] returnCommand = new byte[9];
        byte commandID = (byte) COMMAND_SET_TIME;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR) < 2000 ? 0 : calendar.get(Calendar.YEAR) - 2000;
        // Calendar months are zero-based, so 1 is added to send them as 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sed = calendar.get(Calendar.SECOND);
        Log.d(TAG, "setTime year:" + year + ", month:" + month + ", day:" + day + ", hour:" + hour + ", min:" + min + ", sed:" + sed + ", is24Hour:" + is24Hour);

        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = commandID;
        returnCommand[2] = (byte) year;
        returnCommand[3] = (byte) month;
        returnCommand[4] = (byte) day;
        returnCommand[5] = (byte) hour;
        returnCommand[6] = (byte) min;
        returnCommand[7] = (byte) sed;
        // 0 selects 24-hour display and 1 selects 12-hour, which matches how analyzeFunctionInfo
        // reads byte 17.
        returnCommand[8] = (byte) (is24Hour ? 0 : 1);
        // The timeout is keyed by the command ID. It is armed before sending so that a fast reply
        // can still stop it in haveNewData.
        identifyInterface.startTimeout(commandID, 4000L, commandID & 0x000000FF);
        btcm.packageData(mac, returnCommand);
    }

    /**
     * 获取功能信息
     */
    @Override
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation");
        byte[] returnCommand = new byte[2];
        byte commandID = (byte) COMMAND_GET_FUNCTION_INFORMATION;
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = commandID;
        identifyInterface.startTimeout(commandID, 4000L, commandID & 0x000000FF);
        btcm.packageData(mac, returnCommand);
    }

    /**
     * 获取内存数据大小
     *
     * @param id 用户ID
     */
    public void getMemoryCountWithUserID(int id) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", id);
        byte[] returnCommand = new byte[3];
        byte commandID = (byte) COMMAND_GET_HISTORY_COUNT;
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = commandID;
        returnCommand[2] = (byte) id;

        identifyInterface.startTimeout(commandID, 4000L, commandID & 0x000000FF);
        btcm.packageData(mac, returnCommand);
    }

    /**
     * 获取内存数据
     *
     * @param id 用户ID
     */
    public void getMemoryDataWithUserID(int id) {
        // The buffer is cleared before the first page so that leftovers from an interrupted
        // earlier download are not merged into the new result.
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID", id);
        offlineData = null;
        requestMemoryPage(id);
    }

    /**
     * Sends one page request. analyzeMemoryData calls this again for each further page, using the
     * user ID the device echoes back.
     */
    private void requestMemoryPage(int id) {
        byte[] returnCommand = new byte[3];
        byte commandID = (byte) COMMAND_GET_HISTORY_DATA;
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = commandID;
        returnCommand[2] = (byte) id;

        identifyInterface.startTimeout(commandID, 4000L, commandID & 0x000000FF);
        btcm.packageData(mac, returnCommand);
    }

    /**
     * 删除内存数据
     *
     * @param id 用户ID
     */
    public void deleteMemoryData(int id) {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        byte[] returnCommand = new byte[3];
        byte commandID = (byte) COMMAND_DELETE_HISTORY_DATA;
        returnCommand[0] = (byte) 0xA1;
        returnCommand[1] = commandID;
        returnCommand[2] = (byte) id;

        identifyInterface.startTimeout(commandID, 4000L, commandID & 0x000000FF);
        btcm.packageData(mac, returnCommand);
    }

    @Override
    public void haveNewData(int messageLength, int A1, byte[] returnA1Data) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", messageLength), A1, ByteBufferUtil.Bytes2HexString(returnA1Data));
        identifyInterface.stopTimeout(messageLength);
        switch (messageLength) {
            case COMMAND_SET_TIME:
                mInsCallback.onNotify(mac, mType, "action_set_time", null);
                break;
            case COMMAND_GET_FUNCTION_INFORMATION:
                analyzeFunctionInfo(returnA1Data);
                break;
            case COMMAND_GET_HISTORY_COUNT:
                analyzeMemoryCount(returnA1Data);
                break;
            case COMMAND_GET_HISTORY_DATA:
                analyzeMemoryData(returnA1Data);
                break;
            case COMMAND_DELETE_HISTORY_DATA:
                mInsCallback.onNotify(mac, mType, "action_delete_memory_data", null);
                break;
            default:
                super.haveNewData(messageLength, A1, returnA1Data);
                break;
        }
    }

    /**
     * 解析功能信息
     *
     * @param returnData 功能信息
     */
    private void analyzeFunctionInfo(final byte[] returnData) {
        // Fixed layout: bytes 0 to 20 hold flags, capacity, clock and a test version. Strings
        // follow in 16-byte slots at offsets 21, 37, 59, 75 and 91, with firmware and hardware
        // versions at 53 and 56.
        if (returnData != null) {
            int lastOperatingState = returnData[0] & 0xFF;
            boolean upAirMeasureFlg = (returnData[1] & 0x01) != 0;
            boolean armMeasureFlg = (returnData[1] & 0x02) != 0;
            boolean haveAngleSensor = (returnData[1] & 0x04) != 0;
            boolean haveRepeatedlyMeasure = (returnData[1] & 0x08) != 0;
            boolean haveOffline = (returnData[1] & 0x10) != 0;
            boolean haveHSD = (returnData[1] & 0x40) != 0;
            int memoryGroup = returnData[2] & 0xFF;
            // Capacity is a low byte plus a high byte at index 7. For example, byte 3 = 200 and
            // byte 7 = 1 give 200 + 256 = 456.
            int maxMemoryCapacity = (returnData[3] & 0xFF) + returnData[7] * 256;
            boolean haveShowUnitSetting = (returnData[4] & 0x10) != 0;
            // This keeps the raw masked bit, so the value sent is 0 or 32 rather than 0 or 1.
            int showUnit = (int) (returnData[4] & 0x20);
            boolean haveAngleSet = (returnData[6] & 0x01) != 0;
            boolean multiUploadFlg = (returnData[6] & 0x02) != 0;
            boolean selfUpdateFlg = (returnData[6] & 0x04) != 0;
            boolean haveBackLightSetting = (returnData[8] & 0x01) != 0;
            boolean haveClockShowSetting = (returnData[8] & 0x02) != 0;
            int year = (returnData[11] & 0xff);
            int month = returnData[12] & 0xff;
            int day = returnData[13] & 0xff;
            int hour = returnData[14] & 0xff;
            int minute = returnData[15] & 0xff;
            int second = returnData[16] & 0xff;
            // Byte 17 uses the same encoding that setTime sends: 0 means 24-hour.
            boolean is24Hour = ((returnData[17]&0xff) == 0);
            // Each version byte is printed as a character, so the bytes must already hold text
            // digits. For example, the bytes for '1', '0', '2' give "1.0.2".
            String testVersion = String.format("%c.%c.%c", (returnData[18] & 0xff), (returnData[19] & 0xff), (returnData[20] & 0xff));
            Log.d(TAG, "--analyzeFunctionInfo--testVersion:" + testVersion);

            // The device sends a two-digit year, so "20" is prefixed. A year byte of 5 becomes
            // "2005".
            String deviceTime = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);
            int length;

            // Each text field ends at its first zero byte, and getLength caps the copy so it stays
            // within its 16-byte slot.
            length = getLength(returnData, 21);
            byte[] protocolString = new byte[length];
            System.arraycopy(returnData, 21, protocolString, 0, protocolString.length);

            length = getLength(returnData, 37);
            byte[] accessoryName = new byte[length];
            System.arraycopy(returnData, 37, accessoryName, 0, accessoryName.length);

            byte[] fwVer = new byte[3];
            System.arraycopy(returnData, 53, fwVer, 0, fwVer.length);

            byte[] hwVer = new byte[3];
            System.arraycopy(returnData, 56, hwVer, 0, hwVer.length);

            length = getLength(returnData, 59);
            byte[] manufacture = new byte[length];
            System.arraycopy(returnData, 59, manufacture, 0, manufacture.length);

            length = getLength(returnData, 75);
            byte[] modeNumber = new byte[length];
            System.arraycopy(returnData, 75, modeNumber, 0, modeNumber.length);

            length = getLength(returnData, 91);
            byte[] serialnumber = new byte[length];
            System.arraycopy(returnData, 91, serialnumber, 0, serialnumber.length);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lastOperatingState", lastOperatingState);
                jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jsonObject.put("armMeasureFlg", armMeasureFlg);
                jsonObject.put("haveAngleSensor", haveAngleSensor);
                jsonObject.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                jsonObject.put("haveOffline", haveOffline);
                jsonObject.put("haveHSD", haveHSD);
                jsonObject.put("memoryGroup", memoryGroup);
                jsonObject.put("maxMemoryCapacity", maxMemoryCapacity);
                jsonObject.put("haveShowUnitSetting", haveShowUnitSetting);
                jsonObject.put("showUnit", showUnit);
                jsonObject.put("haveAngleSet", haveAngleSet);
                jsonObject.put("mutableUpload", multiUploadFlg);
                jsonObject.put("selfUpdate", selfUpdateFlg);
                jsonObject.put("haveBackLightSetting", haveBackLightSetting);
                jsonObject.put("haveClockShowSetting", haveClockShowSetting);
                jsonObject.put("deviceTime", deviceTime);
                jsonObject.put("is24Hour", is24Hour);

                String strProtocol = new String(protocolString, "UTF-8");
                String strAccessoryName = new String(accessoryName, "UTF-8");
                String strFwVer = String.format("%c.%c.%c", fwVer[0], fwVer[1], fwVer[2]);
                String strHwVer = String.format("%c.%c.%c", hwVer[0], hwVer[1], hwVer[2]);
                String strManufacture = new String(manufacture, "UTF-8");
                String strModeNumber = new String(modeNumber, "UTF-8");
                String strSerialnumber = new String(serialnumber, "UTF-8");

                jsonObject.put("protocol", strProtocol);
                jsonObject.put("accessoryName", strAccessoryName);
                jsonObject.put("firmwareVersion", strFwVer);
                jsonObject.put("hardwareVersion", strHwVer);
                jsonObject.put("manufacture", strManufacture);
                jsonObject.put("modelNumber", strModeNumber);
                jsonObject.put("serialNumber", strSerialnumber);

                // The JSON is sent only when every put succeeds; a JSONException is logged and
                // nothing is sent.
                mInsCallback.onNotify(mac, mType, "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by Java, so this branch is not expected to run; it is
                // rethrown unchecked rather than ignored.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 解析内存个数
     *
     * @param returnData 内存个数
     */
    private void analyzeMemoryCount(byte[] returnData) {
        // The count is a big-endian 16-bit value. For example, 0x01 and 0x2C give 1 × 256 + 44 =
        // 300.
        int memoryCount = (int) (((returnData[0] & 255) * 256) + ((returnData[1] & 255) * 1));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryCount", memoryCount);
            mInsCallback.onNotify(mac, mType, "action_get_memory_count", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * 解析内存数据
     *
     * @param returnData 内存数据
     */
    private void analyzeMemoryData(byte[] returnData) {
        // Byte 0 of each page is the user ID and byte 1 is the more-pages flag. Records start at
        // byte 2, so only the slice from index 2 to the last index is appended.
        offlineData = ByteBufferUtil.BufferMerger(offlineData, ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData));
        // A zero flag marks the last page: all collected records are converted at once and the
        // buffer is cleared. Clearing must come after conversion because convertOffline reads the
        // field directly.
        if (returnData[1] == 0) {
            if (offlineData != null) {
                convertOffline(offlineData);
                offlineData = null;
            }
        } else {
            // The echoed user ID is reused so that the next page request targets the same user,
            // without keeping extra state.
            int userID = (int) (returnData[0] & 255);
            requestMemoryPage(userID);
        }
    }

    /**
     * Each record takes 12 bytes. Integer division drops any incomplete tail, so 30 bytes give 2
     * records and the last 6 bytes are ignored. Records are read from the offlineData field, which
     * is the same array analyzeMemoryData passes in, so this must run before that field is reset.
     */
    private void convertOffline(final byte[] data) {
        int preDataLen = 12;
        JSONArray dataArray = new JSONArray();
        int dataNum = data.length / preDataLen;
        for (int i = 0; i < dataNum; i++) {
            int year = (int) offlineData[preDataLen * i] & 0xff;
            int month = (int) offlineData[1 + preDataLen * i] & 0xff;
            int day = (int) offlineData[2 + preDataLen * i] & 0xff;
            int hour = (int) offlineData[3 + preDataLen * i] & 0xff;
            int minute = (int) offlineData[4 + preDataLen * i] & 0xff;
            int second = (int) offlineData[5 + preDataLen * i] & 0xff;

            String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);

            int pressure_different = (int) offlineData[6 + preDataLen * i] & 0xff;
            int dia = (int) offlineData[7 + preDataLen * i] & 0xff;
            // The device stores the systolic value as a difference above diastolic. For example, a
            // difference of 40 with diastolic 80 gives systolic 120.
            int sys = pressure_different + dia;
            int heartRate = (int) offlineData[8 + preDataLen * i] & 0xff;
            int ID = (int) offlineData[9 + preDataLen * i] & 0xff;
            // Flag byte 10: bit 0 marks a calibrated clock, bit 7 an irregular heartbeat and bit 6
            // body movement.
            boolean timeCalibration = (offlineData[10 + preDataLen * i] & 0x01) != 0;
            boolean irregular = (offlineData[10 + preDataLen * i] & 0x80) != 0;
            boolean bodyMovement = (offlineData[10 + preDataLen * i] & 0x40) != 0;
            // The record ID is an MD5 of the device MAC, the sum of difference, heart rate and
            // diastolic as text, and the record timestamp. Two records with equal values at the
            // same second on one device therefore get the same ID.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mac, (pressure_different + heartRate + dia) + "", ByteBufferUtil.String2TS(time)));

            // Reports one statistics point per record before it is added to the array.
            StatisticalManager.getInstance().statisticalPoint(2, time, mType, mac);
            JSONObject jsonObject1 = new JSONObject();
            try {
                jsonObject1.put("time", time);
                jsonObject1.put("sys", sys);
                jsonObject1.put("dia", dia);
                jsonObject1.put("heartRate", heartRate);
                jsonObject1.put("schemeID", ID);
                jsonObject1.put("irregular", irregular);
                jsonObject1.put("bodyMovement", bodyMovement);
                jsonObject1.put("dataID", dataID);
                jsonObject1.put("isRightTime", timeCalibration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataArray.put(jsonObject1);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryData", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All records go out in one notification after the last page, including an empty array
        // when no full record was received.
        mInsCallback.onNotify(mac, mType, "action_get_memory_data", jsonObject.toString());
    }

    /**
     * 解析error码
     *
     * @param returnData 错误信息
     */
    private void analyzeErrorNum(byte[] returnData) {
        // Only byte 0 is read. The text comes from descriptionOfError, and the number, the text
        // and the device type go out as "error_bp".
        int errorNum = returnData[0] & 0xff;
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
        // Logs, then leaves all cleanup to the superclass.
        Log.p(TAG, Log.Level.INFO, "destroy");
        super.destroy();
    }

    @Override
    public String getCommandDescription(int command) {
        String message;
        // Only 0x60 and 0x61 are described here; every other code uses the superclass text.
        switch (command) {
            case 0x60:
                message = "getStatusOfDisplay()";
                break;
            case 0x61:
                message = "setStatusOfDisplay()";
                break;
            default:
                message = super.getCommandDescription(command);
                break;
        }
        return message;
    }

    /**
     * Returns -1, 0 or 1 by comparing a "d.d.d" version with model. The three parts are weighted
     * 100, 10 and 1, so "1.2.3" becomes 123; against model 120 this returns 1. A string without
     * the pattern returns -1.
     */
    private int checkFirmware(String firmware, int model) {
        // firmware num
        String uFirmWare = "\\d\\.\\d\\.\\d";
        Pattern p = Pattern.compile(uFirmWare);
        Matcher m = p.matcher(firmware);
        if (m.find()) {
            String[] fwInts = firmware.split("\\.");
            int fwInt = Integer.parseInt(fwInts[0]) * 100 + Integer.parseInt(fwInts[1]) * 10 + Integer.parseInt(fwInts[2]);
            if (fwInt < model) {
                return -1;
            } else if (fwInt == model) {
                return 0;

            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Counts the non-zero bytes from offset until the first zero or the end of the array. The loop
     * stops once the count passes 15, so the result is at most 16. For example, 'A', 'B', 0 gives
     * 2, and a slot with no zero byte gives 16.
     */
    private int getLength(byte[] bytes, int offset) {
        int length = 0;
        for (int i = offset; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                length++;
                if (length > 15) {
                    break;
                }
            } else {
                break;
            }
        }
        return length;
    }

}
