/*
 * Sends command frames to a blood pressure device over Bluetooth LE and turns its responses into
 * JSON strings handed to the caller's CommandCallback, tagged with the device MAC and an action
 * name. identify must run first: it stores the device, hooks the GATT callback and builds the
 * ProtocolWrapper, and both the outgoing and incoming paths go through that wrapper. Incoming
 * notifications go to the wrapper, which was built with parseCallback; that callback acknowledges
 * the response and then dispatches on the command id to the matching analyze method. Stored
 * readings may arrive in several chunks: receiveMemoryData collects them in memoryDataBuffer and
 * requests the next chunk until the device marks the last one, then parses them all at once.
 */
package com.ellelor.sdk.command.kd5811bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议对接命令集 KD-5811BT
 */

public class Kd5811BtCommand extends AuthCommand implements CommonCommand {
    /**
     * Receives every parsed result. The parse paths call it without a null check, so it must not
     * be null.
     */
    private CommandCallback callback;
    /**
     * Stays null until identify runs, yet every parse path reads its MAC, so responses must not be
     * parsed before identify.
     */
    private BleDevice device;
    private static final String logTag = Kd5811BtCommand.class.getSimpleName();

    /**
     * Forces callers to supply a callback.
     */
    private Kd5811BtCommand() {
    }

    public Kd5811BtCommand(CommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public byte[] getDeviceKey() {
        return new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    }

    /**
     * Always the first byte of each outgoing frame, followed by the command id.
     */
    @Override
    public byte getDeviceId() {
        return (byte) 0xa1;
    }

    /**
     * Registers the GATT listener and builds the wrapper that gattCallback and the command senders
     * depend on. The 20 and false are wrapper settings whose meaning is defined by
     * ProtocolWrapper.
     */
    public void identify(BleDevice device) {
        this.device = device;
        device.addBleGattCallback(gattCallback);
        protocolWrapper = new ProtocolWrapper(device, 20, parseCallback, false);
        setCommandTimeoutCallback(timeoutCallback);
    }

    // ----------- Default bleCallback
    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Every write completion is reported to the wrapper whatever the status value, so a
            // failed write is treated the same as a successful one here.
            protocolWrapper.packageDataFinish();
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Raw notification bytes go to the wrapper, and decoded responses come back through
            // parseCallback, which was passed to it in identify.
            protocolWrapper.unPackageData(data);
        }
    };

    // ----------- Command timeout
    private final CommandTimeoutCallback timeoutCallback = new CommandTimeoutCallback() {
        @Override
        public void onCommandTimeOut(int commandId) {
            // A timeout is only logged; the CommandCallback is never told, so a caller waiting for
            // a result gets nothing.
            Log.i(logTag, "kd5811 onCommandTimeOut commandId：" + String.format("0x%02X", commandId));
        }
    };

    /**
     * Each command id constant is used both as the second byte of its request frame and as a case
     * in parseCallback.
     */
    public static final int COMMAND_SET_TIME = 0x23;

    /**
     * 同步时间
     *
     *+-+----+------+---+---+---+----+------+------+---+
     *|A|0x23| 年n1  |月n |日n|时n|分 n | 秒n  |时间格式  |
     *+-+----+------+---+---+---+----+------+------+---+
     *| |    |关于年 月 时 分 秒 的格式则按照字节中的表明的值去解释，|
     *| |    |例如，第 3 个字节为 17，则代表时间为 2017 年      |
     */
    public void setTime(boolean is24) {
        Log.p(logTag, Log.Level.INFO, "setTime");
        // The frame is nine bytes: device id, command, year, month, day, hour, minute, second,
        // format flag.
        int year_tmp, month_tmp, day_tmp, hour_tmp, min_tmp, sed_tmp;
        byte[] data = new byte[9];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        // The year is sent as an offset from 2000 in one byte, so 2024 becomes 24, and any year
        // before 2000 is sent as 0.
        year_tmp = calendar.get(Calendar.YEAR) < 2000 ? 0 : calendar.get(Calendar.YEAR)- 2000;
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
        month_tmp = calendar.get(Calendar.MONTH) + 1;
        day_tmp = calendar.get(Calendar.DATE);
        // HOUR_OF_DAY is 0 to 23 whatever is24 says; the 12- or 24-hour choice travels only in the
        // last byte.
        hour_tmp = calendar.get(Calendar.HOUR_OF_DAY);
        min_tmp = calendar.get(Calendar.MINUTE);
        sed_tmp = calendar.get(Calendar.SECOND);
        Log.d(logTag, "setTime year:" + year_tmp + ", month:" + month_tmp + ", day:" + day_tmp + ", hour:"
                + hour_tmp + ", min:" + min_tmp + ", sed:" + sed_tmp + ", is24Hour:" + is24);
        data[0] = getDeviceId();
        data[1] = (byte) COMMAND_SET_TIME;
        data[2] = (byte) year_tmp;
        data[3] = (byte) month_tmp;
        data[4] = (byte) day_tmp;
        data[5] = (byte) hour_tmp;
        data[6] = (byte) min_tmp;
        data[7] = (byte) sed_tmp;
        // 0 means 24-hour and 1 means 12-hour, which matches analyzeFunctionInfo reading a 0 in
        // byte 10 as 24-hour.
        data[8] = (byte) (is24 ? 0x00 : 0x01);
        sendCommand(data, COMMAND_SET_TIME);
    }

    public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x24;

    /**
     * 获取功能信息
     */
    public void getFunctionInfo() {
        Log.p(logTag, Log.Level.INFO, "getFunctionInformation");
        // A bare two-byte frame with no parameters; the answer arrives as
        // COMMAND_GET_FUNCTION_INFORMATION in parseCallback.
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = (byte) COMMAND_GET_FUNCTION_INFORMATION;
        sendCommand(data, COMMAND_GET_FUNCTION_INFORMATION);
    }

    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;

    /**
     * 获取记忆数据条数
     *
     * @param userID      1 seat one 2 seat two
     */
    public void getMemoryCountWithUserID(int userID) {
        Log.p(logTag, Log.Level.INFO, "getHistoryCountWithUserID",userID);
        // userID is cut to one byte. Per the doc, 1 and 2 select the two seats.
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = (byte) COMMAND_GET_HISTORY_COUNT;
        data[2] = (byte) userID;
        sendCommand(data, COMMAND_GET_HISTORY_COUNT);
    }

    public static final int COMMAND_GET_HISTORY_DATA = 0x41;

    /**
     * 获取记忆数据
     *
     * @param userID      1 seat one 2 seat two
     */
    public void getMemoryDataWithUserID(int userID) {
        // receiveMemoryData also calls this, with the user byte echoed in the previous chunk, to
        // fetch the next chunk.
        Log.p(logTag, Log.Level.INFO, "getHistoryDataWithUserID",userID);
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = (byte) COMMAND_GET_HISTORY_DATA;
        data[2] = (byte) userID;
        sendCommand(data, COMMAND_GET_HISTORY_DATA);
    }

    public static final int COMMAND_DELETE_HISTORY_DATA = 0x42;

    /**
     * 删除数据
     *
     * @param userID      1 seat one 2 seat two
     */
    public void deleteMemoryData(int userID) {
        Log.p(logTag, Log.Level.INFO, "deleteHistoryData");
        // The device's acknowledgement reaches the caller as action_delete_memory_data with an
        // empty payload.
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = (byte) COMMAND_DELETE_HISTORY_DATA;
        data[2] = (byte) userID;
        sendCommand(data, COMMAND_DELETE_HISTORY_DATA);
    }

    private final CommandParseCallback parseCallback = (commandId, data) -> {

        // Every response is acknowledged through onCommandResponse before dispatch, even one whose
        // id matches no case below. Such a response never reaches the callback.
        Log.i(logTag, "mCommandParseCallback start parse  commandId: " + String.format("0x%02X", commandId) + " - command data: "
                + ByteBufferUtil.Bytes2HexString(data));

        onCommandResponse(commandId);

        switch (commandId) {
            case COMMAND_SET_TIME:
                // The payload of a set-time reply is ignored; the caller gets only the action name
                // and an empty string.
                callback.onReceive(device.getDeviceMac(), "action_set_time", "");
                break;
            case COMMAND_GET_FUNCTION_INFORMATION:
                analyzeFunctionInfo(data);
                break;
            case COMMAND_GET_HISTORY_COUNT:
                analyzeMemoryCount(data);
                break;
            case COMMAND_GET_HISTORY_DATA:
                receiveMemoryData(data);
                break;
            case COMMAND_DELETE_HISTORY_DATA:
                callback.onReceive(device.getDeviceMac(), "action_delete_memory_data", "");
                break;
        }
    };

    /**
     * Needs at least 33 bytes, indexes 0 to 32. A null or shorter payload is dropped with no
     * callback. Bytes 4, 8 and 9 are not read. Capacity is byte 2 plus 256 times byte 6: 44 and 1
     * give 300. showUnit keeps the bit in place, so it is 0 or 32, not 0 or 1. currentUser is 2
     * when byte 32 equals 1, and 1 for any other value.
     */
    private void analyzeFunctionInfo(byte[] bytes) {
        if (bytes != null && bytes.length >= 33) {
            /*
             * byte 0
             */
            // bit<0> is Upper air measurement flag
            boolean upAirMeasureFlg = (bytes[0] & 0x01) != 0;
            // bit<1> is Arm measurement flag
            boolean armMeasureFlg = (bytes[0] & 0x02) != 0;
            // bit<2> is Whether the device has an angle sensor sign
            boolean haveAngleSensor = (bytes[0] & 0x04) != 0;
            // bit<3> is Whether the device has repeatedly measured an identity statement
            boolean haveRepeatedlyMeasure = (bytes[0] & 0x08) != 0;
            // bit<4> is Does the device have an offline measurement flag
            boolean haveOffline = (bytes[0] & 0x10) != 0;
            // bit<5> is Cuff loose monitoring setting
            boolean haveCuffLooseFlg = (bytes[0] & 0x20) != 0;
            // bit<6> has a High blood pressure Logo
            boolean haveHSD = (bytes[0] & 0x40) != 0;
            // bit<7> Is there a flag for body movement detection
            boolean haveBodyMovementFlg = (bytes[0] & 0x80) != 0;
            /*
             * byte1
             */
            // memory group count
           int memoryGroup = (bytes[1] & 0xff);
            /*
             * byte2 byte6
             */
            // total capacity available
            int maxMemoryCapacity = (bytes[2] & 0xff) + (bytes[6] * 256);
            /*
             * byte3
             */
            // bit<4> is Whether there is a unit setting token
            boolean haveShowUnitSetting = (bytes[3] & 0x10) != 0;
            // bit<5> is the display unit
            int showUnit =  (bytes[3] & 0x20);
            /*
             * byte5
             */
            // bit<0> whether there is an angle setting flag
            boolean haveAngleSet = (bytes[5] & 0x01) != 0;
            // bit<1> whether the upload data is variable
            boolean mutableUpload = (bytes[5] & 0x02) != 0;
            // bit<2> self update flag
            boolean selfUpdate = (bytes[5] & 0x04) != 0;
            /*
             * byte7
             */
            // bit<0> is There is a backlight setting return flag
            boolean haveBackLightSetting = (bytes[7] & 0x01) != 0;
            // bit<1> is There is a clock display setting
            boolean haveClockShowSetting = (bytes[7] & 0x02) != 0;
            /*
             * byte10
             */
            // is 24hour clock
            boolean is24Hour = (bytes[10] & 0xff) == 0;
            /*
             * byte11 byte12 byte13 byte14 byte15 byte16
             */
            // device time  devicea year/month/day/hour/min/sec
            int deviceYear = (bytes[11] & 0xff);
            // Each date part is a raw unsigned byte. When formatted below, "20" is put in front of
            // the two-digit year, so 24, 3, 5 gives "2024-03-05".
            int deviceMonth = (bytes[12] & 0xff);
            int deviceDay = (bytes[13] & 0xff);
            int deviceHour = (bytes[14] & 0xff);
            int deviceMinute = (bytes[15] & 0xff);
            int deviceSecond = (bytes[16] & 0xff);
            /*
             * byte17 byte18 byte19 byte20 byte21 byte22
             */
            // System year/month/day/hour/min/sec
            int sysYear = (bytes[17] & 0xff);
            // The second clock in bytes 17 to 22 is decoded the same way and is reported as
            // deviceSysTime.
            int sysMonth = (bytes[18] & 0xff);
            int sysDay = (bytes[19] & 0xff);
            int sysHour = (bytes[20] & 0xff);
            int sysMinute = (bytes[21] & 0xff);
            int sysSecond = (bytes[22] & 0xff);
            /*
             * byte23
             */
            // test version def
            String testVersion = String.format("%c.%c.%c", (bytes[23] & 0xff), (bytes[24] & 0xff), (bytes[25] & 0xff));
            // %c prints each version byte as the character with that code. The test version goes
            // only to the log; the firmware and hardware versions are put in the JSON.
            Log.d(logTag,"--analyzeFunctionInfo--testVersion:"+testVersion);
            /*
             * byte26
             */
            // Firmware version number
            String firmwareVersion = String.format("%c.%c.%c", (bytes[26] & 0xff), (bytes[27] & 0xff), (bytes[28] & 0xff));
            /*
             * byte 29
             */
            // Hardware Version number
            String hardwareVersion = String.format("%c.%c.%c", (bytes[29] & 0xff), (bytes[30] & 0xff), (bytes[31] & 0xff));
            /*
             * byte 32
             */
            // Hardware flag  currentUser
            int currentUser = (bytes[32] & 0xff) == 1 ? 2 : 1;
            /*
             * parse device Time
             */
            String deviceTime = "20" + String.format(Locale.US, "%02d", deviceYear) + "-"
                    + String.format(Locale.US, "%02d", deviceMonth) + "-"
                    + String.format(Locale.US, "%02d", deviceDay) + " "
                    + String.format(Locale.US, "%02d", deviceHour)  + ":"
                    + String.format(Locale.US, "%02d", deviceMinute) + ":"
                    + String.format(Locale.US, "%02d", deviceSecond);
            /*
             * parse system Time
             */
            String deviceSysTime = "20" + String.format(Locale.US, "%02d", sysYear) + "-"
                    + String.format(Locale.US, "%02d", sysMonth) + "-"
                    + String.format(Locale.US, "%02d", sysDay) + " "
                    + String.format(Locale.US, "%02d", sysHour)  + ":"
                    + String.format(Locale.US, "%02d", sysMinute) + ":"
                    + String.format(Locale.US, "%02d", sysSecond);

            // If any put throws, the exception is logged and no callback fires for this response.
            JSONObject object = new JSONObject();
            try {
                object.put("upAirMeasureFlg",upAirMeasureFlg);
                object.put("armMeasureFlg",armMeasureFlg);
                object.put("haveAngleSensor",haveAngleSensor);
                object.put("haveRepeatedlyMeasure",haveRepeatedlyMeasure);
                object.put("haveOffline",haveOffline);
                object.put("haveCuffLooseFlg",haveCuffLooseFlg);
                object.put("haveHSD",haveHSD);
                object.put("haveBodyMovementFlg",haveBodyMovementFlg);
                object.put("memoryGroup",memoryGroup);
                object.put("maxMemoryCapacity",maxMemoryCapacity);
                object.put("haveShowUnitSetting",haveShowUnitSetting);
                object.put("showUnit",showUnit);
                object.put("haveAngleSet",haveAngleSet);
                object.put("mutableUpload",mutableUpload);
                object.put("selfUpdate",selfUpdate);
                object.put("haveBackLightSetting",haveBackLightSetting);
                object.put("haveClockShowSetting",haveClockShowSetting);
                object.put("deviceTime",deviceTime);
                object.put("deviceSysTime",deviceSysTime);
                object.put("is24Hour",is24Hour);
                object.put("firmwareVersion",firmwareVersion);
                object.put("hardwareVersion",hardwareVersion);
                object.put("currentUser",currentUser);
                callback.onReceive(device.getDeviceMac(), "function_info_bp",object.toString());
            } catch (JSONException e) {
                Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * Needs at least 3 bytes; byte 0 is skipped.
     */
    private void analyzeMemoryCount(byte[] bytes) {
        if (bytes == null || bytes.length < 3) {
            return;
        }
        // A 16-bit little-endian count, 0 to 65535: bytes 0x2C and 0x01 give 44 + 256 = 300.
        int memoryCount = (bytes[1] & 0xff) + (256 * (bytes[2] & 0xff));
        JSONObject object = new JSONObject();
        try {
            object.put("memoryCount",memoryCount);
            callback.onReceive(device.getDeviceMac(), "action_get_memory_count",object.toString());
        } catch (JSONException exception) {
            Log.p(logTag, Log.Level.WARN, "Exception", exception.getMessage());
        }

    }

    /**
     * Holds the record bytes of a multi-chunk transfer. It is null between transfers and is reset
     * only after the last chunk has been parsed.
     */
    private byte[] memoryDataBuffer;

    /**
     * Byte 0 of each chunk is the user id and byte 1 is a continuation flag; the record bytes
     * follow from index 2.
     */
    private void receiveMemoryData(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return;
        }
        // The record part of this chunk is appended to the bytes gathered so far, before the flag
        // is checked, so the last chunk's records are included.
        memoryDataBuffer = ByteBufferUtil.BufferMerger(memoryDataBuffer,ByteBufferUtil.bytesCutt(2,bytes.length - 1,bytes));
        // A nonzero flag asks for the next chunk for the same user. The transfer runs as a request
        // and reply chain until a chunk arrives with flag 0.
        if (bytes[1] !=  0) {
            getMemoryDataWithUserID(bytes[0] & 0xff);
        } else {
            if (memoryDataBuffer != null) {
                // The buffer is parsed only once, on the final chunk. Clearing it afterwards lets
                // the next transfer start empty.
                parseMemoryData(memoryDataBuffer);
                /*
                 * if not data -> end
                 */
                memoryDataBuffer = null;
            }
        }
    }

    private void parseMemoryData(byte[] bytes) {
        JSONArray memoryData = new JSONArray();
        int i = 0;
        // Records are 8 bytes each, and any tail shorter than 8 bytes is ignored: 20 bytes give 2
        // records and 4 bytes are left over. With no whole record, an empty memoryData array is
        // still delivered.
        int memoryCount = bytes.length / 8;
        // Per record: byte 0 holds the year in its low 7 bits and irregular in bit 7. Byte 1 holds
        // the month in its low 4 bits and the low 4 bits of the seconds in its high 4. Byte 2
        // holds the day in its low 5 bits, the seconds' upper part in bits 5 and 6 (shifted right
        // by 1, so they add 16 or 32), and isRightTime in bit 7. Byte 3 holds the hour in its low
        // 5 bits, body movement in bit 5 and cuff loose in bit 6. Byte 4 holds the minute in its
        // low 6 bits. Bytes 5 to 7 are sys and dia, each stored minus 25, then heart rate.
        // Example: a high nibble of 10 in byte 1 and bits 0x60 in byte 2 give 10 + 48 = 58
        // seconds.
        while (i < memoryCount) {
            /*
             * parse dataID time sys dia heartRate dataID[0]-dataID[7] 共8字节
             */
            // Memory data time time[0]
            int year = memoryDataBuffer[8 * i] & 0x7f;
            // warning
            boolean irregular = ((memoryDataBuffer[8 * i] & 0x80) != 0);
            // time[1] low 4 byte monthd
            int month = (memoryDataBuffer[8 * i + 1] & 0x0f);
            // time[1] high 4[2] low 2
            int second = (((memoryDataBuffer[8 * i + 1] & 0xf0) >> 4) + ((memoryDataBuffer[8 * i + 2] & 0x60) >> 1));
            // time[2] low 5
            int day = ((memoryDataBuffer[8 * i + 2] & 0x1f));
            // time[3] low 5
            int hour = ((memoryDataBuffer[8 * i + 3] & 0x1f));
            // cuffLoose
            boolean cuffLoose = ((memoryDataBuffer[8 * i + 3] & 0x40) != 0);
            // body Movement
            boolean bodyMovement = ((memoryDataBuffer[8 * i + 3] & 0x20) != 0);
            // time[4] low 6
            int minute = ((memoryDataBuffer[8 * i + 4] & 0x3f));
            // time[2] bit<7> right time flag
            boolean isRightTime = ((memoryDataBuffer[8 * i + 2] & 0x80) != 0);
            // sys   add 25
            int sys = ((memoryDataBuffer[8 * i + 5] & 0xff)+25);
            // dia add 25
            int dia = ((memoryDataBuffer[8 * i + 6] & 0xff)+25);
            // heartRate  byte[7]
            int heartRate = (memoryDataBuffer[8 * i + 7] & 0xff);
            // "20" is put in front of the year, so year 24, month 5, day 7 gives "2024-05-07".
            String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour)  + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);
            /*
             * 数据ID
             */
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(device.getDeviceMac(), sys + heartRate + dia + "",
                    ByteBufferUtil.String2TS(time)));
            // One statistics point is recorded for each parsed record. Before this, dataID was
            // made as the MD5 of the MAC, the reading string and the timestamp. The int additions
            // run before the string concatenation, so the reading string is the sum: 120 + 70 + 80
            // gives "270".
            StatisticalManager.getInstance().statisticalPoint(2, time, "KD-5811BT",device.getDeviceMac());
            JSONObject singleObj = new JSONObject();
            // If a put fails, the stack trace is printed and the partly filled object is still
            // added to the array.
            try {
                singleObj.put("time",time);
                singleObj.put("sys",sys);
                singleObj.put("dia",dia);
                singleObj.put("heartRate",heartRate);
                singleObj.put("irregular",irregular);
                singleObj.put("bodyMovement",bodyMovement);
                singleObj.put("cuffLoose",cuffLoose);
                singleObj.put("dataID",dataID);
                singleObj.put("isRightTime",isRightTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            memoryData.put(singleObj);
            i++;
        }
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("memoryData",memoryData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All records go out in one callback, wrapped as a memoryData array, under
        // action_get_memory_data.
        callback.onReceive(device.getDeviceMac(), "action_get_memory_data",dataObj.toString());
    }
}
