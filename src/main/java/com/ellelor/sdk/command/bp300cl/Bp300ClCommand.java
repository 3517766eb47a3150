/*
 * Speaks the command protocol of one Bluetooth blood-pressure monitor: it authenticates the
 * device, sends short command frames, and turns the device's reply bytes into JSON strings.
 * Results go to a CommandCallback, keyed by the device MAC. identify() attaches a GATT callback
 * and a ProtocolWrapper, so notifications flow into unPackageData, and decoded replies come back
 * through mCommandParseCallback, which switches on the command id. Authentication is a chain: the
 * reply to identify (251) triggers deciphering, whose 253 or 254 reply either connects the device
 * or fails it. History download is paged: each page is appended to offlineData and the next page
 * is requested until the device flags the last one, and then all records are emitted together.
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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device id and key returned by the overrides below are what the inherited identify and
 * deciphering frame builders use during authentication.
 */
public class Bp300ClCommand extends AuthCommand implements CommonCommand {

    private static final String TAG = Bp300ClCommand.class.getSimpleName();
    /**
     * Receives every parsed result; each delivery passes the MAC of mBleDevice, an action string
     * and a JSON (or empty) payload.
     */
    private CommandCallback mCommandCallback;
    /**
     * Set only in identify(); the parse callbacks read its MAC, so replies are only handled once
     * identify has run.
     */
    private BleDevice mBleDevice;

    /**
     * Each id goes in byte 1 of a request frame, after the device id, and the same values are the
     * case labels in mCommandParseCallback.
     */
    public static final int COMMAND_GET_IDPS = 0xC0;                            // 获取IDPS
    public static final int COMMAND_GET_BATTERY = 0x20;                         // 获取电量
    public static final int COMMAND_GET_FUNCTION_INFORMATION = 0x21;            // 获取功能信息
    public static final int COMMAND_GET_LATEST_HISTORY_DATA = 0x4C;             // 获取最新历史数据
    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;                   // 获取历史数据条数
    public static final int COMMAND_GET_HISTORY_DATA = 0x4B;                    // 获取历史数据
    /**
     * The device's answer to this command is reported to the callback as
     * action_delete_memory_data.
     */
    public static final int COMMAND_GET_HISTORY_DATA_FINISH = 0x47;             // 删除历史数据

    @Override
    public byte[] getDeviceKey() {
        // Handed to the inherited deciphering builder, together with getDeviceId(), when answering
        // the identify reply.
        return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    @Override
    public byte getDeviceId() {
        // Written as byte 0 of every request frame built in this class.
        return (byte)0xA1;
    }

    /**
     * Keeps instances from being built without a callback, since every parse path calls
     * mCommandCallback.
     */
    private Bp300ClCommand() {}

    public Bp300ClCommand(CommandCallback callback) {
        mCommandCallback = callback;
    }

    /**
     * 识别设备及认证设备
     * @param device
     */
    public void identify(BleDevice device) {
        // Stored before anything else, because the GATT and parse callbacks registered next read
        // mBleDevice as soon as replies arrive.
        mBleDevice = device;
        device.addBleGattCallback(mGattCallback);
        // The wrapper is created here and nowhere else in this class, so the GATT callback and
        // every later command depend on identify() being called first.
        mBaseProtocol = new ProtocolWrapper(device, 20,mCommandParseCallback, false);
        registerCommandTimeoutCallback(mCommandTimeoutCallback);
        byte[] command = identify(getDeviceId());
        // The device's answer is dispatched as case 251 in mCommandParseCallback, which continues
        // the handshake by calling deciphering.
        execute(command, 251);
    }

    public void deciphering(byte[] data) {
        // data is the payload of the 251 reply; the resulting frame expects either 253
        // (authenticated) or 254 (rejected), both handled in the parse callback.
        byte[] command = deciphering(data, getDeviceId(), getDeviceKey());
        execute(command, 253, 254);
    }

    private final BleGattCallback mGattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(byte[] buffer) {
            // Raw notification bytes go to the wrapper, which hands complete commands back through
            // mCommandParseCallback.
            mBaseProtocol.unPackageData(buffer);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every write completion is forwarded regardless of status, so the wrapper can go on
            // with the next queued packet.
            mBaseProtocol.packageDataFinish();
        }
    };

    private final CommandTimeoutCallback mCommandTimeoutCallback = new CommandTimeoutCallback() {
        @Override
        public void onCommandTimeOut(int command) {
            // Only logs the id as two hex digits; no error reaches mCommandCallback, so callers
            // see a timed-out command as no reply at all.
            Log.i(TAG, "bp300cl onCommandTimeOut commandId：" + String.format("0x%02X", command));
        }
    };

    //获取IDPS
    public void getIdps() {
        // A bare two-byte frame: device id plus command id, with no payload.
        byte[] command = new byte[2];
        command[0] = getDeviceId();
        command[1] = (byte) COMMAND_GET_IDPS;
        execute(command, COMMAND_GET_IDPS);
    }

    //获取电量
    public void getBattery() {
        // Three zero payload bytes follow the id pair, matching the five-byte layout of the other
        // read commands.
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) COMMAND_GET_BATTERY;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        execute(command, COMMAND_GET_BATTERY);
    }

    //获取功能信息
    public void getFunctionInfo() {
        Log.p(TAG, Log.Level.INFO, "getFunctionInformation");
        // Frame layout: device id, command id, then the phone's local year, month, day, hour,
        // minute and second, one byte each.
        byte[] value = new byte[0x08];
        Calendar calendar_now = Calendar.getInstance();
        calendar_now.setTimeZone(TimeZone.getDefault());
        int year = (calendar_now.get(Calendar.YEAR));
        // Years before 2000 are sent as 0; a year Y from 2000 on is sent as Y − 2000, so it fits
        // one byte.
        if (year < 2000) {
            year = 0;
        } else {
            year = calendar_now.get(Calendar.YEAR) - 2000;
        }
        // Calendar.MONTH is zero-based, so one is added to send January as 1.
        int month = calendar_now.get(Calendar.MONTH) + 1;
        int day = calendar_now.get(Calendar.DAY_OF_MONTH);
        int hour = calendar_now.get(Calendar.HOUR_OF_DAY);
        int min = calendar_now.get(Calendar.MINUTE);
        int sed = calendar_now.get(Calendar.SECOND);
        value[0x00] = getDeviceId();
        value[0x01] = (byte) COMMAND_GET_FUNCTION_INFORMATION;
        value[0x02] = (byte) year;
        value[0x03] = (byte) month;
        value[0x04] = (byte) day;
        value[0x05] = (byte) hour;
        value[0x06] = (byte) min;
        value[0x07] = (byte) sed;
        execute(value, COMMAND_GET_FUNCTION_INFORMATION);
    }

    //获取最新历史数据
    public void getLatestMemoryData() {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID");
        byte[] value = new byte[0x05];
        value[0x00] = getDeviceId();
        value[0x01] = (byte) COMMAND_GET_LATEST_HISTORY_DATA;
        // No user selector here, unlike the count and page requests, which carry a user id in byte
        // 2.
        value[0x02] = 0;
        value[0x03] = 0;
        value[0x04] = 0;
        execute(value, COMMAND_GET_LATEST_HISTORY_DATA);
    }

    //获取历史数据条数
    public void getMemoryCountWithUserID(int userID) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", userID);
        byte[] value = new byte[0x05];
        value[0x00] = getDeviceId();
        value[0x01] = (byte) COMMAND_GET_HISTORY_COUNT;
        // The cast keeps only the low eight bits, so a userID of 257 is sent as 1.
        value[0x02] = (byte) userID;
        value[0x03] = 0;
        value[0x04] = 0;
        execute(value, COMMAND_GET_HISTORY_COUNT);
    }

    //获取历史数据
    public void getMemoryData(int userID) {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID");
        // Clears any earlier buffer so pages from a previous download are not merged into this
        // one.
        offlineData = null;
        requestMemoryPage(userID);
    }

    /**
     * Shared by the first request and every follow-up from analyzeMemoryData; the frame is the
     * same for each page, and only the group byte changes.
     */
    private void requestMemoryPage(int userID) {
        byte[] value = new byte[0x05];
        value[0x00] = getDeviceId();
        value[0x01] = (byte) COMMAND_GET_HISTORY_DATA;
        value[0x02] = (byte) userID;
        value[0x03] = 0;
        value[0x04] = 0;
        execute(value, COMMAND_GET_HISTORY_DATA);
    }

    //结束获取历史数据
    public void finishGetMemoryData(int userID) {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        byte[] value = new byte[0x05];
        value[0x00] = getDeviceId();
        value[0x01] = (byte) COMMAND_GET_HISTORY_DATA_FINISH;
        value[0x02] = (byte) userID;
        value[0x03] = 0;
        value[0x04] = 0;
        execute(value, COMMAND_GET_HISTORY_DATA_FINISH);
    }

    /**
     * 01回复
     */
    private void reply(int commandId) {
        byte command[] = new byte[2];
        command[0] = getDeviceId();
        command[1] = (byte) commandId;
        mBaseProtocol.packageData(command);
    }

    /**
     * Splits the IDPS reply by fixed offsets: protocol string at 0x00, accessory name at 0x10,
     * firmware at 0x20, hardware at 0x23, manufacturer at 0x26, model at 0x36 and serial at 0x46.
     */
    private void packageIDPS(byte returnData[]) {

        byte bProtocolString[];
        byte bAccessoryname[];
        byte bFwVer[];
        byte bHwVer[];
        byte bModenumber[];
        byte bManufactur[];
        byte bSerialNumber[];
        int strLen = 0;
        // Text fields end at their first zero byte, or after 16 bytes if there is none, so a full
        // 16-byte field has no terminator.
        strLen = getLength(returnData, 0);
        bProtocolString = new byte[strLen];
        strLen = getLength(returnData, 0x10);
        bAccessoryname = new byte[strLen];
        // The firmware and hardware versions are always three bytes each, and are copied without a
        // length scan.
        strLen = 3;
        bFwVer = new byte[strLen];
        strLen = 3;
        bHwVer = new byte[strLen];
        strLen = getLength(returnData, 0x26);
        bManufactur = new byte[strLen];
        strLen = getLength(returnData, 0x36);
        bModenumber = new byte[strLen];
        strLen = getLength(returnData, 0x46);
        bSerialNumber = new byte[strLen];

        try {
            System.arraycopy(returnData, 0, bProtocolString, 0, bProtocolString.length);
            System.arraycopy(returnData, 0x10, bAccessoryname, 0, bAccessoryname.length);
            System.arraycopy(returnData, 0x20, bFwVer, 0, bFwVer.length);
            System.arraycopy(returnData, 0x23, bHwVer, 0, bHwVer.length);
            System.arraycopy(returnData, 0x26, bManufactur, 0, bManufactur.length);
            System.arraycopy(returnData, 0x36, bModenumber, 0, bModenumber.length);
            System.arraycopy(returnData, 0x46, bSerialNumber, 0, bSerialNumber.length);

            String protocolstring = new String(bProtocolString, "UTF-8");
            String accessoryname = new String(bAccessoryname, "UTF-8");
            Log.v(TAG, Arrays.toString(bFwVer));
            // Each version byte is printed as a character, so the bytes '1','0','2' become
            // "1.0.2".
            String firmwareversion = String.format("%c.%c.%c", bFwVer[0], bFwVer[1], bFwVer[2]);
            String hardwareversion = String.format("%c.%c.%c", bHwVer[0], bHwVer[1], bHwVer[2]);
            String modenumber = new String(bModenumber, "UTF-8");
            String manufacture = new String(bManufactur, "UTF-8");
            String serialnumber = new String(bSerialNumber, "UTF-8");

            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolstring);
            intent.putExtra("accessoryname", accessoryname);
            intent.putExtra("firmwareversion", firmwareversion);
            intent.putExtra("hardwareversion", hardwareversion);
            intent.putExtra("modenumber", modenumber);
            intent.putExtra("manufacture", manufacture);
            intent.putExtra("serialnumber", serialnumber);

            JSONObject obj = new JSONObject();
            try {
                obj.put("firmwareversion", firmwareversion);
                obj.put("hardwareversion", hardwareversion);
                obj.put("protocolstring", protocolstring);
                obj.put("accessoryname", accessoryname);
                obj.put("modenumber", modenumber);
                obj.put("manufacture", manufacture);
                obj.put("serialnumber", serialnumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the JSON object is delivered to the callback, under the IDPS action key.
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300ClMessageKey.ACTION_IDPS_BP300CL, obj.toString());

        } catch (UnsupportedEncodingException e1) {
            Log.p(TAG, Log.Level.WARN, "Exception", e1.getMessage());
        }
    }

    /**
     * Central dispatcher for every decoded reply. It logs the id and payload in hex, calls
     * checkCommandId, and then routes by command id to the handshake step or the parser for that
     * command.
     */
    private final CommandParseCallback mCommandParseCallback = (command, data) -> {

        Log.i(TAG, "mCommandParseCallback start parse "
                + " commandId: " + String.format("0x%02X", command)
                + " - command data: " + ByteBufferUtil.Bytes2HexString(data));
        checkCommandId(command);
        int battery, dataLen;
        JSONObject objAll = new JSONObject();
        JSONObject obj = null;
        switch (command) {
            case 251:
                // The handshake continues immediately; no result reaches mCommandCallback until
                // 253 or 254 arrives.
                deciphering(data);
                break;
            case 253:
                Log.i(TAG, "Bp300Cv auth success");
                // Only here is the device reported as connected, so commands sent before this
                // point run unauthenticated.
                mBleDevice.onConnected();
                break;
            case 254:
                Log.e(TAG, "Bp300Cv auth fail");
                // The failure is reported first, then the link is dropped, so listeners learn the
                // reason before the disconnect event.
                mBleDevice.onAuthFailed();
                mBleDevice.disconnect();
                break;
            case COMMAND_GET_IDPS:
                packageIDPS(data);
                break;
            case COMMAND_GET_BATTERY:
                // Byte 0 is the battery level and byte 1 its status, both read unsigned.
                battery = data[0] & 0xFF;
                obj = new JSONObject();
                try {
                    obj.put("battery", battery);
                    obj.put("batteryStatus", data[1] & 0xFF);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_battery", obj.toString());
                break;
            case COMMAND_GET_FUNCTION_INFORMATION:
                analyzeFunctionInfo(data);
                break;
            case COMMAND_GET_LATEST_HISTORY_DATA:
                // An empty reply still produces a callback, but with an empty string rather than
                // JSON.
                if (data.length == 0) {
                    mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300ClMessageKey.ACTION_GET_LATEST_MEMORY_DATA, "");
                    break;
                }
                try {
                    // Byte 0 gives the record length. For dataLen 12, record one is bounded by
                    // indices 2 and 13 and needs more than 13 bytes; record two starts at 15 and
                    // needs more than 26 bytes.
                    dataLen = data[0] & 0xFF;
                    if (data.length > dataLen + 1) {
                        byte[] data1 = ByteBufferUtil.bytesCutt(2, dataLen + 1, data);
                        JSONObject data1Object = parseLatestData(data1);
                        if (data1Object != null) {
                            // A record that is all zero or too short yields null and is left out
                            // of the object.
                            objAll.put(Bp300ClMessageKey.LATEST_MEMORY_DATA1, data1Object);
                        }
                    }
                    if (data.length > 2 * dataLen + 2) {
                        byte[] data2 = ByteBufferUtil.bytesCutt(dataLen + 3, data.length - 1, data);
                        JSONObject data2Object = parseLatestData(data2);
                        if (data2Object != null) {
                            objAll.put(Bp300ClMessageKey.LATEST_MEMORY_DATA2, data2Object);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even when neither record parsed, in which case the payload is "{}".
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300ClMessageKey.ACTION_GET_LATEST_MEMORY_DATA, objAll.toString());
                break;
            case COMMAND_GET_HISTORY_COUNT:
                analyzeMemoryCount(data);
                break;
            case COMMAND_GET_HISTORY_DATA:
                analyzeMemoryData(data);
                break;
            case COMMAND_GET_HISTORY_DATA_FINISH:
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_delete_memory_data", "");
                break;
            default:
                break;
        }
    };

    /**
     * Holds the history bytes gathered across pages; getMemoryData resets it, and it is cleared
     * again once a full download has been converted.
     */
    private byte[] offlineData;

    //功能信息
    private void analyzeFunctionInfo(byte returnData[]) {
        if (returnData != null) {
            int status = returnData[0x0000] & 0xFF;
            boolean upAirMeasureFlg = (returnData[0x0001] & 0x01) != 0;
            boolean armMeasureFlg = (returnData[0x0001] & 0x02) != 0;
            boolean haveAngleSensor = (returnData[0x0001] & 0x04) != 0;
            boolean haveRepeatedlyMeasure = (returnData[0x0001] & 0x08) != 0;

            boolean haveOffline = (returnData[0x0001] & 0x10) != 0;
            boolean haveThreeMeasureSetting = (returnData[0x0001] & 0x20) != 0;
            boolean haveHSD = (returnData[0x0001] & 0x40) != 0;
            boolean haveHRV = (returnData[0x0001] & 0x80) != 0;

            int memoryGroup = returnData[0x0002] & 0XFF;

            // Bytes 3 and 7 give the low and high parts: byte 3 = 0x2C and byte 7 = 0x01 give 44 +
            // 256 = 300.
            int maxMemoryCapacity = (returnData[0x0003] & 0XFF) + returnData[0x0007] * 256;

            //单位类型
            boolean haveShowUnitSetting = (returnData[0x0004] & 0x10) != 0;
            //单位当前值
            int showUnit = returnData[0x0004] & 0x20;

            boolean haveAngleSet = (returnData[0x0006] & 0x01) != 0;
            boolean multiUploadFlg = (returnData[0x0006] & 0x02) != 0;
            boolean selfUpdateFlg = (returnData[0x0006] & 0x04) != 0;
            boolean functionFlg = (returnData[0x0006] & 0x08) != 0;

            boolean haveBackLightSetting = (returnData[0x0008] & 0x01) != 0;
            boolean haveClockShowSetting = (returnData[0x0008] & 0x02) != 0;
            boolean haveVoice = (returnData[0x0008] & 0x04) != 0;

            int deviceYear = returnData[0x000b] & 0xFF;
            int deviceMonth = returnData[0x000c] & 0xFF;
            int deviceDay = returnData[0x000d] & 0xFF;
            int deviceHour = returnData[0x000e] & 0xFF;
            int deviceMinute = returnData[0x000f] & 0xFF;
            int deviceSecond = returnData[0x0010] & 0xFF;

            int deviceSysYear = returnData[0x0011] & 0xFF;
            int deviceSysMonth = returnData[0x0012] & 0xFF;
            int deviceSysDay = returnData[0x0013] & 0xFF;
            int deviceSysHour = returnData[0x0014] & 0xFF;
            int deviceSysMinute = returnData[0x0015] & 0xFF;
            int deviceSysSecond = returnData[0x0016] & 0xFF;

            int currentUser = returnData[0x0017] & 0xFF;

            // Each part is zero-padded to two digits after a fixed "20" prefix, so an hour of 7
            // prints as "07".
            String deviceTime = "20" + String.format(Locale.US, "%02d", deviceYear) + "-"
                    + String.format(Locale.US, "%02d", deviceMonth) + "-"
                    + String.format(Locale.US, "%02d", deviceDay) + " "
                    + String.format(Locale.US, "%02d", deviceHour) + ":"
                    + String.format(Locale.US, "%02d", deviceMinute) + ":"
                    + String.format(Locale.US, "%02d", deviceSecond);

            String deviceSysTime = "20" + String.format(Locale.US, "%02d", deviceSysYear) + "-"
                    + String.format(Locale.US, "%02d", deviceSysMonth) + "-"
                    + String.format(Locale.US, "%02d", deviceSysDay) + " "
                    + String.format(Locale.US, "%02d", deviceSysHour) + ":"
                    + String.format(Locale.US, "%02d", deviceSysMinute) + ":"
                    + String.format(Locale.US, "%02d", deviceSysSecond);

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jsonObject.put("armMeasureFlg", armMeasureFlg);
                jsonObject.put("haveAngleSensor", haveAngleSensor);
                jsonObject.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                jsonObject.put("haveOffline", haveOffline);

                jsonObject.put("haveThreeMeasureSetting", haveThreeMeasureSetting);
                jsonObject.put("haveFunctionFlg", functionFlg);
                jsonObject.put("haveVoice", haveVoice);
                jsonObject.put("haveHSD", haveHSD);
                jsonObject.put("haveHRV", haveHRV);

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

                jsonObject.put("currentUser", currentUser);
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    //历史数据条数
    private void analyzeMemoryCount(byte returnData[]) {
        // Byte 0 echoes the group; bytes 1 and 2 form a little-endian count, so 0x05, 0x01 gives 5
        // + 256 = 261.
        int group = returnData[0] & 0XFF;
        int memoryCount = (returnData[0x0001] & 0XFF) + (returnData[0x0002] & 0XFF) * 256;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryCount", memoryCount);
            jsonObject.put("function_memory_group", group);
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_count", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Null and empty arrays count as all zero, so callers can reject both with one check.
     */
    public static boolean isAllZero(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return true;
        }
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    //最新历史数据
    private JSONObject parseLatestData(byte returnData[]) {
        // isAllZero runs first and covers null; any record shorter than 12 bytes is rejected
        // before the fixed offsets below are read.
        if (isAllZero(returnData) || returnData.length < 0x0c) {
            return null;
        }

        int year = returnData[0x0000] & 0xFF;
        int month = returnData[0x0001] & 0xFF;
        int day = returnData[0x0002] & 0xFF;
        int hour = returnData[0x0003] & 0xFF;
        int min = returnData[0x0004] & 0xFF;
        int second = returnData[0x0005] & 0xFF;

        String times = "20" + String.format(Locale.US, "%02d", year) + "-"
                + String.format(Locale.US, "%02d", month) + "-"
                + String.format(Locale.US, "%02d", day) + " "
                + String.format(Locale.US, "%02d", hour) + ":"
                + String.format(Locale.US, "%02d", min) + ":"
                + String.format(Locale.US, "%02d", second);

        // Systolic is not stored directly: it is byte 6 plus the diastolic in byte 7, so bytes 40
        // and 80 give sys 120 and dia 80.
        int pre = returnData[0x0006] & 0xFF;

        int high = returnData[0x0007] & 0xFF;
        int sys = pre + high;

        int pul = returnData[0x0008] & 0xFF;

        //是否有过3次测量
        int threeMeasure = returnData[0x0009] & 0xFF;

        // The low two bits of byte 10 are the time flag; bits 0x10, 0x20 and 0x80 of the same byte
        // are the other flags.
        int timeFlag = returnData[0x000a] & 0x03;

        //是否体动
        boolean bodyMove = (returnData[0x000a] & 0x10) != 0;

        //cuff是否松动
        boolean cuffLoose = (returnData[0x000a] & 0x20) != 0;

        //是否心律不齐
        boolean iHB = (returnData[0x000a] & 0x80) != 0;

        int measureFlag = returnData[0x000b] & 0xFF;

        // The sum is taken before the string is made, so sys 120, pulse 70 and dia 80 give "270".
        // convertOffline uses the same formula, so a record read by either path gets the same
        // dataID.
        String tempString = sys + pul + high + "";
        // Mixes the device MAC, that sum and the parsed timestamp, then MD5-hashes the result to
        // get the record id.
        String data_id = ByteBufferUtil.getBPDataID(mBleDevice.getDeviceMac(), tempString, ByteBufferUtil.String2TS(times));
        data_id = MD5.md5String(data_id);

        JSONObject obj = new JSONObject();
        try {
            obj.put("time", times);
            obj.put("sys", sys);
            obj.put("dia", high);
            obj.put("heartRate", pul);
            obj.put("bodyMovement", bodyMove);
            obj.put("cuffLoose", cuffLoose);
            obj.put("dataID", data_id); //加入dataID
            obj.put(Bp300ClMessageKey.TIME_FLAG, timeFlag); //加入timeflag
            obj.put(Bp300ClMessageKey.MEASURE_FLAG, measureFlag);
            obj.put("flag_have_ihb", iHB);
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            return null;
        }
        return obj;
    }

    //历史数据
    private void analyzeMemoryData(byte returnData[]) {
        // Page layout: byte 0 is the group, byte 1 is non-zero while more pages follow, byte 2 is
        // the record length, and the records start at byte 3.
        if (returnData.length > 3) {
            byte[] data = ByteBufferUtil.bytesCutt(3, returnData.length - 1, returnData);
            offlineData = ByteBufferUtil.BufferMerger(offlineData, data);
            int lastFlag = returnData[2] & 0xFF;
            int group = returnData[0] & 0xFF;
            // On the last page the buffer is converted and reset; otherwise the next page is
            // requested with the group echoed by the device.
            if (returnData[1] == 0) {
                if (offlineData != null) {
                    convertOffline(offlineData, lastFlag, group);
                    offlineData = null;
                }
            } else {
                requestMemoryPage(group);
            }
        } else {
            // A reply of three bytes or fewer is only logged: offlineData is kept and no callback
            // is sent, so the download stalls.
            android.util.Log.e(TAG, "analyzeMemoryData: 历史数据为空");
        }
    }

    //解析离线数据
    private void convertOffline(byte[] data, int preDataLen, int group) {
        JSONArray dataArray = new JSONArray();
        // Record lengths below 12 yield no records. Otherwise whole records are counted: 40 bytes
        // at length 12 gives 3 records, and the 4 bytes left over are dropped.
        int dataNum = preDataLen >= 12 ? data.length / preDataLen : 0;
        for (int i = 0; i < dataNum; i++) {
            // Offsets are read from the offlineData field rather than the data parameter, so this
            // method must run before analyzeMemoryData sets the field to null.
            int year = offlineData[preDataLen * i] & 0xFF;
            int month = offlineData[1 + preDataLen * i] & 0xFF;
            int day = offlineData[2 + preDataLen * i] & 0xFF;
            int hour = offlineData[3 + preDataLen * i] & 0xFF;
            int min = offlineData[4 + preDataLen * i] & 0xFF;
            int second = offlineData[5 + preDataLen * i] & 0xFF;

            String times = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", min) + ":"
                    + String.format(Locale.US, "%02d", second);

            int pre = offlineData[6 + preDataLen * i] & 0xFF;

            int high = offlineData[7 + preDataLen * i] & 0xFF;
            int sys = high + pre;

            int pul = offlineData[8 + preDataLen * i] & 0xFF;

            int threeMeasure = offlineData[9 + preDataLen * i] & 0xFF;

            int timeFlag = offlineData[10 + preDataLen * i] & 0x03;

            boolean unMove = (offlineData[10 + preDataLen * i] & 0x10) != 0;

            boolean cuffLoose = (offlineData[10 + preDataLen * i] & 0x20) != 0;

            boolean ihb = (offlineData[10 + preDataLen * i] & 0x80) != 0;

            int measureFlag = offlineData[11 + preDataLen * i] & 0xFF;

            //数据ID
            String tempString = sys + pul + high + "";
            String data_id = ByteBufferUtil.getBPDataID(mBleDevice.getDeviceMac(), tempString,
                    ByteBufferUtil.String2TS(times));
            data_id = MD5.md5String(data_id);
            // One statistics point is recorded for each record, with its time string and the
            // device MAC.
            StatisticalManager.getInstance().statisticalPoint(2,
                    times, "BP-300CL", mBleDevice.getDeviceMac());

            JSONObject obj = null;
            obj = new JSONObject();
            try {
                obj.put("time", times);
                obj.put("sys", sys);
                obj.put("dia", high);
                obj.put("heartRate", pul);
                obj.put("bodyMovement", unMove);
                obj.put("cuffLoose", cuffLoose);
                obj.put("dataID", data_id);
                // The irregular-heartbeat flag uses the key "irregular" here, but "flag_have_ihb"
                // in parseLatestData, so listeners must check for both keys.
                obj.put("irregular", ihb);
                obj.put(Bp300ClMessageKey.TIME_FLAG, timeFlag);
                obj.put(Bp300ClMessageKey.MEASURE_FLAG, measureFlag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataArray.put(obj);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryData", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always delivered, even with an empty array when no whole record was found.
        mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_data", jsonObject.toString());
    }

    /**
     * Counts bytes from index up to the first zero byte or the end of the buffer, stopping at 16;
     * an index at or past the end returns 0.
     */
    private int getLength(byte[] buffer, int index) {
        int length = 0;
        for (int i = index; i < buffer.length; i++) {
            if ((buffer[i] == 0x00) || (length > 15)) {
                break;
            }
            length++;
        }
        return length;
    }
}
