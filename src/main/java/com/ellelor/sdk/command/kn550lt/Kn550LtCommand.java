/*
 * Drives a blood-pressure monitor over BLE, turning byte requests into commands and device replies
 * into JSON for a CommandCallback. identify() must run first: it stores the device, attaches the
 * GATT callback, creates the ProtocolWrapper with mCommandParseCallback, registers the timeout
 * callback and sends the first authentication step. Each notification goes to the wrapper, which
 * reports a command id and payload to mCommandParseCallback. That callback sends 0xFB to
 * deciphering (second auth step), treats 0xFD as connected and 0xFE as failure, and routes the
 * data ids to parsers that report to the callback with the device MAC. History download is paged
 * through the shared offlineData buffer.
 */
package com.ellelor.sdk.command.kn550lt;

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
 * Holds one device session: mBleDevice and the inherited mBaseProtocol are set by identify, so
 * every request method depends on identify having run.
 */
public class Kn550LtCommand extends AuthCommand implements CommonCommand {
    private static final String TAG = Kn550LtCommand.class.getSimpleName();
    /**
     * Null until identify is called; every parser reads its MAC when reporting.
     */
    private BleDevice mBleDevice;
    /**
     * Set only by the public constructor; the private one leaves it null.
     */
    private CommandCallback mCommandCallback;

    /**
     * Authentication key shared with the device
     */
    @Override
    public byte[] getDeviceKey() {
        // Returns a new 16-byte array on each call; deciphering passes it with the device id to
        // the second authentication step.
        return new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    @Override
    public byte getDeviceId() {
        // Placed as byte 0 of every request frame built here and passed to both authentication
        // steps.
        return (byte) 0xA1;
    }

    /**
     * The parse callback compares response ids against literal values equal to these constants.
     */
    public static final int COMMAND_GET_IDPS = 0xC0;
    public static final int COMMAND_GET_BATTERY = 0x20;
    public static final int COMMAND_GET_FUNCTION_INFO = 0x21;
    public static final int COMMAND_GET_HISTORY_COUNT = 0x40;
    public static final int COMMAND_GET_HISTORY_DATA = 0x4A;
    public static final int COMMAND_DELETE_HISTORY_DATA = 0x47;
    public static final int COMMAND_GET_DEVICE_TIME = 0x62;

    /**
     * Being private, it stops callers from creating an instance without a callback.
     */
    private Kn550LtCommand() {
    }

    public Kn550LtCommand(CommandCallback callback) {
        mCommandCallback = callback;
    }

    /**
     * The GATT callback must be attached and mBaseProtocol created before execute, or the first
     * auth reply could not reach the parse callback.
     */
    public void identify(BleDevice device) {
        mBleDevice = device;
        device.addBleGattCallback(mGattCallback);
        mBaseProtocol = new ProtocolWrapper(device, 20, mCommandParseCallback, false);
        registerCommandTimeoutCallback(mCommandTimeoutCallback);
        // 0xFB is the id on which the parse callback calls deciphering and on which a timeout
        // fails authentication.
        byte[] command = identify(getDeviceId());
        execute(command, 0xFB);
    }

    /**
     * Called by the parse callback with the 0xFB payload; 0xFD and 0xFE are the success and
     * failure ids the parse callback handles.
     */
    public void deciphering(byte[] data) {
        byte[] command = super.deciphering(data, getDeviceId(), getDeviceKey());
        execute(command, 0xFD, 0xFE);
    }

    /**
     * BLE callback
     */
    private final BleGattCallback mGattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Every notification goes to the wrapper, which calls mCommandParseCallback once a
            // response is ready.
            mBaseProtocol.unPackageData(data);
        }

        // Reads are not used by this protocol, so the body is empty.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Reports each finished write to the wrapper.
            mBaseProtocol.packageDataFinish();
        }

    };

    private final CommandTimeoutCallback mCommandTimeoutCallback = new CommandTimeoutCallback() {

        @Override
        public void onCommandTimeOut(int commandId) {
            Log.i(TAG, "Kn550Lt onCommandTimeOut commandId：" + String.format("0x%02X", commandId));
            // Only timeouts of the two authentication steps disconnect the device; a timeout on
            // any data request is only logged.
            if (commandId == 0xfb || commandId == 0xfd) {
                Log.i(TAG, "Kn550Lt auth timeout");
                mBleDevice.onAuthFailed();
                mBleDevice.disconnect();
            }
        }
    };

    public void getIdps() {
        // Two-byte frame: device id, then command id.
        byte[] command = {getDeviceId(), (byte) COMMAND_GET_IDPS};
        execute(command, COMMAND_GET_IDPS);
    }

    public void getBattery() {
        // Device id, command id, then three zero bytes.
        byte[] command = {getDeviceId(), 0x20, 0x00, 0x00, 0x00};
        execute(command, 0x20);
    }

    /**
     * Sends the phone's local time with the request in bytes 2 to 7: year minus 2000, month, day,
     * hour, minute, second.
     */
    public void getFunctionInfo() {
        byte[] command = new byte[8];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        // A year before 2000 is sent as 0 rather than a negative offset.
        year = year < 2000 ? 0 : year - 2000;
        // Calendar.MONTH counts from 0, so January becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sed = calendar.get(Calendar.SECOND);
        command[0] = getDeviceId();
        command[1] = 0x21;
        command[2] = (byte) (((byte) year) & 0xFF);
        command[3] = (byte) (((byte) month) & 0xFF);
        command[4] = (byte) (((byte) day) & 0xFF);
        command[5] = (byte) (((byte) hour) & 0xFF);
        command[6] = (byte) (((byte) min) & 0xFF);
        command[7] = (byte) (((byte) sed) & 0xFF);
        execute(command, 0x21);
    }

    /**
     * Byte 2 is set to 1 and bytes 3 and 4 to 0; the reply is decoded by analyzeMemoryCount.
     */
    public void getMemoryCount() {
        Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID");
        byte commandID = (byte) COMMAND_GET_HISTORY_COUNT;
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = commandID;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        execute(command, COMMAND_GET_HISTORY_COUNT);
    }

    public void getMemoryData() {
        Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID");
        // Clears any pages left from an earlier download so the new one starts empty.
        offlineData = null;
        requestMemoryPage();
    }

    /**
     * Every page uses this identical frame; analyzeMemoryData calls it again while the reply's
     * continuation byte is nonzero.
     */
    private void requestMemoryPage() {
        byte commandID = (byte) COMMAND_GET_HISTORY_DATA;
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = commandID;
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        execute(command, COMMAND_GET_HISTORY_DATA);
    }

    /**
     * Bytes 2 to 4 are zero; the 0x47 reply is reported as action_delete_memory_data with an empty
     * payload.
     */
    public void deleteMemoryData() {
        Log.p(TAG, Log.Level.INFO, "deleteMemoryDataWithUserID");
        byte commandID = (byte) COMMAND_DELETE_HISTORY_DATA;
        byte[] command = new byte[5];
        command[0] = getDeviceId();
        command[1] = commandID;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;
        execute(command, COMMAND_DELETE_HISTORY_DATA);
    }

    /**
     * Two-byte frame; the reply is decoded by parseGetTime.
     */
    public void getTime() {
        Log.p(TAG, Log.Level.INFO, "getTime");
        byte commandID = (byte) COMMAND_GET_DEVICE_TIME;
        byte[] returnCommand = new byte[2];
        returnCommand[0] = getDeviceId();
        returnCommand[1] = commandID;
        execute(returnCommand, COMMAND_GET_DEVICE_TIME);
    }

    /**
     * Runs once per response the wrapper assembles; command holds that response's payload. Ids
     * without a branch are ignored after checkCommandId.
     */
    private final CommandParseCallback mCommandParseCallback = (commandId, command) -> {
        Log.i(TAG, "mCommandParseCallback start parse  commandId: " + String.format("0x%02X", commandId)
                + " - command data: " + ByteBufferUtil.Bytes2HexString(command));
        checkCommandId(commandId);
        // 0xFB triggers the second authentication step; 0xFD and 0xFE end authentication.
        if (commandId == 0xfb) {
            deciphering(command);
        } else if (commandId == 0xfd) {
            Log.i(TAG, "Kn550Lt auth success");
            mBleDevice.onConnected();
        } else if (commandId == 0xfe) {
            Log.e(TAG, "Kn550Lt auth fail");
            mBleDevice.onAuthFailed();
            mBleDevice.disconnect();
        } else if (commandId == 0xc0) {
            packageIDPS(command);
        } else if (commandId == 0x20) {
            // The first payload byte is read unsigned, so 0xC8 reports 200 rather than -56.
            int battery = command[0] & 0xff;
            JSONObject obj = new JSONObject();
            try {
                obj.put("battery", battery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "battery_bp", obj.toString());
        } else if (commandId == 0x21) {
            analyzeFunctionInfo(command);
        } else if (commandId == 0x40) {
            analyzeMemoryCount(command);
        } else if (commandId == 0x4a) {
            analyzeMemoryData(command);
        } else if (commandId == 0x62) {
            parseGetTime(command);
        } else if (commandId == 0x47) {
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_delete_memory_data", "");
        }
    };

    /**
     * Pages of history accumulated across 0x4A replies; null means no page yet. Reset by
     * getMemoryData and after conversion.
     */
    private byte[] offlineData;

    /**
     * Fixed layout: protocol string at 0, name at 16, firmware 3 bytes at 32, hardware 3 bytes at
     * 35, manufacturer at 38, model at 54, serial at 70. Each text field ends at its first zero
     * byte, capped at 16 bytes by getLength.
     */
    private void packageIDPS(byte[] returnData) {
        int length = getLength(returnData, 0);
        byte[] protocolStringBs = new byte[length];
        length = getLength(returnData, 16);
        byte[] accessorynameBs = new byte[length];
        length = 3;
        byte[] fwVerBs = new byte[length];
        length = 3;
        byte[] hwVerBs = new byte[length];
        length = getLength(returnData, 38);
        byte[] manufactureBs = new byte[length];
        length = getLength(returnData, 54);
        byte[] modeNumberBs = new byte[length];
        length = getLength(returnData, 70);
        byte[] serialNumberBs = new byte[length];
        try {
            System.arraycopy(returnData, 0, protocolStringBs, 0, protocolStringBs.length);
            System.arraycopy(returnData, 16, accessorynameBs, 0, accessorynameBs.length);
            System.arraycopy(returnData, 32, fwVerBs, 0, fwVerBs.length);
            System.arraycopy(returnData, 35, hwVerBs, 0, hwVerBs.length);
            System.arraycopy(returnData, 38, manufactureBs, 0, manufactureBs.length);
            System.arraycopy(returnData, 54, modeNumberBs, 0, modeNumberBs.length);
            System.arraycopy(returnData, 70, serialNumberBs, 0, serialNumberBs.length);
            String protocolString = new String(protocolStringBs, "UTF-8");
            String accessoryName = new String(accessorynameBs, "UTF-8");
            Log.v(TAG, Arrays.toString(fwVerBs));
            // Each version byte is printed as a character, so bytes '1', '0', '2' give "1.0.2".
            String fVer = String.format("%c.%c.%c", fwVerBs[0], fwVerBs[1], fwVerBs[2]);
            String hVer = String.format("%c.%c.%c", hwVerBs[0], hwVerBs[1], hwVerBs[2]);
            String modeNumber = new String(modeNumberBs, "UTF-8");
            String manufacture = new String(manufactureBs, "UTF-8");
            String serialNumber = new String(serialNumberBs, "UTF-8");

            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolString);
            intent.putExtra("accessoryname", accessoryName);
            intent.putExtra("firmwareversion", fVer);
            intent.putExtra("hardwareversion", hVer);
            intent.putExtra("modenumber", modeNumber);
            intent.putExtra("manufacture", manufacture);
            intent.putExtra("serialnumber", serialNumber);

            JSONObject obj = new JSONObject();
            try {
                obj.put("firmwareversion", fVer);
                obj.put("hardwareversion", hVer);
                obj.put("protocolstring", protocolString);
                obj.put("accessoryname", accessoryName);
                obj.put("modenumber", modeNumber);
                obj.put("manufacture", manufacture);
                obj.put("serialnumber", serialNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reported as JSON under ACTION_IDPS_KN550.
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), Kn550LtMessageKey.ACTION_IDPS_KN550, obj.toString());
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the failure is logged and nothing is reported.
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Counts nonzero bytes from index up to the first zero byte or the end of the buffer. The
     * count stops at 16: the 16th nonzero byte makes it exceed 15 and breaks. "ABC" then 0 gives
     * 3; twenty nonzero bytes give 16; an index at or past the end gives 0.
     */
    private int getLength(byte[] buffer, int index) {
        int length = 0;
        for (int i = index; i < buffer.length; i++) {
            if (buffer[i] != 0) {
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

    /**
     * Reads payload bytes 0 to 8, so the reply must have at least nine bytes. A null payload
     * produces no report.
     */
    private void analyzeFunctionInfo(byte[] returnData) {
        if (null != returnData) {
            int status = returnData[0] & 0xFF;
            // Byte 1 holds capability bits 0x01, 0x02, 0x04, 0x08, 0x10 and 0x40; bits 0x20 and
            // 0x80 are not read.
            boolean upAirMeasureFlg = (returnData[1] & 0x01) != 0;
            boolean armMeasureFlg = (returnData[1] & 0x02) != 0;
            boolean haveAngleSensor = (returnData[1] & 0x04) != 0;
            boolean haveRepeatedlyMeasure = (returnData[1] & 0x08) != 0;
            boolean haveOffline = (returnData[1] & 0x10) != 0;
            boolean haveHSD = (returnData[1] & 0x40) != 0;

            int memoryGroup = returnData[2] & 0xFF;
            // Byte 3 is the low part and byte 7 the high part, e.g. 0x2C and 1 give 44 + 256 =
            // 300.
            int maxMemoryCapacity = (returnData[3] & 0xFF) + returnData[7] * 256;

            boolean haveShowUnitSetting = (returnData[4] & 0x10) != 0;
            // Keeps the masked bit itself, so the value is 0 or 32, not 0 or 1.
            int showUnit = returnData[4] & 0x20;

            boolean haveAngleSet = (returnData[6] & 0x01) != 0;
            boolean multiUploadFlg = (returnData[6] & 0x02) != 0;
            boolean selfUpdateFlg = (returnData[6] & 0x04) != 0;

            boolean haveBackLightSetting = (returnData[8] & 0x01) != 0;
            boolean haveClockShowSetting = (returnData[8] & 0x02) != 0;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(Kn550LtMessageKey.STATUS, status);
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

                mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "function_info_bp", jsonObject.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    /**
     * Little-endian count in bytes 1 and 2, with byte 0 unread, e.g. 0x05, 0x01 gives 5 + 256 =
     * 261.
     */
    private void analyzeMemoryCount(byte[] returnData) {
        int memoryCount = (returnData[1] & 0xFF) + ((returnData[2] & 0xFF) * 256);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryCount", memoryCount);
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_count", jsonObject.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Byte 1 of each page is a continuation flag and the records start at byte 2. A page shorter
     * than two bytes ends the download with no report and leaves offlineData as it was.
     */
    private void analyzeMemoryData(byte[] returnData) {
        if (returnData.length < 2) {
            Log.i(TAG, "analyzeMemoryData: 历史数据数据为空");
            return;
        }
        // Appends this page's bytes from index 2 through the last index to what earlier pages
        // collected.
        offlineData = ByteBufferUtil.BufferMerger(offlineData, ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData));

        // Each history record takes 11 bytes.
        int preDataLen = 11;
        // A zero flag marks the last page: the buffer is converted once and cleared. A nonzero
        // flag requests the next page.
        if (returnData[1] == 0) {
            if (offlineData != null) {
                convertOffline(offlineData, preDataLen);
                offlineData = null;
            }
        } else {
            requestMemoryPage();
        }
    }

    /**
     * Record count is data.length / preDataLen, so trailing bytes are dropped: 25 bytes give 2
     * records and 3 unread bytes. The loop reads the offlineData field, which is the same array
     * analyzeMemoryData passes in as data.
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
            // Byte 6 holds systolic minus diastolic, so a difference of 40 and a diastolic of 80
            // give 120.
            int sys = bpDifference + dia;
            int ID = offlineData[9 + preDataLen * i] & 0xFF;
            // Byte 10 packs timeFlag in its low two bits (0 to 3), body movement at 0x10, cuff at
            // 0x20 and IHB at 0x80.
            int timeFlag = offlineData[10 + preDataLen * i] & 0x03;
            android.util.Log.i(TAG, "timeFlag: " + timeFlag);
            boolean bodyMovement = (offlineData[10 + preDataLen * i] & 0x10) != 0;
            boolean cuff = (offlineData[10 + preDataLen * i] & 0x20) != 0;
            boolean isIHB = (offlineData[10 + preDataLen * i] & 0x80) != 0;
            // The device year is a two-digit offset, so "20" is prefixed and each field is
            // zero-padded to two digits.
            String time = "20" + String.format(Locale.US, "%02d", year) + "-" + String.format(Locale.US, "%02d", month) + "-" + String.format(Locale.US, "%02d", day) + " " + String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute) + ":" + String.format(Locale.US, "%02d", second);
            // The three ints are added before "" is appended, so 120, 70 and 80 contribute the
            // string "270", not "1207080".
            String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(mBleDevice.getDeviceMac(), sys + heartRate + dia + "", ByteBufferUtil.String2TS(time)));
            StatisticalManager.getInstance().statisticalPoint(2,
                    time, "KN-550LT", mBleDevice.getDeviceMac());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("time", time);
                jsonObject.put("sys", sys);
                jsonObject.put("dia", dia);
                jsonObject.put("heartRate", heartRate);
                jsonObject.put("bodyMovement", bodyMovement);
                jsonObject.put("cuffLoose", cuff);
                jsonObject.put(Kn550LtMessageKey.HAVE_IHB, isIHB);
                jsonObject.put("dataID", dataID);
                jsonObject.put(Kn550LtMessageKey.TIME_FLAG, timeFlag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataArray.put(jsonObject);
        }

        // One report carries every record of the download under memoryData; fewer than 11
        // collected bytes give an empty array.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("memoryData", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_memory_data", jsonObject.toString());
    }

    /**
     * 解析获取的时间
     */
    private void parseGetTime(byte[] returnData) {
        // Same six-field layout as a history record's time, formatted with the same "20"-prefixed,
        // zero-padded pattern.
        int year = returnData[0] & 0xFF;
        int month = returnData[1] & 0xFF;
        int day = returnData[2] & 0xFF;
        int hour = returnData[3] & 0xFF;
        int minute = returnData[4] & 0xFF;
        int second = returnData[5] & 0xFF;
        JSONObject jsonObject = new JSONObject();
        try {
            String date = "20" + String.format(Locale.US, "%02d", year) + "-" + String.format(Locale.US, "%02d", month) + "-" + String.format(Locale.US, "%02d", day) + " " + String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute) + ":" + String.format(Locale.US, "%02d", second);
            jsonObject.put("deviceTime", date);
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(), "action_get_time", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
