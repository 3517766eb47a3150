/*
 * Drives one Am6 wearable over Bluetooth LE: public methods build byte commands that begin with
 * the device id byte and a command byte, and hand them to execute or straight to the
 * ProtocolWrapper created in identify. Device replies arrive as GATT notifications on
 * mGattCallback, pass through the wrapper's unPackageData, and reach mCommandParseCallback as a
 * command id plus payload. Each branch there decodes fields, mostly into JSON, and reports them
 * through the CommandCallback under an am6_action_ name. identify must run first, because it sets
 * mBleDevice and mBaseProtocol, which nearly every later path uses. History data is fetched page
 * by page: a reply whose continuation flag is set triggers the next page request, the bytes pile
 * up in a per-kind queue, and the last page triggers parsing and a single callback.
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
 * Wherever execute is given a number for a command built in this class, that number is the command
 * byte in decimal (0x11 is 17, 0x54 is 84), and the same number picks the branch in
 * mCommandParseCallback that decodes the reply.
 */
public class Am6Command extends AuthCommand implements CommonCommand {

    private final static String TAG = Am6Command.class.getSimpleName();

    private Am6Command() {}

    /**
     * Returns a new 16-byte array on each call; deciphering passes it, together with getDeviceId,
     * to the parent's deciphering step.
     */
    @Override
    public byte[] getDeviceKey() {
        return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00};
    }

    /**
     * The byte returned here opens every command built in this class and is also passed to
     * identify and to deciphering.
     */
    @Override
    public byte getDeviceId() {
        return (byte) 0xaa;
    }

    /**
     * Set by identify; most reply branches read its MAC or call it, so replies cannot be handled
     * before identify has run.
     */
    private BleDevice mBleDevice;

    /**
     * Receives every decoded reply, each call carrying the device MAC, an am6_action_ name and
     * either a JSON string or an empty string.
     */
    private CommandCallback mCommandCallback;

    /**
     * Creates the empty queues and lists that the sync flows fill; the JSON result arrays stay
     * null until the first page of their kind arrives.
     */
    public Am6Command(CommandCallback commandCallback) {
        mCommandCallback = commandCallback;
        mDailyDataList = new LinkedList<>();
        mStepDataList = new LinkedList<>();
        mSleepDataList = new LinkedList<>();
        mHeartRateDataList = new LinkedList<>();
        mBloodOxygenDataList = new LinkedList<>();
        mActivityIdList = new LinkedList<>();
        mActivityDetailDataIdList = new ArrayList<>();
        mActivityPointDataList = new ArrayList<>();
        mActivityReportDataList = new ArrayList<>();
    }

    /**
     * Order matters: the GATT callback is registered and the wrapper built before the identify
     * command goes out, so the device's 251 reply already has a path to mCommandParseCallback,
     * where it starts the handshake in deciphering.
     */
    public void identify(BleDevice bleDevice) {
        mBleDevice = bleDevice;
        bleDevice.addBleGattCallback(mGattCallback);
        // The wrapper gets the device, the number 20, the parse callback and true; it is through
        // this object that decoded replies come back to mCommandParseCallback.
        mBaseProtocol = new ProtocolWrapper(bleDevice, 20, mCommandParseCallback, true);
        byte[] command = identify(getDeviceId());
        execute(command, 251);
    }

    /**
     * Bridges GATT events to the wrapper: notifications are fed to unPackageData, write
     * completions go to packageDataFinish, and characteristic reads fill the public device
     * information strings.
     */
    private final BleGattCallback mGattCallback = new BleGattCallback() {

        @Override
        public void onCharacteristicChanged(byte[] value) {
            // Every notification value goes to the wrapper unchanged; splitting it into command id
            // and payload happens there.
            mBaseProtocol.unPackageData(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // Runs on each write completion, whatever the status; the status argument is not
            // looked at here.
            mBaseProtocol.packageDataFinish();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // Each known UUID stores the value in one of the public string fields and, for most of
            // them, passes the next UUID to getIDPS, so one read leads to the next: model, serial,
            // firmware, hardware, BLE firmware, manufacturer. The 2a29 and 2a31 cases stop without
            // a follow-up, and unknown UUIDs are ignored.
            String uuid = characteristic.getUuid().toString();
            byte[] valueA = characteristic.getValue();
            switch (uuid) {
                case "00002a24-0000-1000-8000-00805f9b34fb": {
                    ModelName = new String(valueA, StandardCharsets.UTF_8);
                    Log.i(TAG, "ModelName: " + ModelName);
                    getIDPS("00002a25-0000-1000-8000-00805f9b34fb");
                }
                break;
                case "00002a25-0000-1000-8000-00805f9b34fb": {
                    SerialNumber = new String(valueA, StandardCharsets.UTF_8);
                    Log.i(TAG, "SerialNumber: " + SerialNumber);
                    getIDPS("00002a26-0000-1000-8000-00805f9b34fb");
                }
                break;
                case "00002a26-0000-1000-8000-00805f9b34fb": {
                    // Prints the first three bytes as characters joined by dots, so the value
                    // needs at least three bytes; the bytes '1', '2', '0' become 1.2.0.
                    FirmwareVersion = String.format(
                            "%c.%c.%c", Byte.valueOf(valueA[0]), Byte.valueOf(valueA[1]),
                            Byte.valueOf(valueA[2]));
                    Log.i(TAG, "FirmwareVersion: " + FirmwareVersion);
                    getIDPS("00002a27-0000-1000-8000-00805f9b34fb");
                }
                break;
                case "00002a27-0000-1000-8000-00805f9b34fb": {
                    HardwareVersion = String.format(
                            "%c.%c.%c", Byte.valueOf(valueA[0]),
                            Byte.valueOf(valueA[1]), Byte.valueOf(valueA[2]));
                    Log.i(TAG, "HardwareVersion: " + HardwareVersion);
                    getIDPS("00002a28-0000-1000-8000-00805f9b34fb");
                }
                break;
                case "00002a28-0000-1000-8000-00805f9b34fb": {
                    BLEFirmwareVersion = String.format(
                            "%c.%c.%c", Byte.valueOf(valueA[0]), Byte.valueOf(valueA[1]),
                            Byte.valueOf(valueA[2]));
                    Log.i(TAG, "BLEFirmwareVersion: " + BLEFirmwareVersion);
                    getIDPS("00002a29-0000-1000-8000-00805f9b34fb");
                }
                break;
                case "00002a29-0000-1000-8000-00805f9b34fb": {
                    Manufacturer = new String(valueA, StandardCharsets.UTF_8);
                    Log.i(TAG, "Manufacturer: " + Manufacturer);
                }
                break;
                case "00002a30-0000-1000-8000-00805f9b34fb": {
                    Protocol = new String(valueA, StandardCharsets.UTF_8);
                    Log.i(TAG, "Protocol: " + Protocol);
                    getIDPS("00002a31-0000-1000-8000-00805f9b34fb");
                }
                break;
                case "00002a31-0000-1000-8000-00805f9b34fb": {
                    AccessoryName = new String(valueA, StandardCharsets.UTF_8);
                }
                break;
            }
        }
    };

    /**
     * Filled by onCharacteristicRead and null until the matching read completes.
     */
    public String ModelName;
    public String SerialNumber;
    public String FirmwareVersion;
    public String HardwareVersion;
    public String BLEFirmwareVersion;
    public String Manufacturer;
    public String Protocol;
    public String AccessoryName;

    private void getIDPS(String idpsUuid) {
    }

    /**
     * Second step of the handshake, run from the 251 branch: the parent's deciphering turns the
     * device's bytes, the id and the key into the answer, and the device then replies 253 on
     * success or 254 on failure.
     */
    public void deciphering(byte[] ciphering) {
        byte[] command = super.deciphering(ciphering, getDeviceId(), getDeviceKey());
        execute(command, 253, 254);
    }

    /**
     * Sends the phone's current local time and hour format; the 17 reply carries battery,
     * versions, bind status and charge state back.
     */
    public void getDeviceInfoAndSyncTime(boolean is24Hour) {
        Calendar calendar = Calendar.getInstance();
        long ts = System.currentTimeMillis();
        calendar.setTimeInMillis(ts);
        // The year goes out as an offset from 2000 and the month is made 1-based, matching what
        // ts2Str decodes.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Packs the time into the layout ts2Str reads: year offset from bit 26, month 4 bits from
        // bit 22, day 5 bits from 17, hour 5 bits from 12, minute and second 6 bits each. For
        // 2024-03-05 14:30:45 the sum is 1610612736 + 12582912 + 655360 + 57344 + 1920 + 45 =
        // 1623910317.
        long dateByte = ((long) year << 26) + (month << 22) + (day << 17) + (hourOfDay << 12)
                + (minute << 6) + second;
        // Layout: id, 0x11, the packed date in bytes 2 to 5 with the low byte first, the 24-hour
        // flag, a zero byte, then the low 32 bits of the epoch milliseconds, also low byte first.
        byte[] command = new byte[]{getDeviceId(), (byte) 0x11,
                (byte) (dateByte & 0xff),
                (byte) ((dateByte >> 8) & 0xff),
                (byte) ((dateByte >> 16) & 0xff),
                (byte) ((dateByte >> 24) & 0xff),

                (byte) (is24Hour ? 1 : 0),
                (byte) 0,

                (byte) (ts & 0xff),
                (byte) ((ts >> 8) & 0xff),
                (byte) ((ts >> 16) & 0xff),
                (byte) ((ts >> 24) & 0xff)
        };
        execute(command, 17);
    }

    public void setUserInfo(byte[] userId, int gender, int age, int height, float weight) {
        // userId is expected to be 16 bytes: the array holds userId.length + 7 bytes and the
        // fields below start at fixed offset 18, which for a 16-byte id is right after it and ends
        // at byte 22.
        byte[] command = new byte[userId.length + 7];
        command[0] = getDeviceId();
        command[1] = (byte) 0x12;
        System.arraycopy(userId, 0, command, 2, userId.length);
        int index = 18;
        command[index++] = (byte) gender;   //性别 1byte
        command[index++] = (byte) age; // 年龄 1byte
        command[index++] = (byte) height; // 身高 1byte
        // Weight goes out in hundredths as two bytes, high byte first: 65.5 becomes 6550, sent as
        // 0x19 0x96. Weights of 655.36 or more lose their upper bits.
        int weightInt = (int) (weight * 100);
        command[index++] = (byte) ((weightInt & 0xff00) >> 8);
        command[index] = (byte) (weightInt & 0xff);
        execute(command, 18);
    }

    /**
     * Sends one platform byte; the 21 reply only raises am6_action_setPhonePlatform with an empty
     * payload.
     */
    public void setPlatform(int platform) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x15, (byte) platform};
        execute(command, 21);
    }

    /**
     * ts is epoch milliseconds, turned through the local calendar into the same packed date that
     * getDeviceInfoAndSyncTime sends.
     */
    public void notifyMessage(long ts, int app, int type, byte[] title, byte[] content) {
        Log.i("", "title: len: " + title.length);
        Log.i("", "content: len: " + content.length);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        int dateByte = (year << 26) + (month << 22) + (day << 17) + (hourOfDay << 12)
                + (minute << 6) + second;
        // Title and content always take fixed slots of 128 and 512 bytes, and these constants, not
        // the real input lengths, are what the header declares.
        int titleLen = 128;
        int contentLen = 512;
        // Total length is 1+1+4+1+1+6+128+512 = 654 bytes: id, command, packed date, a constant 1,
        // app, two-byte type, the two two-byte slot sizes, then the two slots.
        byte[] command = new byte[1 + 1 + 4 + 1 + 1 + 2 * 3 + titleLen + contentLen];
        int index = 0;
        command[index++] = getDeviceId();
        command[index++] = (byte) 0x18;

        command[index++] = (byte) (dateByte & 0xff);
        command[index++] = (byte) ((dateByte >> 8) & 0xff);
        command[index++] = (byte) ((dateByte >> 16) & 0xff);
        command[index++] = (byte) ((dateByte >> 24) & 0xff);
        command[index++] = (byte) 0x01;
        command[index++] = (byte) app;
        // type is written low byte first, so 0x0102 goes out as 0x02 0x01.
        command[index++] = (byte) (type & 0xff);
        command[index++] = (byte) ((type >> 8) & 0xff);
        command[index++] = (byte) (titleLen & 0xff);
        command[index++] = (byte) ((titleLen >> 8) & 0xff);
        command[index++] = (byte) (contentLen & 0xff);
        command[index++] = (byte) ((contentLen >> 8) & 0xff);
        // index stays at 14 after the header, so title bytes land in 14 to 141 and content in 142
        // to 653. Longer inputs are cut at the slot size, and shorter ones leave the zero padding
        // of the new array.
        for (int i = 0; i < title.length && i < titleLen; i++) {
            command[index + i] = title[i];
        }
        for (int i = 0; i < content.length && i < contentLen; i++) {
            command[index + titleLen + i] = content[i];
        }
        execute(command, 24);
    }

    /**
     * Sent back from the 28 branch when the device reports a call rejection; it goes through
     * execute with no reply id.
     */
    private void rejectCall() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x1c, (byte) 0x00};
        execute(command);
    }

    /**
     * The status byte is passed through as given; the 25 reply reports the device's status byte.
     */
    public void findDevice(int status) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x19, (byte) status};
        execute(command, 25);
    }

    /**
     * Answer sent from the 26 branch when the device asks to find the phone, before the app is
     * told.
     */
    private void findPhone() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x1a, (byte) 0x01};
        execute(command);
    }

    /**
     * Has no reply id; the 27 branch only logs.
     */
    public void rebootDevice() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x1b};
        execute(command);
    }

    public void appExitBackground() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x1d};
        execute(command, 29);
    }

    /**
     * The 30 reply carries the device's packed time and hour format.
     */
    public void getTime() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x1e};
        execute(command, 30);
    }

    /**
     * Starts a paged sync: leftover bytes are dropped and page 1 is requested. Each 32 reply
     * appends its payload to mDailyDataList and, while its flag is 1, asks for the next page; the
     * last page parses the queue and reports once.
     */
    public void getDailyData() {
        mDailyDataList.clear();
        getDailyData(1);
    }

    /**
     * The page number is sent as one byte, so page numbers above 255 wrap around.
     */
    private void getDailyData(int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x20, (byte) index};
        execute(command);
    }

    /**
     * Also drops mStepDataArray, because the 33 branch keeps appending to the same array and does
     * not replace it after reporting; without this reset a second sync would report the first
     * sync's items again.
     */
    public void getStepData() {
        mStepDataList.clear();
        mStepDataArray = null;
        getStepData(1);
    }

    private void getStepData(int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x21, (byte) index};
        execute(command);
    }

    /**
     * Clears both the byte queue and the result array before page 1; the 34 branch does the rest
     * of the paging.
     */
    public void getSleepData() {
        mSleepDataList.clear();
        mSleepDataArray = null;
        getSleepData(1);
    }

    private void getSleepData(int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x22, (byte) index};
        execute(command);
    }

    /**
     * Same paging pattern as the daily data, answered by the 35 branch.
     */
    public void getHeartRateData() {
        mHeartRateDataList.clear();
        getHeartRateData(1);
    }

    private void getHeartRateData(int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x23, (byte) index};
        execute(command);
    }

    /**
     * Same paging pattern, answered by the 36 branch; parseBloodOxygenData reads its count from
     * the first two queued bytes, so the queue must start empty.
     */
    public void getBloodOxygenData() {
        mBloodOxygenDataList.clear();
        getBloodOxygenData(1);
    }

    private void getBloodOxygenData(int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x24, (byte) index};
        execute(command);
    }

    /**
     * Starts the activity flow with page 1 of the id list. Nothing is cleared here: the detail
     * lists are emptied in the 38 branch after each report, and mActivityIdList empties as detail
     * requests poll it.
     */
    public void getActivityData() {
        getActivityData(1);
    }

    private void getActivityData(int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x25, (byte) index};
        execute(command);
    }

    /**
     * Asks for one page of one activity's detail by echoing the 7-byte id from the list reply,
     * followed by the page number; id needs at least seven bytes.
     */
    private void getActivityDataDetail(byte[] id, int index) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x26, id[0], id[1], id[2], id[3], id[4],
                id[5], id[6], (byte) index};
        execute(command);
    }

    /**
     * The 39 reply reports one status byte.
     */
    public void readySyncData() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x27};
        execute(command, 39);
    }

    /**
     * type goes out as two bytes with the high byte first, unlike most multi-byte fields here;
     * 0x0102 is sent as 0x01 0x02.
     */
    public void deleteData(int type) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x2e, (byte) (type >> 8), (byte) type};
        execute(command, 46);
    }

    /**
     * Enable is sent as 3 or 0, and the 83 reply counts 3 as enabled; a fixed byte 2 follows, then
     * calorie and step as four bytes each, low byte first. For 10000 steps (0x2710) the step bytes
     * are 0x10 0x27 0 0.
     */
    public void setTargetRemind(boolean enable, int calorie, int step) {
        int enab = enable ? 3 : 0;
        byte[] command = new byte[]{getDeviceId(), (byte) 0x52, (byte) enab, (byte) 2,
                (byte) (calorie & 0xff), (byte) ((calorie >> 8) & 0xff), (byte) ((calorie >> 16) & 0xff),
                (byte) ((calorie >> 24) & 0xff),
                (byte) (step & 0xff), (byte) ((step >> 8) & 0xff), (byte) ((step >> 16) & 0xff),
                (byte) ((step >> 24) & 0xff)};
        execute(command, 82);
    }

    int targetReminderCalorie;
    int targetReminderStep;

    /**
     * Goes straight to the wrapper instead of through execute; the 83 branch decodes result,
     * enable, calorie and step from the reply.
     */
    public void getTargetRemind() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x53};
        mBaseProtocol.packageData(command);
    }

    /**
     * startTime and endTime are minutes since midnight, re-packed into the hour/minute layout
     * ts2Str uses, with seconds zero: 8:30 is 510 minutes and becomes (8<<12)+(30<<6) = 34688. The
     * command is id, 0x54, enable, three zero bytes, then start and end as four bytes low first;
     * the 85 branch decodes the same layout back to minutes.
     */
    public void setSedentaryRemind(int enable, int startTime, int endTime) {
        int hour = startTime / 60;
        int minute = startTime % 60;
        int start = (hour << 12) + (minute << 6);
        hour = endTime / 60;
        minute = endTime % 60;
        int end = (hour << 12) + (minute << 6);
        byte[] command = new byte[]{getDeviceId(), (byte) 0x54, (byte) enable, (byte) 0, (byte) 0, (byte) 0,
                (byte) (start & 0xff), (byte) ((start >> 8) & 0xff), (byte) ((start >> 16) & 0xff),
                (byte) ((start >> 24) & 0xff),
                (byte) (end & 0xff), (byte) ((end >> 8) & 0xff), (byte) ((end >> 16) & 0xff),
                (byte) ((end >> 24) & 0xff)};
        execute(command, 84);
    }

    /**
     * Sent straight to the wrapper; the 85 branch skips the three bytes after enable and decodes
     * start and end back to minutes.
     */
    public void getSedentaryRemind() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x55};
        mBaseProtocol.packageData(command);
    }

    /**
     * Same layout and time packing as setSedentaryRemind, with command 0x56 and reply 86.
     */
    public void setRaiseToLight(int enable, int startTime, int endTime) {
        int hour = startTime / 60;
        int minute = startTime % 60;
        int start = (hour << 12) + (minute << 6);
        hour = endTime / 60;
        minute = endTime % 60;
        int end = (hour << 12) + (minute << 6);
        byte[] command = new byte[]{getDeviceId(), (byte) 0x56, (byte) enable, (byte) 0, (byte) 0, (byte) 0,
                (byte) (start & 0xff), (byte) ((start >> 8) & 0xff), (byte) ((start >> 16) & 0xff),
                (byte) ((start >> 24) & 0xff),
                (byte) (end & 0xff), (byte) ((end >> 8) & 0xff), (byte) ((end >> 16) & 0xff),
                (byte) ((end >> 24) & 0xff)};
        execute(command, 86);
    }

    /**
     * Sent straight to the wrapper; the 87 branch decodes the same layout as the sedentary reply.
     */
    public void getRaiseToLight() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x57};
        mBaseProtocol.packageData(command);
    }

    /**
     * Same layout and time packing as setSedentaryRemind, with command 0x58 and reply 88.
     */
    public void setDoNotDisturbMode(int enable, int startTime, int endTime) {
        int hour = startTime / 60;
        int minute = startTime % 60;
        int start = (hour << 12) + (minute << 6);
        hour = endTime / 60;
        minute = endTime % 60;
        int end = (hour << 12) + (minute << 6);
        byte[] command = new byte[]{getDeviceId(), (byte) 0x58, (byte) enable, (byte) 0, (byte) 0, (byte) 0,
                (byte) (start & 0xff), (byte) ((start >> 8) & 0xff), (byte) ((start >> 16) & 0xff),
                (byte) ((start >> 24) & 0xff),
                (byte) (end & 0xff), (byte) ((end >> 8) & 0xff), (byte) ((end >> 16) & 0xff),
                (byte) ((end >> 24) & 0xff)};
        execute(command, 88);
    }

    /**
     * Unlike the other reminder getters this one goes through execute, with reply id 89.
     */
    public void getDoNotDisturbMode() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x59};
        execute(command, 89);
    }

    /**
     * The hand value is sent as one byte; the 90 reply reports only a result byte.
     */
    public void setWearHand(int hand) {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x5a, (byte) hand};
        execute(command, 90);
    }

    public void getWearHand() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x5b};
        execute(command, 91);
    }

    /**
     * Input to setAlarmClockList, where week[j] sets bit j of the week byte and ts goes through
     * the same hour/minute packing as the reminders.
     */
    public static class AlarmClockInfo {
        public boolean isOpen; // 闹钟开关
        public boolean[] week = new boolean[7]; // 重复日 默认为false
        public int ts = 0; // 闹钟时间，一天中的分钟数 例如02:08 为 2*60+8 = 128
    }

    /**
     * A null or empty argument sends a 4-byte command with count 0. Each alarm takes six bytes, a
     * zero byte, the week byte and the packed time low byte first, so three alarms make 4 + 18 =
     * 22 bytes. Byte 2 is a constant 1 and byte 3 the count cast to one byte.
     */
    public void setAlarmClockList(AlarmClockInfo... alarms) {
        int num = 0;
        if (alarms != null) {
            num = alarms.length;
        }
        byte[] command = new byte[4 + 6 * num];
        command[0] = getDeviceId();
        command[1] = (byte) 0x63;
        command[2] = (byte) 0x01;
        command[3] = (byte) num;
        for (int i = 0; i < num; i++) {
            AlarmClockInfo clockInfo = alarms[i];
            int open = clockInfo.isOpen ? 1000_0000 : 0;
            int week = open;
            // Day j adds 1 << j, so a week array true only at indexes 0 and 6 adds 1 + 64 = 65.
            for (int j = clockInfo.week.length - 1; j >= 0; j--) {
                int weekValue = clockInfo.week[j] ? 1 : 0;
                week += (weekValue << j);
            }
            int ts = clockInfo.ts;
            int hour = ts / 60;
            int minute = ts % 60;
            // 02:08 is 128 minutes, which packs to (2<<12)+(8<<6) = 8704.
            int ts_minute = (hour << 12) + (minute << 6);

            command[4 + 6 * i] = (byte) 0;
            command[5 + 6 * i] = (byte) week;
            command[6 + 6 * i] = (byte) (ts_minute & 0xff);
            command[7 + 6 * i] = (byte) ((ts_minute >> 8) & 0xff);
            command[8 + 6 * i] = (byte) ((ts_minute >> 16) & 0xff);
            command[9 + 6 * i] = (byte) ((ts_minute >> 24) & 0xff);
        }
        execute(command, 99);
    }

    /**
     * The 100 branch decodes the list back into minutes, an enable flag and seven day booleans.
     */
    public void getAlarmClockList() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0x64};
        execute(command, 100);
    }

    /**
     * The 240 reply raises am6_action_startBind with an empty payload.
     */
    public void startBind() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0xf0};
        execute(command, 240);
    }

    /**
     * The whole userId is copied after the two header bytes, so the command is userId.length + 2
     * bytes; the 246 reply carries no data.
     */
    public void bindUserSuccess(byte[] userId) {
        byte[] command = new byte[2 + userId.length];
        command[0] = getDeviceId();
        command[1] = (byte) 0xf6;
        System.arraycopy(userId, 0, command, 2, userId.length);
        execute(command, 246);
    }

    public void bindUserFail() {
        byte[] command = new byte[]{getDeviceId(), (byte) 0xf7};
        execute(command, 247);
    }

    /**
     * Same layout as bindUserSuccess with command 0xf8; the 248 reply reports one status byte.
     */
    public void unBindUser(byte[] userId) {
        byte[] command = new byte[2 + userId.length];
        command[0] = getDeviceId();
        command[1] = (byte) 0xf8;
        System.arraycopy(userId, 0, command, 2, userId.length);
        execute(command, 248);
    }

    /**
     * Consumes the queued daily bytes as fixed 31-byte records: time 4, stepBorder 4, step 4,
     * calorie 2, six one-byte oxygen and heart values, two four-byte times and a three-byte stand
     * value. A 70-byte queue yields two records, and the trailing 8 bytes are dropped by the clear
     * at the end.
     */
    private void parseDailyData(JSONArray array) {
        try {
            int itemNum = mDailyDataList.size() / 31;
            for (int i = 0; i < itemNum; i++) {
                JSONObject item = new JSONObject();
                // Multi-byte fields are little-endian: getByte returns 0 to 255, so the bytes 0x2D
                // 0x01 0 0 give 45 + 256 = 301.
                String time = ts2Str(getByte(mDailyDataList)
                        + (getByte(mDailyDataList) << 8)
                        + (getByte(mDailyDataList) << 16)
                        + (getByte(mDailyDataList) << 24));
                int stepBorder = getByte(mDailyDataList)
                        + (getByte(mDailyDataList) << 8)
                        + (getByte(mDailyDataList) << 16)
                        + (getByte(mDailyDataList) << 24);
                int step = getByte(mDailyDataList)
                        + (getByte(mDailyDataList) << 8)
                        + (getByte(mDailyDataList) << 16)
                        + (getByte(mDailyDataList) << 24);
                int calories = getByte(mDailyDataList) + (getByte(mDailyDataList) << 8);
                int bloodOxygen = getByte(mDailyDataList);
                int heartRate = getByte(mDailyDataList);
                int minHeartRate = getByte(mDailyDataList);
                int maxHeartRate = getByte(mDailyDataList);
                int averageHeartRate = getByte(mDailyDataList);
                int restingHeartRate = getByte(mDailyDataList);

                String minHeartRateTime = ts2Str(getByte(mDailyDataList)
                        + (getByte(mDailyDataList) << 8)
                        + (getByte(mDailyDataList) << 16)
                        + (getByte(mDailyDataList) << 24));
                String maxHeartRateTime = ts2Str(getByte(mDailyDataList)
                        + (getByte(mDailyDataList) << 8)
                        + (getByte(mDailyDataList) << 16)
                        + (getByte(mDailyDataList) << 24));

                int standEffective = getByte(mDailyDataList)
                        + (getByte(mDailyDataList) << 8)
                        + (getByte(mDailyDataList) << 16);

                item.put("am6_getDailyData_date", time); // 时间
                item.put("am6_getDailyData_step", step); // 步数
                item.put("am6_getDailyData_calorie", calories); // 消耗卡量
                item.put("am6_getDailyData_bloodOxygen", bloodOxygen); // 血氧
                item.put("am6_getDailyData_heartRate", heartRate); // 心率
                item.put("am6_getDailyData_minHeartRate", minHeartRate); // 今日最低心率
                item.put("am6_getDailyData_maxHeartRate", maxHeartRate); // 今日最高心率
                item.put("am6_getDailyData_meanHeartRate", averageHeartRate); // 今日平均心率
                item.put("am6_getDailyData_restHeartRate", restingHeartRate); // 今日静息心率
                item.put("am6_getDailyData_minHeartRateTime", minHeartRateTime); // 最低心率时间
                item.put("am6_getDailyData_maxHeartRateTime", maxHeartRateTime); // 最高心率时间
                item.put("am6_getDailyData_maxHeartRateTime", maxHeartRateTime); // 最高心率时间
                item.put("am6_getDailyData_effectiveStand", standEffective); // 有效站立
                // Records count only when the decoded year is 2023 or later; for packed values
                // that are not negative ts2Str starts with a four-digit year from 2000 to 2031, so
                // the first four characters are that year.
                String year = time.substring(0, 4);
                if (Integer.parseInt(year) >= 2023) {
                    array.put(item);
                }
            }
            // Bytes left over that do not fill a whole record are dropped here, so they cannot
            // shift the records of the next sync.
            mDailyDataList.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records are 148 bytes: a four-byte date, then 24 entries of three two-byte little-endian
     * values (step, calorie, distance), 4 + 24 * 6 = 148. The queue is not cleared here, so bytes
     * short of a full record stay until getStepData clears it.
     */
    private void parseStepData(JSONArray array) {
        try {
            int itemNum = mStepDataList.size() / 148;
            for (int i = 0; i < itemNum; i++) {
                JSONObject item = new JSONObject();
                String time = ts2Str(getByte(mStepDataList)
                        + (getByte(mStepDataList) << 8)
                        + (getByte(mStepDataList) << 16)
                        + (getByte(mStepDataList) << 24));
                item.put("am6_getStepData_date", time);
                JSONArray array1 = new JSONArray();
                for (int j = 0; j < 24; j++) {
                    JSONObject data = new JSONObject();
                    data.put("am6_getStepData_step",
                            getByte(mStepDataList) + getByte(mStepDataList)
                                    * 0x100); //单位小时内的步数
                    data.put("am6_getStepData_calorie",
                            getByte(mStepDataList) + getByte(mStepDataList)
                                    * 0x100); //单位小时内的卡路里
                    data.put("am6_getStepData_distance",
                            getByte(mStepDataList) + getByte(mStepDataList)
                                    * 0x100); //单位小时内的运动距离
                    array1.put(data);
                }
                item.put("am6_getStepData_list", array1);

                String year = time.substring(0, 4);
                if (Integer.parseInt(year) >= 2023) {
                    array.put(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads variable-length records until the queue is empty: a four-byte date, a two-byte count,
     * then that many two-byte entries. When the count runs past the queued bytes, getByte supplies
     * zeros, so the last entries decode as 00:00 with mode 0 instead of failing.
     */
    private void parseSleepData(JSONArray array) {
        try {
            while (mSleepDataList.peek() != null) {
                JSONObject object = new JSONObject();
                String date = ts2Str(getByte(mSleepDataList)
                        + (getByte(mSleepDataList) << 8)
                        + (getByte(mSleepDataList) << 16)
                        + (getByte(mSleepDataList) << 24));
                object.put("am6_getSleepData_date", date);
                int len = getByte(mSleepDataList) + getByte(mSleepDataList) * 0x100;
                JSONArray array1 = new JSONArray();
                for (int j = 0; j < len; j++) {
                    JSONObject data = new JSONObject();
                    // Each entry packs the hour in bits 11 to 15, the minute in bits 5 to 10 and
                    // the mode in bits 0 to 2: 0x5A23 decodes to 11:17 with mode 3.
                    int mode = getByte(mSleepDataList) + getByte(mSleepDataList) * 0x100;
                    int hour = (mode >> 11) & 0x1f;
                    String hourStr = "";
                    hourStr = hour > 9 ? "" + hour : "0" + hour;
                    int minute = (mode >> 5) & 0x3f;
                    String minuteStr = "";
                    minuteStr = minute > 9 ? "" + minute : "0" + minute;
                    String modeDateStr = hourStr + ":" + minuteStr;
                    mode &= 0x07;
                    data.put("am6_getSleepData_mode", mode);
                    data.put("am6_getSleepData_mode_date", modeDateStr);
                    array1.put(data);
                }
                object.put("am6_getSleepData_list", array1);
                // No year filter is applied here, unlike the daily, step and heart rate parsers.
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records are 292 bytes: a four-byte date followed by 288 one-byte readings, each reported as
     * its own object.
     */
    private void parseHeartRateData(JSONArray array) {
        try {
            int itemNum = mHeartRateDataList.size() / 292;
            for (int i = 0; i < itemNum; i++) {
                JSONObject item = new JSONObject();
                String time = ts2Str(getByte(mHeartRateDataList)
                        + (getByte(mHeartRateDataList) << 8)
                        + (getByte(mHeartRateDataList) << 16)
                        + (getByte(mHeartRateDataList) << 24));
                item.put("am6_getHeartRateData_date", time);
                JSONArray array1 = new JSONArray();
                for (int j = 0; j < 288; j++) {
                    JSONObject data = new JSONObject();
                    data.put("am6_getHeartRateData_heartRate",
                            getByte(mHeartRateDataList));
                    array1.put(data);
                }
                item.put("am6_getHeartRateData_list", array1);

                String year = time.substring(0, 4);
                if (Integer.parseInt(year) >= 2023) {
                    array.put(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Here the record count comes from the first two queued bytes, low byte first, and each record
     * is five bytes: a packed time and one reading. No year filter is applied, and bytes past the
     * counted records stay queued until getBloodOxygenData clears the queue.
     */
    private void parseBloodOxygenData(JSONArray array) {
        try {
            int itemNum = getByte(mBloodOxygenDataList)
                    + getByte(mBloodOxygenDataList) * 0x100;
            for (int i = 0; i < itemNum; i++) {
                JSONObject item = new JSONObject();
                String time = ts2Str(getByte(mBloodOxygenDataList)
                        + (getByte(mBloodOxygenDataList) << 8)
                        + (getByte(mBloodOxygenDataList) << 16)
                        + (getByte(mBloodOxygenDataList) << 24));
                item.put("am6_getBloodOxygenData_date", time);
                item.put("am6_getBloodOxygenData_bloodOxygen",
                        getByte(mBloodOxygenDataList));
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the report list by position, taking the id from mActivityDetailDataIdList and the
     * point bytes from mActivityPointDataList at the same index, or an empty array when fewer
     * point blocks were stored. Pairing goes purely by order of arrival, so point block i goes
     * with report i.
     */
    private void parseActivityData(JSONArray array) {
        try {
            for (int i = 0; i < mActivityReportDataList.size(); i++) {
                JSONObject object = new JSONObject();
                byte[] detailDataId = mActivityDetailDataIdList.get(i);
                byte[] reportBytes = mActivityReportDataList.get(i);
                byte[] pointBytes = i < mActivityPointDataList.size()
                        ? mActivityPointDataList.get(i) : new byte[0];
                // 获取运动开始时间
                int startTs = 0;
                // The first four id bytes are the start time in the packed layout, low byte first;
                // masking each shifted byte removes sign extension, so 0xFF in byte 1 adds 0xFF00
                // rather than a negative number.
                startTs = (detailDataId[0] & 0xff)
                        + ((detailDataId[1] << 8) & 0xff00)
                        + ((detailDataId[2] << 16) & 0xff0000)
                        + ((detailDataId[3] << 24) & 0xff000000);
                String ts = ts2Str(startTs);
                object.put("am6_getActivityData_date", ts);

                int timeZone = detailDataId[4] & 0xff;
                int version = detailDataId[5] & 0xff;
                byte typeData = detailDataId[6];
                // The kind is bits 2 to 6 of the last id byte, while its low two bits were used by
                // the 38 branch to sort point from report data. Only kind 3 decodes points and
                // report; other kinds still add an object holding only the date.
                int type = (typeData >> 2) & 0x1f;

                switch (type) {
                    case 3:
                        JSONArray pointArray = new JSONArray();
                        // Point groups start at offset 10. Each has a four-byte count and a
                        // four-byte time, which the bound length - 8 keeps inside the array,
                        // followed by count samples of five bytes, each read only while five bytes
                        // remain.
                        for (int index = 10; index >= 0 && index <= pointBytes.length - 8; index++) {
                            int itemNum = (pointBytes[index++] & 0xff)
                                    + ((pointBytes[index++] << 8) & 0xff00)
                                    + ((pointBytes[index++] << 16) & 0xff0000)
                                    + ((pointBytes[index++] << 24) & 0xff000000);
                            int pointTimeTs = (pointBytes[index++] & 0xff)
                                    + ((pointBytes[index++] << 8) & 0xff00)
                                    + ((pointBytes[index++] << 16) & 0xff0000)
                                    + ((pointBytes[index++] << 24) & 0xff000000);
                            String pointTime = ts2Str(pointTimeTs);

                            List<Integer> calorieList = new ArrayList<>();
                            List<Integer> stepList = new ArrayList<>();
                            List<Integer> heartRateList = new ArrayList<>();
                            List<Integer> distanceList = new ArrayList<>();

                            for (int item = 0; item < itemNum && index <= pointBytes.length - 5; item++) {
                                int calorie = pointBytes[index++] & 0xff;
                                int step = pointBytes[index++] & 0xff;
                                int heartRate = pointBytes[index++] & 0xff;
                                int distanceTemp = (pointBytes[index++] & 0xff)
                                        + ((pointBytes[index++] & 0xff) << 8);
                                // Distance is a two-byte little-endian value divided by 10 with
                                // integer division, so 1234 gives 123.
                                int distance = distanceTemp / 10;
                                calorieList.add(calorie);
                                stepList.add(step);
                                heartRateList.add(heartRate);
                                distanceList.add(distance);
                            }
                            // After the samples, the index moves on by itemNum more bytes, plus
                            // one from the loop's own increment, before the next group header is
                            // read.
                            index += itemNum;
                            JSONObject item = new JSONObject();
                            item.put("am6_getActivityDataPoint_calorie", calorieList);
                            item.put("am6_getActivityDataPoint_step", stepList);
                            item.put("am6_getActivityDataPoint_heartRate",
                                    heartRateList);
                            item.put("am6_getActivityDataPoint_distance", distanceList);
                            item.put("am6_getActivityDataPoint_Date", pointTime);
                            pointArray.put(item);
                        }

                        object.put("am6_getActivityData_point", pointArray);
                        // The report fields take 63 bytes starting at offset 11, so a shorter
                        // report leaves the object with only the point array.
                        if (reportBytes.length < 11 + 63) {
                            break;
                        }
                        JSONObject reportObj = new JSONObject();
                        // Field widths, all low byte first: start and end time 4 each, total time
                        // 4, distance 4, calorie 2, max and min pace 4 each, steps 4, max step
                        // frequency 2, average, max and min heart rate 1 each, then 4, 1, 1, 2, 4,
                        // 4, 4, 4 and 4 for the rest, 63 bytes in all. The JSON keys, not the
                        // local variable names, are what callers see.
                        int index = 11;

                        String startDate = ts2Str(
                                (reportBytes[index++] & 0xff)
                                        + ((reportBytes[index++] << 8) & 0xff00)
                                        + ((reportBytes[index++] << 16) & 0xff0000)
                                        + ((reportBytes[index++] << 24) & 0xff000000)
                        );
                        reportObj.put("am6_getActivityData_startDate", startDate);
                        String endDate = ts2Str(
                                (reportBytes[index++] & 0xff)
                                        + ((reportBytes[index++] << 8) & 0xff00)
                                        + ((reportBytes[index++] << 16) & 0xff0000)
                                        + ((reportBytes[index++] << 24) & 0xff000000)
                        );
                        reportObj.put("am6_getActivityData_endDate", endDate);

                        int totalTime = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_totalTime", totalTime);

                        int totalDistance = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_totalDistance",
                                totalDistance);

                        int totalCalorie = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00);
                        reportObj.put("am6_getActivityData_totalCalorie",
                                totalCalorie);

                        int maxSpeed = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_maxPace", maxSpeed);

                        int minSpeed = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_minPace", minSpeed);

                        int totalStep = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_totalStep",
                                totalStep);

                        int maxSteps = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00);
                        reportObj.put("am6_getActivityData_maxStepFrequency",
                                maxSteps);

                        int averageHeartRate = reportBytes[index++] & 0xff;
                        reportObj.put("am6_getActivityData_aveHeartRate",
                                averageHeartRate);

                        int maxHeartRate = reportBytes[index++] & 0xff;
                        reportObj.put("am6_getActivityData_maxHeartRate",
                                maxHeartRate);

                        int minHeartRate = reportBytes[index++] & 0xff;
                        reportObj.put("am6_getActivityData_minHeartRate",
                                minHeartRate);

                        int anaerobic = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_trainingEffect",
                                anaerobic);

                        int explosivePower = reportBytes[index++] & 0xff;
                        reportObj.put("am6_getActivityData_maxOxygenUptake",
                                explosivePower);

                        int energyMetabolism = reportBytes[index++] & 0xff;
                        reportObj.put("am6_getActivityData_bodyEnergyCost",
                                energyMetabolism);

                        int estimatedRecoveryTime = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00);
                        reportObj.put("am6_getActivityData_estimatedRecoveryTime",
                                estimatedRecoveryTime);

                        int peakHeartRate = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_peakTime",
                                peakHeartRate);

                        int anaerobicTime = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_anaerobicTime",
                                anaerobicTime);

                        int myokardie = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_cardioTime",
                                myokardie);

                        int cardioRespiratory = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_fatReductionTime",
                                cardioRespiratory);

                        int fatBurning = (reportBytes[index++] & 0xff)
                                + ((reportBytes[index++] << 8) & 0xff00)
                                + ((reportBytes[index++] << 16) & 0xff0000)
                                + ((reportBytes[index++] << 24) & 0xff000000);
                        reportObj.put("am6_getActivityData_warmUpTime", fatBurning);
                        object.put("am6_getActivityData_report", reportObj);
                        break;
                }
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the packed date-time used throughout: year offset from bit 26, month 4 bits at 22,
     * day 5 bits at 17, hour 5 bits at 12, minute and second 6 bits each, every part padded to two
     * digits. 1623910317 gives 2024-03-05 14:30:45; nothing is range-checked, so 0 prints as
     * 2000-00-00 00:00:00.
     */
    private String ts2Str(int ts) {
        int year, month, day, hour, minute, second;
        year = 2000 + (ts >> 26);
        month = (ts >> 22) & 0x0f;
        String monthStr = "";
        monthStr = month > 9 ? "" + month : "0" + month;
        day = (ts >> 17) & 0x1f;
        String dayStr = "";
        dayStr = day > 9 ? "" + day : "0" + day;
        hour = (ts >> 12) & 0x1f;
        String hourStr = "";
        hourStr = hour > 9 ? "" + hour : "0" + hour;
        minute = (ts >> 6) & 0x3f;
        String minuteStr = "";
        minuteStr = minute > 9 ? "" + minute : "0" + minute;
        second = (ts & 0x3f);
        String secondStr = "";
        secondStr = second > 9 ? "" + second : "0" + second;
        return "" + year + "-" + monthStr + "-" + dayStr + " " + hourStr
                + ":" + minuteStr + ":" + secondStr;
    }

    /**
     * Byte queues that gather the payloads of all pages of one sync kind; the parsers drain them
     * front to back through getByte.
     */
    private Queue<Byte> mDailyDataList;
    private Queue<Byte> mStepDataList;
    private Queue<Byte> mSleepDataList;
    private Queue<Byte> mHeartRateDataList;
    private Queue<Byte> mBloodOxygenDataList;
    /**
     * Ids of activities still to fetch; each detail request polls the next one.
     */
    private Queue<byte[]> mActivityIdList;
    /**
     * Filled together by the 38 branch: an id and its report bytes are added in the same step so
     * their indexes match, while point blocks go to their own list.
     */
    private List<byte[]> mActivityDetailDataIdList;
    private List<byte[]> mActivityPointDataList;
    private List<byte[]> mActivityReportDataList;
    /**
     * Collects the pages of the activity detail being fetched and is reset to empty after that
     * activity's last page.
     */
    private byte[] mActivityDetail = new byte[0];

    /**
     * Result arrays, created on the first page of their kind.
     */
    private JSONArray mDailyDataArray;
    private JSONArray mStepDataArray;
    private JSONArray mSleepDataArray;
    private JSONArray mHeartRateDataArray;
    private JSONArray mBloodOxygenDataArray;

    /**
     * Returns the head byte as 0 to 255 and removes it, or 0 on an empty queue, so parsers reading
     * past the data get zeros instead of an exception.
     */
    private int getByte(Queue<Byte> queue) {
        if (!queue.isEmpty()) {
            byte value = queue.element();
            queue.remove();
            return value & 0xff;
        }
        return 0;
    }

    /**
     * Returns the head array, or an empty array when the queue is empty.
     */
    private byte[] getBytes(Queue<byte[]> queue) {
        if (!queue.isEmpty()) {
            return queue.poll();
        }
        return new byte[0];
    }

    /**
     * Returns a new array holding bt1 followed by bt2; neither may be null. mActivityDetail grows
     * through this one page at a time.
     */
    public byte[] mergeByteArray(byte[] bt1, byte[] bt2) {
        int bt1Len = bt1.length;
        int bt2Len = bt2.length;
        byte[] bt3 = new byte[bt1Len + bt2Len];
        System.arraycopy(bt1, 0, bt3, 0, bt1Len);
        System.arraycopy(bt2, 0, bt3, bt1Len, bt2Len);
        return bt3;
    }

    /**
     * Set from each 17 reply, alongside the JSON passed to the callback.
     */
    public int battery;
    public String hardwareVersion;
    public String sdkVersion;
    public String firmwareVersion;
    public int bindStatus;
    public int isCharged;

    /**
     * Gets each decoded reply from the wrapper: commandId picks the branch and commandData is the
     * payload it decodes. checkCommandId runs first for every id.
     */
    private final CommandParseCallback mCommandParseCallback = (commandId, commandData) -> {
        checkCommandId(commandId);
        if (commandId == 0x11) {
            Log.i(TAG, "Am6 set user info");
            int power = commandData[0] & 0xff;
            String hardwareVersion;
            String sdkVersion;
            String firmwareVersion;
            int bindStatus;
            int bindId;
            int isCharged;
            // Bytes 1 to 6 are skipped and the versions start at offset 7, three bytes each
            // printed as dotted decimals, so 1, 2, 3 gives 1.2.3. Then come bind status, a
            // two-byte value read high byte first, and the charge flag, so the payload needs at
            // least 20 bytes.
            int index = 7;
            hardwareVersion = ((commandData[index++] & 0xff) + "."
                    + (commandData[index++] & 0xff) + "."
                    + (commandData[index++] & 0xff)
            );
            sdkVersion = ((commandData[index++] & 0xff) + "."
                    + (commandData[index++] & 0xff) + "."
                    + (commandData[index++] & 0xff)
            );
            firmwareVersion = ((commandData[index++] & 0xff)
                    + "." + (commandData[index++] & 0xff)
                    + "." + (commandData[index++] & 0xff)
            );
            bindStatus = commandData[index++] & 0xff;
            bindId = ((commandData[index++] << 8) & 0xff00)
                    + (commandData[index++] & 0xff);
            isCharged = commandData[index++] & 0xff;
            this.battery = power;
            this.hardwareVersion = hardwareVersion;
            this.sdkVersion = sdkVersion;
            this.firmwareVersion = firmwareVersion;
            this.bindStatus = bindStatus;
            this.isCharged = isCharged;
            JSONObject object = new JSONObject();

            try {
                object.put("am6_getDeviceInfo_battery", power);
                object.put("am6_getDeviceInfo_hardware_version", hardwareVersion);
                object.put("am6_getDeviceInfo_sdk_version", sdkVersion);
                object.put("am6_getDeviceInfo_firmware_version", firmwareVersion);
                object.put("am6_getDeviceInfo_bind_status", bindStatus);
                object.put("am6_getDeviceInfo_charge", isCharged);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getDeviceInfoAndSetTime",
                    object.toString()
            );
        } else if (commandId == 18) {
            Log.i(TAG, "Am6 set user info");
            int index = 0;
            // Reply to setUserInfo; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();
            try {
                object.put("am6_setUser_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setUser", object.toString()
            );
        } else if (commandId == 20) {
            // Only logged; nothing is sent to the callback for this id.
            Log.i(TAG, "Am6 ble config update");
        } else if (commandId == 21) {
            Log.i(TAG, "Am6 set phone platform success");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setPhonePlatform", "");
        } else if (commandId == 24) {
            Log.i(TAG, "Am6 notify message");
            int index = 0;
            // Reply to notifyMessage; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();

            try {
                object.put("am6_notifyMessage_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_notifyMessage", object.toString()
            );
        } else if (commandId == 28) {
            Log.i(TAG, "Am6 reject call");
            // The device reports a rejected call; the 0x1c command goes back before the app is
            // told.
            rejectCall();
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_rejectCall", "");
        } else if (commandId == 25) {
            Log.i(TAG, "Am6 find device");
            int index = 0;
            // Reply to findDevice; byte 0 is reported as the status.
            int status = commandData[index++];
            JSONObject object = new JSONObject();

            try {
                object.put("am6_findDevice_status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_findDevice", object.toString()
            );
        } else if (commandId == 26) {
            Log.i(TAG, "Am6 find phone");
            // The device asks to find the phone; the 0x1a answer goes out first, then byte 0 is
            // reported as the status.
            findPhone();
            int index = 0;
            int status = commandData[index++] & 0xff;
            JSONObject object = new JSONObject();

            try {
                object.put("am6_findPhone_status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_findPhone", object.toString()
            );
        } else if (commandId == 27) {
            Log.i(TAG, "Am6 reboot device");
        } else if (commandId == 29) {
            Log.i(TAG, "Am6 app exit background");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_appExitBackground", "");
        } else if (commandId == 30) {
            Log.i(TAG, "Am6 get time");

            // Byte 0 is skipped; bytes 1 to 4 hold the packed time low byte first, and bit 0 of
            // byte 5 is the hour format.
            int index = 1;
            JSONObject object = new JSONObject();

            String time = ts2Str(
                    (commandData[index++] & 0xff)
                            + ((commandData[index++] << 8) & 0xff00)
                            + ((commandData[index++] << 16) & 0xff0000)
                            + ((commandData[index++] << 24) & 0xff000000)
            );
            int format = commandData[index++] & 0x01;
            try {
                object.put("am6_getTime_time_format", format);
                object.put("am6_getTime_time", time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getTime", object.toString()
            );
        } else if (commandId == 32) {
            Log.i(TAG, "Am6 get daily data");
            // Created on the first page and kept across pages until the last one is parsed into
            // it.
            if (mDailyDataArray == null) {
                mDailyDataArray = new JSONArray();
            }

            // Each history page starts with a continuation flag, the page number and one skipped
            // byte, and the rest is payload. A flag of 1 requests page number + 1; any other value
            // ends the sync.
            int index = 0;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            index++;
            byte[] dailyData = ByteBufferUtil.bufferCut(commandData, index,
                    commandData.length - index
            );
            for (byte d : dailyData) {
                mDailyDataList.offer(d);
            }
            if (isEnd == 1) {
                getDailyData(itemIndex + 1);
            } else {
                parseDailyData(mDailyDataArray);
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                        "am6_action_getDailyData",
                        mDailyDataArray.toString()
                );
                // A new array is made after reporting so the next daily sync starts empty.
                mDailyDataArray = new JSONArray();
            }
        } else if (commandId == 33) {
            Log.i(TAG, "Am6 get step data");
            if (mStepDataArray == null) {
                mStepDataArray = new JSONArray();
            }
            int index = 0;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            index++;

            byte[] stepData = ByteBufferUtil.bufferCut(commandData,
                    index, commandData.length - index
            );
            for (byte d : stepData) {
                mStepDataList.offer(d);
            }
            if (isEnd == 1) {
                getStepData(itemIndex + 1);
            } else {
                // The array is not replaced after this report; getStepData sets it back to null
                // before the next sync.
                parseStepData(mStepDataArray);
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                        "am6_action_getStepData",
                        mStepDataArray.toString()
                );
            }
        } else if (commandId == 34) {
            Log.i(TAG, "Am6 get sleep data");
            if (mSleepDataArray == null) {
                mSleepDataArray = new JSONArray();
            }
            int index = 0;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            index++;

            byte[] sleepData = ByteBufferUtil.bufferCut(commandData,
                    index, commandData.length - index
            );
            for (byte d : sleepData) {
                mSleepDataList.offer(d);
            }
            if (isEnd == 1) {
                getSleepData(itemIndex + 1);
            } else {
                // Sleep records have variable length, so parsing simply drains the whole queue.
                parseSleepData(mSleepDataArray);
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                        "am6_action_getSleepData",
                        mSleepDataArray.toString()
                );
                mSleepDataArray = new JSONArray();
            }
        } else if (commandId == 35) {
            Log.i(TAG, "Am6 get heart rate data");
            if (mHeartRateDataArray == null) {
                mHeartRateDataArray = new JSONArray();
            }
            int index = 0;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            index++;

            byte[] heartRateData = ByteBufferUtil.bufferCut(commandData,
                    index, commandData.length - index
            );
            for (byte d : heartRateData) {
                mHeartRateDataList.offer(d);
            }
            if (isEnd == 1) {
                getHeartRateData(itemIndex + 1);
            } else {
                // Only whole 292-byte records are parsed; the array is replaced after reporting.
                parseHeartRateData(mHeartRateDataArray);
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                        "am6_action_getHeartRateData",
                        mHeartRateDataArray.toString()
                );
                mHeartRateDataArray = new JSONArray();
            }
        } else if (commandId == 36) {
            Log.i(TAG, "Am6 get blood oxygen data");
            if (mBloodOxygenDataArray == null) {
                mBloodOxygenDataArray = new JSONArray();
            }
            int index = 0;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            index++;

            byte[] bloodOxygenData = ByteBufferUtil.bufferCut(commandData,
                    index, commandData.length - index
            );
            for (byte d : bloodOxygenData) {
                mBloodOxygenDataList.offer(d);
            }
            if (isEnd == 1) {
                getBloodOxygenData(itemIndex + 1);
            } else {
                // The count bytes at the head of the queue decide how many records are read.
                parseBloodOxygenData(mBloodOxygenDataArray);
                mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                        "am6_action_getBloodOxygenData",
                        mBloodOxygenDataArray.toString()
                );
                mBloodOxygenDataArray = new JSONArray();
            }
        } else if (commandId == 37) {
            Log.i(TAG, "Am6 get activity list");
            int index = 0;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            index++;

            byte[] activityIds = ByteBufferUtil.bufferCut(commandData,
                    index, commandData.length - index
            );
            // The payload is a run of 7-byte ids, and bytes past the last whole id are ignored, so
            // 15 bytes yield two ids.
            int length = activityIds.length / 7;
            for (int i = 0; i < length; i++) {
                byte[] activityId = new byte[7];
                activityId[0] = activityIds[i * 7];
                activityId[1] = activityIds[1 + i * 7];
                activityId[2] = activityIds[2 + i * 7];
                activityId[3] = activityIds[3 + i * 7];
                activityId[4] = activityIds[4 + i * 7];
                activityId[5] = activityIds[5 + i * 7];
                activityId[6] = activityIds[6 + i * 7];
                mActivityIdList.offer(activityId);
            }
            // When the last page arrives with no ids, an empty array is reported at once;
            // otherwise the first id is taken off the queue and its detail page 1 is requested,
            // which starts the 38 chain.
            if (isEnd == 0) {
                if (mActivityIdList.size() == 0) {
                    mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                            "am6_action_getActivityData", new JSONArray().toString());
                } else {
                    byte[] id = getBytes(mActivityIdList);
                    getActivityDataDetail(id, 1);
                }
            } else {
                getActivityData(itemIndex + 1);
            }
        } else if (commandId == 38) {
            Log.i(TAG, "Am6 get activity data");
            JSONArray array = new JSONArray();
            // The reply echoes the 7-byte id, then the flag at offset 7, the page number at 8, a
            // skipped byte at 9, and payload from 10.
            byte[] activityId = new byte[7];
            activityId[0] = commandData[0];
            activityId[1] = commandData[1];
            activityId[2] = commandData[2];
            activityId[3] = commandData[3];
            activityId[4] = commandData[4];
            activityId[5] = commandData[5];
            activityId[6] = commandData[6];
            int index = 7;
            int isEnd = commandData[index++] & 0xff;
            int itemIndex = commandData[index++] & 0xff;
            byte[] sportData = ByteBufferUtil.bufferCut(
                    commandData, index + 1,
                    commandData.length - index - 1
            );
            // Pages of one activity are joined in arrival order until the flag says the last one
            // has come.
            mActivityDetail = mergeByteArray(mActivityDetail, sportData);
            if (isEnd == 0) {
                // A copy is stored because mActivityDetail is replaced right after.
                byte[] detailData = new byte[mActivityDetail.length];
                System.arraycopy(mActivityDetail, 0, detailData, 0, mActivityDetail.length);
                // The low two bits of the last id byte sort the data: 0 is kept as point data, 1
                // as report data together with its id, and 2 or 3 are dropped.
                int typeData = activityId[6] & 0x03;
                switch (typeData) {
                    case 0:
                        mActivityPointDataList.add(detailData);
                        break;
                    case 1:
                        mActivityDetailDataIdList.add(activityId);
                        mActivityReportDataList.add(detailData);
                        break;
                }
                mActivityDetail = new byte[0];

                // Once no ids remain, everything collected is parsed and reported in one callback
                // and the lists are cleared; otherwise the next id is fetched the same way.
                if (mActivityIdList.size() == 0) {
                    parseActivityData(array);
                    mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                            "am6_action_getActivityData",
                            array.toString()
                    );
                    mActivityDetailDataIdList.clear();
                    mActivityPointDataList.clear();
                    mActivityReportDataList.clear();
                } else {
                    byte[] idBytes = getBytes(mActivityIdList);
                    getActivityDataDetail(idBytes, 1);
                }
            } else {
                // More pages remain for this activity, so the same id is requested with the next
                // page number.
                getActivityDataDetail(activityId, itemIndex + 1);
            }
        } else if (commandId == 39) {
            Log.i(TAG, "Am6 ready sync data");
            int index = 0;
            // Reply to readySyncData; byte 0 is reported as the status.
            int status = commandData[index++];
            JSONObject object = new JSONObject();

            try {
                object.put("am6_readySyncData_status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_readySyncData", object.toString()
            );
        } else if (commandId == 46) {
            Log.i(TAG, "Am6 delete data");
            int index = 0;
            // Reply to deleteData; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();

            try {
                object.put("am6_deleteData_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_deleteData", object.toString()
            );
        } else if (commandId == 47) {
            Log.i(TAG, "Am6 request sync data");
            // The device asks for a sync by itself; the app is told with an empty payload.
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_requestSyncData", "");
        } else if (commandId == 82) {
            Log.i(TAG, "Am6 set target reminder");
            int index = 0;
            // Reply to setTargetRemind; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();

            try {
                object.put("am6_setTargetReminder_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setTargetReminder", object.toString()
            );
        } else if (commandId == 83) {
            Log.i(TAG, "Am6 get target reminder");
            int index = 0;
            int result = commandData[index++] & 0xff;
            // Enabled only when the byte is exactly 3, the value setTargetRemind sends; the byte
            // after it, where the setter puts 2, is skipped.
            boolean enable = (commandData[index++] & 0xff) == 0x03;
            index++;
            int calorie = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);
            int step = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);

            JSONObject object = new JSONObject();
            try {
                object.put("am6_getTargetReminder_result", result);
                object.put("am6_getTargetReminder_enable", enable);
                object.put("am6_getTargetReminder_calorie", calorie);
                object.put("am6_getTargetReminder_step", step);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getTargetReminder", object.toString()
            );
        } else if (commandId == 84) {
            Log.i(TAG, "Am6 set sedentary reminder");
            int index = 0;
            // Reply to setSedentaryRemind; byte 0 is reported as the result.
            int result = commandData[index++] & 0xff;
            JSONObject object = new JSONObject();
            try {
                object.put("am6_setSedentaryReminder_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setSedentaryReminder", object.toString()
            );
        } else if (commandId == 85) {
            Log.i(TAG, "Am6 get sedentary reminder");
            int index = 0;
            int result = commandData[index++] & 0xff;
            int enable = commandData[index++] & 0xff;
            // Three bytes are skipped, matching the three zero bytes the setter sends after
            // enable.
            index += 3;
            int start = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);
            // Reverses the setter's packing: 34688 yields hour 8 and minute 30, reported as 510
            // minutes.
            int hour = (start >> 12) & 0x1f;
            int minute = (start >> 6) & 0x3f;
            int startTime = hour * 60 + minute;
            int end = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);

            hour = (end >> 12) & 0x1f;
            minute = (end >> 6) & 0x3f;
            int endTime = hour * 60 + minute;
            JSONObject object = new JSONObject();
            try {
                object.put("am6_getSedentaryReminder_result", result);
                object.put("am6_getSedentaryReminder_enable", enable);
                object.put("am6_getSedentaryReminder_startTime", startTime);
                object.put("am6_getSedentaryReminder_endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getSedentaryReminder", object.toString()
            );
        } else if (commandId == 86) {
            Log.i(TAG, "Am6 set raise to light");
            int index = 0;
            // Reply to setRaiseToLight; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();
            try {
                object.put("am6_setRaiseToLight_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setRaiseToLight", object.toString()
            );
        } else if (commandId == 87) {
            Log.i(TAG, "Am6 get raise to light");
            int index = 0;
            // Same layout as the sedentary reply: result, enable, three skipped bytes, then packed
            // start and end.
            int result = commandData[index++];
            int enable = commandData[index++];
            index += 3;
            int start = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);
            int hour = (start >> 12) & 0x1f;
            int minute = (start >> 6) & 0x3f;
            int startTime = hour * 60 + minute;
            int end = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);

            hour = (end >> 12) & 0x1f;
            minute = (end >> 6) & 0x3f;
            int endTime = hour * 60 + minute;
            JSONObject object = new JSONObject();
            try {
                object.put("am6_getRaiseToLight_result", result);
                object.put("am6_getRaiseToLight_enable", enable);
                object.put("am6_getRaiseToLight_startTime", startTime);
                object.put("am6_getRaiseToLight_endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getRaiseToLight", object.toString()
            );
        } else if (commandId == 88) {
            Log.i(TAG, "Am6 set do not disturb mode");
            int index = 0;
            // Reply to setDoNotDisturbMode; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();
            try {
                object.put("am6_setDoNotDisturb_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setDoNotDisturb", object.toString()
            );
        } else if (commandId == 89) {
            Log.i(TAG, "Am6 get do not disturb mode");
            int index = 0;
            // Same layout as the sedentary reply: result, enable, three skipped bytes, then packed
            // start and end.
            int result = commandData[index++];
            int enable = commandData[index++];
            index += 3;
            int start = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);
            int hour = (start >> 12) & 0x1f;
            int minute = (start >> 6) & 0x3f;
            int startTime = hour * 60 + minute;
            int end = (commandData[index++] & 0xff)
                    + ((commandData[index++] << 8) & 0xff00)
                    + ((commandData[index++] << 16) & 0xff0000)
                    + ((commandData[index++] << 24) & 0xff000000);

            hour = (end >> 12) & 0x1f;
            minute = (end >> 6) & 0x3f;
            int endTime = hour * 60 + minute;
            JSONObject object = new JSONObject();
            try {
                object.put("am6_getDoNotDisturb_result", result);
                object.put("am6_getDoNotDisturb_enable", enable);
                object.put("am6_getDoNotDisturb_startTime", startTime);
                object.put("am6_getDoNotDisturb_endTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getDoNotDisturb", object.toString()
            );
        } else if (commandId == 90) {
            Log.i(TAG, "Am6 set hand");
            int index = 0;
            // Reply to setWearHand; byte 0 is reported as the result.
            int result = commandData[index++];
            JSONObject object = new JSONObject();
            try {
                object.put("am6_setWearHand_result", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setWearHand", object.toString()
            );
        } else if (commandId == 91) {
            Log.i(TAG, "Am6 get hand");
            int index = 0;
            // Byte 0 is the result and byte 1 the hand value.
            int result = commandData[index++];
            int hand = commandData[index++];
            JSONObject object = new JSONObject();
            try {
                object.put("am6_getWearHand_result", result);
                object.put("am6_getWearHand_hand", hand);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getWearHand", object.toString()
            );
        } else if (commandId == 99) {
            Log.i(TAG, "Am6 set alarm clock list");
            int index = 0;
            // Reply to setAlarmClockList; byte 0 is reported as the status.
            int state = commandData[index++] & 0xff;
            JSONObject object = new JSONObject();
            try {
                object.put("am6_setAlarmClockList_Status", state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_setAlarmClockList", object.toString()
            );
        } else if (commandId == 100) {
            Log.i(TAG, "Am6 get alarm clock list");
            int index = 0;
            int result = commandData[index++] & 0xff;
            index++;
            // Byte 0 is the status, byte 1 is skipped and byte 2 is the alarm count. Entries are
            // six bytes from offset 3: the first byte of each is not read, the week byte sits at 4
            // + 6i and the packed time at 5 to 8 + 6i.
            int alarmSize = commandData[index++] & 0xff;

            JSONObject object = new JSONObject();
            try {
                object.put("am6_getAlarmClockList_status", result);

                JSONArray array = new JSONArray();
                // The loop stops early once entry i's last byte, at 8 + 6i, would fall outside the
                // payload.
                for (int i = 0; i < alarmSize && 8 + i * 6 < commandData.length; i++) {
                    JSONObject alarmObj = new JSONObject();
                    int weekData = commandData[4 + i * 6] & 0xff;
                    int ts = (commandData[5 + i * 6] & 0xff)
                            + ((commandData[6 + i * 6] << 8) & 0xff00)
                            + ((commandData[7 + i * 6] << 16) & 0xff0000)
                            + ((commandData[8 + i * 6] << 24) & 0xff000000);

                    // Bit 7 of the week byte is the enable flag, and bits 0 to 6 become the seven
                    // booleans in order, matching week[j] in AlarmClockInfo: 0x81 is enabled with
                    // only the first day set.
                    int enable = (weekData >> 7) & 0x01;
                    JSONArray week = new JSONArray();
                    int week0 = weekData & 0x01;
                    week.put(week0 == 1);
                    int week1 = (weekData >> 1) & 0x01;
                    week.put(week1 == 1);
                    int week2 = (weekData >> 2) & 0x01;
                    week.put(week2 == 1);
                    int week3 = (weekData >> 3) & 0x01;
                    week.put(week3 == 1);
                    int week4 = (weekData >> 4) & 0x01;
                    week.put(week4 == 1);
                    int week5 = (weekData >> 5) & 0x01;
                    week.put(week5 == 1);
                    int week6 = (weekData >> 6) & 0x01;
                    week.put(week6 == 1);

                    int hour = (ts >> 12) & 0x1f;
                    int minute = (ts >> 6) & 0x3f;
                    int time = hour * 60 + minute;
                    alarmObj.put("am6_getAlarmClockList_time", time);
                    alarmObj.put("am6_getAlarmClockList_enable", enable);
                    alarmObj.put("am6_getAlarmClockList_week", week);
                    array.put(alarmObj);
                }
                object.put("am6_getAlarmClockList_list", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_getAlarmClockList", object.toString()
            );
        } else if (commandId == 251) {
            // The device's identify reply starts the second handshake step.
            deciphering(commandData);
        } else if (commandId == 253) {
            Log.i(TAG, "Am6 auth success");
            // Only after this reply is the device marked connected.
            mBleDevice.onConnected();
        } else if (commandId == 254) {
            Log.i(TAG, "Am6 auth fail");
            // A failed handshake drops the connection.
            mBleDevice.disconnect();
        } else if (commandId == 240) {
            Log.i(TAG, "Am6 bind token");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_startBind", "");
        } else if (commandId == 246) {
            Log.i(TAG, "Am6 bind user success");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_bindUserSuccess", "");
        } else if (commandId == 247) {
            Log.i(TAG, "Am6 bind user fail");
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_bindUserFail", "");
        } else if (commandId == 248) {
            Log.i(TAG, "Am6 unbind user");
            int index = 0;
            // Reply to unBindUser; byte 0 is reported as the status.
            int status = commandData[index++] & 0xff;
            JSONObject object = new JSONObject();
            try {
                object.put("am6_unbindUser_status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCommandCallback.onReceive(mBleDevice.getDeviceMac(),
                    "am6_action_unbindUser", object.toString()
            );
        }
    };
}
