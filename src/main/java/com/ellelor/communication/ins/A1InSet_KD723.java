/*
 * Drives one blood-pressure monitor through a shared protocol object. Each request method builds a
 * short command of the fixed leading byte -95, the command id and any argument. It arms a timeout
 * keyed by that id through identifyInterface2 and passes the bytes to protocol.packageData for the
 * device's mac. Replies arrive in haveNewData, which cancels the matching timeout and dispatches
 * on the id to a parser. The parser turns the payload into JSON and reports it through
 * insCallback.onNotify under an action name. History arrives in pages that memoryBuffer gathers
 * across replies until the device marks the last one, so starting a second fetch midway resets the
 * gathered data. Ids not handled here fall through to A1InsSetCommon.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InSet_KD723 extends A1InsSetCommon {
    /**
     * Each id is the second byte of its outgoing command, the key for startTimeout and
     * stopTimeout, and the what value haveNewData switches on; the request methods repeat these as
     * literals, so a change must be made in both places.
     */
    public static final int COMMAND_DELETE_HISTORY_DATA = 66;
    public static final int COMMAND_GET_FUNCTION_INFORMATION = 36;
    public static final int COMMAND_GET_HISTORY_COUNT = 64;
    public static final int COMMAND_GET_HISTORY_DATA = 65;
    public static final int COMMAND_SET_TIME = 35;
    private static final String TAG = "A1InSet_KD723";
    /**
     * The same IdentifyInterface handed to the superclass, kept here to arm a timeout before each
     * send and to cancel it when haveNewData gets the reply.
     */
    private IdentifyInterface identifyInterface2;
    /**
     * History pages merged so far; null when no fetch is running, and reset by
     * getMemoryDataWithUserID and after the last page is parsed.
     */
    private byte[] memoryBuffer;

    public A1InSet_KD723(Context context, BaseComm baseComm, String userName,
                         String mac, String type, InsCallback insCallback,
                         BaseCommCallback baseCommCallback, boolean isNewBaseComm,
                         IdentifyInterface identifyInterface) {
        super(context, baseComm, userName, mac, type, insCallback, baseCommCallback, isNewBaseComm, identifyInterface);
        Log.p(TAG, Log.Level.INFO, "A1InSet_KD723——Constructor",
                new Object[]{userName, mac, type});
        this.identifyInterface2 = identifyInterface;
    }

    /**
     * Sends the phone's current local time to the device; the reply is reported as action_set_time
     * without reading its payload.
     */
    public void setTime(boolean is24Hour) {
        Log.p(TAG, Log.Level.INFO, "setTime", new Object[0]);
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getDefault());
        // Calendar field 1 is YEAR. The device takes a two-digit year counted from 2000, so 2024
        // is sent as 24 and any year before 2000 as 0.
        int year = instance.get(1);
        if (year < 2000) {
            year = 0;
        } else {
            year -= 2000;
        }
        // Field 2 is MONTH, which Calendar counts from 0, hence the +1; fields 5, 11, 12 and 13
        // are day of month, 24-hour hour, minute and second.
        int month = instance.get(2) + 1;
        int day = instance.get(5);
        int hour = instance.get(11);
        int minute = instance.get(12);
        int second = instance.get(13);
        Log.d(TAG, "setTime year:" + year + ", month:" + month + ", day:" + day + ", hour:" + hour
                + ", min:" + minute + ", sed:" + second + ", is24Hour:"
                + is24Hour);
        byte yearByte = (byte) year;
        byte monthByte = (byte) month;
        byte dayByte = (byte) day;
        byte hourByte = (byte) hour;
        byte minuteByte = (byte) minute;
        byte secondByte = (byte) second;
        // 0 = 24-hour clock, 1 = 12-hour clock
        byte hourModeByte = (byte) (!is24Hour ? 1 : 0);
        // Nine bytes: the fixed leading byte, command id 35, then year, month, day, hour, minute,
        // second and the clock-mode byte.
        byte[] command = new byte[]{-95, (byte) 35, yearByte, monthByte, dayByte, hourByte, minuteByte, secondByte, hourModeByte};
        this.identifyInterface2.startTimeout(35, 4000, Integer.valueOf(35));
        this.protocol.packageData(this.mac, command);
    }

    @Override
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation", new Object[0]);
        byte[] command = new byte[]{-95, (byte) 36};
        this.identifyInterface2.startTimeout(36, 4000, Integer.valueOf(36));
        this.protocol.packageData(this.mac, command);
    }

    /**
     * Asks how many history records the user has. The id is cut to one byte, so only 0 to 255 stay
     * distinct and 256 is sent as 0.
     */
    public void getMemoryCountWithUserID(int userId) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID",
                userId);
        byte userByte = (byte) userId;
        byte[] command = new byte[]{-95, (byte) 64, userByte};
        this.identifyInterface2.startTimeout(64, 4000, Integer.valueOf(64));
        this.protocol.packageData(this.mac, command);
    }

    /**
     * Starts a paged history fetch. Clearing memoryBuffer first keeps pages from an earlier or
     * abandoned fetch out of this result.
     */
    public void getMemoryDataWithUserID(int userId) {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID",
                userId);
        this.memoryBuffer = null;
        requestMemoryPage(userId);
    }

    /**
     * Sends one page request. haveNewData calls this again, with the user id the device echoes,
     * while more pages remain.
     */
    private void requestMemoryPage(int userId) {
        byte userByte = (byte) userId;
        byte[] command = new byte[]{-95, (byte) 65, userByte};
        this.identifyInterface2.startTimeout(65, 4000, Integer.valueOf(65));
        this.protocol.packageData(this.mac, command);
    }

    /**
     * Asks the device to erase the user's stored records; the reply is reported as
     * action_delete_memory_data with no payload.
     */
    public void deleteMemoryData(int userId) {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData", new Object[0]);
        byte userByte = (byte) userId;
        byte[] command = new byte[]{-95, (byte) 66, userByte};
        this.identifyInterface2.startTimeout(66, 4000, Integer.valueOf(66));
        this.protocol.packageData(this.mac, command);
    }

    /** Length of a zero-terminated string field at the given offset, at most 16 bytes. */
    private int measureStringLength(byte[] buffer, int offset) {
        // For the bytes 'A', 'B', 0 the loop counts 2 and stops at the zero. An offset at or past
        // the end of the buffer yields 0.
        int length = 0;
        while (offset < buffer.length && buffer[offset] != (byte) 0) {
            length++;
            if (length > 15) {
                break;
            }
            offset++;
        }
        return length;
    }

    /** Copies the zero-terminated string field at the given offset; empty if the buffer ends before it. */
    private byte[] readStringField(byte[] buffer, int offset) {
        // A zero-length field skips the copy, so an offset past the end of a short reply gives an
        // empty array instead of an exception.
        byte[] field = new byte[measureStringLength(buffer, offset)];
        if (field.length > 0) {
            System.arraycopy(buffer, offset, field, 0, field.length);
        }
        return field;
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] returnData) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", new Object[]{String.format("0x%02X", what),
                Integer.valueOf(stateId),
                ByteBufferUtil.Bytes2HexString(returnData)});
        // Every reply cancels its timeout first, including replies passed on to the superclass.
        this.identifyInterface2.stopTimeout(what);
        // Id 35 skips the switch and reaches the set-time notification at the end of the method.
        if (what != 35) {
            switch (what) {
                case 36:
                    analyzeFunctionInfo(returnData);
                    return;
                case 64:
                    analyzeHistoryCount(returnData);
                    return;
                case 65:
                    // A page needs at least its two header bytes. Byte 0 echoes the user id, and
                    // byte 1 is non-zero while more pages follow.
                    if (returnData == null || returnData.length < 2) {
                        Log.p(TAG, Log.Level.WARN, "haveNewData", new Object[]{"invalid history data length"});
                        return;
                    }
                    // The record bytes after the header are appended to memoryBuffer, so records
                    // that span pages join up in arrival order.
                    byte[] bytesCutt = ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData);
                    this.memoryBuffer = ByteBufferUtil.BufferMerger(this.memoryBuffer, bytesCutt);
                    // A non-zero byte 1 requests the next page and then waits for another reply.
                    // The echoed user id is masked to 0..255 before it is sent back.
                    if (returnData[1] != (byte) 0) {
                        requestMemoryPage(returnData[0] & 255);
                        return;
                    } else if (this.memoryBuffer != null) {
                        analyzeHistoryData(this.memoryBuffer);
                        this.memoryBuffer = null;
                        return;
                    } else {
                        return;
                    }
                case 66:
                    // The delete reply is reported without inspecting returnData.
                    insCallback.onNotify(this.mac, this.modelType,
                            "action_delete_memory_data",
                            null);
                    return;
                default:
                    // Any other id, such as the display commands described below, goes to
                    // A1InsSetCommon.
                    super.haveNewData(what, stateId, returnData);
                    return;
            }
        }
        insCallback.onNotify(this.mac, this.modelType,
                "action_set_time", null);
    }

    /**
     * The count is a two-byte big-endian value. Bytes 0x01 and 0x2C give 1 * 256 + 44 = 300,
     * reported as memoryCount.
     */
    private void analyzeHistoryCount(byte[] returnData) {
        if (returnData == null || returnData.length < 2) {
            Log.p(TAG, Log.Level.WARN, "analyzeHistoryCount", new Object[]{"invalid data length"});
            return;
        }
        // Masking each byte with 255 keeps it unsigned, so 0xFF counts as 255 instead of -1.
        int count = ((returnData[0] & 255) << 8) + (returnData[1] & 255);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("memoryCount", count);
            insCallback.onNotify(this.mac, this.modelType,
                    "action_get_memory_count", jSONObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception",
                    new Object[]{e.getMessage()});
        }
    }

    /**
     * Records are a fixed 12 bytes. The count uses integer division, so a 30-byte buffer yields 2
     * records and the last 6 bytes are ignored.
     */
    private void analyzeHistoryData(byte[] data) {
        JSONArray jSONArray = new JSONArray();
        int count = data.length / 12;
        for (int index = 0; index < count; index++) {
            // Reads memoryBuffer directly. haveNewData passes that same array as data and clears
            // the field only after this method returns.
            byte[] buffer = this.memoryBuffer;
            int offset = index * 12;
            int year = buffer[offset] & 255;
            int month = buffer[offset + 1] & 255;
            int day = buffer[offset + 2] & 255;
            int hour = buffer[offset + 3] & 255;
            int minute = buffer[offset + 4] & 255;
            int second = buffer[offset + 5] & 255;
            // A year byte of 24 with month 3 and day 5 gives "2024-03-05", followed by the time as
            // hh:mm:ss.
            String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);
            // the record stores the difference between systolic and diastolic pressure
            int sysMinusDia = buffer[offset + 6] & 255;
            int dia = buffer[offset + 7] & 255;
            // With a difference byte of 40 and a diastolic value of 80, sys is 120.
            int sys = dia + sysMinusDia;
            int heartRate = buffer[offset + 8] & 255;
            int schemeID = buffer[offset + 9] & 255;
            byte flags = buffer[offset + 10];
            // Bit 0 of the flags byte gives isRightTime, bit 7 gives irregular and bit 6 gives
            // body movement; the other bits are not read.
            boolean isRightTime = (flags & 1) != 0;
            boolean irregular = (flags & 128) != 0;
            boolean bodyMovement = (flags & 64) != 0;
            // The record id hashes the mac, the decimal sum of difference, heart rate and
            // diastolic (40 + 70 + 80 gives "190") and the timestamp of time. The same reading
            // therefore yields the same id on every fetch.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(this.mac, (sysMinusDia + heartRate + dia) + "", ByteBufferUtil.String2TS(time)));
            // Records one statistics point per reading, keyed by its time.
            StatisticalManager.getInstance().statisticalPoint(2, time, this.modelType, this.mac);
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("time", time);
                jSONObject.put("sys", sys);
                jSONObject.put("dia", dia);
                jSONObject.put("heartRate", heartRate);
                jSONObject.put("schemeID", schemeID);
                jSONObject.put("irregular", irregular);
                jSONObject.put("bodyMovement", bodyMovement);
                jSONObject.put("dataID", dataID);
                jSONObject.put("isRightTime", isRightTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jSONArray.put(jSONObject);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("memoryData", jSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All records go out in one notification under memoryData, which is an empty array if the
        // buffer held fewer than 12 bytes.
        insCallback.onNotify(this.mac, this.modelType,
                "action_get_memory_data", result.toString());
    }

    /**
     * Parses the reply to getFunctionInfo. A null reply returns silently, and a reply shorter than
     * 59 bytes is dropped with a warning.
     */
    private void analyzeFunctionInfo(byte[] returnData) {
        if (returnData != null && returnData.length < 59) {
            Log.p(TAG, Log.Level.WARN, "analyzeFunctionInfo", new Object[]{"invalid data length"});
            return;
        }
        if (returnData != null) {
            int lastOperatingState = returnData[0] & 255;
            // Byte 1 is a bit mask of measurement features. Bits 0 to 4 and bit 6 are read; bits 5
            // and 7 are not.
            boolean upAirMeasureFlg = (returnData[1] & 1) != 0;
            boolean armMeasureFlg = (returnData[1] & 2) != 0;
            boolean haveAngleSensor = (returnData[1] & 4) != 0;
            boolean haveRepeatedlyMeasure = (returnData[1] & 8) != 0;
            boolean haveOffline = (returnData[1] & 16) != 0;
            boolean haveHSD = (returnData[1] & 64) != 0;
            int memoryGroup = returnData[2] & 255;
            // Capacity takes its high byte from offset 7 and its low byte from offset 3, so 1 and
            // 0x2C give 256 + 44 = 300.
            int maxMemoryCapacity = returnData[7] * 256 + (returnData[3] & 255);
            boolean haveShowUnitSetting = (returnData[4] & 16) != 0;
            // showUnit keeps the masked bit in place, so its value is 0 or 32, not 0 or 1.
            int showUnit = returnData[4] & 32;
            boolean haveAngleSet = (returnData[6] & 1) != 0;
            boolean mutableUpload = (returnData[6] & 2) != 0;
            boolean selfUpdate = (returnData[6] & 4) != 0;
            boolean haveBackLightSetting = (returnData[8] & 1) != 0;
            boolean haveClockShowSetting = (returnData[8] & 2) != 0;
            int year = returnData[11] & 255;
            int month = returnData[12] & 255;
            int day = returnData[13] & 255;
            int hour = returnData[14] & 255;
            int minute = returnData[15] & 255;
            int second = returnData[16] & 255;
            // Byte 17 uses the same encoding that setTime sends: 0 means the 24-hour clock.
            boolean is24Hour = (returnData[17] & 255) == 0;
            Integer testVersionMajor = Integer.valueOf(returnData[18] & 255);
            Integer testVersionMinor = Integer.valueOf(returnData[19] & 255);
            Integer testVersionPatch = Integer.valueOf(returnData[20] & 255);
            // %c turns each number into the character with that code, so bytes 0x31, 0x30, 0x32
            // give "1.0.2"; the result is only logged.
            String testVersion = String.format("%c.%c.%c", new Object[]{testVersionMajor, testVersionMinor, testVersionPatch});
            Log.d(TAG, "--analyzeFunctionInfo--testVersion:" + testVersion);
            String deviceTime = ("20" + String.format(Locale.US, "%02d", year)) + "-"
                    + String.format(Locale.US, "%02d",
                            month)
                    + "-"
                    + String.format(Locale.US, "%02d",
                            day)
                    + " "
                    + String.format(Locale.US, "%02d",
                            hour) + ":"
                    + String.format(Locale.US, "%02d",
                            minute) + ":"
                    + String.format(Locale.US, "%02d",
                            second);
            // The string fields are 16-byte slots at offsets 21, 37, 59, 75 and 91, each read up
            // to its first zero. Slots past the end of a shorter reply come back empty.
            byte[] protocolBytes = readStringField(returnData, 21);
            byte[] accessoryNameBytes = readStringField(returnData, 37);
            byte[] firmwareVersionBytes = new byte[3];
            // The version triples sit at 53 to 55 and 56 to 58, inside the 59-byte minimum checked
            // above, so these copies cannot run past the end.
            System.arraycopy(returnData, 53, firmwareVersionBytes, 0, 3);
            byte[] hardwareVersionBytes = new byte[3];
            System.arraycopy(returnData, 56, hardwareVersionBytes, 0, 3);
            byte[] manufactureBytes = readStringField(returnData, 59);
            byte[] modelNumberBytes = readStringField(returnData, 75);
            byte[] serialNumberBytes = readStringField(returnData, 91);
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("lastOperatingState", lastOperatingState);
                jSONObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jSONObject.put("armMeasureFlg", armMeasureFlg);
                jSONObject.put("haveAngleSensor", haveAngleSensor);
                jSONObject.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                jSONObject.put("haveOffline", haveOffline);
                jSONObject.put("haveHSD", haveHSD);
                jSONObject.put("memoryGroup", memoryGroup);
                jSONObject.put("maxMemoryCapacity", maxMemoryCapacity);
                jSONObject.put("haveShowUnitSetting", haveShowUnitSetting);
                jSONObject.put("showUnit", showUnit);
                jSONObject.put("haveAngleSet", haveAngleSet);
                jSONObject.put("mutableUpload", mutableUpload);
                jSONObject.put("selfUpdate", selfUpdate);
                jSONObject.put("haveBackLightSetting", haveBackLightSetting);
                jSONObject.put("haveClockShowSetting", haveClockShowSetting);
                jSONObject.put("deviceTime", deviceTime);
                jSONObject.put("is24Hour", is24Hour);
                String protocolName = new String(protocolBytes, "UTF-8");
                String accessoryName = new String(accessoryNameBytes, "UTF-8");
                // Each version byte is printed as the character with that code, the same way as
                // testVersion.
                String firmwareVersion = String.format("%c.%c.%c", new Object[]{Byte.valueOf(firmwareVersionBytes[0]), Byte.valueOf(firmwareVersionBytes[1]), Byte.valueOf(firmwareVersionBytes[2])});
                String hardwareVersion = String.format("%c.%c.%c", new Object[]{Byte.valueOf(hardwareVersionBytes[0]), Byte.valueOf(hardwareVersionBytes[1]), Byte.valueOf(hardwareVersionBytes[2])});
                String manufacture = new String(manufactureBytes, "UTF-8");
                String modelNumber = new String(modelNumberBytes, "UTF-8");
                String serialNumber = new String(serialNumberBytes, "UTF-8");
                jSONObject.put("protocol", protocolName);
                jSONObject.put("accessoryName", accessoryName);
                jSONObject.put("firmwareVersion", firmwareVersion);
                jSONObject.put("hardwareVersion", hardwareVersion);
                jSONObject.put("manufacture", manufacture);
                jSONObject.put("modelNumber", modelNumber);
                jSONObject.put("serialNumber", serialNumber);
                // The notification is sent only after every field is built; a JSON failure logs a
                // warning and sends nothing.
                insCallback.onNotify(this.mac, this.modelType, "function_info_bp", jSONObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception",
                        new Object[]{e.getMessage()});
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch is not expected to run.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void destroy() {
        Log.p(TAG, Log.Level.INFO, "destroy", new Object[0]);
        super.destroy();
    }

    @Override
    public String getCommandDescription(int command) {
        // Ids 96 and 97 get their names here; every other id is described by the superclass.
        if (command == 96) {
            return "getStatusOfDisplay()";
        }
        if (command != 97) {
            return super.getCommandDescription(command);
        }
        return "setStatusOfDisplay()";
    }
}
