/*
 * Drives a Bluetooth LE blood-pressure monitor. It builds short command frames, sends them through
 * a ProtocolWrapper, and turns the device's replies into JSON strings. Each result goes to a
 * CommandCallback together with the device MAC and an action name. identify must run first,
 * because it stores the BleDevice, hooks the GATT callback and creates mBaseProtocol, which every
 * send and every callback uses. Notifications travel from the GATT callback into the wrapper, and
 * from there into mCommandParseCallback, whose switch picks a parser per command id. History may
 * arrive over several pages, which are gathered in offlineData until the device marks the last
 * one.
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
 * @ClassName:  Kd5811BtCommand
 * @Description:kd5811bp的协议文件
 */
public class Kd5811BtCommand extends AuthCommand implements CommonCommand {

    private static final String TAG = Kd5811BtCommand.class.getSimpleName();

    /** 设置系统时间 */
    public static final int COMMAND_SET_TIME = 0x23;
    /** 获取工作记录参数 */
    public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x24;
    /** 获取统计信息 */
    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;
    /** 获取历史数据 */
    public static final int COMMAND_GET_HISTORY_DATA = 0x41;
    /** 删除历史记录 */
    public static final int COMMAND_DELETE_HISTORY_DATA = 0x42;


    /**
     * Set by identify and null until then; its MAC labels every result passed to mCommandCallback.
     */
    private BleDevice mBleDevice;

    /** 命令回调 */
    private CommandCallback mCommandCallback;

    @Override
    public byte[] getDeviceKey() {
        return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00};
    }

    /**
     * Written as byte 0 of every frame this class builds, ahead of the command id.
     */
    @Override
    public byte getDeviceId() {
        return (byte) 0xA1;
    }

    /**
     * Private, so instances are made only through the constructor that takes a callback; the
     * parsers call mCommandCallback without a null check.
     */
    private Kd5811BtCommand() {

    }

    public Kd5811BtCommand(CommandCallback commandCallback) {
        this.mCommandCallback = commandCallback;
    }

    /**
     * 需要进行初始化操作  device需要存储到本地变量
     *
     * @param device 蓝牙device
     */
    public void identify(BleDevice device) {
        // Must run before any command is sent or any reply arrives, since mBaseProtocol and
        // mBleDevice are unset until here.
        mBleDevice = device;
        mBleDevice.addBleGattCallback(mGattCallback);
        // mBaseProtocol is inherited from AuthCommand; the wrapper is given mCommandParseCallback,
        // so parsed replies come back to this class.
        this.mBaseProtocol = new ProtocolWrapper(device, 20, mCommandParseCallback, false);
        registerCommandTimeoutCallback(mCommandTimeoutCallback);
    }

    /**
     * Ble gatt 订阅的消息回调
     */
    private final BleGattCallback mGattCallback = new BleGattCallback() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // A finished characteristic write is reported to the wrapper so it can go on with its
            // sending.
            mBaseProtocol.packageDataFinish();
        }

        @Override
        public void onCharacteristicChanged(byte[] value) {
            // Raw notification bytes go to the wrapper, which was built with mCommandParseCallback
            // and hands that callback the command id and payload.
            mBaseProtocol.unPackageData(value );
        }

    };

    /** 命令超时的回调 */
    private final CommandTimeoutCallback mCommandTimeoutCallback = new CommandTimeoutCallback() {
        @Override
        public void onCommandTimeOut(int commandId) {
            // No retry and no user callback: a timed-out command is only logged as a two-digit hex
            // id.
            Log.i(TAG, "kd5811 onCommandTimeOut commandId：" + String.format("0x%02X", commandId));
        }
    };

    // *************************************** 上发指令 start ***************************************

    /**
     * 设置系统时间
     * @param is24Hour 是否为24小时制
     */
    public void setTime(boolean is24Hour) {
        Log.p(TAG, Log.Level.INFO, "setTime");
        // Frame layout is device id, command id, six date-time bytes, then the clock format, nine
        // bytes in all.
        byte[] command = new byte[9];
        final byte commandId = (byte) COMMAND_SET_TIME;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        // The year is sent as an offset from 2000 and floored at 0, so a year 20xx gives xx and
        // any year before 2000 gives 0.
        int year = calendar.get(Calendar.YEAR) < 2000 ? 0 : calendar.get(Calendar.YEAR) - 2000;
        // Calendar months are zero-based, so one is added to send 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sed = calendar.get(Calendar.SECOND);

        Log.d(TAG, "setTime year:" + year +
                    ", month:" + month +
                    ", day:" + day +
                    ", hour:" + hour +
                    ", min:" + min +
                    ", sed:" + sed +
                    ", is24Hour:" + is24Hour);

        command[0] = getDeviceId(); // cmd
        command[1] = commandId; //
        command[2] = (byte) year;
        command[3] = (byte) month;
        command[4] = (byte) day;
        command[5] = (byte) hour;
        command[6] = (byte) min;
        command[7] = (byte) sed;
        // 0 marks 24-hour display and 1 marks 12-hour, the reverse of the boolean's truth value.
        command[8] = (byte) (is24Hour ? 0 : 1); // 12or24

        execute(command, COMMAND_SET_TIME);
    }

    /**
     * 获取工作记录参数
     */
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation");
        byte[] command = new byte[2];
        final byte commandId = (byte) COMMAND_GET_FUNCTION_INFORMATION;

        command[0] = getDeviceId(); // cmd
        command[1] = commandId; //

        execute(command, COMMAND_GET_FUNCTION_INFORMATION);
    }

    /**
     * 获取统计信息
     * @param userId 0x01: A 用户; 0x02: B 用户
     */
    public void getMemoryCountWithUserID(int userId) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", userId);
        byte[] command = new byte[3];
        final byte commandId = (byte) COMMAND_GET_HISTORY_COUNT;
        command[0] = getDeviceId(); // cmd
        command[1] = commandId; //
        command[2] = (byte) userId; // 0x01 A用户; 0x02 B用户

        execute(command, COMMAND_GET_HISTORY_COUNT);
    }

    /**
     * 获取历史数据
     * @param userId 0x01: A 用户; 0x02: B 用户
     */
    public void getMemoryDataWithUserID(int userId) {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID", userId);
        // Clearing the buffer first keeps pages from an earlier, unfinished download out of this
        // one.
        offlineData = null;
        requestMemoryPage(userId);
    }

    /**
     * Sends a single page request; analyzeMemoryData calls it again for each further page, so one
     * public call can lead to several requests.
     */
    private void requestMemoryPage(int userId) {
        byte[] command = new byte[3];
        final byte commandId = (byte) COMMAND_GET_HISTORY_DATA;

        command[0] = getDeviceId(); // cmd
        command[1] = commandId; //
        command[2] = (byte) userId; // 0x01 A用户; 0x02 B用户

        execute(command, COMMAND_GET_HISTORY_DATA);
    }

    /**
     * 删除历史记录
     * @param userId 0x01: A 用户; 0x02: B 用户
     */
    public void deleteMemoryData(int userId) {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        byte[] command = new byte[3];
        final byte commandId = (byte) COMMAND_DELETE_HISTORY_DATA;

        command[0] = getDeviceId(); // cmd
        command[1] = commandId; //
        command[2] = (byte) userId; // 0x01 A用户; 0x02 B用户

        execute(command, COMMAND_DELETE_HISTORY_DATA);
    }

    /**
     * 向设备回复指令
     */
    private void reply(int cmdId) {
        // Two-byte frame passed straight to mBaseProtocol.packageData instead of execute, so no
        // command id is registered with execute for it.
        byte[] buffer = new byte[2];
        buffer[0] = getDeviceId(); // cmd
        buffer[1] = (byte) cmdId; //
        mBaseProtocol.packageData(buffer);
    }

    // *************************************** 上发指令 end ***************************************


    // *************************************** 返回指令 start ***************************************

    /**
     * kd5811bt 的指令回调
     */
    private final CommandParseCallback mCommandParseCallback = (commandId, command) -> {
        Log.i(TAG, "mCommandParseCallback start parse " + " commandId: " +  String.format("0x%02X", commandId) + " - command data: " + ByteBufferUtil.Bytes2HexString(command));

        // checkCommandId runs for every reply before dispatch, including ids the switch then
        // ignores.
        checkCommandId(commandId);
        switch (commandId) {
            // 设置系统时间
            case COMMAND_SET_TIME:
                // Set-time and delete replies are not parsed; the action name alone reports the
                // result, with an empty payload.
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_set_time", "");
                break;
            // 获取工作记录参数
            case COMMAND_GET_FUNCTION_INFORMATION:
                analyzeFunctionInfo(command);
                break;
            // 获取统计信息
            case COMMAND_GET_HISTORY_COUNT:
                analyzeMemoryCount(command);
                break;
            // 获取历史数据
            case COMMAND_GET_HISTORY_DATA:
                analyzeMemoryData(command);
                break;
            // 删除历史记录
            case COMMAND_DELETE_HISTORY_DATA:
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_delete_memory_data", "");
                break;
            // Unknown ids get no callback.
            default:
                break;
        }
    };

    /**
     * 获取工作记录参数
     */
    private void analyzeFunctionInfo(byte[] returnData) {
        // The parser reads up to index 32, so a reply of 32 bytes or fewer is ignored and no
        // callback fires.
        if (returnData != null && returnData.length > 32) {
            // Byte 0 is a bit field of capability flags, one per bit from 0x01 up to 0x80.
            boolean upAirMeasureFlg = ((returnData[0] & 0x01) != 0);
            boolean armMeasureFlg = ((returnData[0] & 0x02) != 0);
            boolean haveAngleSensor = ((returnData[0] & 0x04) != 0);
            boolean haveRepeatedlyMeasure = ((returnData[0] & 0x08) != 0);
            boolean haveOffline = ((returnData[0] & 0x10) != 0);
            boolean haveCuffFit = ((returnData[0] & 0x20) != 0);
            boolean haveHSD = ((returnData[0] & 0x40) != 0);
            boolean haveBodyMovement = ((returnData[0] & 0x80) != 0);
            int memoryGroup = returnData[1] & 0xFF;

            int maxMemoryCapacity = returnData[2] & 0xFF;
            // Byte 6 supplies the high byte of the capacity; e.g. byte 2 = 0x2C and byte 6 = 0x01
            // give 44 + 256 = 300.
            maxMemoryCapacity += (returnData[6] * 0x100);
            boolean haveShowUnitSetting = ((returnData[3] & 0x10) != 0);
            // showUnit keeps the masked bit itself, so it is 0 or 32 rather than 0 or 1.
            int showUnit = returnData[3] & 0x20;

            boolean haveAngleSet = ((returnData[5] & 0x01) != 0);
            boolean multiUploadFlg = ((returnData[5] & 0x02) != 0);
            boolean selfUpdateFlg = ((returnData[5] & 0x04) != 0);

            boolean haveBackLightSetting = (returnData[7] & 0x01) != 0;
            boolean haveClockShowSetting = (returnData[7] & 0x02) != 0;

            // A zero in byte 10 means 24-hour mode, matching the 0 that setTime sends for 24-hour.
            boolean is24Hour = (returnData[10] & 0xff) == 0;

            // Bytes 11-16 and 17-22 hold two separate date-times, each year stored as an offset
            // from 2000, which is why the strings below get a literal "20" prefix.
            int deviceYear = returnData[11] & 0xFF;
            int deviceMonth = returnData[12] & 0xFF;
            int deviceDay = returnData[13] & 0xFF;
            int deviceHour = returnData[14] & 0xFF;
            int deviceMinute = returnData[15] & 0xFF;
            int deviceSecond = returnData[16] & 0xFF;

            int deviceSysYear = returnData[17] & 0xFF;
            int deviceSysMonth = returnData[18] & 0xFF;
            int deviceSysDay = returnData[19] & 0xFF;
            int deviceSysHour = returnData[20] & 0xFF;
            int deviceSysMinute = returnData[21] & 0xFF;
            int deviceSysSecond = returnData[22] & 0xFF;

            // Each version is three bytes formatted with %c, so every byte prints as a character;
            // e.g. bytes '1', '0', '2' give "1.0.2". The test version is only logged.
            String testVersion = String.format("%c.%c.%c", (returnData[23] & 0xFF), (returnData[24] & 0xFF), (returnData[25] & 0xFF));
            Log.d(TAG,"--analyzeFunctionInfo--testVersion:"+testVersion);
            String strFwVer = String.format("%c.%c.%c", (returnData[26] & 0xFF), (returnData[27] & 0xFF), (returnData[28] & 0xFF));
            String strHwVer = String.format("%c.%c.%c", (returnData[29] & 0xFF), (returnData[30] & 0xFF), (returnData[31] & 0xFF));

            int currentUser = returnData[32] & 0xFF;
            // The device value 0x01 maps to user 2, and every other value maps to user 1.
            if (currentUser == 0x01) {
                currentUser = 2;
            } else {
                currentUser = 1;
            }

            String deviceTime = "20" + String.format(Locale.US, "%02d", deviceYear) + "-" + String.format(Locale.US, "%02d", deviceMonth) + "-" + String.format(Locale.US, "%02d", deviceDay)
                    + " " + String.format(Locale.US, "%02d", deviceHour) + ":" + String.format(Locale.US, "%02d", deviceMinute) + ":" + String.format(Locale.US, "%02d", deviceSecond);

            String deviceSysTime = "20" + String.format(Locale.US, "%02d", deviceSysYear) + "-" + String.format(Locale.US, "%02d", deviceSysMonth) + "-" + String.format(Locale.US, "%02d", deviceSysDay)
                    + " " + String.format(Locale.US, "%02d", deviceSysHour) + ":" + String.format(Locale.US, "%02d", deviceSysMinute) + ":" + String.format(Locale.US, "%02d", deviceSysSecond);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jsonObject.put("armMeasureFlg", armMeasureFlg);
                jsonObject.put("haveAngleSensor", haveAngleSensor);
                jsonObject.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                jsonObject.put("haveOffline", haveOffline);
                jsonObject.put("haveCuffLooseFlg", haveCuffFit);
                jsonObject.put("haveHSD", haveHSD);
                jsonObject.put("haveBodyMovementFlg", haveBodyMovement);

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
                jsonObject.put("deviceSysTime", deviceSysTime);
                jsonObject.put("is24Hour", is24Hour);

                jsonObject.put("firmwareVersion", strFwVer);
                jsonObject.put("hardwareVersion", strHwVer);
                jsonObject.put("currentUser", currentUser);

                // Sent only when every put succeeds; on a JSONException the error is logged and no
                // callback fires.
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * 获取统计信息
     */
    private void analyzeMemoryCount(byte[] returnData) {
        if (returnData == null || returnData.length < 3) {
            return;
        }
        // Byte 0 is not used; bytes 1 and 2 form a little-endian count, e.g. 0x05 and 0x02 give 5
        // + 512 = 517.
        int count = (returnData[1] & 0xFF) + (returnData[2] & 0xFF) * 256;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryCount", count);

            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_count", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Collects history payloads across pages; it is reset by getMemoryDataWithUserID and after
     * each finished decode.
     */
    private byte[] offlineData;

    /**
     * 获取历史数据
     */
    private void analyzeMemoryData(byte[] returnData) {
        if (returnData == null || returnData.length < 2) {
            return;
        }
        // The slice starting at index 2 is appended, since bytes 0 and 1 are read separately below
        // as page information.
        offlineData = ByteBufferUtil.BufferMerger(offlineData, ByteBufferUtil.bytesCutt(2, (returnData.length - 1), returnData));
        // A zero in byte 1 ends the transfer: the gathered records are decoded and the buffer is
        // cleared. Any other value asks for another page.
        if (returnData[1] == 0) {
            if (offlineData != null) {
                convertOffline(offlineData);
                offlineData = null;
            }
        }else{
            // Byte 0 of the reply is sent back as the user id of the next page request.
            requestMemoryPage((returnData[0] & 0xFF));
        }
    }

    private void convertOffline(byte[] subApduData) {
        // Each record is 8 bytes; trailing bytes short of a full record are dropped by the integer
        // division, e.g. 20 bytes give 2 records.
        int preDataLen = 8;
        JSONArray dataArray = new JSONArray();
        int dataNum = subApduData.length / preDataLen;
        for (int i = 0; i < dataNum; i++) {
            String time;
            int sys;
            int dia;
            int heartRate;
            boolean timeCalibration;
            boolean irregular;
            boolean bodyMovement;
            boolean cuffFit;

            // Bit 7 of byte 0 is the irregular flag, so only the low 7 bits form the year.
            int year = offlineData[i * preDataLen] & 0x7F;
            int month = offlineData[i * preDataLen + 1] & 0x0F;
            int date = offlineData[i * preDataLen + 2] & 0x1F;
            int hour = offlineData[i * preDataLen + 3] & 0x1F;
            int min = offlineData[i * preDataLen + 4] & 0x3F;
            // Seconds are split across two bytes: the high nibble of byte 1 gives bits 0-3, and
            // bits 5-6 of byte 2, shifted right by one, add 16 and 32. E.g. byte 1 = 0x53 and byte
            // 2 = 0x2A give month 3, date 10 and seconds 5 + 16 = 21.
            int sed = ((offlineData[i * preDataLen + 1] & 0xF0) >> 4)
                    + ((offlineData[i * preDataLen + 2] & 0x60) >> 1);

            time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", date) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", min) + ":"
                    + String.format(Locale.US, "%02d", sed);
            // Pressures are stored minus 25, so a raw 95 becomes 120; heart rate is stored as is.
            sys = (offlineData[i * preDataLen + 5] & 0xFF) + 25;
            dia = (offlineData[i * preDataLen + 6] & 0xFF) + 25;
            heartRate = offlineData[i * preDataLen + 7] & 0xFF;
            // The remaining flags share bytes with the date fields: bit 7 of byte 2, bits 5 and 6
            // of byte 3, and bit 7 of byte 0.
            timeCalibration = (offlineData[i * preDataLen + 2] & 0x80) != 0;
            bodyMovement = (offlineData[i * preDataLen + 3] & 0x20) != 0;// 获取体运动信息
            cuffFit = (offlineData[i * preDataLen + 3] & 0x40) != 0;// 获取袖带运动信息
            irregular = (offlineData[i * preDataLen] & 0x80) != 0;

            // Java adds the three ints before the string concatenation, so 120, 70 and 80
            // contribute "270". The MAC and the time, converted to a timestamp, are combined with
            // that string and then hashed with MD5.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mBleDevice.getDeviceMac(),
                    sys + heartRate + dia + "", ByteBufferUtil.String2TS(time)));

            // 弱打点
            StatisticalManager.getInstance().statisticalPoint(
                    2,
                    time,
                    "KD-5811BT",
                    mBleDevice.getDeviceMac());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("time", time);
                jsonObject.put("sys", sys);
                jsonObject.put("dia", dia);
                jsonObject.put("heartRate", heartRate);
                jsonObject.put("irregular", irregular);
                jsonObject.put("bodyMovement", bodyMovement);
                jsonObject.put("cuffLoose", cuffFit);
                jsonObject.put("dataID", dataID);
                jsonObject.put("isRightTime", timeCalibration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataArray.put(jsonObject);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryData", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback fires even when no full record was found, and then carries an empty
        // memoryData array.
        mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                "action_get_memory_data",
                jsonObject.toString());
    }

    /**
     * 计算从index开始连续非零字节的个数，最多计到16
     *
     * @param src   需要计算的字节数组
     * @param index 开始计算的位置
     * @return 连续非零字节的个数
     */
    private int getLength(byte[] src, int index) {
        // Counts nonzero bytes from index until a zero byte or the end of the array, stopping once
        // the count reaches 16; e.g. from index 0 in {1, 2, 0, 3} it returns 2.
        int count = 0;
        for (int i = index; i < src.length; i++) {
            if (src[i] != 0) {
                count++;
                if (count > 15) {
                    break;
                }
            } else {
                break;
            }
        }
        return count;
    }

    // *************************************** 返回指令 end ***************************************


}
