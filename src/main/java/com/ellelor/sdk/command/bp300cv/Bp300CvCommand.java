/*
 * Talks to a blood-pressure monitor over Bluetooth LE through an inherited
 * authenticate-then-command flow. identify must be called first: it binds the device, routes GATT
 * notifications and write completions into a ProtocolWrapper, and starts a handshake whose replies
 * 251, 253 and 254 end in a connected or disconnected device. Each request method builds a frame
 * of device id, command code and parameters and executes it under that code; mCommandParseCallback
 * receives the parsed reply, dispatches on the command id, decodes the payload and reports JSON
 * through CommandCallback keyed by the device MAC. History download gathers pages in offlineData
 * until the device marks the last page, then converts all records in one batch.
 */
package com.ellelor.sdk.command.bp300cv;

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

public class Bp300CvCommand extends AuthCommand implements CommonCommand {
    private static final String TAG = Bp300CvCommand.class.getSimpleName();

    private Bp300CvCommand() {
    }

    /**
     * The callback given here receives every decoded reply as a device MAC, an action string and a
     * JSON or empty payload.
     */
    public Bp300CvCommand(CommandCallback callback) {
        super();
        mCommandCallback = callback;
    }

    // 手机向设备发送命令
    public static final int COMMAND_GET_IDPS = 0xC0;  // 获取产品信息

    /**
     * Each code is the second byte of its frame and also the id under which execute waits and the
     * parse callback dispatches the reply.
     */
    public static final int COMMAND_GET_BATTERY = 0x20;  // get battery
    public static final int COMMAND_GET_FUNCTION_INFO = 0x21;// 获取功能信息;
    public static final int COMMAND_GET_LAN_VOLUME = 0x2B;    // 获取echo语言和音量
    public static final int COMMAND_SET_LAN_VOLUME = 0x2C;   //  设置echo语言和音量
    public static final int COMMAND_GET_THREE_MEASUREMENT_INTERVAL = 0x2D; // get THREE measure Interval Times
    public static final int COMMAND_SET_THREE_MEASUREMENT_INTERVAL = 0x2E; // set THREE measure Interval Times
    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;  // 获取存储的历史数据条数
    public static final int COMMAND_GET_HISTORY_DATA = 0x4B;   // 获取历史数据
    public static final int COMMAND_DELETE_HISTORY_DATA = 0x47; // 删除存储的数据


    private CommandCallback mCommandCallback;
    /**
     * Set by identify; every reply handler reads the MAC from it, so identify must run before any
     * other request.
     */
    private BleDevice mBleDevice;


    /**
     * Builds a fresh 16-byte array on each call; deciphering passes it together with the device id
     * to the inherited decipher step.
     */
    @Override
    public byte[] getDeviceKey() {
        byte[] deviceKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        return deviceKey;
    }

    /**
     * First byte of every outgoing frame, and the id handed to the inherited identify and
     * deciphering steps.
     */
    @Override
    public byte getDeviceId() {
        return (byte)0xA1;
    }

    //***************************请求***************************
    public void identify(BleDevice device) {
        // Starts the handshake: the GATT callback is attached so notifications reach
        // mBaseProtocol, the wrapper is created with mCommandParseCallback as its reply sink, and
        // the timeout listener is registered before the identify frame is executed under id 251,
        // so a silent device is caught by onCommandTimeOut.
        mBleDevice = device;
        mBleDevice.addBleGattCallback(mGattCallback);

        mBaseProtocol = new ProtocolWrapper(device, 20, mCommandParseCallback, false);
        registerCommandTimeoutCallback(mCommandTimeoutCallback);
        byte[] command = identify(getDeviceId());
        execute(command, 251);
    }

    /**
     * Runs when the 251 reply arrives; builds the answer from the reply data, device id and key
     * and executes it waiting for either 253 or 254, which the parse callback treats as success
     * and failure.
     */
    public void deciphering(byte[] data) {
        byte[] command = super.deciphering(data, getDeviceId(), getDeviceKey());
        execute(command, 253, 254);
    }

    //***************************蓝牙状态监听***************************
    private final BleGattCallback mGattCallback = new BleGattCallback() {
        // Each notification chunk goes to the wrapper that identify built with
        // mCommandParseCallback.
        @Override
        public void onCharacteristicChanged(byte[] data) {
            mBaseProtocol.unPackageData(data);
        }

        // Write completion is passed on to the wrapper whatever the status value is.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBaseProtocol.packageDataFinish();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
    };

    //***************************命令超时监听***************************
    private final CommandTimeoutCallback mCommandTimeoutCallback = new CommandTimeoutCallback() {
        // Only the two handshake steps end the session on timeout, 251 and 253; a timeout of any
        // regular command is just logged and nothing reaches mCommandCallback.
        @Override
        public void onCommandTimeOut(int commandId) {
            Log.i(TAG, "Bp300Cv onCommandTimeOut commandId：" + String.format("0x%02X", commandId));
            // 认证超时
            if (commandId == 251 || commandId == 253) {
                Log.i(TAG, "Bp300Cv auth timeout");
                mBleDevice.onAuthFailed();
                mBleDevice.disconnect();
            }
        }
    };

    //***************************请求***************************
    public void getIdps() {
        // Two-byte frame of device id and command code; the reply is decoded by packageIDPS.
        byte[] command = new byte[2];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_IDPS & 0xFF);
        execute(command, COMMAND_GET_IDPS);
    }

    /**
     * The frame is five bytes long but only the first two are set, so the rest stay zero.
     */
    public void getBattery() {
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_BATTERY & 0xFF);
        execute(command, COMMAND_GET_BATTERY);
    }

    /**
     * Sends the phone's local time with the request, one byte per field: year as an offset from
     * 2000 (0 if the clock reads earlier), month turned from Calendar's 0-based value into 1-12,
     * then day, 24-hour hour, minute and second.
     */
    public void getFunctionInfo() {
        byte[] command = new byte[8];
        int year, month, day, hour, min, second;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        year = calendar.get(Calendar.YEAR) < 2000 ? 0 : calendar.get(Calendar.YEAR) - 2000;
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_FUNCTION_INFO & 0xFF);
        command[2] = (byte) (year & 0xFF);
        command[3] = (byte) (month & 0xFF);
        command[4] = (byte) (day & 0xFF);
        command[5] = (byte) (hour & 0xFF);
        command[6] = (byte) (min & 0xFF);
        command[7] = (byte) (second & 0xFF);
        execute(command, COMMAND_GET_FUNCTION_INFO);
    }

    public void getLanAndVolume() {
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_LAN_VOLUME & 0xFF);
        execute(command, COMMAND_GET_LAN_VOLUME);
    }

    /**
     * Language and volume are cast to bytes, so only their low 8 bits are sent; byte 4 stays zero.
     */
    public void setLanAndVolume(int language, int volume) {
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_SET_LAN_VOLUME & 0xFF);
        command[2] = (byte) language;
        command[3] = (byte) volume;

        execute(command, COMMAND_SET_LAN_VOLUME);
    }

    public void getThreeMeasurementInterval() {
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_THREE_MEASUREMENT_INTERVAL & 0xFF);
        execute(command, COMMAND_GET_THREE_MEASUREMENT_INTERVAL);
    }

    /**
     * The interval goes out big-endian in bytes 2 and 3, so 300 becomes 0x01, 0x2C; values above
     * 65535 lose their upper bits.
     */
    public void setThreeMeasurementInterval(int time) {
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_SET_THREE_MEASUREMENT_INTERVAL & 0xFF);
        command[2] = (byte) ((time >> 8) & 0xFF);
        command[3] = (byte) (time & 0xFF);
        execute(command, COMMAND_SET_THREE_MEASUREMENT_INTERVAL);
    }

    /**
     * Three-byte frame carrying the user id; the reply is decoded by analyzeMemoryCount.
     */
    public void getMemoryCountWithUserID(int user) {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID", user);
        byte[] command = new byte[3];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_HISTORY_COUNT & 0xFF);
        command[2] = (byte) user;
        execute(command, COMMAND_GET_HISTORY_COUNT);
    }

    /**
     * Clears offlineData before the first page so records left from an earlier, unfinished
     * download are not merged into this one; analyzeMemoryData then asks for further pages until
     * the last one arrives.
     */
    public void getMemoryDataWithUserID(int user) {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID", user);
        offlineData = null;
        requestMemoryPage(user);
    }

    /**
     * Every page request has the same shape, with bytes 3 and 4 zero; only the user id varies
     * between calls.
     */
    private void requestMemoryPage(int user) {
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_GET_HISTORY_DATA & 0xFF);
        command[2] = (byte) user;
        command[3] = 0;
        command[4] = 0;
        execute(command, COMMAND_GET_HISTORY_DATA);
    }

    /**
     * Same layout as a page request but with the delete code; the reply is not decoded and yields
     * action_delete_memory_data with an empty payload.
     */
    public void deleteMemoryDataWithUserID(int user) {
        Log.p(TAG, Log.Level.INFO, "deleteMemoryDataWithUserID", user);
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = (byte) (COMMAND_DELETE_HISTORY_DATA & 0xFF);
        command[2] = (byte) user;
        command[3] = 0;
        command[4] = 0;
        execute(command, COMMAND_DELETE_HISTORY_DATA);
    }


    //***************************请求回调处理***************************
    private final CommandParseCallback mCommandParseCallback = (int commandId, byte[] command) -> {
        Log.i(TAG, "mCommandParseCallback start parse  commandId: " + String.format("0x%02X", commandId) + " - command data: " + ByteBufferUtil.Bytes2HexString(command));
        checkCommandId(commandId);

        // 认证回调
        if (commandId == 251) {
            // The 251 reply's payload goes straight to deciphering, which sends the second
            // handshake frame.
            deciphering(command);
        } else if (commandId == 253) {
            Log.i(TAG, "Bp300Cv auth success");
            // The device is reported connected only after the 253 reply.
            mBleDevice.onConnected();
        } else if (commandId == 254) {
            Log.e(TAG, "Bp300Cv auth fail");
            // A 254 reply ends the session: auth failure is reported and the link is dropped.
            mBleDevice.onAuthFailed();
            mBleDevice.disconnect();
        } else if (commandId == COMMAND_GET_IDPS) {
            packageIDPS(command);
        } else if (commandId == COMMAND_GET_BATTERY) {
            // Masked to 0-255, so a byte of 0xC8 reads 200 rather than -56.
            int battery = command[0] & 0xFF;
            JSONObject obj = new JSONObject();
            try {
                obj.put("battery", battery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "battery_bp", obj.toString());
        } else if (commandId == COMMAND_GET_FUNCTION_INFO) {
            analyzeFunctionInfo(command);
        } else if (commandId == COMMAND_GET_LAN_VOLUME) {
            // Language and volume come back unsigned in bytes 0 and 1.
            int lan = command[0] & 0xFF;
            int volume = command[1] & 0xFF;
            JSONObject obj = new JSONObject();
            try {
                obj.put(Bp300CvMessageKey.LANGUAGE, lan);
                obj.put(Bp300CvMessageKey.VOLUME, volume);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300CvMessageKey.ACTION_GET_VOICE_SETTING, obj.toString());
        } else if (commandId == COMMAND_SET_LAN_VOLUME) {
            Log.i(TAG, ": Voice setting successful");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300CvMessageKey.ACTION_SET_VOICE_SETTING, "");
        } else if (commandId == COMMAND_GET_THREE_MEASUREMENT_INTERVAL) {
            // Decoded big-endian, the same order setThreeMeasurementInterval sends: bytes 0x01,
            // 0x2C give 1*256+44 = 300.
            int time = (command[0] & 0xFF) * 256 + (command[1] & 0xFF);
            JSONObject obj = new JSONObject();
            try {
                obj.put(Bp300CvMessageKey.THREE_MEASUREMENT_INTERVAL, time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300CvMessageKey.ACTION_THREE_MEASUREMENT_INTERVAL, obj.toString());
        } else if (commandId == COMMAND_SET_THREE_MEASUREMENT_INTERVAL) {
            Log.i(TAG, ": Set Three Measurement Interval successful");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300CvMessageKey.ACTION_SET_THREE_MEASUREMENT_INTERVAL, "");
        } else if (commandId == COMMAND_GET_HISTORY_COUNT) {
            analyzeMemoryCount(command);
        } else if (commandId == COMMAND_GET_HISTORY_DATA) {
            // Each page reply goes to analyzeMemoryData, which may issue the next page request.
            analyzeMemoryData(command);
        } else if (commandId == COMMAND_DELETE_HISTORY_DATA) {
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_delete_memory_data", "");
        }
    };

    //***************************数据处理***************************

    private byte[] offlineData;

    /**
     * Reads fixed offsets: protocol string at 0, accessory name at 16, firmware version bytes
     * 32-34, hardware version bytes 35-37, manufacturer at 38 and model at 54. Text fields run to
     * the first zero byte, at most 16 bytes, via getLength; the reply must hold at least 38 bytes
     * for the two version copies.
     */
    private void packageIDPS(byte[] returnData) {
        byte[] protocolStringBs = new byte[getLength(returnData, 0)];
        byte[] accessorynameBs = new byte[getLength(returnData, 16)];
        byte[] fwVerBs = new byte[3];
        byte[] hwVerBs = new byte[3];
        byte[] manufactureBs = new byte[getLength(returnData, 38)];
        byte[] modeNumberBs = new byte[getLength(returnData, 54)];
        try {
            System.arraycopy(returnData, 0, protocolStringBs, 0, protocolStringBs.length);
            System.arraycopy(returnData, 16, accessorynameBs, 0, accessorynameBs.length);
            System.arraycopy(returnData, 32, fwVerBs, 0, fwVerBs.length);
            System.arraycopy(returnData, 35, hwVerBs, 0, hwVerBs.length);
            System.arraycopy(returnData, 38, manufactureBs, 0, manufactureBs.length);
            System.arraycopy(returnData, 54, modeNumberBs, 0, modeNumberBs.length);
            String protocolString = new String(protocolStringBs, "UTF-8");
            String accessoryName = new String(accessorynameBs, "UTF-8");
            Log.v(TAG, Arrays.toString(fwVerBs));
            // %c formats each version byte as a character, so bytes holding the characters 1, 0
            // and 2 give the string 1.0.2.
            String fVer = String.format("%c.%c.%c", fwVerBs[0], fwVerBs[1], fwVerBs[2]);
            String hVer = String.format("%c.%c.%c", hwVerBs[0], hwVerBs[1], hwVerBs[2]);
            String modeNumber = new String(modeNumberBs, "UTF-8");
            String manufacture = new String(manufactureBs, "UTF-8");
            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolString);
            intent.putExtra("accessoryname", accessoryName);
            intent.putExtra("firmwareversion", fVer);
            intent.putExtra("hardwareversion", hVer);
            intent.putExtra("modenumber", modeNumber);
            intent.putExtra("manufacture", manufacture);
            // Only the two version strings are reported through mCommandCallback.
            JSONObject obj = new JSONObject();
            try {
                obj.put("firmwareversion", fVer);
                obj.put("hardwareversion", hVer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Bp300CvMessageKey.ACTION_IDPS_BP300, obj.toString());
        } catch (UnsupportedEncodingException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Counts non-zero bytes from index until a zero byte, the buffer end or 16 bytes: three
     * non-zero bytes then 0x00 give 3, sixteen or more non-zero bytes give 16 because the check
     * after the increment stops there, and an index at or past the end gives 0.
     */
    private int getLength(byte[] buffer, int index) {
        int length = 0;
        for (int i = index; i < buffer.length; i++) {
            if (buffer[i] == 0x00) {
                break;
            } else {
                length++;
                if (length > 15) {
                    break;
                }
            }
        }
        return length;
    }

    /**
     * Decodes a reply of at least 24 bytes: byte 0 status, byte 1 feature bits 0-7, byte 2 memory
     * group, bytes 7 and 3 capacity, byte 4 unit bits, bytes 6 and 8 more feature bits, bytes
     * 11-16 and 17-22 two timestamps, byte 23 user id. A null reply is ignored with no callback.
     */
    private void analyzeFunctionInfo(byte[] returnData) {
        if (returnData != null) {
            int status = returnData[0] & 0xFF;
            boolean upAirMeasureFlg = (returnData[1] & 1) != 0;
            boolean armMeasureFlg = (returnData[1] & (1 << 1)) != 0;
            boolean haveAngleSensor = (returnData[1] & (1 << 2)) != 0;
            boolean haveRepeatedlyMeasure = (returnData[1] & (1 << 3)) != 0;
            boolean haveOffline = (returnData[1] & (1 << 4)) != 0;
            boolean haveThreeMeasurement = (returnData[1] & (1 << 5)) != 0;
            boolean haveHSD = (returnData[1] & (1 << 6)) != 0;
            boolean haveBodyMovement = (returnData[1] & (1 << 7)) != 0;

            int memoryGroup = returnData[2] & 0xFF;
            // Byte 7 is the high byte and byte 3 the low one: 0x01 and 0xF4 give 256+244 = 500.
            int maxMemoryCapacity = returnData[7] * 256 + (returnData[3] & 0xFF);

            boolean haveShowUnitSetting = (returnData[4] & (1 << 4)) != 0;
            // The bit is kept in place, so showUnit is 0 or 32 rather than 0 or 1.
            int showUnit = returnData[4] & (1 << 5);

            boolean haveAngleSet = (returnData[6] & 1) != 0;
            boolean multiUploadFlg = (returnData[6] & (1 << 1)) != 0;
            boolean selfUpdateFlg = (returnData[6] & (1 << 2)) != 0;
            boolean haveMarking = (returnData[6] & (1 << 3)) != 0;

            boolean haveBackLightSetting = (returnData[8] & 1) != 0;
            boolean haveClockShowSetting = (returnData[8] & (1 << 1)) != 0;
            boolean haveVoiceSetting = (returnData[8] & (1 << 2)) != 0;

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
            // Year bytes are offsets from 2000, rebuilt as "20" plus a two-digit value into
            // yyyy-MM-dd HH:mm:ss; a year byte above 99 yields a five-digit year.
            String deviceTime = "20" + String.format(Locale.US, "%02d", deviceYear) + "-"
                    + String.format(Locale.US, "%02d", deviceMonth) + "-"
                    + String.format(Locale.US, "%02d", deviceDay) + " "
                    + String.format(Locale.US, "%02d", deviceHour) + ":"
                    + String.format(Locale.US, "%02d", deviceMinute) + ":"
                    + String.format(Locale.US, "%02d",
                    deviceSecond);
            String deviceSysTime = "20" + String.format(Locale.US, "%02d", deviceSysYear) + "-"
                    + String.format(Locale.US, "%02d", deviceSysMonth) + "-"
                    + String.format(Locale.US, "%02d", deviceSysDay) + " "
                    + String.format(Locale.US, "%02d", deviceSysHour) + ":"
                    + String.format(Locale.US, "%02d", deviceSysMinute) + ":"
                    + String.format(Locale.US, "%02d", deviceSysSecond);

            int userId = returnData[23] & 0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(Bp300CvMessageKey.STATUS, status);
                jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
                jsonObject.put("armMeasureFlg", armMeasureFlg);
                jsonObject.put("haveAngleSensor", haveAngleSensor);
                jsonObject.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                jsonObject.put("haveOffline", haveOffline);
                jsonObject.put(Bp300CvMessageKey.HAVE_THREE_MEASUREMENT, haveThreeMeasurement);
                jsonObject.put("haveHSD", haveHSD);
                jsonObject.put("haveBodyMovementFlg", haveBodyMovement);

                jsonObject.put("deviceTime", deviceTime);
                jsonObject.put("deviceSysTime", deviceSysTime);

                jsonObject.put("memoryGroup", memoryGroup);
                jsonObject.put("maxMemoryCapacity", maxMemoryCapacity);

                jsonObject.put("haveShowUnitSetting", haveShowUnitSetting);
                jsonObject.put("showUnit", showUnit);

                jsonObject.put("haveAngleSet", haveAngleSet);
                jsonObject.put("mutableUpload", multiUploadFlg);
                jsonObject.put("selfUpdate", selfUpdateFlg);
                jsonObject.put(Bp300CvMessageKey.FUNCTION_HAVE_MARKING, haveMarking);

                jsonObject.put("haveBackLightSetting", haveBackLightSetting);
                jsonObject.put("haveClockShowSetting", haveClockShowSetting);
                jsonObject.put(Bp300CvMessageKey.HAVE_VOICE_SETTING, haveVoiceSetting);

                jsonObject.put("bp_user_id", userId);

                // Sent inside the try, so a JSON failure logs a warning and no callback is made.
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * Byte 0 is not read; the count is little-endian in bytes 1 and 2, the reverse of the interval
     * reply: 0x2C, 0x01 give 44+1*256 = 300.
     */
    private void analyzeMemoryCount(byte[] returnData) {
        int memoryCount = (returnData[1] & 0xFF) + (returnData[2] & 0xFF) * 256;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryCount", memoryCount);
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_count", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Page header is byte 0 user id, byte 1 more-pages flag, byte 2 record length; a reply shorter
     * than the header is dropped with no callback and no further request.
     */
    private void analyzeMemoryData(byte[] returnData) {
        if (returnData.length < 3) {
            Log.i(TAG, "analyzeMemoryData: 历史数据数据为空");
            return;
        }
        // The slice from index 3 to the last index is appended to what earlier pages collected.
        offlineData = ByteBufferUtil.BufferMerger(offlineData,
                ByteBufferUtil.bytesCutt(3, returnData.length - 1, returnData));
        int preDataLen = returnData[2] & 0xFF;
        // A zero flag marks the last page: every record collected so far is converted in one batch
        // and the buffer cleared; any other value asks for the next page for the user id echoed in
        // byte 0.
        if (returnData[1] == 0) {
            if (offlineData != null) {
                convertOffline(offlineData, preDataLen);
                offlineData = null;
            }
        } else {
            requestMemoryPage(returnData[0] & 0xFF);
        }
    }

    /**
     * Splits the buffer into data.length / preDataLen records by integer division, so a trailing
     * partial record is skipped and a record length of 0 throws ArithmeticException. Records are
     * read from offlineData, the same array analyzeMemoryData passes in. Each record needs at
     * least 12 bytes: time at 0-5, systolic minus diastolic at 6, diastolic 7, heart rate 8,
     * three-measure flag 9, bit flags 10, mark 11.
     */
    private void convertOffline(byte[] data, int preDataLen) {
        JSONArray dataArray = new JSONArray();
        int dataNum = data.length / preDataLen;
        for (int i = 0; i < dataNum; i++) {
            int year = offlineData[preDataLen * i] & 0xFF;
            int month = offlineData[1 + preDataLen * i] & 0xFF;
            int day = offlineData[2 + preDataLen * i] & 0xFF;
            int hour = offlineData[3 + preDataLen * i] & 0xFF;
            int minute = offlineData[4 + preDataLen * i] & 0xFF;
            int second = offlineData[5 + preDataLen * i] & 0xFF;
            int bpDifference = offlineData[6 + preDataLen * i] & 0xFF;
            int dia = offlineData[7 + preDataLen * i] & 0xFF;
            int heartRate = offlineData[8 + preDataLen * i] & 0xFF;
            // Systolic is stored as the difference from diastolic, so 40 and 80 give sys 120.
            int sys = bpDifference + dia;
            // Only the exact value 1 counts as a three-measure record.
            boolean isThreeMeasure = (offlineData[9 + preDataLen * i] & 0xFF) == 1 ? true : false;
            // Bit 0 of byte 10 is reported as isRightTime, bit 4 as bodyMovement and bit 7 as the
            // IHB flag.
            boolean timeCalibration = ((offlineData[10 + preDataLen * i] & 1) != 0);
            boolean bodyMovement = ((offlineData[10 + preDataLen * i] & 1 << 4) != 0);
            boolean isIHB = ((offlineData[10 + preDataLen * i] & (1 << 7)) != 0);
            int mark = offlineData[11 + preDataLen * i] & 0xFF;
            String time = "20" + String.format(Locale.US, "%02d", year) + "-"
                    + String.format(Locale.US, "%02d", month) + "-"
                    + String.format(Locale.US, "%02d", day) + " "
                    + String.format(Locale.US, "%02d", hour) + ":"
                    + String.format(Locale.US, "%02d", minute) + ":"
                    + String.format(Locale.US, "%02d", second);
            // The int additions run before + "", so the id uses their numeric sum: sys 120, heart
            // rate 70 and dia 80 give "270", combined with the MAC and the time converted by
            // String2TS, then hashed with MD5.
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mBleDevice.getDeviceMac(), sys + heartRate + dia + "", ByteBufferUtil.String2TS(time)));
            // A statistics point is recorded for every record converted.
            StatisticalManager.getInstance().statisticalPoint(2,time,"BP-300CV",mBleDevice.getDeviceMac());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("time", time);
                jsonObject.put("sys", sys);
                jsonObject.put("dia", dia);
                jsonObject.put("heartRate", heartRate);
                jsonObject.put(Bp300CvMessageKey.THREE_MEASUREMENT_FLAG, isThreeMeasure);
                jsonObject.put("bodyMovement", bodyMovement);
                jsonObject.put(Bp300CvMessageKey.HAVE_IHB, isIHB);
                jsonObject.put(Bp300CvMessageKey.MARLK_TYPE, mark);
                jsonObject.put("dataID", dataID);
                jsonObject.put("isRightTime", timeCalibration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A record whose JSON put fails is still added, holding only the fields set before the
            // failure.
            dataArray.put(jsonObject);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryData", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All records of the download go out in one callback under memoryData; the array is empty
        // when the buffer held fewer bytes than one record.
        mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_data", jsonObject.toString());
    }
}
