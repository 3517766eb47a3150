/*
 * Drives a Bluetooth LE blood-pressure meter. Each public request method builds a short frame
 * whose first byte is getDeviceId() and whose second byte is the command code, then passes it to
 * sendCommand with the matching constant. identify must run first: it stores the device, registers
 * the GATT callback and creates the protocolWrapper that sends frames and reassembles replies.
 * Notifications flow from the GATT callback into protocolWrapper, which hands each complete reply
 * to parseCallback. That callback picks a parser by command id, and the parser turns the payload
 * into JSON and reports it through commandCallback with an action string. History may arrive over
 * several packets, which collect in memoryBuffer until the device marks the last one.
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

public class Kd5811BtCommand extends AuthCommand implements CommonCommand {
    /**
     * These codes are written as byte 1 of outgoing frames, and replies are matched against them
     * in parseCallback.
     */
    public static final int COMMAND_SET_TIME = 0x23;
    public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x24;
    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;
    public static final int COMMAND_GET_HISTORY_DATA = 0x41;
    public static final int COMMAND_DELETE_HISTORY_DATA = 0x42;
    private static final String TAG = "Kd5811BtCommand";
    /**
     * Set only by identify. Every reply handler reads the MAC from it, so replies that arrive
     * before identify has run would fail.
     */
    private BleDevice bleDevice;
    private CommandCallback commandCallback;
    /**
     * Links the GATT layer to protocolWrapper. Incoming notification bytes are passed on for
     * reassembly, and each write acknowledgement lets the wrapper finish the packet it is sending.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(byte[] datas) {
            protocolWrapper.unPackageData(datas);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic character, int status) {
            protocolWrapper.packageDataFinish();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }
    };
    /**
     * Installed by identify, this only logs the timed-out command id as two hex digits and reports
     * nothing to commandCallback.
     */
    private final CommandTimeoutCallback timeoutCallback5 = new CommandTimeoutCallback() {
        @Override
        public void onCommandTimeOut(int commandId) {
            Log.i(TAG, "kd5811 onCommandTimeOut commandId：" + String.format("0x%02X", commandId));
        }
    };
    /**
     * Runs once for each reply that protocolWrapper has reassembled. completeCommand is called for
     * every id, unknown ones included, before any handler runs. Set-time and delete replies carry
     * no payload to the caller; the other known ids go to their parsers.
     */
    private final CommandParseCallback parseCallback = (commandId, command) -> {
        Log.i(TAG, "mCommandParseCallback start parse " + " commandId: " + String.format("0x%02X", commandId) + " - command data: " + ByteBufferUtil.Bytes2HexString(command));
        completeCommand(commandId);
        switch (commandId) {
            case COMMAND_SET_TIME:
                commandCallback.onReceive(bleDevice.getDeviceMac(), "action_set_time", "");
                break;
            case COMMAND_GET_FUNCTION_INFORMATION:
                analyzeFunctionInfo(command);
                break;
            case COMMAND_GET_HISTORY_COUNT:
                analyzeMemoryCount(command);
                break;
            case COMMAND_GET_HISTORY_DATA:
                receiveMemoryDataPacket(command);
                break;
            case COMMAND_DELETE_HISTORY_DATA:
                commandCallback.onReceive(bleDevice.getDeviceMac(), "action_delete_memory_data", "");
                break;
            default:
                break;
        }
    };
    /**
     * Collects history payloads across several reply packets. receiveMemoryDataPacket sets it back
     * to null after parsing, so each history download starts empty.
     */
    private byte[] memoryBuffer;

    public Kd5811BtCommand(CommandCallback callback) {
        this.commandCallback = callback;
    }

    /*******************************************************************
     * get device function information
     ********************************************************************/
    private void analyzeFunctionInfo(byte[] value) {
        // Every flag keeps its default unless the matching bit is set, so a zero byte reports all
        // features as absent.
        boolean upAirMeasureFlg = false;    // 上臂式测量
        boolean armMeasureFlg = false;      // 手腕式测量
        boolean haveAngleSensor = false;    // 手腕式测量有角度传感器
        boolean haveRepeatedlyMeasure = false;  // 手腕式测量模式下，有无要求重复测量的情况
        boolean haveOffline = false;
        boolean haveCuffLooseFlg = false;
        boolean haveHSD = false;
        boolean haveBodyMovementFlg = false;
        int memoryGroup = 0;
        int maxMemoryCapacity;  // 最大存储容量
        boolean haveShowUnitSetting = false;
        int showUnit = 0;

        boolean haveAngleSet = false;
        boolean mutableUpload = false;
        boolean selfUpdate = false;
        boolean haveBackLightSetting = false;
        boolean haveClockShowSetting = false;
        boolean is24Hour = false;

        int deviceYear;
        int deviceMonth;
        int deviceDay;
        int deviceHour;
        int deviceMinute;
        int deviceSecond;
        int sysYear;
        int sysMonth;
        int sysDay;
        int sysHour;
        int sysMinute;
        int sysSecond;

        Integer testMajor, testMinor, testPatch;
        Integer firmwareMajor, firmwareMinor, firmwarePatch;
        Integer hardwareMajor, hardwareMinor, hardwarePatch;
        int currentUser;
        // This method reads fixed offsets up to value[32], so a reply needs at least 33 bytes.
        // Only a null reply is checked; it returns without reporting anything.
        if (value == null) return;
        byte options = value[0];
        if ((options & 0x01) != 0) { // value[0] bit position 0
            upAirMeasureFlg = true;
        }
        if ((options & 0x02) != 0) { // value[0] bit position 1
            armMeasureFlg = true;
        }
        if ((options & 0x04) != 0) { // value[0] bit position 2
            haveAngleSensor = true;
        }
        if ((options & 0x08) != 0) { // value[0] bit position 3
            haveRepeatedlyMeasure = true;
        }
        if ((options & 0x10) != 0) { // value[0] bit position 4
            haveOffline = true;
        }
        if ((options & 0x20) != 0) { // value[0] bit position 5
            haveCuffLooseFlg = true;
        }
        if ((options & 0x40) != 0) { // value[0] bit position 6
            haveHSD = true;
        }
        if ((options & 0x80) != 0) { // value[0] bit position 7
            haveBodyMovementFlg = true;
        }

        // memoryGroup and the low byte of capacity are unsigned. value[6] is added as a signed
        // byte times 256, so a byte of 0x01 with value[2] = 0x2C gives 300.
        memoryGroup = (value[1]) & 0xFF;              // value[1]
        maxMemoryCapacity = (value[2]) & 0xFF;        // value[2]
        maxMemoryCapacity += (value[6]) * 256;        // value[6]

        if (((value[3]) & 0x10) != 0) {               // value[3]  bit position 4
            haveShowUnitSetting = true;
        }
        // The result is the masked bit itself, 0 or 32, not 0 or 1.
        showUnit = (value[3]) & 0x20;                 // value[3]  bit position 5

        if (((value[5]) & 0x01) != 0) {               // value[5]  bit position 0
            haveAngleSet = true;
        }
        if (((value[5]) & 0x02) != 0) {               // value[5]  bit position 1
            mutableUpload = true;
        }

        if (((value[5]) & 0x04) != 0) {               // value[5]  bit position 2
            selfUpdate = true;
        }

        if (((value[7]) & 0x01) != 0) {               // value[7]  bit position 0
            haveBackLightSetting = true;
        }
        if (((value[7]) & 0x02) != 0) {               // value[7]  bit position 1
            haveClockShowSetting = true;
        }

        // A zero byte means 24-hour display. This matches setTime, which writes 0 when is24Hour is
        // true.
        is24Hour = ((value[10]) & 0xFF) == 0;         // value[10]

        // Years are two-digit offsets; they are joined to a "20" prefix further down.
        deviceYear = ((value[11]) & 0xFF);            // value[11]
        deviceMonth = ((value[12]) & 0xFF);           // value[12]
        deviceDay = ((value[13]) & 0xFF);             // value[13]
        deviceHour = ((value[14]) & 0xFF);            // value[14]
        deviceMinute = ((value[15]) & 0xFF);          // value[15]
        deviceSecond = ((value[16]) & 0xFF);          // value[16]

        sysYear = ((value[17]) & 0xFF);               // value[17]
        sysMonth = ((value[18]) & 0xFF);              // value[18]
        sysDay = ((value[19]) & 0xFF);                // value[19]
        sysHour = ((value[20]) & 0xFF);               // value[20]
        sysMinute = ((value[21]) & 0xFF);             // value[21]
        sysSecond = ((value[22]) & 0xFF);             // value[22]

        testMajor = ((value[23]) & 0xFF);             // value[23]
        testMinor = ((value[24]) & 0xFF);             // value[24]
        testPatch = ((value[25]) & 0xFF);             // value[25]
        // %c prints each byte as the character with that code, so bytes 0x31, 0x32, 0x33 give
        // "1.2.3". This test version is only logged and is not put into the JSON.
        String testVersion = String.format("%c.%c.%c", testMajor, testMinor, testPatch);//test版本号
        Log.d(TAG, "--analyzeFunctionInfo--testVersion:" + testVersion);
        firmwareMajor = ((value[26]) & 0xFF);         // value[26]
        firmwareMinor = ((value[27]) & 0xFF);         // value[27]
        firmwarePatch = ((value[28]) & 0xFF);         // value[28]
        String firmwareVersion = String.format("%c.%c.%c", firmwareMajor, firmwareMinor, firmwarePatch);

        hardwareMajor = ((value[29]) & 0xFF);         // value[29]
        hardwareMinor = ((value[30]) & 0xFF);         // value[30]
        hardwarePatch = ((value[31]) & 0xFF);         // value[31]
        String hardwareVersion = String.format("%c.%c.%c", hardwareMajor, hardwareMinor, hardwarePatch);

        // A raw byte of 1 maps to user 2, and any other value maps to user 1.
        currentUser = ((value[32]) & 0xFF);
        if (currentUser == 1) {
            currentUser = 2;
        } else {
            currentUser = 1;
        }

        // The result is zero-padded, for example year 25, month 3, day 7, 9:05:00 becomes
        // "2025-03-07 09:05:00".
        String deviceTime = "20" + String.format(Locale.US, "%02d", deviceYear) + "-"
                + String.format(Locale.US, "%02d", deviceMonth) + "-" + String.format(Locale.US, "%02d", deviceDay) + " "
                + String.format(Locale.US, "%02d", deviceHour) + ":" + String.format(Locale.US, "%02d", deviceMinute) + ":"
                + String.format(Locale.US, "%02d", deviceSecond);

        String deviceSysTime = "20" + String.format(Locale.US, "%02d", sysYear) + "-"
                + String.format(Locale.US, "%02d", sysMonth) + "-" + String.format(Locale.US, "%02d", sysDay) + " "
                + String.format(Locale.US, "%02d", sysHour) + ":" + String.format(Locale.US, "%02d", sysMinute) + ":"
                + String.format(Locale.US, "%02d", sysSecond);

        JSONObject j = new JSONObject();
        try {
            j.put("upAirMeasureFlg", upAirMeasureFlg);
            j.put("armMeasureFlg", armMeasureFlg);
            j.put("haveAngleSensor", haveAngleSensor);
            j.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
            j.put("haveOffline", haveOffline);
            j.put("haveCuffLooseFlg", haveCuffLooseFlg);
            j.put("haveHSD", haveHSD);
            j.put("haveBodyMovementFlg", haveBodyMovementFlg);

            j.put("memoryGroup", memoryGroup);
            j.put("maxMemoryCapacity", maxMemoryCapacity);
            j.put("haveShowUnitSetting", haveShowUnitSetting);
            j.put("showUnit", showUnit);

            j.put("haveAngleSet", haveAngleSet);
            j.put("mutableUpload", mutableUpload);
            j.put("selfUpdate", selfUpdate);

            j.put("haveBackLightSetting", haveBackLightSetting);
            j.put("haveClockShowSetting", haveClockShowSetting);

            j.put("deviceTime", deviceTime);
            j.put("deviceSysTime", deviceSysTime);
            j.put("is24Hour", is24Hour);

            j.put("firmwareVersion", firmwareVersion);
            j.put("hardwareVersion", hardwareVersion);

            j.put("currentUser", currentUser);
            // Sent only if building the JSON succeeded; on a JSONException the error is logged and
            // the caller gets no callback.
            commandCallback.onReceive(bleDevice.getDeviceMac(), "function_info_bp", j.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }

    }

    /**
     * The count is a little-endian 16-bit value at bytes 1 and 2, unsigned. For example, 0x2C then
     * 0x01 gives 44 + 256 = 300. Byte 0 is not read.
     */
    private void analyzeMemoryCount(byte[] value) {
        int memoryCount;
        memoryCount = (value[1]) & 0xFF;
        memoryCount += ((value[2]) & 0xFF) * 256;

        JSONObject j = new JSONObject();
        try {
            j.put("memoryCount", memoryCount);
            commandCallback.onReceive(bleDevice.getDeviceMac(), "action_get_memory_count", j.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Handles one history packet. The payload from offset 2 onward is appended to memoryBuffer.
     * Byte 1 set to zero marks the last packet, which triggers parsing. Any other value there asks
     * for the next packet, using byte 0 as the user index. This chain continues until the device
     * sends a zero in byte 1.
     */
    private void receiveMemoryDataPacket(byte[] value) {
        byte[] memorys;
        memorys = ByteBufferUtil.bytesCutt(2, (value.length - 1), value);
        memoryBuffer = ByteBufferUtil.BufferMerger(memoryBuffer, memorys);

        if (value[1] == 0) {
            // If memoryBuffer is still null at the last packet, nothing is reported.
            if (memoryBuffer != null) {
                analyzeMemoryData(memoryBuffer);
                memoryBuffer = null;
            }
        } else {
            int userIndex = ((value[0]) & 0xFF);
            getMemoryDataWithUserID(userIndex);
        }
    }

    /**
     * Splits the buffer into 8-byte records. Integer division drops any trailing partial record,
     * so 20 bytes give 2 records. Every record is reported, in order, inside one "memoryData"
     * array.
     */
    private void analyzeMemoryData(byte[] data) {
        int memoryLength = 8;       // 一条数据长度为8字节
        int memoryCount = data.length / memoryLength;
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int seconds;
        String timeStamp = "";
        int sys;
        int dia;
        int heartRate;
        String dataID;
        boolean rightTime;
        boolean bodyMovement;
        boolean cuffLoose;
        boolean irregular;

        JSONArray memoryArray = new JSONArray();

        for (int i = 0; i < memoryCount; i++) {
            // Byte 0 packs the year in bits 0-6 and the irregular-heartbeat flag in bit 7.
            year = (memoryBuffer[i * memoryLength]) & 0x7F;                     //第一字节后7位
            month = ((memoryBuffer[(i * memoryLength) + 1] & 0x0F));            // 第二字节字节前4位
            day = ((memoryBuffer[(i * memoryLength) + 2]) & 0x1F);              //第三字节后5位
            hour = ((memoryBuffer[(i * memoryLength) + 3]) & 0x1F);
            minute = ((memoryBuffer[(i * memoryLength) + 4]) & 0x3F);
            // Seconds are split across two bytes. The high nibble of byte 1 gives 0-15, and bits
            // 5-6 of byte 2 are shifted right by one to add 16 or 32. For example, byte 1 = 0xA3
            // gives month 3 plus 10, and byte 2 = 0x4F gives day 15 plus 32, so seconds is 42.
            seconds = ((memoryBuffer[(i * memoryLength) + 1] & 0xF0) >> 4) + (((memoryBuffer[(i * memoryLength) + 2]) & 0x60) >> 1);

            timeStamp = "20" + String.format(Locale.US, "%02d", year) + "-" + String.format(Locale.US, "%02d", month) + "-" + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute) + ":" + String.format(Locale.US, "%02d", seconds);
            sys = memoryBuffer[(i * memoryLength) + 5] & 0xFF;
            dia = memoryBuffer[(i * memoryLength) + 6] & 0xFF;
            // Stored pressures are offset by 25, so a stored systolic byte of 95 is reported as
            // 120.
            sys += 25;
            dia += 25;
            heartRate = memoryBuffer[(i * memoryLength) + 7] & 0xFF;

            // Byte 2 bit 7 carries the time-valid flag. Byte 3 carries body movement in bit 5 and
            // a loose cuff in bit 6, next to the hour in bits 0-4.
            rightTime = (memoryBuffer[(i * memoryLength) + 2] & 0x80) != 0;
            bodyMovement = (memoryBuffer[(i * memoryLength) + 3] & 0x20) != 0;
            cuffLoose = (memoryBuffer[(i * memoryLength) + 3] & 0x40) != 0;
            irregular = (memoryBuffer[(i * memoryLength)] & 0x80) != 0;       //不规则心跳

            // The record id is an MD5 over the device MAC, the decimal sum of sys, heart rate and
            // dia, and the timestamp as converted by String2TS. Records with the same MAC, sum and
            // time therefore share an id.
            dataID = MD5.md5String(ByteBufferUtil.getBPDataID(bleDevice.getDeviceMac(), (sys + heartRate + dia) + "", ByteBufferUtil.String2TS(timeStamp)));

            // 用户使用码数据统计
            StatisticalManager.getInstance().statisticalPoint(2, timeStamp, "KD-5811BT", bleDevice.getDeviceMac());
            JSONObject j = new JSONObject();

            try {
                j.put("time", timeStamp);
                j.put("sys", sys);
                j.put("dia", dia);
                j.put("heartRate", heartRate);
                j.put("irregular", irregular);
                j.put("bodyMovement", bodyMovement);
                j.put("cuffLoose", cuffLoose);
                j.put("dataID", dataID);
                j.put("isRightTime", rightTime);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            memoryArray.put(j);
        }
        JSONObject memoryJObj = new JSONObject();
        try {
            memoryJObj.put("memoryData", memoryArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commandCallback.onReceive(bleDevice.getDeviceMac(), "action_get_memory_data", memoryJObj.toString());
    }

    @Override
    public byte[] getDeviceKey() {
        return new byte[]{
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
        };
    }

    @Override
    public byte getDeviceId() {
        return (byte) 0xA1;
    }

    /**
     * Must be called before any command method, because it sets bleDevice, registers gattCallback
     * and creates the protocolWrapper that sends frames. The wrapper is built with parseCallback,
     * so replies are routed back into this class.
     */
    public void identify(BleDevice device) {
        this.bleDevice = device;
        device.addBleGattCallback(this.gattCallback);
        this.protocolWrapper = new ProtocolWrapper(device, 20, parseCallback, false);
        this.setTimeoutCallback(timeoutCallback5);
    }

    /**
     * 设置血压计时间
     */
    public void setTime(boolean is24Hour) {
        Log.p(TAG, Log.Level.INFO, "setTime");
        // Uses the current local time in the default time zone, so the meter gets wall-clock time
        // rather than UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getDefault());
        int year = c.get(Calendar.YEAR);
        // Years before 2000 are sent as 0; otherwise the two-digit offset is sent, for example
        // 2025 becomes 25.
        int yearOffset = year < 2000 ? 0 : year - 2000;
        // Calendar.MONTH counts from zero, so one is added to send January as 1.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        int seconds = c.get(Calendar.SECOND);
        Log.d(TAG, "setTime year:" + yearOffset + ", month:" + month + ", day:" + day + ", hour:" + hour + ", min:" + minutes + ", sed:" + seconds + ", is24Hour:" + is24Hour);
        byte[] setTimeCommand = new byte[9];
        setTimeCommand[0] = getDeviceId();
        setTimeCommand[1] = (byte) 0x23;
        setTimeCommand[2] = (byte) (yearOffset & 0xFF);
        setTimeCommand[3] = (byte) (month & 0xFF);
        setTimeCommand[4] = (byte) (day & 0xFF);
        setTimeCommand[5] = (byte) (hour & 0xFF);
        setTimeCommand[6] = (byte) (minutes & 0xFF);
        setTimeCommand[7] = (byte) (seconds & 0xFF);
        // 0 selects 24-hour display and 1 selects 12-hour, the same encoding that
        // analyzeFunctionInfo reads back from value[10].
        setTimeCommand[8] = (byte) (is24Hour ? 0 : 1);
        sendCommand(setTimeCommand, COMMAND_SET_TIME);
    }

    /**
     * 获取功能信息
     */
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation");

        // A two-byte frame with no argument. The reply is decoded by analyzeFunctionInfo and
        // reported as "function_info_bp".
        byte[] getFunctionInfocmd = new byte[2];
        getFunctionInfocmd[0] = getDeviceId();
        getFunctionInfocmd[1] = (byte) 0x24;

        sendCommand(getFunctionInfocmd, COMMAND_GET_FUNCTION_INFORMATION);
    }

    /**
     * 获取历史数据条数
     */
    public void getMemoryCountWithUserID(int userId) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", userId);
        byte[] getHistoryCountWithUserIDCmd = new byte[3];
        getHistoryCountWithUserIDCmd[0] = getDeviceId();
        getHistoryCountWithUserIDCmd[1] = (byte) 0x40;
        // The user id is cut to its low byte, so only values 0-255 arrive intact.
        getHistoryCountWithUserIDCmd[2] = (byte) userId;
        sendCommand(getHistoryCountWithUserIDCmd, COMMAND_GET_HISTORY_COUNT);

    }

    /**
     * 获取历史数据
     */
    public void getMemoryDataWithUserID(int userId) {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID", userId);
        byte[] getHistoryDataWithUserIDCmd = new byte[3];
        getHistoryDataWithUserIDCmd[0] = getDeviceId();
        getHistoryDataWithUserIDCmd[1] = (byte) 0x41;
        getHistoryDataWithUserIDCmd[2] = (byte) userId;
        // This starts the paged download that receiveMemoryDataPacket keeps going. Each non-final
        // reply calls this method again with the user index echoed in the reply.
        sendCommand(getHistoryDataWithUserIDCmd, COMMAND_GET_HISTORY_DATA);

    }

    /**
     * 删除历史数据
     */
    public void deleteMemoryData(int userId) {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        byte[] deleteHistoryDataCmd = new byte[3];
        deleteHistoryDataCmd[0] = getDeviceId();
        deleteHistoryDataCmd[1] = (byte) 0x42;
        deleteHistoryDataCmd[2] = (byte) userId;
        // The device's reply is reported as "action_delete_memory_data" with an empty payload.
        sendCommand(deleteHistoryDataCmd, COMMAND_DELETE_HISTORY_DATA);

    }
}
