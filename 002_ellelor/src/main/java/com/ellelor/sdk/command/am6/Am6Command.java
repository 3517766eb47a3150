/*
 * Drives a Bluetooth LE device: each public method builds a byte frame that starts with the device
 * id and a command code, and the parseCallback lambda decodes every reply by its code. Each
 * decoded result goes to the CommandCallback as a JSON string, tagged with the device MAC and an
 * action name. identify must run first, because it stores the BleDevice, registers gattCallback
 * and creates protocolWrapper; authentication then passes through reply codes 251, 253 and 254.
 * History is fetched page by page into per-kind byte queues, and a parse method drains each queue
 * after the last page. Activity sync first lists 7-byte records, then fetches detail pages for
 * each one.
 */
package com.ellelor.sdk.command.am6;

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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-connection state: the device and callback, a JSON array and a byte queue for each
 * paged history kind, and the three activity lists. bleDevice is a single field that identify
 * overwrites, so one instance serves one device at a time.
 */
public class Am6Command extends AuthCommand implements CommonCommand {

    private final static String TAG2 = "Am6Command";

    /**
     * Set only by identify. Reply branches read its MAC for every report, and the auth branches
     * call onConnected or disconnect on it.
     */
    private BleDevice bleDevice;
    /**
     * Receives every decoded result as the MAC, an action name and either JSON text or an empty
     * string; it is set once by the constructor.
     */
    private CommandCallback callback;
    /**
     * Created on the first daily page if it is null and replaced with a new array after each
     * report, so each report holds only that sync's records.
     */
    private JSONArray dailyArray;
    /**
     * Raw-typed LinkedList of boxed bytes from all daily pages, in arrival order. getDailyData
     * clears it before page 1, and parseDailyData clears it after draining.
     */
    private Queue dailyQueue;
    /**
     * getStepData sets this to null, so the first step page of a sync creates a fresh array.
     */
    private JSONArray stepArray;
    /**
     * getStepData clears it; parseStepData consumes only whole 148-byte records from it.
     */
    private Queue stepQueue;
    /**
     * getSleepData sets this to null before a sync, and the code-34 branch replaces it after each
     * report.
     */
    private JSONArray sleepArray;
    /**
     * Drained completely by parseSleepData, which reads until the queue is empty.
     */
    private Queue sleepQueue;
    /**
     * Created on the first heart-rate page if it is null and replaced after each report.
     */
    private JSONArray heartRateArray;
    /**
     * Cleared by getHeartRateData before page 1; parseHeartRateData reads whole 292-byte records
     * from it.
     */
    private Queue heartRateQueue;
    /**
     * Created on the first blood-oxygen page if it is null and replaced after each report.
     */
    private JSONArray bloodOxygenArray;
    /**
     * Starts with a two-byte entry count that parseBloodOxygenData reads once, followed by the
     * entries from every page.
     */
    private Queue bloodOxygenQueue;
    /**
     * Holds the 7-byte activity records from list pages (byte[] elements, not single bytes); each
     * record is polled once to request its detail pages.
     */
    private Queue activityQueue;
    /**
     * Detail payload of the activity currently being fetched. mergeByteArray grows it page by
     * page, and it is reset to empty after that activity's last page.
     */
    private byte[] pendingBytes = new byte[0];

    /**
     * Records whose low two bits of byte 6 equal 1, in fetch order; entry i lines up with
     * activityDetailsB entry i.
     */
    private List activityRecords;
    /**
     * Detail payloads of records whose low two bits equal 0. parseActivityData pairs entry i with
     * the i-th type-1 record by position only.
     */
    private List activityDetailsA;
    /**
     * Detail payloads of type-1 records; its size sets how many activities parseActivityData
     * reports.
     */
    private List activityDetailsB;

    /**
     * Device key
     *
     * @return key
     */
    @Override
    public byte[] getDeviceKey() {
        // Builds a new 16-byte array on each call; deciphering passes it, together with
        // getDeviceId, to the inherited deciphering step.
        return new byte[]{0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00};
    }

    /** Device id */
    @Override
    public byte getDeviceId() {
        // Written as byte 0 of every outgoing frame built in this class and passed to the
        // inherited auth helpers.
        return (byte)0xaa;
    }

    /**
     * Device info
     */

    public int battery;// battery
    /**
     * This group is filled from reply 17 as dotted triples of unsigned bytes; the capitalised
     * fields below come from GATT characteristic reads instead.
     */
    public String hardwareVersion;// hardware version
    public String sdkVersion;// sdk version
    public String firmwareVersion;// firmware version
    public int bindStatus;// bind status
    public int isCharged;// charge status
    /**
     * Set in onCharacteristicRead, either as UTF-8 text or, for the three version fields, from the
     * first three bytes taken as characters.
     */
    public String ModelName;// model name
    public String SerialNumber;// serial number
    public String FirmwareVersion;// firmware version
    public String HardwareVersion;// hardware version
    public String BLEFirmwareVersion;// ble firmware version
    public String Manufacturer;// manufacturer
    public String Protocol;// protocol
    public String AccessoryName;// accessory name

    /**
     * Registered on the device by identify. It passes raw GATT notifications and write completions
     * to protocolWrapper and stores device-information reads in the public fields.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {

        // 收到蓝牙设备发送的数据
        @Override
        public void onCharacteristicChanged(byte[] value) {
            // Each notification chunk goes to protocolWrapper, which identify creates with
            // parseCallback, so this path needs identify to have run first.
            protocolWrapper.unPackageData(value);
        }

        // 完成往蓝牙写入数据
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reports the finished write to protocolWrapper, whatever the status value is.
            protocolWrapper.packageDataFinish();
        }

        // 收到蓝牙设备发送的设备信息
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Java's UUID.toString yields lowercase hex, so the case labels below must stay
            // lowercase to match.
            String uuid = characteristic.getUuid().toString();
            byte[] value = characteristic.getValue();
            switch (uuid) {
                // The UUIDs 0x2a24 to 0x2a29 are the Bluetooth Device Information characteristics
                // written on the base UUID. Each case stores one value, then names the next UUID
                // in the chain.
                case "00002a24-0000-1000-8000-00805f9b34fb":
                    ModelName = new String(value, StandardCharsets.UTF_8);
                    Log.i(TAG2, "ModelName: " + ModelName);
                    requestNextCharacteristic("00002a25-0000-1000-8000-00805f9b34fb");
                    break;

                case "00002a25-0000-1000-8000-00805f9b34fb":
                    SerialNumber = new String(value, StandardCharsets.UTF_8);
                    Log.i(TAG2, "SerialNumber: " + SerialNumber);
                    requestNextCharacteristic("00002a26-0000-1000-8000-00805f9b34fb");
                    break;

                case "00002a26-0000-1000-8000-00805f9b34fb":
                    // Takes the first three bytes as characters, so the ASCII digits '1', '2', '3'
                    // give "1.2.3". A value shorter than three bytes throws
                    // ArrayIndexOutOfBoundsException.
                    FirmwareVersion = String.format("%c.%c.%c", value[0], value[1], value[2]);
                    Log.i(TAG2, "FirmwareVersion: " + FirmwareVersion);
                    requestNextCharacteristic("00002a27-0000-1000-8000-00805f9b34fb");
                    break;

                case "00002a27-0000-1000-8000-00805f9b34fb":
                    HardwareVersion = String.format("%c.%c.%c", value[0], value[1], value[2]);
                    Log.i(TAG2, "HardwareVersion: " + HardwareVersion);
                    requestNextCharacteristic("00002a28-0000-1000-8000-00805f9b34fb");
                    break;

                case "00002a28-0000-1000-8000-00805f9b34fb":
                    BLEFirmwareVersion = String.format("%c.%c.%c", value[0], value[1], value[2]);
                    Log.i(TAG2, "BLEFirmwareVersion: " + BLEFirmwareVersion);
                    requestNextCharacteristic("00002a29-0000-1000-8000-00805f9b34fb");
                    break;

                case "00002a29-0000-1000-8000-00805f9b34fb":
                    // Last step of the 0x2a24 chain; no further UUID is named after it.
                    Manufacturer = new String(value, StandardCharsets.UTF_8);
                    Log.i(TAG2, "Manufacturer: " + Manufacturer);
                    break;

                case "00002a30-0000-1000-8000-00805f9b34fb":
                    // 0x2a30 begins a separate two-step chain that ends at 0x2a31.
                    Protocol = new String(value, StandardCharsets.UTF_8);
                    Log.i(TAG2, "Protocol: " + Protocol);
                    requestNextCharacteristic("00002a31-0000-1000-8000-00805f9b34fb");
                    break;

                case "00002a31-0000-1000-8000-00805f9b34fb":
                    AccessoryName = new String(value, StandardCharsets.UTF_8);
                    break;

                default:
                    break;
            }
        }

    };

    /** Called with the next device info characteristic to read; does nothing. */
    private void requestNextCharacteristic(String uuid) {}

    /** Wrapper command parse result */
    private final CommandParseCallback parseCallback = (i, bytes) -> {
        // Every incoming code, whether the app asked for it or not, goes to the inherited
        // completeCommand before its branch runs. Codes with no branch stop after that call.
        completeCommand(i);
        // Reply to getDeviceInfoAndSyncTime; it needs at least 20 payload bytes. Versions are
        // built from unsigned bytes, so 1, 10, 255 at offsets 7 to 9 give "1.10.255".
        if (i == 17) {
            Log.i(TAG2, "Am6 set user info");
            int battery = bytes[0] & 0xff;
            String hardwareVersion = "" + (bytes[7] & 0xff) + "." + (bytes[8] & 0xff) + "." + (bytes[9] & 0xff);
            String sdkVersion = "" + (bytes[10] & 0xff) + "." + (bytes[11] & 0xff) + "." + (bytes[12] & 0xff);
            String firmwareVersion = "" + (bytes[13] & 0xff) + "." + (bytes[14] & 0xff) + "." + (bytes[15] & 0xff);
            int bindStatus = bytes[16] & 0xff;
            int type = bytes[17];
            int error = bytes[18];
            int isCharged = bytes[19] & 0xff;
            // Copies the decoded values into the public fields so they can still be read after the
            // callback returns.
            this.battery = battery;
            this.hardwareVersion = hardwareVersion;
            this.sdkVersion = sdkVersion;
            this.firmwareVersion = firmwareVersion;
            this.bindStatus = bindStatus;
            this.isCharged = isCharged;
            JSONObject json = new JSONObject();
            try {
                json.put("am6_getDeviceInfo_battery", battery);
                json.put("am6_getDeviceInfo_hardware_version", hardwareVersion);
                json.put("am6_getDeviceInfo_sdk_version", sdkVersion);
                json.put("am6_getDeviceInfo_firmware_version", firmwareVersion);
                json.put("am6_getDeviceInfo_bind_status", bindStatus);
                json.put("am6_getDeviceInfo_charge", isCharged);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reported under the combined info-and-time action, because the code-17 frame sent by
            // getDeviceInfoAndSyncTime also carries the current time.
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getDeviceInfoAndSetTime", json.toString());
        } else if (i == 18) {
            Log.i(TAG2, "Am6 set user info");
            // Read as a signed byte, so a raw 0xFF result is reported as -1, unlike the masked
            // reads in other branches.
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setUser_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setUser", json.toString());
        } else if (i == 20) {
            // Only logged; nothing is reported to callback for code 20.
            Log.i(TAG2, "Am6 ble config update");
        } else if (i == 21) {
            Log.i(TAG2, "Am6 set phone platform success");
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setPhonePlatform", "");
        } else if (i == 24) {
            Log.i(TAG2, "Am6 notify message");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_notifyMessage_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_notifyMessage", json.toString());
        } else if (i == 28) {
            // Sent by the device: the code answers with its own code-28 frame through
            // requestRejectCall before it notifies the app.
            Log.i(TAG2, "Am6 reject call");
            requestRejectCall();
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_rejectCall", "");
        } else if (i == 25) {
            Log.i(TAG2, "Am6 find device");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_findDevice_status", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_findDevice", json.toString());
        } else if (i == 26) {
            // Also sent by the device; the code-26 answer frame goes out before the status is
            // reported.
            Log.i(TAG2, "Am6 find phone");
            requestFindPhone();
            int result = bytes[0] & 0xff;
            JSONObject json = new JSONObject();
            try {
                json.put("am6_findPhone_status", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_findPhone", json.toString());
        } else if (i == 27) {
            Log.i(TAG2, "Am6 reboot device");
        } else if (i == 29) {
            Log.i(TAG2, "Am6 app exit background");
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_appExitBackground", "");
        } else if (i == 30) {
            Log.i(TAG2, "Am6 get time");
            JSONObject json = new JSONObject();
            // Bytes 1 to 4 form a packed time, low byte first: bytes 01 02 03 04 give 0x04030201.
            // Byte 0 is not read here.
            int time = (bytes[1] & 0xff) + ((bytes[2] & 0xff) << 8) + ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 24);
            String devTime = formatTime(time);
            // Keeps only bit 0 of byte 5, so the reported format is 0 or 1.
            int timeFormat = bytes[5] & 0x1;
            try {
                json.put("am6_getTime_time_format", timeFormat);
                json.put("am6_getTime_time", devTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getTime", json.toString());
        } else if (i == 32) {
            // Paged reply: byte 0 is 1 while more pages follow, byte 1 is this page's number, and
            // byte 2 is skipped. With byte 0 = 1 and byte 1 = 4, page 5 is requested next.
            Log.i(TAG2, "Am6 get daily data");
            if (dailyArray == null) {
                dailyArray = new JSONArray();
            }
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            // The payload after the 3-byte header is boxed byte by byte into the queue, so
            // parseDailyData can read records that span page boundaries.
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 3, bytes.length - 3);
            for(byte b : buffer) {
                dailyQueue.offer(b);
            }
            if (i1 == 1) {
                requestDailyData(i2 +1);
            } else {
                // Any byte 0 other than 1 ends paging. All queued bytes are then parsed in one
                // pass, so a record split across two pages is still read whole.
                parseDailyData(dailyArray);
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getDailyData", dailyArray.toString());
                // A fresh array keeps the next sync from repeating these records.
                dailyArray = new JSONArray();
            }
        } else if (i == 33) {
            Log.i(TAG2, "Am6 get step data");
            if (stepArray == null) {
                stepArray = new JSONArray();
            }
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 3, bytes.length - 3);
            for(byte b : buffer) {
                stepQueue.offer(b);
            }
            // Same paging as the daily branch; stepArray is reset by getStepData instead of after
            // the report.
            if (i1 == 1) {
                requestStepData(i2 +1);
            } else {
                parseStepData(stepArray);
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getStepData", stepArray.toString());
            }
        } else if (i == 34) {
            Log.i(TAG2, "Am6 get sleep data");
            if (sleepArray == null) {
                sleepArray = new JSONArray();
            }
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 3, bytes.length - 3);
            for(byte b : buffer) {
                sleepQueue.offer(b);
            }
            if (i1 == 1) {
                requestSleepData(i2 +1);
            } else {
                parseSleepData(sleepArray);
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getSleepData", sleepArray.toString());
                sleepArray = new JSONArray();
            }
        } else if (i == 35) {
            Log.i(TAG2, "Am6 get heart rate data");
            if (heartRateArray == null) {
                heartRateArray = new JSONArray();
            }
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 3, bytes.length - 3);
            for(byte b : buffer) {
                heartRateQueue.offer(b);
            }
            if (i1 == 1) {
                requestHeartRateData(i2 +1);
            } else {
                parseHeartRateData(heartRateArray);
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getHeartRateData", heartRateArray.toString());
                heartRateArray = new JSONArray();
            }
        } else if (i == 36) {
            Log.i(TAG2, "Am6 get blood oxygen data");
            if (bloodOxygenArray == null) {
                bloodOxygenArray = new JSONArray();
            }
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 3, bytes.length - 3);
            for(byte b : buffer) {
                bloodOxygenQueue.offer(b);
            }
            if (i1 == 1) {
                requestBloodOxygenData(i2 +1);
            } else {
                parseBloodOxygenData(bloodOxygenArray);
                callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getBloodOxygenData", bloodOxygenArray.toString());
                bloodOxygenArray = new JSONArray();
            }
        } else if (i == 37) {
            Log.i(TAG2, "Am6 get activity list");
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 3, bytes.length - 3);

            // Each 7-byte slice becomes one record. For example, 23 payload bytes give 3 records,
            // and the last 2 bytes are dropped.
            int k = buffer.length / 7;
            for (int j = 0; j < k; j++) {
                byte[] act = new byte[7];
                act[0] = buffer[j*7];
                act[1] = buffer[j*7+1];
                act[2] = buffer[j*7+2];
                act[3] = buffer[j*7+3];
                act[4] = buffer[j*7+4];
                act[5] = buffer[j*7+5];
                act[6] = buffer[j*7+6];
                activityQueue.offer(act);
            }

            // Here byte 0 = 0 marks the last list page, the opposite test from the other paged
            // replies. The detail fetch then starts with the first queued record, or an empty JSON
            // array is reported if the list was empty.
            if (i1 == 0) {
                if (activityQueue.size() == 0) {
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getActivityData", new JSONArray().toString());
                } else {
                    requestActivityData(pollBytes(activityQueue), 1);
                }
            } else {
                // A non-zero byte 0 asks for the next list page, and records keep piling up in
                // activityQueue.
                requestActivityList(i2 + 1);
            }
        } else if (i == 38) {
            Log.i(TAG2, "Am6 get activity data");
            // Detail reply layout: bytes 0 to 6 echo the record being fetched, byte 7 is the
            // more-pages flag (0 = last), byte 8 is the page number, byte 9 is skipped, and
            // payload starts at 10.
            JSONArray totalArray = new JSONArray();
            byte[] act = new byte[7];
            byte b0 = bytes[0];byte b1 = bytes[1];byte b2 = bytes[2];byte b3 = bytes[3];byte b4 = bytes[4];byte b5 = bytes[5];byte b6 = bytes[6];
            act[0] = b0;act[1] = b1;act[2] = b2;act[3] = b3;act[4] = b4;act[5] = b5;act[6] = b6;
            int i1 = bytes[7] & 0xff;
            int i2 = bytes[8] & 0xff;
            byte[] buffer = ByteBufferUtil.bufferCut(bytes, 10, bytes.length - 10);
            pendingBytes = mergeByteArray(pendingBytes, buffer);
            if (i1 == 0) {
                // Stores a copy of the full merged payload for this record before pendingBytes is
                // reset.
                byte[] tmp = new byte[pendingBytes.length];
                System.arraycopy(pendingBytes, 0, tmp, 0, pendingBytes.length);
                // The low two bits of the record's last byte choose where it goes: 0 goes to
                // activityDetailsA only, and 1 goes to activityRecords and activityDetailsB.
                // Values 2 and 3 are fetched but not stored.
                int recordType = act[6] & 0x3;
                if (recordType == 0) {
                    activityDetailsA.add(tmp);
                } else if (recordType == 1) {
                    activityRecords.add(act);
                    activityDetailsB.add(tmp);
                }
                pendingBytes = new byte[0];

                // When no records remain, all collected activities are parsed and reported
                // together, then the three lists are cleared for the next sync. Otherwise page 1
                // of the next record is requested.
                if (activityQueue.size() == 0) {
                    parseActivityData(totalArray);
                    callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getActivityData", totalArray.toString());
                    activityRecords.clear();
                    activityDetailsA.clear();
                    activityDetailsB.clear();
                } else {
                    requestActivityData(pollBytes(activityQueue), 1);
                }
            } else {
                // Requests more pages of the same record, using the echoed 7 bytes and byte 8 plus
                // one.
                requestActivityData(act, i2 + 1);
            }
        } else if (i == 39) {
            Log.i(TAG2, "Am6 ready sync data");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_readySyncData_status", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_readySyncData", json.toString());
        } else if (i == 46) {
            Log.i(TAG2, "Am6 delete data");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_deleteData_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_deleteData", json.toString());
        } else if (i == 47) {
            Log.i(TAG2, "Am6 request sync data");
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_requestSyncData", "");
        } else if (i == 82) {
            Log.i(TAG2, "Am6 set target reminder");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setTargetReminder_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setTargetReminder", json.toString());
        } else if (i == 83) {
            Log.i(TAG2, "Am6 get target reminder");
            // Byte 1 equal to 3 means enabled, the same 0x3 that setTargetRemind sends. Calories
            // come from bytes 3 to 6 and steps from bytes 7 to 10, both low byte first.
            int i1 = bytes[0] & 0xff;
            int i2 = bytes[1] & 0xff;
            boolean enable = false;
            if (i2 == 3) enable = true;
            int i3 = (bytes[3] & 0xff) + ((bytes[4] & 0xff) << 8) + ((bytes[5] & 0xff) << 16) + ((bytes[6] & 0xff) << 24);
            int i4 = (bytes[7] & 0xff) + ((bytes[8] & 0xff) << 8) + ((bytes[9] & 0xff) << 16) + ((bytes[10] & 0xff) << 24);
            JSONObject json = new JSONObject();
            try {
                json.put("am6_getTargetReminder_result", i1);
                json.put("am6_getTargetReminder_enable", enable);
                json.put("am6_getTargetReminder_calorie", i3);
                json.put("am6_getTargetReminder_step", i4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getTargetReminder", json.toString());
        } else if (i == 84) {
            Log.i(TAG2, "Am6 set sedentary reminder");
            int result = bytes[0] & 0xff;
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setSedentaryReminder_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setSedentaryReminder", json.toString());
        } else if (i == 85) {
            Log.i(TAG2, "Am6 get sedentary reminder");
            int i1 = bytes[0] & 0xff;
            int enable = bytes[1] & 0xff;
            // Start and end are packed times at bytes 5 to 8 and 9 to 12, turned back into minutes
            // since midnight as hour bits 12 to 16 times 60 plus minute bits 6 to 11. For example,
            // 0x8780 gives 8*60+30 = 510.
            int i2 = (bytes[5] & 0xff) + ((bytes[6] & 0xff) << 8) + ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 24);
            int startTime = (((i2 >> 12) & 0x1f) * 60) + ((i2 >> 6) & 0x3f);
            int i3 = (bytes[9] & 0xff) + ((bytes[10] & 0xff) << 8) + ((bytes[11] & 0xff) << 16) + ((bytes[12] & 0xff) << 24);
            int endTime = (((i3 >> 12) & 0x1f) * 60) + ((i3 >> 6) & 0x3f);
            JSONObject json = new JSONObject();
            try {
                json.put("am6_getSedentaryReminder_result", i1);
                json.put("am6_getSedentaryReminder_enable", enable);
                json.put("am6_getSedentaryReminder_startTime", startTime);
                json.put("am6_getSedentaryReminder_endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getSedentaryReminder", json.toString());
        } else if (i == 86) {
            Log.i(TAG2, "Am6 set raise to light");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setRaiseToLight_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setRaiseToLight", json.toString());
        } else if (i == 87) {
            Log.i(TAG2, "Am6 get raise to light");
            // Same layout as the sedentary reply, but result and enable stay signed bytes.
            int result = bytes[0];
            int enable = bytes[1];
            int i1 = (bytes[5] & 0xff) + ((bytes[6] & 0xff) << 8) + ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 24);
            int startTime = (((i1 >> 12) & 0x1f) * 60) + ((i1 >> 6) & 0x3f);
            int i2 = (bytes[9] & 0xff) + ((bytes[10] & 0xff) << 8) + ((bytes[11] & 0xff) << 16) + ((bytes[12] & 0xff) << 24);
            int endTime = (((i2 >> 12) & 0x1f) * 60) + ((i2 >> 6) & 0x3f);
            JSONObject json = new JSONObject();
            try {
                json.put("am6_getRaiseToLight_result", result);
                json.put("am6_getRaiseToLight_enable", enable);
                json.put("am6_getRaiseToLight_startTime", startTime);
                json.put("am6_getRaiseToLight_endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getRaiseToLight", json.toString());
        } else if (i == 88) {
            Log.i(TAG2, "Am6 set do not disturb mode");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setDoNotDisturb_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setDoNotDisturb", json.toString());
        } else if (i == 89) {
            Log.i(TAG2, "Am6 get do not disturb mode");
            // Same layout and decoding as the raise-to-light reply.
            int result = bytes[0];
            int enable = bytes[1];
            int i1 = (bytes[5] & 0xff) + ((bytes[6] & 0xff) << 8) + ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 24);
            int startTime = (((i1 >> 12) & 0x1f) * 60) + ((i1 >> 6) & 0x3f);
            int i2 = (bytes[9] & 0xff) + ((bytes[10] & 0xff) << 8) + ((bytes[11] & 0xff) << 16) + ((bytes[12] & 0xff) << 24);
            int endTime = (((i2 >> 12) & 0x1f) * 60) + ((i2 >> 6) & 0x3f);
            JSONObject json = new JSONObject();
            try {
                json.put("am6_getDoNotDisturb_result", result);
                json.put("am6_getDoNotDisturb_enable", enable);
                json.put("am6_getDoNotDisturb_startTime", startTime);
                json.put("am6_getDoNotDisturb_endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getDoNotDisturb", json.toString());
        } else if (i == 90) {
            Log.i(TAG2, "Am6 set hand");
            int result = bytes[0];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setWearHand_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setWearHand", json.toString());
        } else if (i == 91) {
            Log.i(TAG2, "Am6 get hand");
            int result = bytes[0];
            int hand = bytes[1];
            JSONObject json = new JSONObject();
            try {
                json.put("am6_getWearHand_result", result);
                json.put("am6_getWearHand_hand", hand);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getWearHand", json.toString());
        } else if (i == 99) {
            Log.i(TAG2, "Am6 set alarm clock list");
            int result = bytes[0] & 0xff;
            JSONObject json = new JSONObject();
            try {
                json.put("am6_setAlarmClockList_Status", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_setAlarmClockList", json.toString());
        } else if (i == 100) {
            Log.i(TAG2, "Am6 get alarm clock list");
            int status = bytes[0] & 0xff;
            // bytes[0] is the status and bytes[2] is the entry count. Each entry takes 6 bytes:
            // entry j has its flag byte at 6j+4 and its packed time at 6j+5 to 6j+8.
            int number = bytes[2] & 0xff;

            JSONObject total = new JSONObject();
            try {
                total.put("am6_getAlarmClockList_status", status);
                JSONObject jsonObject = null;
                JSONArray jsonArray = new JSONArray();
                // The loop stops at the stated count, or earlier when an entry's last time byte
                // would fall past the payload.
                for (int j = 0; j < number && 6 * j + 8 < bytes.length; j++) {
                    jsonObject = new JSONObject();
                    int mark = bytes[6 * j + 4];
                    int type = mark & 0xff;
                    int time = (bytes[6 * j + 5] & 0xff) + ((bytes[6 * j + 6] & 0xff) << 8) + ((bytes[6 * j + 7] & 0xff) << 16) + ((bytes[6 * j + 8] & 0xff) << 24);
                    // type is 0 to 255 after masking, so the shift gives 0 or 1 from bit 7, and
                    // bits 0 to 6 become the week flags in order. A flag byte 0x85 gives enable 1
                    // and true flags at positions 0 and 2.
                    int enable = type >> 7;
                    JSONArray jsonArray1 = new JSONArray();
                    jsonArray1.put((mark & 0x1) == 1 ? true : false);
                    jsonArray1.put(((type >> 1) & 0x1) == 1 ? true : false);
                    jsonArray1.put(((type >> 2) & 0x1) == 1 ? true : false);
                    jsonArray1.put(((type >> 3) & 0x1) == 1 ? true : false);
                    jsonArray1.put(((type >> 4) & 0x1) == 1 ? true : false);
                    jsonArray1.put(((type >> 5) & 0x1) == 1 ? true : false);
                    jsonArray1.put(((type >> 6) & 0x1) == 1 ? true : false);
                    // Converted to minutes since midnight in the same way as the reminder replies.
                    jsonObject.put("am6_getAlarmClockList_time", (((time >> 12) & 0x1f) * 60) + ((time >> 6) & 0x3f));
                    jsonObject.put("am6_getAlarmClockList_enable", enable);
                    jsonObject.put("am6_getAlarmClockList_week", jsonArray1);
                    jsonArray.put(jsonObject);
                }
                total.put("am6_getAlarmClockList_list", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_getAlarmClockList", total.toString());
        } else if (i == 251) {
            // Reply to the auth packet sent by identify; it is answered through deciphering.
            deciphering(bytes);
        } else if (i == 253) {
            Log.i(TAG2, "Am6 auth success");
            // Authentication succeeded, and the BleDevice is told it is connected; no other shown
            // code calls onConnected.
            bleDevice.onConnected();
        } else if (i == 254) {
            Log.i(TAG2, "Am6 auth fail");
            // Authentication failed, so the link is dropped.
            bleDevice.disconnect();
        } else if (i == 240) {
            Log.i(TAG2, "Am6 bind token");
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_startBind", "");
        } else if (i == 246) {
            Log.i(TAG2, "Am6 bind user success");
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_bindUserSuccess", "");
        } else if (i == 247) {
            Log.i(TAG2, "Am6 bind user fail");
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_bindUserFail", "");
        } else if (i == 248) {
            Log.i(TAG2, "Am6 unbind user");
            int status = bytes[0] & 0xff;
            JSONObject json = new JSONObject();
            try {
                json.put("am6_unbindUser_status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), "am6_action_unbindUser", json.toString());
        }
    };

    /** Auth device */
    public void identify(BleDevice bleDevice) {
        // Must run before any other command method, because this is where bleDevice and
        // protocolWrapper are set.
        this.bleDevice = bleDevice;
        bleDevice.addBleGattCallback(gattCallback);
        // Hands parseCallback to the new wrapper, which ties incoming data to the dispatcher
        // above.
        protocolWrapper = new ProtocolWrapper(bleDevice,20,parseCallback, true);
        byte[] data = buildAuthPacket(getDeviceId());
        // 251 is the reply code that the branch above answers by calling deciphering.
        sendCommand(data, new int[]{251});
    }

    /** Begin deciphering */
    public void deciphering(byte[] bytes) {
        // The inherited deciphering builds the answer from the received bytes, the device id and
        // the key. The device then replies 253 for success or 254 for failure.
        byte[] data = super.deciphering(bytes, getDeviceId(), getDeviceKey());
        sendCommand(data, new int[]{253, 254});
    }

    /** Get device info and sync time */
    public void getDeviceInfoAndSyncTime(boolean is24Hour) {
        Calendar cld = Calendar.getInstance();
        long timeStamp = System.currentTimeMillis();
        cld.setTimeInMillis(timeStamp);
        // Packs local wall-clock time into 32 bits: years since 2000 from bit 26 up (cast to long
        // before shifting), month 1 to 12 in bits 22 to 25 (Calendar's month is 0-based, hence the
        // +1), day in 17 to 21, hour in 12 to 16, minute in 6 to 11 and second in 0 to 5. For
        // 10:30:45 the low part is 40960 + 1920 + 45 = 42925.
        long ts = (long) (cld.get(Calendar.YEAR) - 2000) << 26;
        ts += (cld.get(Calendar.MONTH) + 1) << 22;
        ts += cld.get(Calendar.DAY_OF_MONTH) << 17;
        ts += cld.get(Calendar.HOUR_OF_DAY) << 12;
        ts += cld.get(Calendar.MINUTE) << 6;
        ts += cld.get(Calendar.SECOND);
        byte[] data = new byte[12];
        data[0] = getDeviceId();
        data[1] = 17;
        // The packed value goes out low byte first in bytes 2 to 5, the layout that formatTime
        // decodes.
        data[2] = (byte)(ts & 0xff);
        data[3] = (byte)((ts >> 8) & 0xff);
        data[4] = (byte)((ts >> 16) & 0xff);
        data[5] = (byte)((ts >> 24) & 0xff);
        // Byte 6 carries the 24-hour flag as 1 or 0; byte 7 is always 0.
        data[6] = (byte)(is24Hour ? 0x1 : 0x0);
        data[7] = 0x0;
        // Bytes 8 to 11 hold only the low 32 bits of the epoch milliseconds, low byte first.
        data[8] = (byte)(timeStamp & 0xff);
        data[9] = (byte)((timeStamp >> 8) & 0xff);
        data[10] = (byte)((timeStamp >> 16) & 0xff);
        data[11] = (byte)((timeStamp >> 24) & 0xff);
        sendCommand(data, new int[]{17});
    }

    /** Set user info
     *
     * @param id            user id, 16 bytes
     * @param gender        gender
     * @param age
     * @param height
     * @param weight        sent multiplied by 100
     */
    public void setUserInfo(byte[] id, int gender, int age, int height, float weight) {
        // The fixed offsets 18 to 22 assume id is exactly 16 bytes. A shorter id leaves the array
        // too small for data[18], and a longer id has its tail overwritten.
        byte[] data = new byte[2+id.length+5];
        data[0] = getDeviceId();
        data[1] = 18;
        System.arraycopy(id, 0, data, 2, id.length);
        // Each value is cut to one byte, so only 0 to 255 pass unchanged; a height of 300 is sent
        // as 44.
        data[18] = (byte)gender;
        data[19] = (byte)age;
        data[20] = (byte)height;
        // Weight goes out in hundredths, high byte first: 65.5 becomes 6550 = 0x1996, sent as 0x19
        // then 0x96. The int cast truncates, and values of 655.36 or more lose their upper bits.
        int w = (int)(weight * 100);
        data[21] = (byte)((w & 0xff00) >> 8);
        data[22] = (byte)(w & 0xff);
        sendCommand(data, new int[]{18});
    }

    /** Set phone platform
     *
     * @param device    platform code
     */
    public void setPlatform(int device) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 21;
        // Only the low byte of device is sent.
        data[2] = (byte)device;
        sendCommand(data, new int[]{21});
    }

    /**
     * Notify message
     * @param time          timestamp in milliseconds
     * @param title         copied from offset 14
     * @param message       copied from offset 142
     */
    public void notifyMessage(long time, int type, int state, byte[] title, byte[] message) {
        Log.i("", "title: len: " + title.length);
        Log.i("", "content: len: " + message.length);
        Calendar cld = Calendar.getInstance();
        cld.setTimeInMillis(time);
        // Packs the given millisecond time in the default time zone, in the same bit layout as
        // getDeviceInfoAndSyncTime.
        int ts = (cld.get(Calendar.YEAR) - 2000) << 26;
        ts += (cld.get(Calendar.MONTH) + 1) << 22;
        ts += cld.get(Calendar.DAY_OF_MONTH) << 17;
        ts += cld.get(Calendar.HOUR_OF_DAY) << 12;
        ts += cld.get(Calendar.MINUTE) << 6;
        ts += cld.get(Calendar.SECOND);
        // Fixed 654-byte frame: 14 header bytes, a 128-byte title slot at 14 to 141 and a 512-byte
        // message slot at 142 to 653. Unused space stays zero.
        byte[] data = new byte[654];
        data[0] = getDeviceId();
        data[1] = 24;
        data[2] = (byte)(ts & 0xff);
        data[3] = (byte)((ts >> 8) & 0xff);
        data[4] = (byte)((ts >> 16) & 0xff);
        data[5] = (byte)((ts >> 24) & 0xff);
        // Bytes 6 and 10 to 13 are fixed; type goes in byte 7 and state in bytes 8 and 9, low byte
        // first.
        data[6] = (byte)0x01;
        data[7] = (byte)type;
        data[8] = (byte)(state & 0xff);
        data[9] = (byte)((state >> 8) & 0xff);
        data[10] =(byte)0x80;
        data[11] = (byte)0x00;
        data[12] = (byte)0x00;
        data[13] = (byte)0x02;
        // Titles longer than 128 bytes are cut, and the cut is made by byte count, not by
        // character.
        for(int i = 0; i < title.length && i < 128; i++) {
            data[14 + i] = title[i];
        }
        // Messages longer than 512 bytes are cut in the same way.
        for (int i = 0; i < message.length && i < 512; i++) {
            data[142 + i] = message[i];
        }
        sendCommand(data, new int[]{24});
    }

    /** Reject call */
    private void requestRejectCall() {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 28;
        data[2] = (byte)0x00;
        // Sent with sendRawCommand and no expected reply code; the code-28 branch is its only
        // caller.
        sendRawCommand(data);
    }

    /** Find device
     *
     * @param type  start or stop flag
     */
    public void findDevice(int type) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 25;
        data[2] = (byte)type;
        sendCommand(data, new int[]{25});
    }

    /** Find phone */
    private void requestFindPhone() {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 26;
        data[2] = (byte)0x01;
        // Sent raw as the answer inside the code-26 branch, with a fixed payload byte of 1.
        sendRawCommand(data);
    }

    /** Reboot device */
    public void rebootDevice() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 27;
        // No reply code is registered for this frame; a code-27 reply would only be logged.
        sendRawCommand(data);
    }

    /** App in the background */
    public void appExitBackground() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 29;
        sendCommand(data, new int[]{29});
    }

    /** Get device time */
    public void getTime() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 30;
        sendCommand(data, new int[]{30});
    }

    /** Get daily data */
    public void getDailyData() {
        // Clears bytes left from an earlier sync before requesting page 1; later pages are chained
        // from the code-32 branch.
        dailyQueue.clear();
        requestDailyData(1);
    }
    private void requestDailyData(int pageNumber) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 32;
        // The page number is sent as a single byte, so page 256 would be sent as 0.
        data[2] = (byte)pageNumber;
        sendRawCommand(data);
    }

    /** Get step data */
    public void getStepData() {
        stepQueue.clear();
        // Setting stepArray to null makes the first page of this sync create a fresh array.
        stepArray = null;
        requestStepData(1);
    }
    private void requestStepData(int pageNumber) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 33;
        data[2] = (byte)pageNumber;
        sendRawCommand(data);
    }

    /** Get sleep data */
    public void getSleepData() {
        sleepQueue.clear();
        // Same reset as getStepData, applied to the sleep state.
        sleepArray = null;
        requestSleepData(1);
    }
    private void requestSleepData(int pageNumber) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 34;
        data[2] = (byte)pageNumber;
        sendRawCommand(data);
    }

    /** Get heart rate data */
    public void getHeartRateData() {
        heartRateQueue.clear();
        requestHeartRateData(1);
    }
    private void requestHeartRateData(int pageNumber) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 35;
        data[2] = (byte)pageNumber;
        sendRawCommand(data);
    }

    /** Get blood oxygen data */
    public void getBloodOxygenData() {
        bloodOxygenQueue.clear();
        requestBloodOxygenData(1);
    }
    private void requestBloodOxygenData(int pageNumber) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 36;
        data[2] = (byte)pageNumber;
        sendRawCommand(data);
    }

    /** Get activity data */
    public void getActivityData() {
        // Starts at list page 1; the record queue and the three lists are emptied as the previous
        // sync finishes, not here.
        requestActivityList(1);
    }
    private void requestActivityList(int pageNumber) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 37;
        data[2] = (byte)pageNumber;
        sendRawCommand(data);
    }
    /**
     * activity must hold at least 7 bytes. The callers pass either a record polled from a
     * non-empty activityQueue or the echo from a detail reply.
     */
    private void requestActivityData(byte[] activity, int pageNumber) {
        byte[] data = new byte[10];
        data[0] = getDeviceId();
        data[1] = 38;
        data[2] = activity[0];
        data[3] = activity[1];
        data[4] = activity[2];
        data[5] = activity[3];
        data[6] = activity[4];
        data[7] = activity[5];
        data[8] = activity[6];
        data[9] = (byte)pageNumber;
        sendRawCommand(data);
    }

    /** Ready to sync data */
    public void readySyncData() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 39;
        sendCommand(data, new int[]{39});
    }

    /**
     * Delete data
     * @param dataType      data type bits, sent as two bytes, high byte first
     */
    public void deleteData(int dataType) {
        byte[] data = new byte[4];
        data[0] = getDeviceId();
        data[1] = 46;
        // Only the low 16 bits of dataType are sent, high byte first, so 0x0102 goes out as 0x01,
        // 0x02.
        data[2] = (byte)(dataType >> 8);
        data[3] = (byte)dataType;
        sendCommand(data, new int[]{46});
    }

    /** Set target reminder
     *
     * @param enable  : is enable
     * @param calorie : calorie
     * @param step    : step
     */
    public void setTargetRemind(boolean enable, int calorie, int step) {
        // enable is sent as 0x3 or 0, the same value the code-83 reply is compared against; byte 3
        // is fixed at 2.
        int enable_value = 0;
        if (enable) {
            enable_value = 0x3;
        }
        byte[] data = new byte[12];
        data[0] = getDeviceId();
        data[1] = 82;
        data[2] = (byte)enable_value;
        data[3] = 2;
        // calorie and step each go out as four bytes, low byte first.
        data[4] = (byte)(calorie & 0xff);
        data[5] = (byte)((calorie >> 8) & 0xff);
        data[6] = (byte)((calorie >> 16) & 0xff);
        data[7] = (byte)((calorie >> 24) & 0xff);
        data[8] = (byte)(step & 0xff);
        data[9] = (byte)((step >> 8) & 0xff);
        data[10] = (byte)((step >> 16) & 0xff);
        data[11] = (byte)((step >> 24) & 0xff);
        sendCommand(data, new int[]{82});
    }

    /** Get target reminder */
    public void getTargetRemind() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 83;
        // Goes straight to protocolWrapper.packageData instead of sendCommand, so no reply code is
        // registered for it.
        protocolWrapper.packageData(data);
    }

    /** Set sedentary reminder
     *
     * @param enable    : is enable
     * @param startTime : minutes
     * @param endTime   : minutes
     */
    public void setSedentaryRemind(int enable, int startTime, int endTime) {
        // Minutes since midnight are packed with the hour at bit 12 and the minute at bit 6, the
        // layout formatTime uses. For example, 510 gives 8<<12 + 30<<6 = 32768 + 1920 = 34688 =
        // 0x8780, sent as 0x80, 0x87, 0, 0.
        int s_time = 0;
        s_time += ((startTime / 60) << 12);
        s_time += ((startTime % 60) << 6);
        int e_time = 0;
        e_time += ((endTime / 60) << 12);
        e_time += ((endTime % 60) << 6);
        byte[] data = new byte[14];
        data[0] = getDeviceId();
        data[1] = 84;
        data[2] = (byte)enable;
        // Bytes 3 to 5 are zero; the start time fills bytes 6 to 9 and the end time bytes 10 to
        // 13, low byte first.
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = (byte)(s_time & 0xff);
        data[7] = (byte)((s_time >> 8) & 0xff);
        data[8] = (byte)((s_time >> 16) & 0xff);
        data[9] = (byte)((s_time >> 24) & 0xff);
        data[10] = (byte)(e_time & 0xff);
        data[11] = (byte)((e_time >> 8) & 0xff);
        data[12] = (byte)((e_time >> 16) & 0xff);
        data[13] = (byte)((e_time >> 24) & 0xff);
        sendCommand(data, new int[]{84});
    }

    /** Get sedentary reminder */
    public void getSedentaryRemind() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 85;
        // Sent through packageData directly, like getTargetRemind.
        protocolWrapper.packageData(data);
    }

    /** Set raise to light
     *
     * @param enable    : is enable
     * @param startTime : minutes
     * @param endTime   : minutes
     */
    public void setRaiseToLight(int enable, int startTime, int endTime) {
        // Same packing and frame layout as setSedentaryRemind, with code 86.
        int s_time = 0;
        s_time += ((startTime / 60) << 12);
        s_time += ((startTime % 60) << 6);
        int e_time = 0;
        e_time += ((endTime / 60) << 12);
        e_time += ((endTime % 60) << 6);
        byte[] data = new byte[14];
        data[0] = getDeviceId();
        data[1] = 86;
        data[2] = (byte)enable;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = (byte)(s_time & 0xff);
        data[7] = (byte)((s_time >> 8) & 0xff);
        data[8] = (byte)((s_time >> 16) & 0xff);
        data[9] = (byte)((s_time >> 24) & 0xff);
        data[10] = (byte)(e_time & 0xff);
        data[11] = (byte)((e_time >> 8) & 0xff);
        data[12] = (byte)((e_time >> 16) & 0xff);
        data[13] = (byte)((e_time >> 24) & 0xff);
        sendCommand(data, new int[]{86});
    }

    /** Get raise to light */
    public void getRaiseToLight() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 87;
        protocolWrapper.packageData(data);
    }

    /** Set do not disturb mode
     *
     * @param enable    : is enable
     * @param startTime : minutes
     * @param endTime   : minutes
     */
    public void setDoNotDisturbMode(int enable, int startTime, int endTime) {
        // Same packing and frame layout as setSedentaryRemind, with code 88.
        int s_time = 0;
        s_time += ((startTime / 60) << 12);
        s_time += ((startTime % 60) << 6);
        int e_time = 0;
        e_time += ((endTime / 60) << 12);
        e_time += ((endTime % 60) << 6);
        byte[] data = new byte[14];
        data[0] = getDeviceId();
        data[1] = 88;
        data[2] = (byte)enable;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = (byte)(s_time & 0xff);
        data[7] = (byte)((s_time >> 8) & 0xff);
        data[8] = (byte)((s_time >> 16) & 0xff);
        data[9] = (byte)((s_time >> 24) & 0xff);
        data[10] = (byte)(e_time & 0xff);
        data[11] = (byte)((e_time >> 8) & 0xff);
        data[12] = (byte)((e_time >> 16) & 0xff);
        data[13] = (byte)((e_time >> 24) & 0xff);
        sendCommand(data, new int[]{88});
    }

    /** Get do not disturb mode */
    public void getDoNotDisturbMode() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 89;
        sendCommand(data, new int[]{89});
    }

    /** Set hand
     *
     * @param type    wear hand
     */
    public void setWearHand(int type) {
        byte[] data = new byte[3];
        data[0] = getDeviceId();
        data[1] = 90;
        data[2] = (byte)type;
        sendCommand(data, new int[]{90});
    }

    /** Get hand */
    public void getWearHand() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 91;
        sendCommand(data, new int[]{91});
    }

    /**
     * Set alarm clock list
     */
    public void setAlarmClockList(AlarmClockInfo... alarms) {
        // A null varargs array is treated as an empty list, giving a 4-byte frame with a count of
        // 0.
        int size = 0;
        if (null != alarms) {
            size = alarms.length;
        }
        // A 4-byte header plus 6 bytes per alarm. Byte 3 holds the count as one byte, so more than
        // 255 alarms would wrap.
        byte[] data = new byte[4 + 6 * size];
        data[0] = getDeviceId();
        data[1] = 99;
        data[2] = (byte) 0x01;
        data[3] = (byte) size;
        for (int i = 0; i < size; i++) {
            int weeks = 0;
            AlarmClockInfo info = alarms[i];
            // Bit 7 of the weeks byte is the on flag, and week[j] sets bit j: isOpen with week[0]
            // and week[2] set gives 128 + 1 + 4 = 133 (0x85). week must have at most 7 entries, or
            // a day flag would land on bit 7.
            if (info.isOpen) {
                weeks = 128;
            }
            for (int j = info.week.length - 1; j >= 0; j--) {
                weeks += info.week[j] ? 0x1 << j : 0x0;
            }
            int time = 0;
            // ts is minutes since midnight, packed like the reminders: 435 gives 7<<12 + 15<<6 =
            // 28672 + 960 = 29632.
            time += ((info.ts / 60) << 12);
            time += ((info.ts % 60) << 6);
            // Each entry is a zero byte, then the weeks byte, then the packed time, low byte
            // first.
            data[4 + 6 * i] = (byte)0x0;
            data[5 + 6 * i] = (byte) weeks;
            data[6 + 6 * i] = (byte)(time & 0xff);
            data[7 + 6 * i] = (byte)((time >> 8) & 0xff);
            data[8 + 6 * i] = (byte)((time >> 16) & 0xff);
            data[9 + 6 * i] = (byte)((time >> 24) & 0xff);
        }
        sendCommand(data, new int[]{99});
    }


    /**
     * Get alarm clock list
     */
    public void getAlarmClockList() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = 100;
        sendCommand(data, new int[]{100});
    }

    /** Start bind */
    public void startBind() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        // 0xf0 is 240, the code that the bind-token reply branch matches.
        data[1] = (byte) 0xf0;
        sendCommand(data, new int[]{240});
    }

    /** Bind success */
    public void bindUserSuccess(byte[] buffer) {
        byte[] data = new byte[2 + buffer.length];
        data[0] = getDeviceId();
        data[1] = (byte) 0xf6;
        // The whole buffer is copied after the two-byte header, so the frame grows with it.
        System.arraycopy(buffer, 0, data, 2, buffer.length);
        sendCommand(data, new int[]{246});
    }

    /** Bind fail */
    public void bindUserFail() {
        byte[] data = new byte[2];
        data[0] = getDeviceId();
        data[1] = (byte) 0xf7;
        sendCommand(data, new int[]{247});
    }

    /** Unbind user */
    public void unBindUser(byte[] buffer) {
        byte[] data = new byte[2 + buffer.length];
        data[0] = getDeviceId();
        data[1] = (byte) 0xf8;
        // Same layout as bindUserSuccess, with code 0xf8 (248).
        System.arraycopy(buffer, 0, data, 2, buffer.length);
        sendCommand(data, new int[]{248});
    }

    /**
     * Reads fixed 31-byte records, all multi-byte fields low byte first: packed time (4), 4
     * unreported bytes, steps (4), calories (2), six one-byte oxygen and heart-rate values, two
     * packed times for the min and max heart rate (4 each), and a 3-byte stand count.
     */
    private void parseDailyData(JSONArray jsonArray) {
        try {
            // Only whole records are read: 70 queued bytes give 2 records, and the 8 left over are
            // removed by the clear below.
            int count = dailyQueue.size() / 31;
            for (int i = 0; i < count; i++) {
                JSONObject json = new JSONObject();
                int ts = 0;
                ts = readUnsignedByte(dailyQueue);
                ts += readUnsignedByte(dailyQueue) << 8;
                ts += readUnsignedByte(dailyQueue) << 16;
                ts += readUnsignedByte(dailyQueue) << 24;
                String time = formatTime(ts);
                // four bytes that are not reported
                readUnsignedByte(dailyQueue);
                readUnsignedByte(dailyQueue);
                readUnsignedByte(dailyQueue);
                readUnsignedByte(dailyQueue);
                int step = readUnsignedByte(dailyQueue);
                step += readUnsignedByte(dailyQueue) << 8;
                step += readUnsignedByte(dailyQueue) << 16;
                step += readUnsignedByte(dailyQueue) << 24;
                int calorie = readUnsignedByte(dailyQueue);
                calorie += readUnsignedByte(dailyQueue) << 8;
                int bloodOxygen = readUnsignedByte(dailyQueue);
                int heartRate = readUnsignedByte(dailyQueue);
                int minHeartRate = readUnsignedByte(dailyQueue);
                int maxHeartRate = readUnsignedByte(dailyQueue);
                int meanHeartRate = readUnsignedByte(dailyQueue);
                int restHeartRate = readUnsignedByte(dailyQueue);
                int ts1 = readUnsignedByte(dailyQueue);
                ts1 += readUnsignedByte(dailyQueue) << 8;
                ts1 += readUnsignedByte(dailyQueue) << 16;
                ts1 += readUnsignedByte(dailyQueue) << 24;
                String minHeartRateDate = formatTime(ts1);
                int ts2 = readUnsignedByte(dailyQueue);
                ts2 += readUnsignedByte(dailyQueue) << 8;
                ts2 += readUnsignedByte(dailyQueue) << 16;
                ts2 += readUnsignedByte(dailyQueue) << 24;
                String maxHeartRateDate = formatTime(ts2);
                int effectiveStand = readUnsignedByte(dailyQueue);
                effectiveStand += readUnsignedByte(dailyQueue) << 8;
                effectiveStand += readUnsignedByte(dailyQueue) << 16;

                json.put("am6_getDailyData_date", time);
                json.put("am6_getDailyData_step", step);
                json.put("am6_getDailyData_calorie", calorie);
                json.put("am6_getDailyData_bloodOxygen", bloodOxygen);
                json.put("am6_getDailyData_heartRate", heartRate);
                json.put("am6_getDailyData_minHeartRate", minHeartRate);
                json.put("am6_getDailyData_maxHeartRate", maxHeartRate);
                json.put("am6_getDailyData_meanHeartRate", meanHeartRate);
                json.put("am6_getDailyData_restHeartRate", restHeartRate);
                json.put("am6_getDailyData_minHeartRateTime", minHeartRateDate);
                json.put("am6_getDailyData_maxHeartRateTime", maxHeartRateDate);
                json.put("am6_getDailyData_maxHeartRateTime", maxHeartRateDate);
                json.put("am6_getDailyData_effectiveStand", effectiveStand);

                // The first four characters of the formatted date are the year. Records below the
                // year in this check are dropped, for example an all-zero record, which formats as
                // year 2000.
                if (Integer.parseInt(time.substring(0, 4)) >= 2023) {
                    jsonArray.put(json);
                }
            }
            // Clearing here also drops any trailing partial record.
            dailyQueue.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each 148-byte record is a packed time followed by 24 groups of three two-byte values (steps,
     * calories, distance): 4 + 24*6 = 148.
     */
    private void parseStepData(JSONArray jsonArray) {
        try {
            int size = stepQueue.size() / 148;
            for (int i = 0; i < size; i++) {
                int ts;
                JSONObject json = new JSONObject();
                ts = readUnsignedByte(stepQueue);
                ts += readUnsignedByte(stepQueue) << 8;
                ts += readUnsignedByte(stepQueue) << 16;
                ts += readUnsignedByte(stepQueue) << 24;
                String time = formatTime(ts);
                json.put("am6_getStepData_date", time);
                JSONArray jsonArray1 = new JSONArray();
                for (int j = 0; j < 24; j++) {
                    JSONObject jsonObject = new JSONObject();
                    // Java evaluates operands left to right, so the first byte read is the low
                    // byte: 0x10 then 0x02 gives 16 + 2*256 = 528.
                    jsonObject.put("am6_getStepData_step", readUnsignedByte(stepQueue) + readUnsignedByte(stepQueue)*256);
                    jsonObject.put("am6_getStepData_calorie", readUnsignedByte(stepQueue) + readUnsignedByte(stepQueue)*256);
                    jsonObject.put("am6_getStepData_distance", readUnsignedByte(stepQueue) + readUnsignedByte(stepQueue)*256);
                    jsonArray1.put(jsonObject);
                }
                json.put("am6_getStepData_list", jsonArray1);
                if (Integer.parseInt(time.substring(0, 4)) >= 2023) {
                    jsonArray.put(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads variable-length records until the queue is empty: packed time (4), entry count (2, low
     * byte first), then two bytes per entry.
     */
    private void parseSleepData(JSONArray jsonArray) {
        try {
            // The loop ends because each pass consumes bytes. Once the queue runs dry,
            // readUnsignedByte returns 0, so a truncated record fills with zeros instead of
            // throwing.
            while (sleepQueue.peek() != null) {
                JSONObject json = new JSONObject();
                int ts = readUnsignedByte(sleepQueue);
                ts += readUnsignedByte(sleepQueue) << 8;
                ts += readUnsignedByte(sleepQueue) << 16;
                ts += readUnsignedByte(sleepQueue) << 24;
                String time = formatTime(ts);
                json.put("am6_getSleepData_date", time);

                int length = readUnsignedByte(sleepQueue);
                length += readUnsignedByte(sleepQueue)*256;
                JSONArray jsonArray1 = new JSONArray();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = new JSONObject();
                    int date = readUnsignedByte(sleepQueue);
                    date += readUnsignedByte(sleepQueue)*256;
                    // Entry bits are hour 11 to 15, minute 5 to 10 and mode 0 to 2. Bytes 0xC2,
                    // 0x5B give 0x5BC2 = 23490, which decodes to "11:30" with mode 2.
                    String hour = ((date>>11)&0x1f) > 9 ? "" + ((date>>11)&0x1f) : "0" + ((date>>11)&0x1f);
                    String min = ((date>>5)&0x3f) > 9 ? "" + ((date>>5)&0x3f) : "0" + ((date>>5)&0x3f);
                    String mdate = hour + ":" + min;
                    jsonObject.put("am6_getSleepData_mode", date & 0x7);
                    jsonObject.put("am6_getSleepData_mode_date", mdate);
                    jsonArray1.put(jsonObject);
                }
                json.put("am6_getSleepData_list", jsonArray1);

                jsonArray.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each 292-byte record is a packed time plus 288 one-byte readings.
     */
    private void parseHeartRateData(JSONArray jsonArray) {
        try {
            // Only whole records are parsed; leftover bytes stay in the queue until
            // getHeartRateData clears it.
            int size = heartRateQueue.size() / 292;
            for (int i = 0; i < size; i++) {
                JSONObject json = new JSONObject();
                int ts = readUnsignedByte(heartRateQueue);
                ts += readUnsignedByte(heartRateQueue) << 8;
                ts += readUnsignedByte(heartRateQueue) << 16;
                ts += readUnsignedByte(heartRateQueue) << 24;
                String time = formatTime(ts);
                json.put("am6_getHeartRateData_date", time);
                JSONArray jsonArray1 = new JSONArray();
                for (int j = 0; j < 288; j++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("am6_getHeartRateData_heartRate", readUnsignedByte(heartRateQueue));
                    jsonArray1.put(jsonObject);
                }
                json.put("am6_getHeartRateData_list", jsonArray1);
                if (Integer.parseInt(time.substring(0, 4)) >= 2023) {
                    jsonArray.put(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other kinds, this payload begins with a two-byte entry count, followed by 5 bytes
     * per entry: a packed time, then one value.
     */
    private void parseBloodOxygenData(JSONArray jsonArray) {
        try {
            // The count comes from the front of the combined queue, low byte first: 0x03, 0x00
            // gives 3 entries, which is 15 more bytes.
            int size = readUnsignedByte(bloodOxygenQueue);
            size += readUnsignedByte(bloodOxygenQueue)*256;
            for (int i = 0; i < size; i++) {
                JSONObject json = new JSONObject();
                int ts = readUnsignedByte(bloodOxygenQueue);
                ts += readUnsignedByte(bloodOxygenQueue) << 8;
                ts += readUnsignedByte(bloodOxygenQueue) << 16;
                ts += readUnsignedByte(bloodOxygenQueue) << 24;
                String time = formatTime(ts);
                json.put("am6_getBloodOxygenData_date", time);
                json.put("am6_getBloodOxygenData_bloodOxygen", readUnsignedByte(bloodOxygenQueue));

                jsonArray.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one JSON object per type-1 record. It pairs activityRecords[i] and
     * activityDetailsB[i] with activityDetailsA[i] when that exists, or with an empty array, which
     * yields no points.
     */
    private void parseActivityData(JSONArray jsonArray) {
        try {
            for (int i = 0; i < activityDetailsB.size(); i++) {
                JSONObject json = new JSONObject();
                byte[] activity = (byte[]) activityRecords.get(i);
                byte[] bytesB = (byte[]) activityDetailsB.get(i);
                byte[] bytesA = i < activityDetailsA.size() ? (byte[]) activityDetailsA.get(i) : new byte[0];

                // Record bytes 0 to 3 hold the packed start time, low byte first.
                int ts = (activity[0] & 0xff) + ((activity[1] & 0xff) << 8) + ((activity[2] & 0xff) << 16) + ((activity[3] & 0xff) << 24);
                json.put("am6_getActivityData_date", formatTime(ts));
                int lastFitnessMinutes = activity[4] & 0xff;
                int lastCalorieAll = activity[5] & 0xff;
                // Bits 2 to 6 of record byte 6 give the kind. Only kind 3 gets point and report
                // sections; other kinds carry just the date.
                int type = (activity[6] >> 2) & 0x1f;

                if (type == 3) {
                    JSONArray jsonArray1 = new JSONArray();
                    // Point blocks in the A payload start at offset 10. Each block is a 4-byte
                    // sample count and a 4-byte packed time, followed by 5-byte samples.
                    for (int index = 10; index + 7 < bytesA.length; index++) {
                        int count = (bytesA[index] & 0xff);
                        count += ((bytesA[index + 1] & 0xff) << 8);
                        count += ((bytesA[index + 2] & 0xff) << 16);
                        count += ((bytesA[index + 3] & 0xff) << 24);
                        // A count with its top byte at 0x80 or above reads as negative and ends
                        // the scan.
                        if (count < 0) {
                            break;
                        }
                        int pointTime = (bytesA[index + 4] & 0xff);
                        pointTime += ((bytesA[index + 5] & 0xff) << 8);
                        pointTime += ((bytesA[index + 6] & 0xff) << 16);
                        pointTime += ((bytesA[index + 7] & 0xff) << 24);
                        index += 8;
                        String date = formatTime(pointTime);
                        List<Integer> hourCalories = new ArrayList<>();
                        List<Integer> hourSteps = new ArrayList<>();
                        List<Integer> hourHeartRates = new ArrayList<>();
                        List<Integer> hourDistances = new ArrayList<>();
                        // Each sample holds calorie, step and heart-rate bytes, then a two-byte
                        // distance divided by 10: 0x34, 0x12 gives 4660 / 10 = 466. The guard
                        // stops before reading past the payload.
                        for (int c = 0; c < count && index + 4 < bytesA.length; c++) {
                            hourCalories.add(bytesA[index++] & 0xff);
                            hourSteps.add(bytesA[index++] & 0xff);
                            hourHeartRates.add(bytesA[index++] & 0xff);
                            hourDistances.add(((bytesA[index++] & 0xff) + ((bytesA[index++] & 0xff) << 8)) / 10);
                        }
                        // After the samples, index skips count more bytes, and the for header adds
                        // one more before the next block is read.
                        index += count;

                        JSONObject object1 = new JSONObject();
                        object1.put("am6_getActivityDataPoint_calorie", hourCalories);
                        object1.put("am6_getActivityDataPoint_step", hourSteps);
                        object1.put("am6_getActivityDataPoint_heartRate", hourHeartRates);
                        object1.put("am6_getActivityDataPoint_distance", hourDistances);
                        object1.put("am6_getActivityDataPoint_Date", date);
                        jsonArray1.put(object1);
                    }
                    json.put("am6_getActivityData_point", jsonArray1);

                    // The report is read at fixed offsets 11 to 73 of the B payload, so bytesB
                    // needs at least 74 bytes. A shorter array throws
                    // ArrayIndexOutOfBoundsException, which the JSONException handler does not
                    // catch.
                    int index2 = 11;
                    JSONObject object2 = new JSONObject();
                    int fitnessStartTime = (bytesB[index2++] & 0xff);
                    fitnessStartTime += ((bytesB[index2++] & 0xff) << 8);
                    fitnessStartTime += ((bytesB[index2++] & 0xff) << 16);
                    fitnessStartTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_startDate", formatTime(fitnessStartTime));
                    int fitnessEndTime = (bytesB[index2++] & 0xff);
                    fitnessEndTime += ((bytesB[index2++] & 0xff) << 8);
                    fitnessEndTime += ((bytesB[index2++] & 0xff) << 16);
                    fitnessEndTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_endDate", formatTime(fitnessEndTime));
                    int fitnessTotalTime = (bytesB[index2++] & 0xff);
                    fitnessTotalTime += ((bytesB[index2++] & 0xff) << 8);
                    fitnessTotalTime += ((bytesB[index2++] & 0xff) << 16);
                    fitnessTotalTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_totalTime", fitnessTotalTime);
                    int totalDistance = (bytesB[index2++] & 0xff);
                    totalDistance += ((bytesB[index2++] & 0xff) << 8);
                    totalDistance += ((bytesB[index2++] & 0xff) << 16);
                    totalDistance += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_totalDistance", totalDistance);
                    int totalCalorie = (bytesB[index2++] & 0xff);
                    totalCalorie += ((bytesB[index2++] & 0xff) << 8);
                    object2.put("am6_getActivityData_totalCalorie", totalCalorie);
                    // Field sizes in order: start, end, total time and distance (4 each), calories
                    // (2), max and min pace (4 each), steps (4), max step frequency (2), three
                    // one-byte heart rates, training effect (4), two one-byte values, recovery
                    // time (2), then five 4-byte times.
                    int maxRateM = (bytesB[index2++] & 0xff);
                    maxRateM += ((bytesB[index2++] & 0xff) << 8);
                    maxRateM += ((bytesB[index2++] & 0xff) << 16);
                    maxRateM += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_maxPace", maxRateM);
                    int minRateM = (bytesB[index2++] & 0xff);
                    minRateM += ((bytesB[index2++] & 0xff) << 8);
                    minRateM += ((bytesB[index2++] & 0xff) << 16);
                    minRateM += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_minPace", minRateM);
                    int totalSteps = (bytesB[index2++] & 0xff);
                    totalSteps += ((bytesB[index2++] & 0xff) << 8);
                    totalSteps += ((bytesB[index2++] & 0xff) << 16);
                    totalSteps += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_totalStep", totalSteps);
                    int maxStepFrequency = (bytesB[index2++] & 0xff);
                    maxStepFrequency += ((bytesB[index2++] & 0xff) << 8);
                    object2.put("am6_getActivityData_maxStepFrequency", maxStepFrequency);
                    int aveHeartRate = (bytesB[index2++] & 0xff);
                    object2.put("am6_getActivityData_aveHeartRate", aveHeartRate);
                    int maxHeartRate = (bytesB[index2++] & 0xff);
                    object2.put("am6_getActivityData_maxHeartRate", maxHeartRate);
                    int minHeartRate = (bytesB[index2++] & 0xff);
                    object2.put("am6_getActivityData_minHeartRate", minHeartRate);
                    int trainingEffect = (bytesB[index2++] & 0xff);
                    trainingEffect += ((bytesB[index2++] & 0xff) << 8);
                    trainingEffect += ((bytesB[index2++] & 0xff) << 16);
                    trainingEffect += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_trainingEffect", trainingEffect);
                    int maxOxygenUptake = (bytesB[index2++] & 0xff);
                    object2.put("am6_getActivityData_maxOxygenUptake", maxOxygenUptake);
                    int bodyEnergyCost = (bytesB[index2++] & 0xff);
                    object2.put("am6_getActivityData_bodyEnergyCost", bodyEnergyCost);
                    int estimatedRecoveryTime = (bytesB[index2++] & 0xff);
                    estimatedRecoveryTime += ((bytesB[index2++] & 0xff) << 8);
                    object2.put("am6_getActivityData_estimatedRecoveryTime", estimatedRecoveryTime);
                    int peakTime = (bytesB[index2++] & 0xff);
                    peakTime += ((bytesB[index2++] & 0xff) << 8);
                    peakTime += ((bytesB[index2++] & 0xff) << 16);
                    peakTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_peakTime", peakTime);
                    int anaerobicTime = (bytesB[index2++] & 0xff);
                    anaerobicTime += ((bytesB[index2++] & 0xff) << 8);
                    anaerobicTime += ((bytesB[index2++] & 0xff) << 16);
                    anaerobicTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_anaerobicTime", anaerobicTime);
                    int cardioTime = (bytesB[index2++] & 0xff);
                    cardioTime += ((bytesB[index2++] & 0xff) << 8);
                    cardioTime += ((bytesB[index2++] & 0xff) << 16);
                    cardioTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_cardioTime", cardioTime);
                    int fatReductionTime = (bytesB[index2++] & 0xff);
                    fatReductionTime += ((bytesB[index2++] & 0xff) << 8);
                    fatReductionTime += ((bytesB[index2++] & 0xff) << 16);
                    fatReductionTime += ((bytesB[index2++] & 0xff) << 24);
                    object2.put("am6_getActivityData_fatReductionTime", fatReductionTime);
                    int warmUpTime = (bytesB[index2++] & 0xff);
                    warmUpTime += ((bytesB[index2++] & 0xff) << 8);
                    warmUpTime += ((bytesB[index2++] & 0xff) << 16);
                    warmUpTime += ((bytesB[index2]& 0xff) << 24);
                    object2.put("am6_getActivityData_warmUpTime", warmUpTime);

                    json.put("am6_getActivityData_report", object2);
                }
                jsonArray.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the packed time used throughout, padding each field to two digits. Year is bits 26
     * and up plus 2000, with an arithmetic shift and no mask; the month, day, hour, minute and
     * second fields follow. Low bits of 42925 decode to 10:30:45.
     */
    private String formatTime(int ts) {
        int year = (ts >> 26) + 2000;
        int month = (ts >> 22) & 0xf;
        String sMonth = month > 9 ? "" + month : "0" + month;
        int day = (ts >> 17) & 0x1f;
        String sDay = day > 9 ? "" + day : "0" + day;
        int hour = (ts >> 12) & 0x1f;
        String sHour = hour > 9 ? "" + hour : "0" + hour;
        int minute = (ts >> 6) & 0x3f;
        String sMinute = minute > 9 ? "" + minute : "0" + minute;
        int sec = (ts) & 0x3f;
        String sSec = sec > 9 ? "" + sec : "0" + sec;
        return year + "-" + sMonth + "-" + sDay + " " + sHour + ":" + sMinute + ":" + sSec;
    }

    /**
     * Casts the head element of the raw Queue to byte and returns it as 0 to 255. An empty queue
     * returns 0 instead of throwing, so parsers that read past the end get zeros.
     */
    private int readUnsignedByte(Queue queue) {
        if (!queue.isEmpty()) {
            byte b = (byte) queue.element();
            queue.remove();
            return b & 0xff;
        }
        return 0;
    }

    /**
     * Returns an empty array when the queue is empty; the callers in this class check the size
     * first.
     */
    private byte[] pollBytes(Queue queue) {
        if (!queue.isEmpty()) {
            return (byte[]) queue.poll();
        }
        return new byte[0];
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed, and either may be
     * empty.
     */
    public byte[] mergeByteArray(byte[] a, byte[] b) {
        byte[] c = new byte[a.length+b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Only stores the callback and creates the empty collections; no device is attached until
     * identify runs.
     */
    public Am6Command(CommandCallback callback) {
        this.callback = callback;
        dailyQueue = new LinkedList();
        stepQueue = new LinkedList();
        sleepQueue = new LinkedList();
        heartRateQueue = new LinkedList();
        bloodOxygenQueue = new LinkedList();
        activityQueue = new LinkedList();

        activityRecords = new ArrayList<>();
        activityDetailsA = new ArrayList<>();
        activityDetailsB = new ArrayList<>();
    }

    /**
     * One alarm for setAlarmClockList: isOpen becomes bit 7 of the weeks byte, week[j] becomes bit
     * j, and ts is minutes since midnight.
     */
    public static class AlarmClockInfo {
        public boolean isOpen;
        public boolean[] week;
        public int ts;

        public AlarmClockInfo() {
            // Seven flags by default, the most the weeks byte can hold below bit 7.
            this.week = new boolean[7];
            this.ts = 0;
        }
    }
}
