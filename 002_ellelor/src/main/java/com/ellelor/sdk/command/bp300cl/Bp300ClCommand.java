/*
 * Drives a blood pressure monitor over BLE. It authenticates, sends short command frames and turns
 * the device's replies into JSON strings that go to the CommandCallback, keyed by the device MAC.
 * identify must run first: it stores the BleDevice, routes GATT notifications into a
 * ProtocolWrapper and sends the auth packet. Each reply reaches mCommandParseCallback, which
 * dispatches on the command ID: 251 triggers deciphering, 253 or 254 ends authentication, and the
 * other IDs go to the parse helpers. History download is paged: analyzeMemoryData appends each
 * page to the shared memoryBuffer and re-requests until the device marks the last page, then
 * parseMemoryData emits all records.
 */
package com.ellelor.sdk.command.bp300cl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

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

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bp300ClCommand extends AuthCommand implements CommonCommand {
    private static final String TAG = "Bp300ClCommand";
    public static final int COMMAND_GET_IDPS = 0x00C0;
    public static final int COMMAND_GET_BATTERY = 0x0020;
    public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x0021;
    public static final int COMMAND_GET_HISTORY_COUNT = 0x0040;
    public static final int COMMAND_GET_HISTORY_DATA_FINISH = 0x0047;
    public static final int COMMAND_GET_HISTORY_DATA = 0x004B;
    public static final int COMMAND_GET_LATEST_HISTORY_DATA = 0x004C;
    /**
     * Smallest record length accepted, because each record's fields run up to byte 11. A 12-byte
     * record holds six time bytes, two pressure bytes, heart rate, one unread byte, a flag byte
     * and a measure byte.
     */
    private static final int MEMORY_RECORD_MIN_LENGTH = 12;

    /**
     * Accumulates the payloads of successive COMMAND_GET_HISTORY_DATA pages. It is null between
     * downloads and is reset after the last page is parsed.
     */
    private byte[] memoryBuffer;
    /**
     * Set by identify. Every reply handler reads its MAC, so no command should be sent before
     * identify has run.
     */
    private BleDevice bleDevice;
    /**
     * Receives every parsed result as a device MAC, an action name and a JSON string or empty
     * string.
     */
    private CommandCallback callback;

    @Override
    public byte[] getDeviceKey() {
        return new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    @Override
    public byte getDeviceId() {
        // This ID byte starts every command frame built below and is also passed to the auth
        // packet builder and to deciphering.
        return -95;
    }

    /**
     * 命令回调，用于广播应用层信息
     */
    public Bp300ClCommand(CommandCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * 连接成功，设置协议包装器
     */
    public void identify(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
        // Registered before anything is sent so that notifications carrying replies reach
        // protocolWrapper. gattCallback dereferences the wrapper, which is assigned on the next
        // line, before the first packet goes out.
        bleDevice.addBleGattCallback(gattCallback);
        protocolWrapper = new ProtocolWrapper(bleDevice, 20, mCommandParseCallback, false);
        setTimeoutCallback(mCommandTimeoutCallback);
        // Authentication starts here. The reply is expected under ID 251, which the parse callback
        // hands to deciphering.
        byte[] packet = buildAuthPacket(getDeviceId());
        sendCommand(packet, 251);
    }

    /**
     * Transforms the device's challenge with the device ID and key through AuthCommand, then sends
     * the result and expects 253 or 254. The parse callback treats 253 as success and 254 as
     * failure.
     */
    public void deciphering(byte[] data) {
        data = super.deciphering(data, getDeviceId(), getDeviceKey());
        sendCommand(data, 253, 254);
    }

    /**
     * 获取设备的基本信息
     */
    public void getIdps() {
        // IDPS takes no parameters, so the frame is only the device ID and the low byte of the
        // command code.
        byte[] getIdps = {getDeviceId(), (byte) COMMAND_GET_IDPS};
        sendCommand(getIdps, COMMAND_GET_IDPS);
    }

    /**
     * 获取电池电量
     */
    public void getBattery() {
        // Three zero parameter bytes follow the command byte. The reply's first two bytes carry
        // the level and the status.
        byte[] getBattery = {getDeviceId(), (byte) COMMAND_GET_BATTERY, 0, 0, 0};
        sendCommand(getBattery, COMMAND_GET_BATTERY);
    }

    /**
     * 获取设备信息
     */
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        // The device takes a two-digit year, so 2024 becomes 24, and any year before 2000 is sent
        // as 0.
        int year = calendar.get(Calendar.YEAR) < 2000 ? 0 : calendar.get(Calendar.YEAR) - 2000;
        // Calendar months are zero-based, so 1 is added: March, reported as 2, is sent as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Frame layout is the ID and the command, then year, month, day, hour, minute and second
        // of the phone's local time, one byte each.
        byte[] cmd = new byte[8];
        cmd[0] = getDeviceId();
        cmd[1] = (byte) COMMAND_GET_FUNCTION_INFORMATION;
        cmd[2] = (byte) year;
        cmd[3] = (byte) month;
        cmd[4] = (byte) day;
        cmd[5] = (byte) hour;
        cmd[6] = (byte) minute;
        cmd[7] = (byte) second;
        sendCommand(cmd, COMMAND_GET_FUNCTION_INFORMATION);
    }

    /**
     * 获取最新的记忆数据
     */
    public void getLatestMemoryData() {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID");
        // All three parameter bytes are zero. The reply is handled in the
        // COMMAND_GET_LATEST_HISTORY_DATA branch of the parse callback.
        byte[] cmd = new byte[5];
        cmd[0] = getDeviceId();
        cmd[1] = (byte) COMMAND_GET_LATEST_HISTORY_DATA;
        cmd[2] = (byte) 0;
        cmd[3] = (byte) 0;
        cmd[4] = (byte) 0;
        sendCommand(cmd, COMMAND_GET_LATEST_HISTORY_DATA);
    }

    /**
     * 获取历史数量
     */
    public void getMemoryCountWithUserID(int userID) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", userID);
        byte[] cmd = new byte[5];
        cmd[0] = getDeviceId();
        cmd[1] = (byte) COMMAND_GET_HISTORY_COUNT;
        // Only the low byte of userID is sent, so IDs above 255 wrap: 257 becomes 1.
        cmd[2] = (byte) userID;
        cmd[3] = (byte) (0);
        cmd[4] = (byte) (0);

        sendCommand(cmd, COMMAND_GET_HISTORY_COUNT);
    }

    /**
     * 获取历史数据
     */
    public void getMemoryData(int userID) {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID");
        // Requests one page of history. analyzeMemoryData calls this again, with the user ID from
        // the reply, while the device reports more pages.
        byte[] getHistoryDataByteArray = {getDeviceId(), (byte) COMMAND_GET_HISTORY_DATA, (byte) userID, (byte) 0, (byte) 0};

        sendCommand(getHistoryDataByteArray, COMMAND_GET_HISTORY_DATA);
    }

    /**
     * 完成数据读取
     */
    public void finishGetMemoryData(int userID) {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        // Sent after the pages are read. The device's reply is forwarded as
        // action_delete_memory_data with an empty body.
        byte[] getHistoryDataByteArray = {getDeviceId(), (byte) COMMAND_GET_HISTORY_DATA_FINISH, (byte) userID, (byte) 0, (byte) 0};

        sendCommand(getHistoryDataByteArray, COMMAND_GET_HISTORY_DATA_FINISH);
    }

    /**
     * gatt connection callback
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(byte[] value) {
            // Raw notification bytes go to the wrapper, which reassembles them and invokes
            // mCommandParseCallback with the command ID and payload.
            protocolWrapper.unPackageData(value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each write confirmation is reported to the wrapper so it knows the current packet
            // has gone out.
            protocolWrapper.packageDataFinish();
        }
    };

    /**
     * time out
     */
    private final CommandTimeoutCallback mCommandTimeoutCallback = new CommandTimeoutCallback() {
        @Override
        public void onCommandTimeOut(int commandID) {
            // Timeouts are only logged. No retry is made and the CommandCallback gets nothing for
            // that command.
            Log.i(TAG, "bp300cl onCommandTimeOut commandId：" + String.format("0x%02X", commandID));

        }
    };

    /**
     * command callback
     */
    private final CommandParseCallback mCommandParseCallback = (commandID, command) -> {
        Log.i(TAG, "mCommandParseCallback start parse " + " commandId: " + String.format("0x%02X", commandID) + " - command data: " + ByteBufferUtil.Bytes2HexString(command));

        // Runs for every reply before dispatch, including IDs that fall to the default branch.
        completeCommand(commandID);

        JSONObject actionData = new JSONObject();
        switch (commandID) {
            case COMMAND_GET_IDPS:
                parseIdps(command);
                break;
            case COMMAND_GET_BATTERY:
                // Both bytes are read unsigned, so a level byte of 0xFF gives 255, not -1.
                int battery = command[0] & 0xFF;
                int status = command[1] & 0xFF;
                try {
                    actionData.put("battery", battery);
                    actionData.put("batteryStatus", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onReceive(bleDevice.getDeviceMac(), "action_battery", actionData.toString());
                break;
            case COMMAND_GET_FUNCTION_INFORMATION:
                parseFunctionInfo(command);
                break;
            // 253 and 254 are the two possible answers to the deciphered packet sent by
            // deciphering.
            case 253:
                Log.i(TAG, "Bp300Cv auth success");

                bleDevice.onConnected();
                break;
            case 254:
                Log.e(TAG, "Bp300Cv auth fail");
                bleDevice.onAuthFailed();
                bleDevice.disconnect();
                break;
            case COMMAND_GET_HISTORY_COUNT:
                parseMemoryCount(command);
                break;
            case COMMAND_GET_HISTORY_DATA_FINISH:
                callback.onReceive(bleDevice.getDeviceMac(), "action_delete_memory_data", "");
                break;
            // 251 answers the auth packet from identify. Its payload is transformed and sent back,
            // which continues the handshake.
            case 251:
                deciphering(command);
                break;
            case COMMAND_GET_LATEST_HISTORY_DATA:
                // An empty reply still notifies the caller, with an empty string instead of JSON.
                if (command.length == 0) {
                    callback.onReceive(bleDevice.getDeviceMac(), Bp300ClMessageKey.ACTION_GET_LATEST_MEMORY_DATA, "");
                    break;
                }
                try {
                    // 第一个字节为单条记录的长度
                    int dataLen = command[0] & 0xFF;
                    // Byte 0 gives the record length L. The first record is cut between indices 2
                    // and L + 1, and the second between L + 3 and the last index. With L = 12, the
                    // first record needs more than 13 bytes and the second more than 26; a record
                    // that is absent is left out of the JSON.
                    if (dataLen >= MEMORY_RECORD_MIN_LENGTH && command.length > dataLen + 1) {
                        JSONObject latest1 = parseLatestMemoryData(ByteBufferUtil.bytesCutt(2, dataLen + 1, command));
                        if (latest1 != null) {
                            actionData.put(Bp300ClMessageKey.LATEST_MEMORY_DATA1, latest1);
                        }
                    }
                    if (dataLen >= MEMORY_RECORD_MIN_LENGTH && command.length > dataLen * 2 + 2) {
                        JSONObject latest2 = parseLatestMemoryData(ByteBufferUtil.bytesCutt(dataLen + 3, command.length - 1, command));
                        if (latest2 != null) {
                            actionData.put(Bp300ClMessageKey.LATEST_MEMORY_DATA2, latest2);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even when no record parsed, in which case the body is an empty JSON object.
                callback.onReceive(bleDevice.getDeviceMac(), Bp300ClMessageKey.ACTION_GET_LATEST_MEMORY_DATA, actionData.toString());
                break;
            case COMMAND_GET_HISTORY_DATA:
                analyzeMemoryData(command);
                break;
            default:
                break;
        }
    };

    /**
     * 解析Idps
     */
    private void parseIdps(byte[] command) {
        // Fixed layout: protocol string at 0, accessory name at 16, firmware at 32, hardware at
        // 35, manufacturer at 38, model at 54 and serial at 70. Each text field holds up to 16
        // bytes and ends at its first zero byte.
        byte[] ble_protocolString_data = new byte[getNameLength(command, 0)];
        byte[] ble_accessoryName_data = new byte[getNameLength(command, 16)];

        byte[] firmware_data = new byte[3];
        byte[] hardware_data = new byte[3];

        byte[] manufacture_data = new byte[getNameLength(command, 38)];
        byte[] modeNumber_data = new byte[getNameLength(command, 54)];
        byte[] serialNumber_data = new byte[getNameLength(command, 70)];

        try {
            System.arraycopy(command, 0, ble_protocolString_data, 0, ble_protocolString_data.length);
            System.arraycopy(command, 16, ble_accessoryName_data, 0, ble_accessoryName_data.length);
            // The version fields are copied at fixed offsets with no length check, so the reply
            // must hold at least 38 bytes.
            System.arraycopy(command, 32, firmware_data, 0, firmware_data.length);
            System.arraycopy(command, 35, hardware_data, 0, hardware_data.length);

            System.arraycopy(command, 38, manufacture_data, 0, manufacture_data.length);
            System.arraycopy(command, 54, modeNumber_data, 0, modeNumber_data.length);
            System.arraycopy(command, 70, serialNumber_data, 0, serialNumber_data.length);

            String protocolstring = new String(ble_protocolString_data, "UTF-8");
            String accessoryname = new String(ble_accessoryName_data, "UTF-8");

            Log.v(TAG, Arrays.toString(firmware_data));
            // Each version byte is printed as a character, so the bytes '1', '0', '2' give 1.0.2.
            String firmwareversion = String.format("%c.%c.%c", firmware_data[0], firmware_data[1], firmware_data[2]);
            String hardwareversion = String.format("%c.%c.%c", hardware_data[0], hardware_data[1], hardware_data[2]);

            String modenumber = new String(modeNumber_data, "UTF-8");
            String manufacture = new String(manufacture_data, "UTF-8");
            String serialnumber = new String(serialNumber_data, "UTF-8");

            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolstring);
            intent.putExtra("accessoryname", accessoryname);
            intent.putExtra("firmwareversion", firmwareversion);
            intent.putExtra("hardwareversion", hardwareversion);
            intent.putExtra("modenumber", modenumber);
            intent.putExtra("manufacture", manufacture);
            intent.putExtra("serialnumber", serialnumber);

            // The seven decoded values are delivered as JSON under ACTION_IDPS_BP300CL.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("firmwareversion", firmwareversion);
                jsonObject.put("hardwareversion", hardwareversion);
                jsonObject.put("protocolstring", protocolstring);
                jsonObject.put("accessoryname", accessoryname);
                jsonObject.put("modenumber", modenumber);
                jsonObject.put("manufacture", manufacture);
                jsonObject.put("serialnumber", serialnumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Bp300ClMessageKey.ACTION_IDPS_BP300CL, jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * 解析设备信息
     */
    private void parseFunctionInfo(byte[] command) {
        // Reads fixed offsets up to byte 23, so the reply must hold at least 24 bytes. A null
        // reply produces no callback.
        if (command != null) {
            byte therapeuticbitFlag = command[0];
            byte therapeutic_information_bitFlag = command[1];
            // Byte 1 is a bit set: bits 0x01 through 0x80 map in order to the eight feature flags
            // below.
            boolean up_air_measure_flg = (therapeutic_information_bitFlag & 0x01) != 0;
            boolean arm_measure_flg = (therapeutic_information_bitFlag & 0x02) != 0;
            boolean have_angle_sensor = (therapeutic_information_bitFlag & 0x04) != 0;
            boolean have_repeatedly_measure = (therapeutic_information_bitFlag & 0x08) != 0;
            boolean have_offline = (therapeutic_information_bitFlag & 0x10) != 0;
            boolean have_three_measure_setting = (therapeutic_information_bitFlag & 0x20) != 0;
            boolean have_hsd_flag = (therapeutic_information_bitFlag & 0x40) != 0;
            boolean have_hrv_flag = (therapeutic_information_bitFlag & 0x80) != 0;
            int memory_group = command[2] & 0xFF;
            // Byte 7 is the high byte and byte 3 the low byte, so 0x01 and 0x2C give 300.
            int memory_capacity = command[7] * 256 + (command[3] & 0xFF);

            byte dataBitFlag = command[4];
            boolean have_show_unit_setting = (dataBitFlag & 0x10) != 0;
            // Unlike the other flags, showUnit keeps the masked value, so it is either 0 or 32.
            int show_unit = (dataBitFlag & 0x20);
            byte functionBitFlag = command[6];
            boolean have_angle_set = (functionBitFlag & 0x01) != 0;
            boolean mutable_upload_flg = (functionBitFlag & 0x02) != 0;
            boolean self_update_flg = (functionBitFlag & 0x04) != 0;
            boolean have_function_flg = (functionBitFlag & 0x08) != 0;

            byte voiceFlag = command[8];
            boolean have_backLight_setting = (voiceFlag & 0x01) != 0;
            boolean have_clock_show_setting = (voiceFlag & 0x02) != 0;
            boolean have_voice = (voiceFlag & 0x04) != 0;

            int year = command[11] & 0xFF;
            int month = command[12] & 0xFF;
            int day = command[13] & 0xFF;
            int hour = command[14] & 0xFF;
            int minute = command[15] & 0xFF;
            int second = command[16] & 0xFF;

            int sysYear = command[17] & 0xFF;
            int sysMonth = command[18] & 0xFF;
            int sysDay = command[19] & 0xFF;
            int sysHour = command[20] & 0xFF;
            int sysMinute = command[21] & 0xFF;
            int sysSecond = command[22] & 0xFF;

            int currentUser = 0xFF & command[23];

            // Bytes 11 to 16 and 17 to 22 are two timestamps with two-digit years. A leading 20 is
            // added, so year 24 prints as 2024-…
            String result1 = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);

            String result2 = "20" + String.format(Locale.US, "%02d", sysYear) + "-"
                    + String.format(Locale.US, "%02d", sysMonth) + "-"
                    + String.format(Locale.US, "%02d", sysDay) + " "
                    + String.format(Locale.US, "%02d", sysHour) + ":"
                    + String.format(Locale.US, "%02d", sysMinute) + ":"
                    + String.format(Locale.US, "%02d", sysSecond);

            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("upAirMeasureFlg", up_air_measure_flg);
                dataObj.put("armMeasureFlg", arm_measure_flg);
                dataObj.put("haveAngleSensor", have_angle_sensor);
                dataObj.put("haveRepeatedlyMeasure", have_repeatedly_measure);
                dataObj.put("haveOffline", have_offline);
                dataObj.put("haveThreeMeasureSetting", have_three_measure_setting);
                dataObj.put("haveFunctionFlg", have_function_flg);
                dataObj.put("haveVoice", have_voice);
                dataObj.put("haveHSD", have_hsd_flag);
                dataObj.put("haveHRV", have_hrv_flag);
                dataObj.put("memoryGroup", memory_group);
                dataObj.put("maxMemoryCapacity", memory_capacity);
                dataObj.put("haveShowUnitSetting", have_show_unit_setting);
                dataObj.put("showUnit", show_unit);
                dataObj.put("haveAngleSet", have_angle_set);
                dataObj.put("mutableUpload", mutable_upload_flg);
                dataObj.put("selfUpdate", self_update_flg);
                dataObj.put("haveBackLightSetting", have_backLight_setting);
                dataObj.put("haveClockShowSetting", have_clock_show_setting);
                dataObj.put("deviceTime", result1);
                dataObj.put("deviceSysTime", result2);
                dataObj.put("currentUser", currentUser);
                callback.onReceive(bleDevice.getDeviceMac(), "function_info_bp", dataObj.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    private void parseMemoryCount(byte[] command) {
        // The count is little-endian over bytes 1 and 2: 0x2C then 0x01 give 300.
        int group = command[0] & 0xFF;
        int memoryCount = (command[1] & 0xFF) + (command[2] & 0xFF) * 256;
        JSONObject actionData = new JSONObject();
        try {
            actionData.put("memoryCount", memoryCount);
            actionData.put("function_memory_group", group);
            callback.onReceive(bleDevice.getDeviceMac(), "action_get_memory_count", actionData.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Null and empty arrays count as all zero, so parseLatestMemoryData rejects them as well.
     */
    public static boolean isAllZero(byte[] arr) {
        if (arr == null || arr.length == 0) {
            return true;
        }
        for (byte b : arr) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private JSONObject parseLatestMemoryData(byte[] command) {
        // An all-zero slice is treated as an empty record slot and yields null, as does a slice
        // shorter than 12 bytes.
        if (isAllZero(command) || command.length < MEMORY_RECORD_MIN_LENGTH) {
            return null;
        }
        int year = command[0] & 0xFF;
        int month = command[1] & 0xFF;
        int day = command[2] & 0xFF;
        int hour = command[3] & 0xFF;
        int min = command[4] & 0xFF;
        int second = command[5] & 0xFF;

        String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                + String.format(Locale.US, "%02d", month) + "-"
                + String.format(Locale.US, "%02d", day) + " "
                + String.format(Locale.US, "%02d", hour) + ":"
                + String.format(Locale.US, "%02d", min) + ":"
                + String.format(Locale.US, "%02d", second);

        // sys adds bytes 6 and 7, and dia is byte 7 alone, the same as in parseMemoryData. For
        // example, 40 and 80 give sys 120 and dia 80.
        int ahblow = (command[6] & 0xFF) + (command[7] & 0xFF);
        int ahbDiastolic = command[7] & 0xFF;
        int pulseWave = command[8] & 0xFF;
        byte AverageBloodFlow = command[9];
        byte pulseFlag = command[10];
        // The low two bits of byte 10 are sent as TIME_FLAG. Bits 0x10, 0x20 and 0x80 become
        // bodyMovement, cuffLoose and flag_have_ihb.
        int TimeFlag = (pulseFlag) & 0x03;
        boolean body_movement_flag = ((pulseFlag) & 0x10) != 0;
        boolean low_cuff_flag = ((pulseFlag) & 0x20) != 0;
        boolean have_ihb_flag = (pulseFlag & 0x80) != 0;
        int MeasureFlag = command[11] & 0xFF;

        // dataID is hashed the same way as in parseMemoryData.
        String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(
                bleDevice.getDeviceMac(), (ahblow + pulseWave + ahbDiastolic) + "",
                ByteBufferUtil.String2TS(time)));

        JSONObject actionData = new JSONObject();
        try {
            actionData.put("time", time);
            actionData.put("sys", ahblow);
            actionData.put("dia", ahbDiastolic);
            actionData.put("heartRate", pulseWave);
            actionData.put("bodyMovement", body_movement_flag);
            actionData.put("cuffLoose", low_cuff_flag);
            actionData.put("dataID", dataID);
            actionData.put(Bp300ClMessageKey.TIME_FLAG, TimeFlag);
            actionData.put(Bp300ClMessageKey.MEASURE_FLAG, MeasureFlag);
            actionData.put("flag_have_ihb", have_ihb_flag);
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            // A JSON failure returns null, so the COMMAND_GET_LATEST_HISTORY_DATA branch leaves
            // this record out.
            return null;
        }
        return actionData;
    }


    /**
     * 分析历史数据
     */
    private void analyzeMemoryData(byte[] command) {
        // Page layout: byte 0 is the user ID, byte 1 the more-pages marker, byte 2 the record
        // length, and records start at byte 3. Replies of three bytes or fewer are only logged.
        if (command.length > 3) {
            byte[] commandBuff = ByteBufferUtil.bytesCutt(3, command.length - 1, command);
            // Pages are appended in arrival order, so a record split across two pages becomes
            // contiguous again.
            memoryBuffer = ByteBufferUtil.BufferMerger(memoryBuffer, commandBuff);
            int dataLen = command[2] & 0xFF;
            int userID = command[0] & 0xFF;

            // Zero marks the last page. The merged buffer is then parsed and cleared so the next
            // download starts empty; any other value requests the next page.
            if (command[1] == 0) {
                if (memoryBuffer != null) {
                    parseMemoryData(memoryBuffer, dataLen, userID);
                    memoryBuffer = null;
                }
            } else {
                getMemoryData(userID);
            }
        } else {
            android.util.Log.e(TAG, "analyzeMemoryData: 历史数据为空");
        }
    }

    /**
     * 解析历史数据
     *
     * @param buffer  数据
     * @param dataLen 数据长度
     * @param userID  用户信息
     */
    private void parseMemoryData(byte[] buffer, int dataLen, int userID) {
        JSONArray dataArrayObj = new JSONArray();

        // The record count is the buffer length divided by the record length, rounded down. For 40
        // bytes of 12-byte records that gives 3, and the 4 trailing bytes are ignored; a record
        // length under 12 gives no records.
        int countDatas = dataLen < MEMORY_RECORD_MIN_LENGTH ? 0 : buffer.length / dataLen;
        for (int i = 0; i < countDatas; i++) {

            // Reads the memoryBuffer field, which is the same array the caller passes as buffer.
            // The caller clears the field only after this method returns.
            int year = memoryBuffer[i * dataLen] & 0xFF;
            int month = memoryBuffer[i * dataLen + 1] & 0xFF;
            int day = memoryBuffer[i * dataLen + 2] & 0xFF;
            int hour = memoryBuffer[i * dataLen + 3] & 0xFF;
            int min = memoryBuffer[i * dataLen + 4] & 0xFF;
            int second = memoryBuffer[i * dataLen + 5] & 0xFF;

            String time = "20" + String.format(Locale.US, "%02d", year) + "-" +
                    String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", min) + ":"
                    + String.format(Locale.US, "%02d", second);

            int sysHigh = memoryBuffer[6 + i * dataLen] & 0xFF;
            int sysLow = memoryBuffer[7 + i * dataLen] & 0xFF;

            // Same derivation as parseLatestMemoryData: bytes 6 and 7 are summed for sys, and byte
            // 7 alone is dia.
            int sys = sysLow + sysHigh;
            int dia = sysLow;
            int heart_rate = memoryBuffer[8 + i * dataLen] & 0xFF;

            byte OriginalData = memoryBuffer[9 + i * dataLen];
            byte misra_measurement_flag = memoryBuffer[10 + i * dataLen];
            int pressure_unit_flag = (misra_measurement_flag) & 0x03;
            boolean body_movement_flag = ((misra_measurement_flag) & 0x10) != 0;
            boolean low_cuff_flag = ((misra_measurement_flag) & 0x20) != 0;
            boolean have_ihb_flag = (misra_measurement_flag & 0x80) != 0;
            int error_code = memoryBuffer[11 + i * dataLen] & 0xFF;

            // Hashing the MAC, the reading sum and the timestamp gives the same dataID as
            // parseLatestMemoryData for an identical record. This lets a reading seen through both
            // commands be matched.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(
                    bleDevice.getDeviceMac(), (sys + heart_rate + dia) + "",
                    ByteBufferUtil.String2TS(time)));

            // One statistics point is recorded for each parsed record.
            StatisticalManager.getInstance().statisticalPoint(2, time, "BP-300CL", bleDevice.getDeviceMac());

            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("time", time);
                dataObj.put("sys", sys);
                dataObj.put("dia", dia);
                dataObj.put("heartRate", heart_rate);
                dataObj.put("bodyMovement", body_movement_flag);
                dataObj.put("cuffLoose", low_cuff_flag);
                dataObj.put("dataID", dataID);
                dataObj.put("flag_have_ihb", have_ihb_flag);
                dataObj.put(Bp300ClMessageKey.TIME_FLAG, pressure_unit_flag);
                dataObj.put(Bp300ClMessageKey.MEASURE_FLAG, error_code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataArrayObj.put(dataObj);
        }

        JSONObject actionData = new JSONObject();
        try {
            actionData.put("memoryData", dataArrayObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Delivered even when no records parsed, as an empty memoryData array.
        callback.onReceive(bleDevice.getDeviceMac(), "action_get_memory_data", actionData.toString());
    }

    /**
     * Counts bytes from offset up to the first zero byte or the end of data, capped at 16. "ABC"
     * followed by 0 gives 3, a field with no zero byte gives 16, and an offset at or past the end
     * gives 0.
     */
    private int getNameLength(byte[] data, int offset) {
        int i = 0;
        int length = offset;
        while (length < data.length && data[length] != 0) {
            i++;
            length++;
            if (i > 15) {
                return i;
            }
        }
        return i;
    }
}
