package com.ellelor.sdk.command.bg5a;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BG5A (blood glucose / uric acid meter) command set, driven by Bg5aController; results go out
 * through the CommandCallback under the Bg5aMessageKey actions and keys.
 * <p>
 * Framing is the sibling commands' one (ProtocolWrapper, short length form): a request is
 * {@code B0 len 00 seq | A2 cmd payload… | sum}, a reply {@code A0 len 00 seq | A2 cmd payload… | sum}
 * with the command id at offset 5 and the payload from offset 6.
 * <p>
 * No file states the BG5A wire protocol. The device byte 0xA2 and the command ids are the BG5S
 * ones of communication.ins.Bg5sInsSet (status 0x26, unit 0x23, error 0x2C, measure type 0x31,
 * strip/result/charging 0x33/0x36/0x37, delete 0x43, time 0x49, history 0x4B, offline mode 0xA0,
 * close Bluetooth 0xA1, display mode 0xA2); the payload layouts below are chosen, the plainest that
 * carries every Bg5aMessageKey field: one byte per small value, two bytes big-endian (as the BG5S
 * result and counts) for wider ones, time as UTC fields (year - 2000) plus a time zone byte in
 * quarter hours with bit 7 as the sign (the BG5S setTime encoding).
 */
public class Bg5aCommand extends AuthCommand implements CommonCommand {

    private static final String TAG = Bg5aCommand.class.getSimpleName();

    /**
     * Each reply carries the same id as its request; execute's expected ids and the parse switch
     * both rely on that.
     */
    public static final int COMMAND_SET_MEASURE_UNIT = 0x23;        // 设置单位
    public static final int COMMAND_GET_DEVICE_INFO = 0x26;         // 获取设备信息
    public static final int COMMAND_ERROR = 0x2C;                   // 设备错误（上报）
    public static final int COMMAND_SET_MEASURE_TYPE = 0x31;        // 设置测量类型
    public static final int COMMAND_MEASURE_STATUS = 0x33;          // 测量状态（上报）
    public static final int COMMAND_MEASURE_RESULT = 0x36;          // 测量结果（上报）
    public static final int COMMAND_CHARGING_STATUS = 0x37;         // 充电状态（上报）
    public static final int COMMAND_DELETE_HISTORY_DATA = 0x43;     // 删除历史数据
    public static final int COMMAND_SET_TIME = 0x49;                // 设置时间
    public static final int COMMAND_GET_HISTORY_DATA = 0x4B;        // 获取历史数据
    public static final int COMMAND_ENABLE_OFFLINE_MEASURE = 0xA0;  // 离线测量开关
    public static final int COMMAND_CLOSE_BLUETOOTH = 0xA1;         // 关闭蓝牙
    /**
     * 0xA2 is also the device id, but that sits at byte 0 of a request and this at byte 1, so they
     * do not clash.
     */
    public static final int COMMAND_ENABLE_DISPLAY_MODE = 0xA2;     // 显示模式开关

    /**
     * Device info reply (chosen layout), 22 bytes:
     * 0 battery, 1 low battery flag, 2-7 UTC time, 8 time zone, 9-10 history count,
     * 11 blood code, 12 uric acid code, 13 blood CTL code, 14 uric acid CTL code, 15 unit,
     * 16-18 MCU version, 19-21 BLE version.
     */
    private static final int DEVICE_INFO_LENGTH = 22;

    /**
     * One history record (chosen layout), 34 bytes:
     * 0-5 UTC time, 6 time zone, 7 correction, 8-9 result, 10 mode, 11 error code, 12 strip type,
     * 13 unit, 14-15 battery voltage, 16-17 temperature (signed), 18-19 impedance,
     * 20-27 current 0..3, 28 isAvg, 29 isCtl, 30-31 xm1, 32-33 xm2.
     * A history page is: 0 records in this page, 1 more pages follow (0/1), then the records.
     */
    private static final int HISTORY_RECORD_LENGTH = 34;

    /**
     * Set by identify(BleDevice); every command and reply handler assumes identify ran first.
     */
    private BleDevice mBleDevice;
    private String mDeviceMac;
    private CommandCallback mCommandCallback;

    /**
     * Records gathered across history pages; null when no transfer is running.
     */
    private JSONArray mHistoryArray;
    /**
     * Index of the page last requested. The next page starts at it plus the records kept, e.g. a
     * request at 0 with 2 records kept asks next for 2.
     */
    private int mHistoryIndex;

    @Override
    public byte[] getDeviceKey() {
        return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    @Override
    public byte getDeviceId() {
        // Byte 0 of every request and of each acknowledgement, and the id the authentication steps
        // are built for.
        return (byte) 0xA2;
    }

    private Bg5aCommand() {
    }

    public Bg5aCommand(CommandCallback callback) {
        mCommandCallback = callback;
    }

    /**
     * 识别设备及认证设备
     */
    public void identify(BleDevice device) {
        mBleDevice = device;
        mDeviceMac = device.getDeviceMac();
        // The GATT callback and protocol are in place before the first send, so the 0xFB reply has
        // a parser. Call once per device: a second call adds the callback again and every
        // notification is parsed twice.
        device.addBleGattCallback(mGattCallback);
        mBaseProtocol = new ProtocolWrapper(device, 20, mCommandParseCallback, false);
        registerCommandTimeoutCallback(mCommandTimeoutCallback);
        byte[] command = identify(getDeviceId());
        // Waits for reply 0xFB; a timeout there fails authentication.
        execute(command, 0xFB);
    }

    /**
     * Second step of authentication; the device answers 0xFD on success or 0xFE on failure.
     */
    public void deciphering(byte[] data) {
        byte[] command = super.deciphering(data, getDeviceId(), getDeviceKey());
        if (command == null) {
            // The device did not return our R1, so it failed authentication; nothing is sent.
            Log.e(TAG, "Bg5a auth fail: R1 mismatch");
            mBleDevice.onAuthFailed();
            mBleDevice.disconnect();
            return;
        }
        // Either 0xFD or 0xFE completes this step.
        execute(command, 0xFD, 0xFE);
    }

    private final BleGattCallback mGattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(byte[] value) {
            // Each notification is one chunk; the protocol joins chunks into frames and hands
            // whole ones to mCommandParseCallback.
            mBaseProtocol.unPackageData(value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Runs for failed writes as well, since BleDevice reports a refused write as
            // GATT_FAILURE, so the protocol hears of every write it started.
            mBaseProtocol.packageDataFinish();
        }
    };

    private final CommandTimeoutCallback mCommandTimeoutCallback = new CommandTimeoutCallback() {
        @Override
        public void onCommandTimeOut(int commandId) {
            // Other timeouts are only logged; a timed-out history page leaves mHistoryArray set
            // until the next getHistoryData replaces it.
            Log.i(TAG, "Bg5a onCommandTimeOut commandId：" + String.format("0x%02X", commandId));
            // As in Kn550Lt: only the two authentication steps are fatal.
            if (commandId == 0xfb || commandId == 0xfd) {
                Log.i(TAG, "Bg5a auth timeout");
                mBleDevice.onAuthFailed();
                mBleDevice.disconnect();
            }
        }
    };

    // *************************************** 上发指令 ***************************************
    // Each request is completed by its own reply id or by the device error 0x2C, as the control
    // ends every command on its action or on bg5a_action_error.

    public void getDeviceInfo() {
        Log.p(TAG, Log.Level.INFO, "getDeviceInfo");
        byte[] command = {getDeviceId(), (byte) COMMAND_GET_DEVICE_INFO};
        execute(command, COMMAND_GET_DEVICE_INFO, COMMAND_ERROR);
    }

    /**
     * @param type measure type, 0 or 1 (checked by Bg5aControl); the device refuses a change with
     *             error 0xF0
     */
    public void setMeasureMode(int type) {
        Log.p(TAG, Log.Level.INFO, "setMeasureMode", type);
        // Only the low eight bits of type are sent.
        byte[] command = {getDeviceId(), (byte) COMMAND_SET_MEASURE_TYPE, (byte) type};
        execute(command, COMMAND_SET_MEASURE_TYPE, COMMAND_ERROR);
    }

    /**
     * @param time       milliseconds since the epoch; sent as UTC fields
     * @param zoneOffset hours, in quarter-hour steps
     */
    public void setTime(long time, float zoneOffset) {
        Log.p(TAG, Log.Level.INFO, "setTime", time, zoneOffset);
        // Fields are UTC whatever the phone's zone; the offset travels separately in byte 8.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        byte[] command = new byte[9];
        command[0] = getDeviceId();
        command[1] = (byte) COMMAND_SET_TIME;
        // Sent as years since 2000 in one byte, so readUtcTime gives back only 2000 to 2255.
        command[2] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        // Calendar months start at 0, the device counts from 1.
        command[3] = (byte) (calendar.get(Calendar.MONTH) + 1);
        command[4] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        command[5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        command[6] = (byte) calendar.get(Calendar.MINUTE);
        command[7] = (byte) calendar.get(Calendar.SECOND);
        // e.g. zoneOffset 8 sends 32 quarters, 0x20.
        command[8] = encodeTimeZone(zoneOffset);
        execute(command, COMMAND_SET_TIME, COMMAND_ERROR);
    }

    /**
     * @param unit 1 or 2 (checked by Bg5aControl)
     */
    public void setMeasureUnit(int unit) {
        Log.p(TAG, Log.Level.INFO, "setMeasureUnit", unit);
        byte[] command = {getDeviceId(), (byte) COMMAND_SET_MEASURE_UNIT, (byte) unit};
        execute(command, COMMAND_SET_MEASURE_UNIT, COMMAND_ERROR);
    }

    public void deleteHistoryData() {
        Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
        byte[] command = {getDeviceId(), (byte) COMMAND_DELETE_HISTORY_DATA};
        execute(command, COMMAND_DELETE_HISTORY_DATA, COMMAND_ERROR);
    }

    /**
     * Starts a history transfer at record startIndex. Pages are requested one after another until
     * the device reports no more, then all records are sent in one Action_GetHistoryData.
     */
    public void getHistoryData(int startIndex) {
        Log.p(TAG, Log.Level.INFO, "getHistoryData", startIndex);
        mHistoryArray = new JSONArray();
        // A new array drops whatever a running transfer had gathered.
        requestHistoryPage(startIndex);
    }

    private void requestHistoryPage(int index) {
        mHistoryIndex = index;
        // Two bytes big-endian: index 300 is sent as 01 2C; indices above 65535 keep only the low
        // 16 bits.
        byte[] command = {getDeviceId(), (byte) COMMAND_GET_HISTORY_DATA,
                (byte) ((index >> 8) & 0xFF), (byte) (index & 0xFF)};
        execute(command, COMMAND_GET_HISTORY_DATA, COMMAND_ERROR);
    }

    /**
     * @param enable the byte sent as is (Bg5aControl sends 0 to enable, 1 to disable)
     */
    public void enableOfflineMeasure(int enable) {
        Log.p(TAG, Log.Level.INFO, "enableOfflineMeasure", enable);
        byte[] command = {getDeviceId(), (byte) COMMAND_ENABLE_OFFLINE_MEASURE, (byte) enable};
        execute(command, COMMAND_ENABLE_OFFLINE_MEASURE, COMMAND_ERROR);
    }

    public void closeBluetooth() {
        Log.p(TAG, Log.Level.INFO, "closeBluetooth");
        byte[] command = {getDeviceId(), (byte) COMMAND_CLOSE_BLUETOOTH};
        execute(command, COMMAND_CLOSE_BLUETOOTH, COMMAND_ERROR);
    }

    /**
     * @param enable the byte sent as is (Bg5aControl sends 1 to enable, 0 to disable)
     */
    public void enableDisplayMode(int enable) {
        Log.p(TAG, Log.Level.INFO, "enableDisplayMode", enable);
        byte[] command = {getDeviceId(), (byte) COMMAND_ENABLE_DISPLAY_MODE, (byte) enable};
        execute(command, COMMAND_ENABLE_DISPLAY_MODE, COMMAND_ERROR);
    }

    /**
     * Acknowledges a frame the device sent on its own (as Bg5sInsSet.ask does), outside the queue.
     */
    private void reply(int commandId) {
        byte[] command = {getDeviceId(), (byte) commandId};
        // Goes straight to the protocol, not through execute, so no reply id is expected for it.
        mBaseProtocol.packageData(command);
    }

    // *************************************** 返回指令 ***************************************

    private final CommandParseCallback mCommandParseCallback = (commandId, data) -> {
        Log.i(TAG, "mCommandParseCallback start parse  commandId: " + String.format("0x%02X", commandId)
                + " - command data: " + ByteBufferUtil.Bytes2HexString(data));
        checkCommandId(commandId);
        switch (commandId) {
            case 0xFB:
                // The 0xFB reply carries the device's answer to the first step; deciphering checks
                // it and sends the second.
                deciphering(data);
                break;
            case 0xFD:
                Log.i(TAG, "Bg5a auth success");
                mBleDevice.onConnected();
                break;
            case 0xFE:
                Log.e(TAG, "Bg5a auth fail");
                // onAuthFailed goes before disconnect so the caller learns the cause before
                // onDisConnected arrives.
                mBleDevice.onAuthFailed();
                mBleDevice.disconnect();
                break;
            case COMMAND_GET_DEVICE_INFO:
                analyzeDeviceInfo(data);
                break;
            case COMMAND_SET_MEASURE_TYPE: {
                // Reply byte 0 is the device's status for the change.
                JSONObject obj = new JSONObject();
                try {
                    // A reply without payload reports status 0.
                    obj.put(Bg5aMessageKey.SetMeasureType_Status, data.length > 0 ? data[0] & 0xFF : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_SetMeasureType, obj.toString());
                break;
            }
            case COMMAND_SET_TIME:
                // Replies without payload are passed on with an empty string, as in the siblings.
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_SetTime, "");
                break;
            case COMMAND_SET_MEASURE_UNIT:
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_SetMeasureUnit, "");
                break;
            case COMMAND_DELETE_HISTORY_DATA:
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_DeleteHistoryData, "");
                break;
            case COMMAND_GET_HISTORY_DATA:
                analyzeHistoryData(data);
                break;
            case COMMAND_ENABLE_OFFLINE_MEASURE:
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_EnableOfflineMeasure, "");
                break;
            case COMMAND_CLOSE_BLUETOOTH:
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_CloseBluetooth, "");
                break;
            case COMMAND_ENABLE_DISPLAY_MODE:
                mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_EnableDisplayMode, "");
                break;
            case COMMAND_MEASURE_STATUS:
                // Acknowledged before parsing, so the device gets its ack even when the payload is
                // too short to report.
                reply(commandId);
                analyzeMeasureStatus(data);
                break;
            case COMMAND_MEASURE_RESULT:
                reply(commandId);
                analyzeMeasureResult(data);
                break;
            case COMMAND_CHARGING_STATUS:
                reply(commandId);
                analyzeChargingStatus(data);
                break;
            case COMMAND_ERROR:
                reply(commandId);
                // An error ends a running history transfer; later pages are dropped.
                mHistoryArray = null;
                // An error frame without payload is acknowledged but not reported.
                if (data.length > 0) {
                    notifyError(data[0] & 0xFF);
                }
                break;
            default:
                break;
        }
    };

    private void analyzeDeviceInfo(byte[] data) {
        // A short reply sends no Action_GetDeviceInfo at all.
        if (data.length < DEVICE_INFO_LENGTH) {
            Log.e(TAG, "analyzeDeviceInfo: reply too short, " + data.length);
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put(Bg5aMessageKey.GetDeviceInfo_Battery, data[0] & 0xFF);
            // Any nonzero byte counts as low battery.
            obj.put(Bg5aMessageKey.GetDeviceInfo_LowBattery, data[1] != 0);
            obj.put(Bg5aMessageKey.GetDeviceInfo_Time, readUtcTime(data, 2));
            obj.put(Bg5aMessageKey.GetDeviceInfo_TimeZone, decodeTimeZone(data[8]));
            // Big-endian, e.g. 01 2C gives 300.
            obj.put(Bg5aMessageKey.GetDeviceInfo_HistoryDataNumber, readUnsigned16(data, 9));
            obj.put(Bg5aMessageKey.GetDeviceInfo_BloodCode, data[11] & 0xFF);
            obj.put(Bg5aMessageKey.GetDeviceInfo_UricAcidCode, data[12] & 0xFF);
            obj.put(Bg5aMessageKey.GetDeviceInfo_BloodCTLCode, data[13] & 0xFF);
            obj.put(Bg5aMessageKey.GetDeviceInfo_UricAcidCTLCode, data[14] & 0xFF);
            obj.put(Bg5aMessageKey.GetDeviceInfo_Unit, data[15] & 0xFF);
            obj.put(Bg5aMessageKey.GetDeviceInfo_MCUVersion, readVersion(data, 16));
            obj.put(Bg5aMessageKey.GetDeviceInfo_BleVersion, readVersion(data, 19));
        } catch (JSONException e) {
            // The partly filled object is still sent below.
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
        mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_GetDeviceInfo, obj.toString());
    }

    private void analyzeHistoryData(byte[] data) {
        // Happens after an error 0x2C cleared the transfer, or for a page no getHistoryData asked
        // for.
        if (mHistoryArray == null) {
            Log.i(TAG, "analyzeHistoryData: no transfer running, page dropped");
            return;
        }
        // The transfer stays open: nothing is sent and no next page is requested.
        if (data.length < 2) {
            Log.e(TAG, "analyzeHistoryData: reply too short, " + data.length);
            return;
        }
        // A count larger than the records present is cut to the whole records received.
        int count = Math.min(data[0] & 0xFF, (data.length - 2) / HISTORY_RECORD_LENGTH);
        boolean more = data[1] != 0;
        try {
            // e.g. 72 bytes of data with count 3: (72 - 2) / 34 = 2 whole records, so 2 are kept
            // and the last 2 bytes ignored.
            for (int i = 0; i < count; i++) {
                // Records start after the two header bytes: record 0 at offset 2, record 1 at 36.
                mHistoryArray.put(parseHistoryRecord(data, 2 + i * HISTORY_RECORD_LENGTH));
            }
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
        // An empty page ends the transfer even if it claims more, so paging cannot loop.
        if (more && count > 0) {
            requestHistoryPage(mHistoryIndex + count);
        } else {
            // Bg5aMessageKey has no list key, so the message is the JSON array of records itself.
            String message = mHistoryArray.toString();
            // Cleared before the callback, so a getHistoryData started from inside onReceive
            // begins with a fresh array.
            mHistoryArray = null;
            mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_GetHistoryData, message);
        }
    }

    private JSONObject parseHistoryRecord(byte[] data, int offset) throws JSONException {
        JSONObject metaData = new JSONObject();
        metaData.put(Bg5aMessageKey.MetaData_StripType, data[offset + 12] & 0xFF);
        metaData.put(Bg5aMessageKey.MetaData_Unit, data[offset + 13] & 0xFF);
        metaData.put(Bg5aMessageKey.MetaData_BatteryVoltage, readUnsigned16(data, offset + 14));
        // The temperature is the only signed field.
        metaData.put(Bg5aMessageKey.MetaData_Temperature, (short) readUnsigned16(data, offset + 16));
        metaData.put(Bg5aMessageKey.MetaData_Impedance, readUnsigned16(data, offset + 18));
        metaData.put(Bg5aMessageKey.MetaData_Current0, readUnsigned16(data, offset + 20));
        metaData.put(Bg5aMessageKey.MetaData_Current1, readUnsigned16(data, offset + 22));
        metaData.put(Bg5aMessageKey.MetaData_Current2, readUnsigned16(data, offset + 24));
        metaData.put(Bg5aMessageKey.MetaData_Current3, readUnsigned16(data, offset + 26));
        // Any nonzero byte is true, for both flags.
        metaData.put(Bg5aMessageKey.MetaData_IsAvg, data[offset + 28] != 0);
        metaData.put(Bg5aMessageKey.MetaData_IsCTL, data[offset + 29] != 0);
        metaData.put(Bg5aMessageKey.MetaData_xm1, readUnsigned16(data, offset + 30));
        metaData.put(Bg5aMessageKey.MetaData_xm2, readUnsigned16(data, offset + 32));

        JSONObject record = new JSONObject();
        record.put(Bg5aMessageKey.GetHistoryData_Correction, data[offset + 7] & 0xFF);
        // Bytes 0-5 of the record; the time zone in byte 6 is reported apart, not applied to the
        // time.
        record.put(Bg5aMessageKey.GetHistoryData_MeasureTs, readUtcTime(data, offset));
        record.put(Bg5aMessageKey.GetHistoryData_Timezone, decodeTimeZone(data[offset + 6]));
        record.put(Bg5aMessageKey.GetHistoryData_Result, readUnsigned16(data, offset + 8));
        record.put(Bg5aMessageKey.GetHistoryData_Mode, data[offset + 10] & 0xFF);
        record.put(Bg5aMessageKey.GetHistoryData_ErrorCode, data[offset + 11] & 0xFF);
        record.put(Bg5aMessageKey.GetHistoryData_MetaData, metaData);
        return record;
    }

    /**
     * Payload: 0 status (BG5AStripStatus_*), 1 strip type.
     */
    private void analyzeMeasureStatus(byte[] data) {
        if (data.length < 2) {
            Log.e(TAG, "analyzeMeasureStatus: reply too short, " + data.length);
            return;
        }
        int status = data[0] & 0xFF;
        JSONObject obj = new JSONObject();
        try {
            obj.put(Bg5aMessageKey.MeasureStatus, status);
            obj.put(Bg5aMessageKey.MeasureStripType, data[1] & 0xFF);
            obj.put(Bg5aMessageKey.MeasureDescription, measureStatusDescription(status));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_MeasureStatusNotify, obj.toString());
    }

    /**
     * Payload: 0-1 result (big-endian), 2 mode, 3 range flag (0 in range, 1 too low, 2 too high).
     * An out-of-range result is reported as error 401/402 instead of a result.
     */
    private void analyzeMeasureResult(byte[] data) {
        if (data.length < 3) {
            Log.e(TAG, "analyzeMeasureResult: reply too short, " + data.length);
            return;
        }
        // The range byte is optional: a three-byte payload counts as in range.
        int range = data.length > 3 ? data[3] & 0xFF : 0;
        if (range == 1) {
            notifyError(Bg5aMessageKey.BG5ADeviceError_ResultIsTooLow);
            return;
        } else if (range == 2) {
            notifyError(Bg5aMessageKey.BG5ADeviceError_ResultIsTooHigh);
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            // Big-endian, e.g. 00 64 gives 100.
            obj.put(Bg5aMessageKey.ResultNotify_Result, readUnsigned16(data, 0));
            obj.put(Bg5aMessageKey.ResultNotify_Mode, data[2] & 0xFF);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_ResultNotify, obj.toString());
    }

    /**
     * Payload: 0 status (BG5AChargingStatus_*).
     */
    private void analyzeChargingStatus(byte[] data) {
        if (data.length < 1) {
            Log.e(TAG, "analyzeChargingStatus: reply too short");
            return;
        }
        int status = data[0] & 0xFF;
        JSONObject obj = new JSONObject();
        try {
            obj.put(Bg5aMessageKey.ChargingStatus_Status, status);
            obj.put(Bg5aMessageKey.ChargingStatus_Description, chargingStatusDescription(status));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_ChargingStatus, obj.toString());
    }

    private void notifyError(int errorId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(Bg5aMessageKey.Error_Id, errorId);
            // Ids not listed in errorMessage still go out, with the message "Unknown".
            obj.put(Bg5aMessageKey.Error_Message, errorMessage(errorId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCommandCallback.onReceive(mDeviceMac, Bg5aMessageKey.Action_Error, obj.toString());
    }

    // The description texts are the Bg5aMessageKey constant names without their prefix.

    private static String measureStatusDescription(int status) {
        switch (status) {
            case Bg5aMessageKey.BG5AStripStatus_StripIn:
                return "StripIn";
            case Bg5aMessageKey.BG5AStripStatus_StripOut:
                return "StripOut";
            case Bg5aMessageKey.BG5AStripStatus_BloodIn:
                return "BloodIn";
            case Bg5aMessageKey.BG5AStripStatus_BloodInsufficient_1:
                return "BloodInsufficient_1";
            case Bg5aMessageKey.BG5AStripStatus_BloodInsufficient_1_Timeout:
                return "BloodInsufficient_1_Timeout";
            case Bg5aMessageKey.BG5AStripStatus_BloodInsufficient_2:
                return "BloodInsufficient_2";
            case Bg5aMessageKey.BG5AStripStatus_BloodComplete:
                return "BloodComplete";
            default:
                return "Unknown";
        }
    }

    private static String chargingStatusDescription(int status) {
        switch (status) {
            case Bg5aMessageKey.BG5AChargingStatus_EnterCharging:
                return "EnterCharging";
            case Bg5aMessageKey.BG5AChargingStatus_ExitCharging:
                return "ExitCharging";
            case Bg5aMessageKey.BG5AChargingStatus_FullCharge:
                return "FullCharge";
            default:
                return "Unknown";
        }
    }

    private static String errorMessage(int errorId) {
        switch (errorId) {
            case Bg5aMessageKey.BG5ADeviceError_MeasuringRemoveStrip:
                return "MeasuringRemoveStrip";
            case Bg5aMessageKey.BG5ADeviceError_SelfCheckError:
                return "SelfCheckError";
            case Bg5aMessageKey.BG5ADeviceError_StripUsedError:
                return "StripUsedError";
            case Bg5aMessageKey.BG5ADeviceError_EEPROMError:
                return "EEPROMError";
            case Bg5aMessageKey.BG5ADeviceError_LowTemperature:
                return "LowTemperature";
            case Bg5aMessageKey.BG5ADeviceError_HighTemperature:
                return "HighTemperature";
            case Bg5aMessageKey.BG5ADeviceError_BluetoothModuleError:
                return "BluetoothModuleError";
            case Bg5aMessageKey.BG5ADeviceError_NoCheckFlagError1:
                return "NoCheckFlagError1";
            case Bg5aMessageKey.BG5ADeviceError_NoCheckFlagError2:
                return "NoCheckFlagError2";
            case Bg5aMessageKey.BG5ADeviceError_BloodTimeout:
                return "BloodTimeout";
            case Bg5aMessageKey.BG5ADeviceError_XM1Error:
                return "XM1Error";
            case Bg5aMessageKey.BG5ADeviceError_StripTypeCannotRecognize:
                return "StripTypeCannotRecognize";
            case Bg5aMessageKey.BG5ADeviceError_ResultIsZero:
                return "ResultIsZero";
            case Bg5aMessageKey.BG5ADeviceError_LowBattery:
                return "LowBattery";
            case Bg5aMessageKey.BG5ADeviceError_AlgorithmError:
                return "AlgorithmError";
            case Bg5aMessageKey.BG5ADeviceError_SampleException:
                return "SampleException";
            case Bg5aMessageKey.BG5ADeviceError_LongDurationObtainSample:
                return "LongDurationObtainSample";
            case Bg5aMessageKey.BG5ADeviceError_RejectChangeMeasureType:
                return "RejectChangeMeasureType";
            case Bg5aMessageKey.BG5ADeviceError_ResultIsTooLow:
                return "ResultIsTooLow";
            case Bg5aMessageKey.BG5ADeviceError_ResultIsTooHigh:
                return "ResultIsTooHigh";
            default:
                return "Unknown";
        }
    }

    // *************************************** 字节换算 ***************************************

    private static int readUnsigned16(byte[] data, int offset) {
        // Big-endian and unsigned, 0 to 65535: 12 34 gives 0x1234 = 4660. Callers check the length
        // first.
        return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
    }

    /**
     * Three bytes as "a.b.c", the form Am6Command gives its versions.
     */
    private static String readVersion(byte[] data, int offset) {
        // Each byte in decimal, e.g. 01 02 0A gives "1.2.10".
        return (data[offset] & 0xFF) + "." + (data[offset + 1] & 0xFF) + "." + (data[offset + 2] & 0xFF);
    }

    /**
     * Six bytes of UTC time (year - 2000, month 1-12, day, hour, minute, second) as milliseconds
     * since the epoch, the unit setTime takes.
     */
    private static long readUtcTime(byte[] data, int offset) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds that getInstance filled from the current time, so equal
        // bytes always give equal results.
        calendar.clear();
        // Calendar is lenient by default, so out-of-range fields roll over rather than throw, e.g.
        // month byte 13 becomes January of the next year.
        calendar.set((data[offset] & 0xFF) + 2000, (data[offset + 1] & 0xFF) - 1, data[offset + 2] & 0xFF,
                data[offset + 3] & 0xFF, data[offset + 4] & 0xFF, data[offset + 5] & 0xFF);
        return calendar.getTimeInMillis();
    }

    /**
     * Quarter hours with bit 7 as the sign, e.g. +5.5 is 0x16 and -3.5 is 0x8E.
     */
    private static byte encodeTimeZone(float zoneOffset) {
        // Rounds to the nearest quarter, e.g. +9.75 gives 39 (0x27) and +5.6 gives 22, read back
        // as 5.5. Only 7 bits hold the magnitude, so 32 hours or more wraps.
        int quarters = Math.round(Math.abs(zoneOffset) * 4) & 0x7F;
        return (byte) (zoneOffset < 0 ? quarters | 0x80 : quarters);
    }

    private static float decodeTimeZone(byte value) {
        // e.g. 0x27 gives 9.75 and 0xA7 gives -9.75; 0x80 gives -0.0.
        float zone = (value & 0x7F) / 4.0F;
        return (value & 0x80) != 0 ? -zone : zone;
    }
}
