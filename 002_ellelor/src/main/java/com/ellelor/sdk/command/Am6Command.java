/*
 * Drives one Bluetooth LE wearable over a framed command protocol. Each request starts with the
 * device id byte and a command code, and goes out through the inherited sendCommand or through the
 * ProtocolWrapper; each decoded reply becomes a JSON string passed to the CommandCallback with the
 * device MAC and an action name. identify must run first: it registers the GATT callback, which
 * feeds notifications into the wrapper, and the wrapper hands complete replies to parseCallback,
 * which branches on the reply code. History data arrives in numbered pages that are appended to
 * per-kind byte queues, one further page requested per reply, and parsed only when the device
 * clears its more-flag. Activities take two phases: first pages of 7-byte headers are queued, then
 * each header's data is fetched page by page and sorted by type before one combined report is
 * delivered.
 */
package com.ellelor.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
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
 * Device-specific command set layered on AuthCommand, which supplies sendCommand, the
 * protocolWrapper field and the challenge decoding; CommonCommand is implemented alongside it. An
 * instance holds paging state for several downloads at once, so one instance should serve one
 * connected device.
 */
public class Am6Command extends AuthCommand implements CommonCommand{

    /**
     * Tag for every log line in this class, taken from the simple class name.
     */
    private static final String logTag = Am6Command.class.getSimpleName();

    /**
     * Set by identify; every reply handler reads its MAC, and the auth handlers call connect, fail
     * and disconnect on it, so no reply may be handled before identify has run.
     */
    private BleDevice bleDevice;
    /**
     * Filled from the 0x11 device-info reply; the JSON sent for that reply uses the same value
     * under the SDK-version key.
     */
    public String sdkVersion;
    public String firmwareVersion;
    /**
     * Battery value from byte 0 of the 0x11 reply, stored as an unsigned 0–255 number.
     */
    public int battery;
    public String hardwareVersion;
    /**
     * Bond state byte from offset 16 of the 0x11 reply, kept unsigned.
     */
    public int bindStatus;
    /**
     * Receiver of every decoded reply; set only by the public constructor and dereferenced without
     * a null check in each branch of parseCallback.
     */
    private CommandCallback callback;
    /**
     * Charging byte from offset 19 of the 0x11 reply, kept unsigned.
     */
    public int isCharged;
    /**
     * The capitalised fields below are filled from GATT characteristic reads in gattCallback,
     * separately from the lower-case fields that the 0x11 reply fills.
     */
    public String AccessoryName;
    public String Protocol;
    public String Manufacturer;
    public String BLEFirmwareVersion;
    public String HardwareVersion;
    public String FirmwareVersion;
    public String SerialNumber;
    public String ModelName;

    /**
     * Raw bytes of a paged daily-data download, appended page by page and drained by
     * parseDailyData when the last page arrives; getDailyData clears it before page 1.
     */
    private Queue<Byte> dailyDataQueue;
    /**
     * Created lazily on the first 0x20 page and replaced with a fresh array after each delivery.
     */
    private JSONArray dailyDataArray;
    /**
     * Raw bytes of a paged step download; getStepData clears it, and parseStepData reads whole
     * records only, leaving any shorter tail in place.
     */
    private Queue<Byte> stepDataQueue;
    private JSONArray stepDataArray;
    /**
     * Raw bytes of a paged sleep download; parseSleepData reads until it is empty.
     */
    private Queue<Byte> sleepDataQueue;
    private JSONArray sleepDataArray;
    /**
     * Raw bytes of a paged heart-rate download; only getHeartRateData clears it.
     */
    private Queue<Byte> heartRateQueue;
    private JSONArray heartRateArray;
    /**
     * Raw bytes of a paged blood-oxygen download; only getBloodOxygenData clears it.
     */
    private Queue<Byte> bloodOxygenQueue;
    private JSONArray bloodOxygenArray;
    /**
     * Activity headers, 7 bytes each, collected from the 0x25 list pages and waiting to have their
     * data fetched one at a time.
     */
    private Queue<byte[]> activityPacketQueue;
    /**
     * Data pages of the activity currently being fetched, concatenated; reset to empty once that
     * activity's last page arrives.
     */
    private byte[] activityBody = new byte[0];
    /**
     * Headers of activities whose data type is 1, in arrival order; parseActivityReport pairs
     * entry i with activityReportBlocks entry i.
     */
    private List<byte[]> activityHeaders;
    /**
     * Data blocks of activities whose data type is 0; parseActivityReport matches them to reports
     * by list position alone.
     */
    private List<byte[]> activityPointBlocks;
    /**
     * Data blocks of activities whose data type is 1, parallel to activityHeaders.
     */
    private List<byte[]> activityReportBlocks;


    //*******************************************************************************************
    // 重写 AuthCommand 基类方法
    //*******************************************************************************************
    @Override
    public byte[] getDeviceKey() {
        return new byte[]{};
    }

    /**
     * Every outgoing message built in this class starts with this id byte, and the same value is
     * passed to the inherited challenge decoding.
     */
    @Override
    public byte getDeviceId() {
        return (byte) 0xAA;
    }

    /**
     * Kept private so no instance exists without a callback, since every reply handler calls it.
     */
    private Am6Command() { }

    /**
     * 构造函数，会进行初始化
     * @param callback 解析数据回复
     */
    public Am6Command(CommandCallback callback){
        // All queues and lists are created here, so the download methods and reply branches never
        // have to check them for null.
        this.callback = callback;
        dailyDataQueue = new LinkedList<>();
        stepDataQueue = new LinkedList<>();
        sleepDataQueue = new LinkedList<>();
        heartRateQueue = new LinkedList<>();
        bloodOxygenQueue = new LinkedList<>();
        activityPacketQueue = new LinkedList<>();
        activityHeaders = new ArrayList<>();
        activityPointBlocks = new ArrayList<>();
        activityReportBlocks = new ArrayList<>();
    }

    /**
     * 开始设备识别
     * @param device 设备
     */
    public void identify(BleDevice device){

        // The callback is added before the identify command goes out, so the device's first
        // notifications reach the wrapper.
        bleDevice = device;
        bleDevice.addBleGattCallback(gattCallback);

        // The wrapper splits outgoing messages and reassembles incoming notifications, then calls
        // parseCallback with a reply code and its payload; it must exist before any command method
        // or GATT notification uses it.
        protocolWrapper = new ProtocolWrapper(bleDevice, 20, parseCallback);

        sendCommand(createIdentifyCommand(getDeviceId()), new int[]{});
    }

    /**
     * deciphering
     * @param info byte[]
     */
    public void deciphering(byte[] info) {
        // Turns the device challenge into a response with this device's id and key; 252 and 253
        // are 0xFC and 0xFD, the codes parseCallback handles as authentication failure and
        // success.
        byte[] tmp = super.deciphering(info, getDeviceId(), getDeviceKey());
        sendCommand(tmp, 252, 253);
    }

    //*******************************************************************************************
    // 蓝牙读取callback
    //*******************************************************************************************

    private final BleGattCallback gattCallback = new BleGattCallback(){

        // Reports each completed characteristic write to the wrapper.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            protocolWrapper.packageDataFinish();
        }

        // Characteristic reads are matched on the full lowercase 128-bit UUID text that
        // UUID.toString produces, built on the Bluetooth base UUID; a read with any other UUID is
        // ignored.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            String character = characteristic.getUuid().toString();
            byte[] info = characteristic.getValue();

            switch (character) {
                case "00002a24-0000-1000-8000-00805f9b34fb":
                    ModelName = new String(info, StandardCharsets.UTF_8);
                    Log.i(logTag, "ModelName: "+ModelName);
                    onInfoUpdated("");
                    break;
                case "00002a25-0000-1000-8000-00805f9b34fb":
                    SerialNumber = new String(info, StandardCharsets.UTF_8);
                    Log.i(logTag, "SerialNumber: "+SerialNumber);
                    onInfoUpdated("");
                    break;
                case "00002a26-0000-1000-8000-00805f9b34fb":
                    // Each of the first three bytes is formatted as a character with %c, so the
                    // bytes '1', '2', '3' give "1.2.3"; a value shorter than three bytes throws
                    // ArrayIndexOutOfBoundsException.
                    FirmwareVersion = String.format("%c.%c.%c",info[0], info[1], info[2]);
                    Log.i(logTag, "FirmwareVersion: "+FirmwareVersion);
                    onInfoUpdated("");
                    break;
                case "00002a27-0000-1000-8000-00805f9b34fb":
                    HardwareVersion = String.format("%c.%c.%c",info[0], info[1], info[2]);
                    Log.i(logTag, "HardwareVersion: "+HardwareVersion);
                    onInfoUpdated("");
                    break;
                case "00002a28-0000-1000-8000-00805f9b34fb":
                    BLEFirmwareVersion = String.format("%c.%c.%c",info[0], info[1], info[2]);
                    Log.i(logTag, "BLEFirmwareVersion: "+BLEFirmwareVersion);
                    onInfoUpdated("");
                    break;
                case "00002a29-0000-1000-8000-00805f9b34fb":
                    // Unlike the other string values this one is logged but does not trigger
                    // onInfoUpdated.
                    Manufacturer = new String(info, StandardCharsets.UTF_8);
                    Log.i(logTag, "Manufacturer: "+Manufacturer);
                    break;
                case "00002a30-0000-1000-8000-00805f9b34fb":
                    Protocol = new String(info,StandardCharsets.UTF_8);
                    Log.i(logTag, "Protocol: "+Protocol);
                    onInfoUpdated("");
                    break;
                case "00002a31-0000-1000-8000-00805f9b34fb":
                    // Stored without a log line or an onInfoUpdated call.
                    AccessoryName = new String(info,StandardCharsets.UTF_8);
                    break;
            }
        }

        // Every notification value goes to the wrapper, which decides when a full reply has
        // arrived.
        @Override
        public void onCharacteristicChanged(byte[] value) {

            protocolWrapper.unPackageData(value);
        }
        
    };

    //*******************************************************************************************
    // private
    //*******************************************************************************************

    private void onInfoUpdated(String info) { }

    //*******************************************************************************************
    // callback
    //*******************************************************************************************

    private final CommandParseCallback parseCallback = (CMD, info) -> {

        // Runs for every reply code before the branches below, including codes that no branch
        // handles.
        onCommandReceived(CMD);

        if (CMD == 0x11) {
            Log.i(logTag, "Am6 set user info");
            // Device info reply: battery at offset 0, then three-byte hardware, software and
            // firmware versions at offsets 7, 10 and 13, bond state at 16 and charging flag at 19;
            // each byte is masked unsigned, so version bytes 1, 10, 200 read "1.10.200".
            int battery = info[0] & 0xFF;
            int hv1 = info[7]&0xFF;
            int hv2 = info[8]&0xFF;
            int hv3 = info[9]&0xFF;
            String hardwareVersion = ""+hv1+"."+hv2+"."+hv3;
            int sv1 = info[10]&0xFF;
            int sv2 = info[11]&0xFF;
            int sv3 = info[12]&0xFF;
            String softwareVersion = ""+sv1+"."+sv2+"."+sv3;
            int fv1 = info[13]&0xFF;
            int fv2 = info[14]&0xFF;
            int fv3 = info[15]&0xFF;
            String firmwareVersion = ""+fv1+"."+fv2+"."+fv3;
            int bondState = info[16]&0xFF;
            int ver2 = ((info[17]&0xFF00)+info[18]&0xFF);
            int isCharging = info[19]&0xFF;
            // The public fields are updated before the callback runs, so a receiver can read
            // either the fields or the JSON.
            this.battery = battery;
            this.hardwareVersion = hardwareVersion;
            this.sdkVersion = softwareVersion;
            this.firmwareVersion = firmwareVersion;
            this.bindStatus = bondState;
            this.isCharged = isCharging;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetDeviceInfo_Battery, battery);
                jsonObject.put(GetDeviceInfo_Hardware_Version, hardwareVersion);
                jsonObject.put(GetDeviceInfo_SDK_Version, softwareVersion);
                jsonObject.put(GetDeviceInfo_Firmware_Version, firmwareVersion);
                jsonObject.put(GetDeviceInfo_Bind_Status, bondState);
                jsonObject.put(GetDeviceInfo_Charge, isCharging);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_getDeviceInfoAndSetTime,
                    jsonObject.toString());
        } else if (CMD == 0x12) {
            // Result of setUserInfo; the byte is not masked, so values 0x80–0xFF arrive as
            // negative numbers.
            Log.i(logTag, "Am6 set user info");
            int errorCode = info[0];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetUser_Result, errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetUserInfo, jsonObject.toString());
        } else if (CMD == 0x14) {
            // Logged only; nothing is passed to the callback for this code.
            Log.i(logTag, "Am6 ble config update");
        }  else if (CMD == 0x15) {
            // Carries no payload fields, so the callback gets an empty string.
            Log.i(logTag, "Am6 set phone platform success");
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetPhonePlatform, "");
        }else if (CMD == 0x18) {
            // Result of notifyMessage, read as a signed byte.
            Log.i(logTag, "Am6 notify message");
            int errorCode = info[0];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(NotifyMessage_Result, errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_NotifyMessage,
                    jsonObject.toString());
        } else if (CMD == 0x1C) {
            // The device asks the phone to reject a call; the reply message goes back first, then
            // the app is told.
            Log.i(logTag, "Am6 reject call");
            sendRejectCall();
            callback.onReceive(bleDevice.getDeviceMac(), Action_RejectCall, "");
        } else if (CMD == 0x19) {
            Log.i(logTag, "Am6 find device");
            // Read as a signed byte, unlike the find-phone status below.
            int status = info[0];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(FindDevice_Status, status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_FindDevice, jsonObject.toString());
        } else if (CMD == 0x1A) {
            Log.i(logTag, "Am6 find phone");
            // The acknowledgement is sent to the device before the status is reported to the app.
            sendFindPhone();
            int status = info[0] & 0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(FindPhone_Status, status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_FindPhone, jsonObject.toString());
        } else if (CMD == 0x1B) {
            // Logged only; no callback for this code.
            Log.i(logTag, "Am6 reboot device");
        } else if (CMD == 0x1D) {
            Log.i(logTag, "Am6 app exit background");
            callback.onReceive(bleDevice.getDeviceMac(), Action_AppExitBackground, "");
        } else if (CMD == 0x1E) {
            // Offsets 1–4 hold a packed little-endian timestamp; offset 0 is not read here.
            Log.i(logTag, "Am6 get time");
            JSONObject jsonObject = new JSONObject();
            // Bytes 0x40, 0x92, 0x00, 0x00 give 0x9240 = 37440 = (9<<12)+(9<<6), which format_time
            // shows as 09:09:00 in the time part.
            int time1 = (info[1]&0xFF)+((info[2]&0xFF)<<8)+((info[3]&0xFF)<<16)+((info[4]&0xFF)<<24);
            String dateString = format_time(time1);
            // Only bit 0 of offset 5 is kept, so the format value is always 0 or 1.
            int timeFormat = info[5]&0x01;
            try {
                jsonObject.put(GetTime_Time_Format, timeFormat);
                jsonObject.put(GetTime_Time, dateString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetTime, jsonObject.toString());
        } else if (CMD == 0x20) {
            // Paged reply: offset 0 is the more-flag, offset 1 the page number, and the body
            // follows the first three bytes.
            Log.i(logTag, "Am6 get daily data");
            // The array is kept across pages and created on the first page after a reset.
            if (dailyDataArray == null) {
                dailyDataArray = new JSONArray();
            }
            int isMore = info[0]&0xFF;
            int page  = info[1]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,3, info.length-3);

            // The body bytes are queued, not parsed, because one record can span two pages.
            for (byte data : bodyInfo) {
                dailyDataQueue.offer(data);
            }
            // While the flag is 1 the next page is requested right away; the page number travels
            // as one byte, so page 256 would be sent as 0.
            if (isMore == 1) {
                requestDailyData(page+1);
            } else {
                // Every queued page is parsed at once after the last one, then the array is
                // delivered.
                parseDailyData(dailyDataArray);
                callback.onReceive(bleDevice.getDeviceMac(), Action_GetDailyData, dailyDataArray.toString());
                // A fresh array here keeps the next daily download from repeating this one's
                // records.
                dailyDataArray = new JSONArray();
            }

        } else if (CMD == 0x21) {
            // Same paging as the daily branch, but stepDataArray is not replaced after delivery;
            // getStepData sets it to null so the next download starts a new array.
            Log.i(logTag, "Am6 get step data");
            if (stepDataArray == null) {
                stepDataArray = new JSONArray();
            }
            int isMore = info[0]&0xFF;
            int page  = info[1]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,3, info.length-3);
            for (byte data : bodyInfo) {
                stepDataQueue.offer(data);
            }
            if (isMore == 1) {
                requestStepData(page+1);
            } else {
                parseStepData(stepDataArray);
                callback.onReceive(bleDevice.getDeviceMac(), Action_GetStepData, stepDataArray.toString());
            }
        } else if (CMD == 0x22) {
            // Same paging; the sleep array is replaced after delivery and getSleepData also sets
            // it to null before page 1.
            Log.i(logTag, "Am6 get sleep data");
            if (sleepDataArray == null) {
                sleepDataArray = new JSONArray();
            }
            int isMore = info[0]&0xFF;
            int page  = info[1]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,3, info.length-3);
            for (byte data : bodyInfo) {
                sleepDataQueue.offer(data);
            }
            if (isMore == 1) {
                requestSleepData(page+1);
            } else {
                parseSleepData(sleepDataArray);
                callback.onReceive(bleDevice.getDeviceMac(), Action_GetSleepData, sleepDataArray.toString());
                sleepDataArray = new JSONArray();
            }
        } else if (CMD == 0x23) {
            // Same paging; the heart-rate array is replaced after delivery.
            Log.i(logTag, "Am6 get heart rate data");
            if (heartRateArray == null) {
                heartRateArray = new JSONArray();
            }
            int isMore = info[0]&0xFF;
            int page  = info[1]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,3, info.length-3);
            for (byte data : bodyInfo) {
                heartRateQueue.offer(data);
            }
            if (isMore == 1) {
                requestHeartRateData(page+1);
            } else {
                parseHeartRateData(heartRateArray);
               callback.onReceive(bleDevice.getDeviceMac(), Action_GetHeartRateData, heartRateArray.toString());
                heartRateArray = new JSONArray();
            }

        } else if (CMD == 0x24) {
            // Same paging; the blood-oxygen array is replaced after delivery.
            Log.i(logTag, "Am6 get blood oxygen data");
            if (bloodOxygenArray == null) {
                bloodOxygenArray = new JSONArray();
            }
            int isMore = info[0]&0xFF;
            int page  = info[1]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,3, info.length-3);
            for (byte data : bodyInfo) {
                bloodOxygenQueue.offer(data);
            }
            if (isMore == 1) {
                requestBloodOxygenData(page+1);
            } else {
                parseBloodOxygenData(bloodOxygenArray);
                callback.onReceive(bleDevice.getDeviceMac(), Action_GetBloodOxygenData, bloodOxygenArray.toString());
                bloodOxygenArray = new JSONArray();
            }
        } else if (CMD == 0x25) {
            // Activity list page: the body is a run of 7-byte headers that are queued for later
            // data requests.
            Log.i(logTag, "Am6 get activity list");
            int isMore = info[0]&0xFF;
            int page  = info[1]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,3, info.length-3);

            // Integer division drops any tail shorter than a header; a 23-byte body gives 3
            // headers and 2 ignored bytes.
            int number = bodyInfo.length/7;
            for (int i = 0; i < number; i++) {
                byte[] activityInfo = new byte[7];
                activityInfo[0] = bodyInfo[0+i*7];
                activityInfo[1] = bodyInfo[1+i*7];
                activityInfo[2] = bodyInfo[2+i*7];
                activityInfo[3] = bodyInfo[3+i*7];
                activityInfo[4] = bodyInfo[4+i*7];
                activityInfo[5] = bodyInfo[5+i*7];
                activityInfo[6] = bodyInfo[6+i*7];
                activityPacketQueue.offer(activityInfo);
            }
            // Once the list is complete, either an empty result is delivered at once or the first
            // header's data is fetched from page 1.
            if (isMore == 0) {
                if (activityPacketQueue.size() == 0) {
                    callback.onReceive(bleDevice.getDeviceMac(), Action_GetActivityData, new JSONArray().toString());
                } else {
                    byte[] firstPacket = pollPacket(activityPacketQueue);
                    sendActivityPage(firstPacket, 1);
                }
            } else {
                // More list pages remain, so the next one is requested before any data download
                // starts.
                requestActivityList(page+1);
            }
        } else if (CMD == 0x26) {
            // Data page for one activity: offsets 0–6 echo its header, 7 is the more-flag, 8 the
            // page number, and the body follows the first ten bytes.
            Log.i(logTag, "Am6 get activity data");
            JSONArray actArray = new JSONArray();
            // The echoed header is reused both to request the next page and, for type-1 data, as
            // the header saved for the report.
            byte[] activityInfo = new byte[7];
            activityInfo[0] = info[0];
            activityInfo[1] = info[1];
            activityInfo[2] = info[2];
            activityInfo[3] = info[3];
            activityInfo[4] = info[4];
            activityInfo[5] = info[5];
            activityInfo[6] = info[6];
            int isMore = info[7]&0xFF;
            int page  = info[8]&0xFF;
            byte[] bodyInfo = ByteBufferUtil.bufferCut(info,10, info.length-10);
            // Pages are concatenated because one activity's data can span several pages.
            activityBody = mergeByteArray(activityBody,bodyInfo);

            if (isMore == 0) {
                // A copy is stored so that replacing activityBody later leaves the saved block
                // intact.
                byte[] tmp = new byte[activityBody.length];
                System.arraycopy(activityBody, 0, tmp, 0, activityBody.length);
                // The low two bits of header byte 6 choose where the block goes; data type 0 is
                // stored as points, 1 as a report with its header, and any other value is dropped.
                int datatype = (activityInfo[6]&0x03);
                if (datatype == 0){
                    activityPointBlocks.add(tmp);
                } else if (datatype == 1){
                    activityHeaders.add(activityInfo);
                    activityReportBlocks.add(tmp);
                }
                // Reset so the next activity's pages start from an empty body.
                activityBody = new byte[0];

                // With no headers left, every collected block is parsed into one array and
                // delivered, then the three lists are cleared for the next download.
                if (activityPacketQueue.size() == 0) {
                    parseActivityReport(actArray);
                    callback.onReceive(bleDevice.getDeviceMac(), Action_GetActivityData, actArray.toString());
                    activityHeaders.clear();
                    activityPointBlocks.clear();
                    activityReportBlocks.clear();
                } else {
                    // The next queued header is fetched from page 1; the queue is non-empty here,
                    // so pollPacket never returns its empty fallback to sendActivityPage.
                    byte[] firstPacket = pollPacket(activityPacketQueue);
                    sendActivityPage(firstPacket, 1);
                }
            } else {
                // More pages of the same activity are requested with the echoed header.
                sendActivityPage(activityInfo, page+1);
            }
        }else if (CMD == 0x27) {
            // Status of readySyncData, read as a signed byte.
            Log.i(logTag, "Am6 ready sync data");
            int errorCode = info[0];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(ReadySyncData_Status, errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_ReadySyncData,
                    jsonObject.toString());
        } else if (CMD == 0x2E) {
            // Result of deleteData, read as a signed byte.
            Log.i(logTag, "Am6 delete data");

            int result = info[0];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(DeleteData_Result,result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_DeleteData,
                    jsonObject.toString());
        } else if (CMD == 0x2F) {
            // The device asks for a sync; no payload is passed on.
            Log.i(logTag, "Am6 request sync data");
            callback.onReceive(bleDevice.getDeviceMac(), Action_RequestSyncData, "");
        } else if (CMD == 0x52) {
            // Result byte for the target reminder setting, read signed.
            Log.i(logTag, "Am6 set target reminder");

            int result = info[0];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetTargetReminder_Result,result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetTargetReminder,
                    jsonObject.toString());
        } else if (CMD == 0x53) {
            // Offset 0 is the result, 1 the switch, 3–6 the calorie target and 7–10 the step
            // target, both little-endian; offset 2 is not read.
            Log.i(logTag, "Am6 get target reminder");

            int result = info[0]&0xFF;
            // Only the value 3 counts as on; any other byte, including 1 or 2, reads as off.
            boolean isOpen = (info[1]&0xFF)==3;
            // Bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
            int caloriesTargets = (info[3]&0xFF)+((info[4]&0xFF)<<8)+((info[5]&0xFF)<<16)+((info[6]&0xFF)<<24);
            int stepTargets = (info[7]&0xFF)+((info[8]&0xFF)<<8)+((info[9]&0xFF)<<16)+((info[10]&0xFF)<<24);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetTargetReminder_Result,result);
                jsonObject.put(GetTargetReminder_Enable,isOpen);
                jsonObject.put(GetTargetReminder_Calorie,caloriesTargets);
                jsonObject.put(GetTargetReminder_Step, stepTargets);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetTargetReminder,
                    jsonObject.toString());
        } else if (CMD == 0x54) {
            // Result byte for the sedentary setting, masked unsigned.
            Log.i(logTag, "Am6 set sedentary reminder");
            int result = info[0]&0xFF;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetSedentaryReminder_Result,result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetSedentaryReminder,
                    jsonObject.toString());
        } else if (CMD == 0x55) {
            // Offsets 5–8 and 9–12 each hold a packed little-endian time; offsets 2–4 are not
            // read.
            Log.i(logTag, "Am6 get sedentary reminder");
            int result = info[0]&0xFF;
            int enable = info[1]&0xFF;
            int startRemind = (info[5]&0xFF)+((info[6]&0xFF)<<8)+((info[7]&0xFF)<<16)+((info[8]&0xFF)<<24);
            // Hour sits in bits 12–16 and minute in bits 6–11, turned into minutes since midnight;
            // a packed value of (8<<12)+(30<<6) = 34688 gives 8*60+30 = 510.
            int reminderStartTime = ((startRemind>>12)&0x1F)*60+((startRemind>>6)&0x3F);
            int endRemind = (info[9]&0xFF)+((info[10]&0xFF)<<8)+((info[11]&0xFF)<<16)+((info[12]&0xFF)<<24);
            int reminderEndTime = ((endRemind>>12)&0x1F)*60+((endRemind>>6)&0x3F);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetSedentaryReminder_Result,result);
                jsonObject.put(GetSedentaryReminder_Enable,enable);
                jsonObject.put(GetSedentaryReminder_StartTime,reminderStartTime);
                jsonObject.put(GetSedentaryReminder_EndTime, reminderEndTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetSedentaryReminder,
                    jsonObject.toString());
        } else if (CMD == 0x56) {
            // Result byte for the raise-to-light setting, read signed.
            Log.i(logTag, "Am6 set raise to light");
            int result = info[0];
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetRaiseToLight_Result,result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetRaiseToLight,
                    jsonObject.toString());
        } else if (CMD == 0x57) {
            // Same layout and minute conversion as the sedentary reply, but result and enable are
            // read as signed bytes.
            Log.i(logTag, "Am6 get raise to light");
            int result = info[0];
            int enable = info[1];
            int startRemind = (info[5]&0xFF)+((info[6]&0xFF)<<8)+((info[7]&0xFF)<<16)+((info[8]&0xFF)<<24);
            int reminderStartTime = ((startRemind>>12)&0x1F)*60+((startRemind>>6)&0x3F);
            int endRemind = (info[9]&0xFF)+((info[10]&0xFF)<<8)+((info[11]&0xFF)<<16)+((info[12]&0xFF)<<24);
            int reminderEndTime = ((endRemind>>12)&0x1F)*60+((endRemind>>6)&0x3F);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetRaiseToLight_Result,result);
                jsonObject.put(GetRaiseToLight_Enable,enable);
                jsonObject.put(GetRaiseToLight_StartTime,reminderStartTime);
                jsonObject.put(GetRaiseToLight_EndTime, reminderEndTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetRaiseToLight,
                    jsonObject.toString());
        } else if (CMD == 0x58) {
            // Result byte for the do-not-disturb setting, read signed.
            Log.i(logTag, "Am6 set do not disturb mode");
            int result = info[0];
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetDoNotDisturb_Result, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetDoNotDisturb,
                    jsonObject.toString());
        } else if (CMD == 0x59) {
            // Same packed start and end times as the sedentary reply, converted to minutes since
            // midnight.
            Log.i(logTag, "Am6 get do not disturb mode");
            int result = info[0];
            int enable = info[1];
            int startDisturb = (info[5]&0xFF)+((info[6]&0xFF)<<8)+((info[7]&0xFF)<<16)+((info[8]&0xFF)<<24);
            int disturbStartTime = ((startDisturb>>12)&0x1F)*60+((startDisturb>>6)&0x3F);
            int endDisturb = (info[9]&0xFF)+((info[10]&0xFF)<<8)+((info[11]&0xFF)<<16)+((info[12]&0xFF)<<24);
            int disturbEndTime = ((endDisturb>>12)&0x1F)*60+((endDisturb>>6)&0x3F);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetDoNotDisturb_Result,result);
                jsonObject.put(GetDoNotDisturb_Enable,enable);
                jsonObject.put(GetDoNotDisturb_StartTime,disturbStartTime);
                jsonObject.put(GetDoNotDisturb_EndTime, disturbEndTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetDoNotDisturb,
                    jsonObject.toString());
        } else if (CMD == 0x5A) {
            // Result byte for setWearHand, read signed.
            Log.i(logTag, "Am6 set hand");
            int result = info[0];
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetWearHand_Result, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetWearHand,
                    jsonObject.toString());
        } else if (CMD == 0x5B) {
            // Result at offset 0 and hand at offset 1, both read as signed bytes.
            Log.i(logTag, "Am6 get hand");
            int result = info[0];
            int hand = info[1];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetWearHand_Result,result);
                jsonObject.put(GetWearHand_Hand,hand);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetWearHand,
                    jsonObject.toString());
        } else if (CMD == 0x63) {
            // Status of setAlarmClockList, masked unsigned.
            Log.i(logTag, "Am6 set alarm clock list");

            int status = info[0]&0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SetAlarmClockList_Status,status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_SetAlarmClockList,
                    jsonObject.toString());
        } else if (CMD == 0x64) {
            // Offset 0 is the status and offset 2 the alarm count; each alarm takes 6 bytes, with
            // its week byte at 4+6i and its packed time at 5+6i to 8+6i.
            Log.i(logTag, "Am6 get alarm clock list");
            int status = info[0]&0xFF;
            int number = info[2]&0xFF;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(GetAlarmClockList_Status,status);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < number; i++) {
                    // Stops when alarm i's last byte lies past the payload, so a short reply
                    // yields fewer alarms than the count says and never throws.
                    if (8 + i*6 >= info.length) {
                        break;
                    }
                    JSONObject json = new JSONObject();
                    int weekInfo = info[4+i*6]&0xFF;
                    int timeTemp = (info[5+i*6]&0xFF)+((info[6+i*6]&0xFF)<<8)+((info[7+i*6]&0xFF)<<16)+((info[8+i*6]&0xFF)<<24);
                    // Bit 7 is the on switch and bits 0–6 are one flag per weekday index; a week
                    // byte of 0x85 gives enable 1 and true only at indexes 0 and 2.
                    int switchOpen = weekInfo>>7;

                    JSONArray weekArray = new JSONArray();
                    weekArray.put((weekInfo&0x01)==1);
                    weekArray.put(((weekInfo>>1)&0x01)==1);
                    weekArray.put(((weekInfo>>2)&0x01)==1);
                    weekArray.put(((weekInfo>>3)&0x01)==1);
                    weekArray.put(((weekInfo>>4)&0x01)==1);
                    weekArray.put(((weekInfo>>5)&0x01)==1);
                    weekArray.put(((weekInfo>>6)&0x01)==1);
                    // Same hour and minute packing as the reminder replies, stored as minutes
                    // since midnight.
                    json.put(GetAlarmClockList_Time,((timeTemp>>12)&0x1F)*60+((timeTemp>>6)&0x3F));
                    json.put(GetAlarmClockList_Enable, switchOpen);
                    json.put(GetAlarmClockList_Week, weekArray);
                    jsonArray.put(json);
                }
                jsonObject.put(GetAlarmClockList_List,jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_GetAlarmClockList,
                    jsonObject.toString());
        } else if (CMD == 0xFB) {
            // Challenge from the device; the answer sent by deciphering leads to 0xFC or 0xFD.
            deciphering(info);
        } else if (CMD == 0xFC) {
            Log.e(logTag, "Am6 auth fail");
            // Failure is reported to the BleDevice, while 0xFE below disconnects it instead.
            bleDevice.onConnectFail();
        } else if (CMD == 0xFD) {
            Log.i(logTag, "Am6 auth success");
            // Only this code marks the device connected, so other commands are meant to follow it.
            bleDevice.onConnected();
        } else if (CMD == 0xFE) {
            Log.i(logTag, "Am6 auth fail");
            bleDevice.disconnect();
        } else if (CMD == 0xF0) {
            // The device starts binding; the app is told with no payload.
            Log.i(logTag, "Am6 bind token");
            callback.onReceive(bleDevice.getDeviceMac(), Action_StartBind, "");
        } else if (CMD == 0xF6) {
            Log.i(logTag, "Am6 bind user success");
            callback.onReceive(bleDevice.getDeviceMac(), Action_BindUserSuccess, "");
        } else if (CMD == 0xF7) {
            Log.i(logTag, "Am6 bind user fail");
            callback.onReceive(bleDevice.getDeviceMac(), Action_BindUserFail, "");
        } else if (CMD == 0xF8) {
            // Status of unBindUser, masked unsigned.
            Log.i(logTag, "Am6 unbind user");

            int status = info[0]&0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(UnbindUser_Status,status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onReceive(bleDevice.getDeviceMac(), Action_UnbindUser,
                    jsonObject.toString());
        }

    };

    //*******************************************************************************************
    // APP to DEVICE
    //*******************************************************************************************

    /**
     * 设备信息同步时间
     * @param is24Hour
     */
    public void getDeviceInfoAndSyncTime(boolean is24Hour) {
        Calendar calender = Calendar.getInstance();
        long ms = System.currentTimeMillis();
        calender.setTimeInMillis(ms);
        long time = ((long)(calender.get(Calendar.YEAR)-2000)<<26)
                +((calender.get(Calendar.MONTH) + 1)<<22)
                +(calender.get(Calendar.DATE)<<17)
                +(calender.get(Calendar.HOUR_OF_DAY)<<12)
                +(calender.get(Calendar.MINUTE)<<6)
                +calender.get(Calendar.SECOND);
        sendCommand(new byte[]{}, new int[]{});
    }

    /**
     * 设置用户信息
     * @param userId
     * @param sex int
     * @param age int
     * @param height int
     * @param weight float
     */
    public void setUserInfo(byte[] userId, int sex, int age, int height, float weight) {
        // Expects a 16-byte userId: sex, age, height and weight sit at fixed offsets 18–22, which
        // fit the message exactly when it is 23 bytes; a shorter id throws
        // ArrayIndexOutOfBoundsException and a longer one has its bytes from offset 16
        // overwritten.
        byte[] message = new byte[userId.length+7];
        message[0] = getDeviceId();
        message[1] = 0x12;
        System.arraycopy(userId,0,message,2,userId.length);
        // Sex, age and height are each cut to one byte, so height 300 is sent as 44.
        message[18] = (byte)sex;
        message[19] = (byte)age;
        message[20] = (byte)height;
        // Weight in hundredths, big-endian in two bytes: 65.5 becomes 6550, sent as 0x19 then
        // 0x96; values above 655.35 lose their high bits.
        int weightValue = (int)(weight*100);
        message[21] = (byte)((weightValue & 0xFF00)>>8);
        message[22] = (byte)(weightValue & 0xFF);

        sendCommand(message, new int[]{});
    }

    /**
     * 手机平台
     * @param type int
     */
    public void setPlatform(int type) {
        // The platform type is sent as a single byte, so only its low 8 bits reach the device.
        byte[] message = new byte[]{getDeviceId(), 0x15, (byte)type};

        sendCommand(message);
    }

    /**
     * 发送通知消息
     * @param time
     * @param isRepeat
     * @param msgType
     * @param title
     * @param content
     */
    public void notifyMessage(long time, int isRepeat, int msgType, byte[] title, byte[] content) {

        // Logs only the byte lengths, never the text.
        Log.i("", "title: len: "+title.length);
        Log.i("", "content: len: "+content.length);

        Calendar calender = Calendar.getInstance();
        calender.setTimeInMillis(time);

        // Packs the timestamp as year-2000 in bits 26 and up, month 1–12 in bits 22–25, day in
        // 17–21, hour in 12–16, minute in 6–11 and second in 0–5, the layout format_time reverses.
        int timeByte = ((calender.get(Calendar.YEAR)-2000)<<26)
                        +((calender.get(Calendar.MONTH) + 1)<<22)
                        +(calender.get(Calendar.DATE)<<17)
                        +(calender.get(Calendar.HOUR_OF_DAY)<<12)
                        +(calender.get(Calendar.MINUTE)<<6)
                        +calender.get(Calendar.SECOND);

        // Title and content always take fixed 128- and 512-byte fields, whatever their real
        // length.
        int titleLength = 128;
        int contentLength = 512;

        // 14 header bytes plus 640 text bytes gives 654; unused text bytes stay 0 because new Java
        // arrays are zero-filled.
        byte[] message = new byte[14+titleLength+contentLength];

        int index = 0;
        message[index++] = getDeviceId();
        message[index++] = (byte)0x18;
        // The timestamp goes out little-endian over four bytes.
        message[index++] = (byte)((timeByte)&0xFF);
        message[index++] = (byte)((timeByte>>8)&0xFF);
        message[index++] = (byte)((timeByte>>16)&0xFF);
        message[index++] = (byte)((timeByte>>24)&0xFF);
        // Constant 1 in byte 6 and the repeat flag cut to one byte in byte 7.
        message[index++] = (byte)1;
        message[index++] = (byte)isRepeat;
        message[index++] = (byte)((msgType)&0xFF);
        message[index++] = (byte)((msgType>>8)&0xFF);
        // The field lengths are written little-endian, so 128 becomes 0x80 0x00 and 512 becomes
        // 0x00 0x02.
        message[index++] = (byte)((titleLength)&0xFF);
        message[index++] = (byte)((titleLength>>8)&0xFF);
        message[index++] = (byte)((contentLength)&0xFF);
        message[index++] = (byte)((contentLength>>8)&0xFF);
        // Text longer than its field is truncated; no terminator is added when it fills the field
        // exactly.
        for (int i = 0; i < title.length && i < titleLength; i++) {
            message[index+i] = title[i];
        }
        // Content starts right after the full 128-byte title field, at offset 142, even when the
        // title is shorter.
        for (int i = 0; i < content.length && i < contentLength; i++) {
            message[index+titleLength+i] = content[i];
        }
        sendCommand(message);
    }

    /**
     *  拒绝来电
     */
    private void sendRejectCall() {
        // Sent only from the 0x1C reply branch, as the answer to the device's reject-call event.
        byte[] message = new byte[]{getDeviceId(), 0x1C, 0x00};

        sendCommand(message);
    }

    /**
     * 设置查找设备。
     * @param info int
     */
    public void findDevice(int info) {
        // The argument is cut to one byte and passed through unchanged.
        byte[] message = new byte[]{getDeviceId(), 0x19, (byte)info};

        sendCommand(message);
    }

    /**
     * 回复查找手机
     */
    private void sendFindPhone() {
        // Sent only from the 0x1A branch, with a fixed value 1, before the app hears of the
        // request.
        byte[] message = new byte[]{getDeviceId(), 0x1A, (byte)0x01};

        sendCommand(message);
    }

    /**
     * 重启手环
     */
    public void rebootDevice() {
        // Two-byte command; the device's 0x1B reply is only logged.
        byte[] message = new byte[]{getDeviceId(), 0x1B};

        sendCommand(message);
    }

    /**
     * APP Exit Background
     */
    public void appExitBackground() {

        // Two-byte command with no argument; its reply is forwarded with an empty payload.
        byte[] message = new byte[]{getDeviceId(), 0x1D};

        sendCommand(message);
    }

    /**
     * 获取时间。
     */
    public void getTime() {

        // The reply arrives in the 0x1E branch as a formatted time string and a format flag.
        byte[] message = new byte[]{getDeviceId(), 0x1E};

        sendCommand(message);
    }

    /**
     * 获取天数据。
     */
    public void getDailyData() {
        // Clearing first drops bytes left by an earlier, unfinished download.
        dailyDataQueue.clear();
        requestDailyData(1);
    }

    /**
     * Shared by the first request and by each follow-up page from the 0x20 branch.
     */
    private void requestDailyData(int page) {

        // The page number is cut to one byte.
        byte[] message = new byte[]{getDeviceId(), 0x20, (byte)page};

        sendCommand(message);
    }
    /**
     * 获取步数数据集合。
     */
    public void getStepData() {
        // Both the queue and the result array are reset, so results from an earlier step download
        // are not delivered again.
        stepDataQueue.clear();
        stepDataArray = null;
        requestStepData(1);
    }

    /**
     * Called with page 1 by getStepData and with page+1 from the 0x21 branch.
     */
    private void requestStepData(int page) {

        byte[] message = new byte[]{getDeviceId(), 0x21, (byte)page};

        sendCommand(message);
    }

    /**
     * 获取睡眠数据集合。
     */
    public void getSleepData() {
        // Resets the queue and the array before page 1, like getStepData.
        sleepDataQueue.clear();
        sleepDataArray = null;
        requestSleepData(1);
    }

    /**
     * Called with page 1 by getSleepData and with page+1 from the 0x22 branch.
     */
    private void requestSleepData(int page) {

        byte[] message = new byte[]{getDeviceId(), 0x22, (byte)page};

        sendCommand(message);
    }

    /**
     * 获取心率数据集合
     */
    public void getHeartRateData() { heartRateQueue.clear(); requestHeartRateData(1);}

    /**
     * Called with page 1 by getHeartRateData and with page+1 from the 0x23 branch.
     */
    private void requestHeartRateData(int page) {

        byte[] message = new byte[]{getDeviceId(), 0x23, (byte)page};

        sendCommand(message);
    }

    /**
     * 获取血氧数据集合
     */
    public void getBloodOxygenData() { bloodOxygenQueue.clear(); requestBloodOxygenData(1);}

    /**
     * Called with page 1 by getBloodOxygenData and with page+1 from the 0x24 branch.
     */
    private void requestBloodOxygenData(int page) {

        byte[] message = new byte[]{getDeviceId(), 0x24, (byte)page};

        sendCommand(message);
    }

    /**
     * 获取运动数据Header列表。
     * 以页为单位, Header的固定长度为7.
     */
    public void getActivityData() {
        // Starts the header listing only; activityPacketQueue and the block lists are not cleared
        // here.
        requestActivityList(1);
    }

    /**
     * Called with page 1 here and with page+1 from the 0x25 branch while more list pages remain.
     */
    private void requestActivityList(int page) {
        byte[] message = new byte[]{getDeviceId(), 0x25, (byte)page};
        sendCommand(message);
    }

    /**
     * 获取活动数据集合。
     * @param headers
     * @param page
     */
    private void sendActivityPage(byte[] headers, int page) {
        // Requires at least 7 bytes, since all seven header bytes are copied; a shorter array
        // throws ArrayIndexOutOfBoundsException.
        byte[] t = headers;

        // Ten bytes: id, code 0x26, the echoed 7-byte header and the page number cut to one byte.
        byte[] message = new byte[]{getDeviceId(), 0x26,
                t[0], t[1], t[2], t[3], t[4], t[5], t[6],
                (byte)page};
        sendCommand(message);
    }

    /**
     * 准备同步数据
     */
    public void readySyncData() {
        // The device answers in the 0x27 branch with a status byte.
        byte[] message = new byte[]{getDeviceId(), 0x27};
        sendCommand(message);
    }

    /**删除数据
     * @param number
     */
    public void deleteData(int number) {
        // The count is sent big-endian in two bytes, so 300 becomes 0x01 0x2C and anything above
        // 65535 keeps only its low 16 bits.
        byte[] message = new byte[]{getDeviceId(), 0x2E, (byte)(number>>8), (byte)(number)};
        sendCommand(message);
    }

    /**
     * 设置目标提醒函数,设置
     * <p>
     * @param open       是否打开
     * @param calorie    卡路里
     * @param step       步数
     */
    public void setTargetRemind(boolean open,int calorie, int step) {
        byte allOpen = 0;
        byte[] message = new byte[0];

        if (open) {
            allOpen = 3;
        } else {
            allOpen = 0;
        }

        sendCommand(message, new int[]{});
    }

    /**
     * 获取目标提醒
     */
    public void getTargetRemind(){
        // Goes straight to the wrapper rather than through sendCommand; the reply is decoded in
        // the 0x53 branch.
        byte[] message = new byte[]{getDeviceId(), 0x53};

        protocolWrapper.packageData(message);
    }

    /**
     * 设置久坐。
     * @param open   是否打开
     * @param startTime 分钟，从0到24点，
     * @param endTime 分钟
     */
    public void setSedentaryRemind(int open,int startTime, int endTime) {

        int start = (((startTime / 60) << 12) + ((startTime % 60) << 6));
        int end = (((endTime / 60) << 12) + ((endTime % 60) << 6));

        byte[] message = new byte[0];

        sendCommand(message, new int[]{});
    }

    /**
     * 获取久坐提醒
     */
    public void getSedentaryRemind(){
        // Like getTargetRemind, bypasses sendCommand; the reply is decoded in the 0x55 branch.
        byte[] message = new byte[]{getDeviceId(), 0x55};

        protocolWrapper.packageData(message);
    }

    /**
     * 设置抬手亮
     * @param open   是否打开
     * @param startTime 分钟
     * @param endTime 分钟
     */
    public void setRaiseToLight(int open,int startTime, int endTime) {

        int start = (((startTime / 60) << 12) + ((startTime % 60) << 6));
        int end = (((endTime / 60) << 12) + ((endTime % 60) << 6));

        byte[] message = new byte[0];

        sendCommand(message, new int[]{});
    }

    /**
     * 获取抬手亮设置
     */
    public void getRaiseToLight(){
        // Also bypasses sendCommand; the reply is decoded in the 0x57 branch.
        byte[] message = new byte[]{getDeviceId(), 0x57};

        protocolWrapper.packageData(message);
    }

    /**
     * 设置免打扰模式
     * @param open   是否打开
     * @param startTime 分钟，从0到24点，
     * @param endTime 分钟
     */
    public void setDoNotDisturbMode(int open,int startTime, int endTime) {

        int start = (((startTime / 60) << 12) + ((startTime % 60) << 6));
        int end = (((endTime / 60) << 12) + ((endTime % 60) << 6));

        byte[] message = new byte[0];

        sendCommand(message, new int[]{});
    }

    /**
     * 获取免打扰状态
     */
    public void getDoNotDisturbMode(){
        // Uses sendCommand with an empty int array; the reply is decoded in the 0x59 branch.
        byte[] message = new byte[]{getDeviceId(), 0x59};

        sendCommand(message, new int[]{});
    }

    /**
     * 设置惯用手。
     * @param hand
     */
    public void setWearHand(int hand) {
        // The hand value is cut to one byte; the device confirms in the 0x5A branch.
        byte[] message = new byte[]{getDeviceId(), 0x5A, (byte)hand};
        sendCommand(message, new int[]{});
    }

    /**
     * 获取惯用手
     */
    public void getWearHand() {
        // The reply is decoded in the 0x5B branch as a result and a hand byte.
        byte[] message = new byte[]{getDeviceId(), 0x5B};
        sendCommand(message, new int[]{});
    }

    /**
     * 设置 Alarm Clock
     * @param clock 每个元素占6长度
     */
    public void setAlarmClockList(AlarmClockInfo... clock) {

        // A null varargs array counts as zero alarms, which sends a header with count 0.
        int clockCount = clock == null ? 0 : clock.length;

        // Four header bytes plus six bytes per alarm, the same block size the 0x64 reply uses.
        byte[] message = new byte[4 + 6*clockCount];

        message[0] = getDeviceId();
        message[1] = 0x63;
        // Constant 1 in byte 2, then the count cut to one byte, so more than 255 alarms would
        // misreport the count.
        message[2] = 0x01;
        message[3] = (byte)clockCount;

        for(int i = 0; i < clockCount; i++) {
            AlarmClockInfo info = clock[i];
            // Bit 7 holds the on switch, mirroring how the 0x64 reply reads it.
            int week = info.isOpen? 0x080 : 0;
            // Each true weekday at index i sets bit i; Monday-to-Friday flags at indexes 0–4 plus
            // the switch give 0x80+0x1F = 0x9F.
            for (int index = info.week.length - 1; index >= 0; --index) {
                week += info.week[index] == true ? 0x01 << index : 0;
            }
            // ts is minutes since midnight: 450 becomes (7<<12)+(30<<6) = 30592, the same packing
            // the reply decodes.
            int time = (((info.ts / 60) << 12) + ((info.ts % 60) << 6));
            // Each block starts with a zero byte, then the week byte, then the packed time
            // little-endian.
            message[4+6*i] = 0;
            message[5+6*i] = (byte) (week);
            message[6+6*i] = (byte) (time & 0xFF);
            message[7+6*i] = (byte) ((time >> 8) & 0xFF);
            message[8+6*i] = (byte) ((time >> 16) & 0xFF);
            message[9+6*i] = (byte) ((time >> 24) & 0xFF);
        }

        sendCommand(message);
    }

    /**
     * 取得一组 AlarmClock info
     */
    public void getAlarmClockList(){
        // The reply is decoded in the 0x64 branch into a list of alarm objects.
        byte[] message = new byte[]{getDeviceId(), 0x64};

        sendCommand(message);
    }

    /**
     * Start bind request
     */
    public void startBind() {
        // The device acknowledges with 0xF0, forwarded as Action_StartBind.
        byte[] message = new byte[]{getDeviceId(), (byte)0xF0};

        sendCommand(message);
    }

    /**
     * bind user success
     * @param userId
     */
    public void bindUserSuccess(byte[] userId) {
        // Id, code, then the whole userId; unlike setUserInfo, any id length fits here.
        byte[] message = new byte[userId.length+2];
        message[0] = getDeviceId();
        message[1] = (byte)0xF6;
        System.arraycopy(userId,0,message,2,userId.length);

        sendCommand(message);
    }

    /**
     * bind user fail
     */
    public void bindUserFail() {
        // Two-byte command carrying no user id.
        byte[] message = new byte[]{getDeviceId(), (byte)0xF7};

        sendCommand(message);
    }

    /**
     * unBind user
     * @param userId
     */
    public void unBindUser(byte[] userId){
        // Same layout as bindUserSuccess with code 0xF8; the status comes back in the 0xF8 branch.
        byte[] message = new byte[userId.length+2];
        message[0] = getDeviceId();
        message[1] = (byte)0xF8;
        System.arraycopy(userId,0,message,2,userId.length);

        sendCommand(message);
    }

    //*******************************************************************************************
    // callback action
    //*******************************************************************************************

    public final static String Action_getDeviceInfoAndSetTime = "am6_action_getDeviceInfoAndSetTime";
    /**
     * Action_* strings name the reply passed to callback.onReceive, and the other constants are
     * the JSON keys inside its payload; receivers match on these exact strings.
     */
    public final static String GetDeviceInfo_Battery = "am6_getDeviceInfo_battery";
    public final static String GetDeviceInfo_Hardware_Version = "am6_getDeviceInfo_hardware_version";
    public final static String GetDeviceInfo_SDK_Version = "am6_getDeviceInfo_sdk_version";
    public final static String GetDeviceInfo_Firmware_Version = "am6_getDeviceInfo_firmware_version";
    public final static String GetDeviceInfo_Bind_Status = "am6_getDeviceInfo_bind_status";
    public final static String GetDeviceInfo_MTU = "am6_getDeviceInfo_mtu";
    public final static String GetDeviceInfo_Charge = "am6_getDeviceInfo_charge";

    public final static String Action_SetUserInfo = "am6_action_setUser";
    public final static String SetUser_Result = "am6_setUser_result";

    public final static String Action_Ble_ConnectionUpdate = "am6_action_ble_connectionUpdate";

    public final static String Action_SetPhonePlatform = "am6_action_setPhonePlatform";

    public final static String Action_NotifyMessage = "am6_action_notifyMessage";
    public final static String NotifyMessage_Result = "am6_notifyMessage_result";

    public final static String Action_RejectCall = "am6_action_rejectCall";

    public final static String Action_FindDevice = "am6_action_findDevice";
    public final static String FindDevice_Status = "am6_findDevice_status";

    public final static String Action_FindPhone = "am6_action_findPhone";
    public final static String FindPhone_Status = "am6_findPhone_status";

    public final static String Action_AppExitBackground = "am6_action_appExitBackground";

    public final static String Action_GetTime = "am6_action_getTime";
    public final static String GetTime_Time = "am6_getTime_time";
    public final static String GetTime_Time_Format = "am6_getTime_time_format";

    public final static String Action_SetTargetReminder = "am6_action_setTargetReminder";
    public final static String SetTargetReminder_Result = "am6_setTargetReminder_result";

    public final static String Action_GetTargetReminder = "am6_action_getTargetReminder";
    public final static String GetTargetReminder_Result = "am6_getTargetReminder_result";
    public final static String GetTargetReminder_Enable = "am6_getTargetReminder_enable";
    public final static String GetTargetReminder_Calorie = "am6_getTargetReminder_calorie";
    public final static String GetTargetReminder_Step = "am6_getTargetReminder_step";


    public final static String Action_SetSedentaryReminder = "am6_action_setSedentaryReminder";
    public final static String SetSedentaryReminder_Result = "am6_setSedentaryReminder_result";

    public final static String Action_GetSedentaryReminder = "am6_action_getSedentaryReminder";
    public final static String GetSedentaryReminder_Result = "am6_getSedentaryReminder_result";
    public final static String GetSedentaryReminder_Enable = "am6_getSedentaryReminder_enable";
    public final static String GetSedentaryReminder_StartTime = "am6_getSedentaryReminder_startTime";
    public final static String GetSedentaryReminder_EndTime = "am6_getSedentaryReminder_endTime";

    public final static String Action_SetRaiseToLight = "am6_action_setRaiseToLight";
    public final static String SetRaiseToLight_Result = "am6_setRaiseToLight_result";

    public final static String Action_GetRaiseToLight = "am6_action_getRaiseToLight";
    public final static String GetRaiseToLight_Result = "am6_getRaiseToLight_result";
    public final static String GetRaiseToLight_Enable = "am6_getRaiseToLight_enable";
    public final static String GetRaiseToLight_StartTime = "am6_getRaiseToLight_startTime";
    public final static String GetRaiseToLight_EndTime = "am6_getRaiseToLight_endTime";

    public final static String Action_SetDoNotDisturb = "am6_action_setDoNotDisturb";
    public final static String SetDoNotDisturb_Result = "am6_setDoNotDisturb_result";

    public final static String Action_GetDoNotDisturb = "am6_action_getDoNotDisturb";
    public final static String GetDoNotDisturb_Result = "am6_getDoNotDisturb_result";
    public final static String GetDoNotDisturb_Enable = "am6_getDoNotDisturb_enable";
    public final static String GetDoNotDisturb_StartTime = "am6_getDoNotDisturb_startTime";
    public final static String GetDoNotDisturb_EndTime = "am6_getDoNotDisturb_endTime";

    public final static String Action_SetWearHand = "am6_action_setWearHand";
    public final static String SetWearHand_Result = "am6_setWearHand_result";

    public final static String Action_GetWearHand = "am6_action_getWearHand";
    public final static String GetWearHand_Result = "am6_getWearHand_result";
    public final static String GetWearHand_Hand = "am6_getWearHand_hand";


    public final static String Action_GetAlarmClockList = "am6_action_getAlarmClockList";
    public final static String GetAlarmClockList_List = "am6_getAlarmClockList_list";
    public final static String GetAlarmClockList_Status = "am6_getAlarmClockList_status";
    public final static String GetAlarmClockList_Enable = "am6_getAlarmClockList_enable";
    public final static String GetAlarmClockList_Time = "am6_getAlarmClockList_time";
    public final static String GetAlarmClockList_Week = "am6_getAlarmClockList_week";

    public final static String Action_SetAlarmClockList = "am6_action_setAlarmClockList";
    public final static String SetAlarmClockList_Status = "am6_setAlarmClockList_Status";

    public final static String Action_StartBind = "am6_action_startBind";

    public final static String Action_BindUserSuccess = "am6_action_bindUserSuccess";

    public final static String Action_BindUserFail = "am6_action_bindUserFail";

    public final static String Action_UnbindUser = "am6_action_unbindUser";
    public final static String UnbindUser_Status = "am6_unbindUser_status";

    public final static String Action_GetDailyData = "am6_action_getDailyData";
    public final static String GetDailyData_Date = "am6_getDailyData_date";
    public final static String GetDailyData_Step = "am6_getDailyData_step";
    public final static String GetDailyData_Calorie = "am6_getDailyData_calorie";
    public final static String GetDailyData_BloodOxygen = "am6_getDailyData_bloodOxygen";
    public final static String GetDailyData_HeartRate = "am6_getDailyData_heartRate";
    public final static String GetDailyData_MinHeartRate = "am6_getDailyData_minHeartRate";
    public final static String GetDailyData_MaxHeartRate = "am6_getDailyData_maxHeartRate";
    public final static String GetDailyData_MeanHeartRate = "am6_getDailyData_meanHeartRate";
    public final static String GetDailyData_RestHeartRate = "am6_getDailyData_restHeartRate";
    public final static String GetDailyData_MinHeartRateTime = "am6_getDailyData_minHeartRateTime";
    public final static String GetDailyData_MaxHeartRateTime = "am6_getDailyData_maxHeartRateTime";
    public final static String GetDailyData_EffectiveStand = "am6_getDailyData_effectiveStand";

    public final static String Action_GetStepData = "am6_action_getStepData";
    public final static String GetStepData_Date = "am6_getStepData_date";
    public final static String GetStepData_List = "am6_getStepData_list";
    public final static String GetStepData_Step = "am6_getStepData_step";
    public final static String GetStepData_Calorie = "am6_getStepData_calorie";
    public final static String GetStepData_Distance = "am6_getStepData_distance";

    public final static String Action_GetSleepData = "am6_action_getSleepData";
    public final static String GetSleepData_Date = "am6_getSleepData_date";
    public final static String GetSleepData_List = "am6_getSleepData_list";
    public final static String GetSleepData_Mode = "am6_getSleepData_mode";
    public final static String GetSleepData_Mode_Date = "am6_getSleepData_mode_date";

    public final static String Action_GetHeartRateData = "am6_action_getHeartRateData";
    public final static String GetHeartRateData_Date = "am6_getHeartRateData_date";
    public final static String GetHeartRateData_List = "am6_getHeartRateData_list";
    public final static String GetHeartRateData_HeartRate = "am6_getHeartRateData_heartRate";


    public final static String Action_GetBloodOxygenData = "am6_action_getBloodOxygenData";
    public final static String GetBloodOxygenData_List = "am6_getBloodOxygenData_list";
    public final static String GetBloodOxygenData_Date = "am6_getBloodOxygenData_date";
    public final static String GetBloodOxygenData_BloodOxygen = "";


    public final static String Action_GetActivityData = "am6_action_getActivityData";
    public final static String GetActivityData_Date = "am6_getActivityData_date";
    public final static String GetActivityData_Point = "am6_getActivityData_point";
    public final static String GetActivityDataPoint_Date = "am6_getActivityDataPoint_Date";
    public final static String GetActivityDataPoint_Calorie = "am6_getActivityDataPoint_calorie";
    public final static String GetActivityDataPoint_Step = "am6_getActivityDataPoint_step";
    public final static String GetActivityDataPoint_HeartRate = "am6_getActivityDataPoint_heartRate";
    public final static String GetActivityDataPoint_Distance = "am6_getActivityDataPoint_distance";
    public final static String GetActivityData_Report = "am6_getActivityData_report";
    public final static String GetActivityData_AnaerobicTime = "am6_getActivityData_anaerobicTime";
    public final static String GetActivityData_AveHeartRate = "am6_getActivityData_aveHeartRate";
    public final static String GetActivityData_BodyEnergyCost = "am6_getActivityData_bodyEnergyCost";
    public final static String GetActivityData_CardioTime = "am6_getActivityData_cardioTime";
    public final static String GetActivityData_DataType = "am6_getActivityData_dataType";
    public final static String GetActivityData_EndDate = "am6_getActivityData_endDate";
    public final static String GetActivityData_EstimatedRecoveryTime = "am6_getActivityData_estimatedRecoveryTime";
    public final static String GetActivityData_FatReductionTime = "am6_getActivityData_fatReductionTime";
    public final static String GetActivityData_MaxHeartRate = "am6_getActivityData_maxHeartRate";
    public final static String GetActivityData_MaxOxygenUptake = "am6_getActivityData_maxOxygenUptake";
    public final static String GetActivityData_MaxPace = "am6_getActivityData_maxPace";
    public final static String GetActivityData_MaxStepFrequency = "am6_getActivityData_maxStepFrequency";
    public final static String GetActivityData_MinHeartRate = "am6_getActivityData_minHeartRate";
    public final static String GetActivityData_MinPace = "am6_getActivityData_minPace";
    public final static String GetActivityData_PeakTime = "am6_getActivityData_peakTime";
    public final static String GetActivityData_StartDate = "am6_getActivityData_startDate";
    public final static String GetActivityData_TimeZone = "am6_getActivityData_timeZone";
    public final static String GetActivityData_TotalCalorie = "am6_getActivityData_totalCalorie";
    public final static String GetActivityData_TotalDistance = "am6_getActivityData_totalDistance";
    public final static String GetActivityData_TotalStep = "am6_getActivityData_totalStep";
    public final static String GetActivityData_TotalTime = "am6_getActivityData_totalTime";
    public final static String GetActivityData_TrainingEffect = "am6_getActivityData_trainingEffect";
    public final static String GetActivityData_Type = "am6_getActivityData_type";
    public final static String GetActivityData_TypeDescription = "am6_getActivityData_typeDescription";
    public final static String GetActivityData_Version = "am6_getActivityData_version";
    public final static String GetActivityData_WarmUpTime = "am6_getActivityData_warmUpTime";

    public final static String Action_ReadySyncData = "am6_action_readySyncData";
    public final static String ReadySyncData_Status = "am6_readySyncData_status";

    public final static String Action_DeleteData = "am6_action_deleteData";
    public final static String DeleteData_Result = "am6_deleteData_result";

    public final static String Action_RequestSyncData = "am6_action_requestSyncData";

    //*******************************************************************************************
    // 解析数据
    //*******************************************************************************************

    /**
     * 每日数据
     */
    private void parseDailyData(JSONArray array) {

        // A daily record is 31 bytes: 4 packed date, 4, 4 step, 2 calorie, six single bytes (blood
        // oxygen and five heart rates), two 4-byte packed times and 3 bytes of effective stand,
        // all little-endian.
        try {
            // Only whole records are read; a 70-byte queue gives 2 days and 8 leftover bytes.
            int dayNumber = dailyDataQueue.size()/31;
            for (int i = 0; i<dayNumber; i++) {
                JSONObject dailyJson = new JSONObject();
                // Each readUnsignedByte removes one byte, so the left-to-right order of these
                // reads is the field order on the wire.
                int timeByte = readUnsignedByte(dailyDataQueue)
                        + (readUnsignedByte(dailyDataQueue)<<8)
                        + (readUnsignedByte(dailyDataQueue)<<16)
                        + (readUnsignedByte(dailyDataQueue)<<24);
                String time = format_time(timeByte);
                // Read to keep the queue aligned with the record layout, though no key for it is
                // written below.
                int effect = readUnsignedByte(dailyDataQueue) + (readUnsignedByte(dailyDataQueue)<<8) +
                        (readUnsignedByte(dailyDataQueue)<<16) + (readUnsignedByte(dailyDataQueue)<<24);
                int step = readUnsignedByte(dailyDataQueue) + (readUnsignedByte(dailyDataQueue)<<8) +
                        (readUnsignedByte(dailyDataQueue)<<16) + (readUnsignedByte(dailyDataQueue)<<24);
                // Calorie is two bytes, so it tops out at 65535.
                int calorie = readUnsignedByte(dailyDataQueue) + (readUnsignedByte(dailyDataQueue)<<8);
                int bloodOxygen = readUnsignedByte(dailyDataQueue);
                int lastHeartRate = readUnsignedByte(dailyDataQueue);
                int minHeartRate = readUnsignedByte(dailyDataQueue);
                int maxHeartRate = readUnsignedByte(dailyDataQueue);
                int aveHeartRate = readUnsignedByte(dailyDataQueue);
                int restHeartRate = readUnsignedByte(dailyDataQueue);
                int minHeartRateTimeByte = readUnsignedByte(dailyDataQueue) + (readUnsignedByte(dailyDataQueue)<<8) +
                        (readUnsignedByte(dailyDataQueue)<<16) + (readUnsignedByte(dailyDataQueue)<<24);
                String minHeartRateTime = format_time(minHeartRateTimeByte);
                int maxHeartRateTimeByte = readUnsignedByte(dailyDataQueue) + (readUnsignedByte(dailyDataQueue)<<8) +
                        (readUnsignedByte(dailyDataQueue)<<16) + (readUnsignedByte(dailyDataQueue)<<24);
                String maxHeartRateTime = format_time(maxHeartRateTimeByte);
                // Three-byte little-endian value, unlike the four-byte fields above.
                int effectiveStand = readUnsignedByte(dailyDataQueue) + (readUnsignedByte(dailyDataQueue)<<8) +
                        (readUnsignedByte(dailyDataQueue)<<16);

                dailyJson.put(GetDailyData_Date, time);
                dailyJson.put(GetDailyData_Step, step);
                dailyJson.put(GetDailyData_Calorie, calorie);
                dailyJson.put(GetDailyData_BloodOxygen, bloodOxygen);
                dailyJson.put(GetDailyData_HeartRate, lastHeartRate);
                dailyJson.put(GetDailyData_MinHeartRate, minHeartRate);
                dailyJson.put(GetDailyData_MaxHeartRate, maxHeartRate);
                dailyJson.put(GetDailyData_MeanHeartRate, aveHeartRate);
                dailyJson.put(GetDailyData_RestHeartRate, restHeartRate);
                dailyJson.put(GetDailyData_MinHeartRateTime, minHeartRateTime);
                dailyJson.put(GetDailyData_MaxHeartRateTime, maxHeartRateTime);
                dailyJson.put(GetDailyData_MaxHeartRateTime, maxHeartRateTime);
                dailyJson.put(GetDailyData_EffectiveStand, effectiveStand);
                array.put(dailyJson);
            }
            // Leftover partial bytes are discarded so they cannot shift the next download.
            dailyDataQueue.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 步数据
     */
    private void parseStepData(JSONArray array) {

        // Records that end in a queue shorter than 148 bytes are not read and stay queued until
        // getStepData clears it.
        try {
            // A record is a 4-byte date plus 24 hourly slots of three 2-byte values, 148 bytes in
            // all.
            int number = stepDataQueue.size()/(4+24*6);
            for (int i = 0; i<number; i++) {
                JSONObject stepJson = new JSONObject();
                int timeByte = readUnsignedByte(stepDataQueue)
                        + (readUnsignedByte(stepDataQueue)<<8)
                        + (readUnsignedByte(stepDataQueue)<<16)
                        + (readUnsignedByte(stepDataQueue)<<24);
                String time = format_time(timeByte);
                stepJson.put(GetStepData_Date, time);

                JSONArray stepArray = new JSONArray();
                for (int j = 0; j<24; j++) {
                    JSONObject dataJson = new JSONObject();
                    // Each value is low byte first: 0x10, 0x27 gives 16+39*256 = 10000.
                    dataJson.put(GetStepData_Step, readUnsignedByte(stepDataQueue)+readUnsignedByte(stepDataQueue)*256);
                    dataJson.put(GetStepData_Calorie, readUnsignedByte(stepDataQueue)+readUnsignedByte(stepDataQueue)*256);
                    dataJson.put(GetStepData_Distance, readUnsignedByte(stepDataQueue)+readUnsignedByte(stepDataQueue)*256);
                    stepArray.put(dataJson);
                }
                stepJson.put(GetStepData_List, stepArray);
                array.put(stepJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 睡眠数据
     */
    private void parseSleepData(JSONArray array) {

        try {
            // Reads until the queue is empty; a truncated record is filled with zeros because
            // readUnsignedByte returns 0 on an empty queue.
            while (sleepDataQueue.peek()!=null) {
                JSONObject sleepJson = new JSONObject();
                int timeByte = readUnsignedByte(sleepDataQueue)
                        + (readUnsignedByte(sleepDataQueue)<<8)
                        + (readUnsignedByte(sleepDataQueue)<<16)
                        + (readUnsignedByte(sleepDataQueue)<<24);
                String time = format_time(timeByte);
                sleepJson.put(GetSleepData_Date, time);

                // Two-byte count of the 2-byte entries that follow the date.
                int dataLenth = readUnsignedByte(sleepDataQueue)+readUnsignedByte(sleepDataQueue)*256;
                JSONArray dataArray = new JSONArray();
                for (int j = 0; j<dataLenth; j++) {
                    JSONObject dataJson = new JSONObject();
                    // Entry bits 11–15 are the hour, 5–10 the minute and 0–2 the mode;
                    // (14<<11)+(30<<5)+2 = 29634 gives "14:30" with mode 2.
                    int tmp = readUnsignedByte(sleepDataQueue)+readUnsignedByte(sleepDataQueue)*256;
                    int hour = (tmp >> 11)&0x1F;
                    String hourString = ""+hour;
                    if (hour > 9){
                    } else {
                        hourString = "0"+hourString;
                    }
                    int min = (tmp >> 5)&0x3F;
                    String minString = ""+min;
                    if (min > 9){

                    } else {
                        minString = "0"+minString;
                    }
                    String timeString = ""+hourString+":"+minString;
                    // Bits 3 and 4 of the entry are not read.
                    dataJson.put(GetSleepData_Mode, (tmp)&0x07);
                    dataJson.put(GetSleepData_Mode_Date, timeString);
                    dataArray.put(dataJson);
                }
                sleepJson.put(GetSleepData_List, dataArray);
                array.put(sleepJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 心率数据
     */
    private void parseHeartRateData(JSONArray array) {

        try {
            // A record is a 4-byte date plus 288 one-byte samples (24×12), 292 bytes; a shorter
            // tail stays queued.
            int number = heartRateQueue.size()/(4+24*12);
            for (int i = 0; i<number; i++) {
                JSONObject heartRateJson = new JSONObject();
                int timeByte = readUnsignedByte(heartRateQueue)
                        + (readUnsignedByte(heartRateQueue) << 8)
                        + (readUnsignedByte(heartRateQueue) << 16)
                        + (readUnsignedByte(heartRateQueue) << 24);
                String time = format_time(timeByte);
                heartRateJson.put(GetHeartRateData_Date, time);

                JSONArray dataArray = new JSONArray();
                // Every sample becomes its own object, so one record always yields 288 entries.
                for (int j = 0; j<24*12; j++) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put(GetHeartRateData_HeartRate, readUnsignedByte(heartRateQueue));
                    dataArray.put(dataJson);
                }
                heartRateJson.put(GetHeartRateData_List, dataArray);
                array.put(heartRateJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 血氧数据
     */
    private void parseBloodOxygenData(JSONArray array) {
        try {
            // The first two bytes are the entry count, read once for the whole download rather
            // than per page.
            int number = readUnsignedByte(bloodOxygenQueue)+readUnsignedByte(bloodOxygenQueue)*256;

            for (int i = 0; i < number; i++) {
                JSONObject hrTemperatureJson = new JSONObject();
                // Each entry is a 4-byte packed date and a one-byte value; bytes past the count
                // stay queued until getBloodOxygenData clears them.
                int timeByte = readUnsignedByte(bloodOxygenQueue)
                        + (readUnsignedByte(bloodOxygenQueue) << 8)
                        + (readUnsignedByte(bloodOxygenQueue) << 16)
                        + (readUnsignedByte(bloodOxygenQueue) << 24);
                String time = format_time(timeByte);
                hrTemperatureJson.put(GetBloodOxygenData_Date, time);

                int bloodOxygen = readUnsignedByte(bloodOxygenQueue);
                hrTemperatureJson.put(GetBloodOxygenData_BloodOxygen, bloodOxygen);
                array.put(hrTemperatureJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 运动数据
     */
    private void parseActivityReport(JSONArray array) {
        try {
            // Driven by report blocks: each type-1 activity gives one output object, and point
            // blocks only join through the same index.
            for (int i = 0; i < activityReportBlocks.size(); i++) {
                JSONObject actJson = new JSONObject();
                // Added before it is filled, so an object whose report is too short still appears
                // with its date and points.
                array.put(actJson);
                byte[] header = activityHeaders.get(i);
                byte[] report = activityReportBlocks.get(i);
                // A missing point block at this index is treated as empty, giving an empty point
                // list.
                byte[] point = i < activityPointBlocks.size() ? activityPointBlocks.get(i) : new byte[0];

                // The header's first four bytes are the packed start time, little-endian.
                int dtByte = (header[0]&0xFF)+((header[1]&0xFF)<<8)+((header[2]&0xFF)<<16)+((header[3]&0xFF)<<24);
                String date = format_time(dtByte);
                actJson.put(GetActivityData_Date, date);

                int timeNumber = header[4]&0xFF;
                int calorieNumber = header[5]&0xFF;

                // Bits 2–6 of header byte 6 give the activity type; only type 3 is parsed further,
                // other types keep just the date.
                int type = ((header[6]>>2)&0x1F);
                if (type == 0x03) {
                    JSONArray pointArray = new JSONArray();
                    // Point groups start at offset 10 of the point block.
                    int k = 10;
                    for (; k < point.length; k++) {
                        // Stops before a group header that would run past the block, so a short
                        // block ends the list without an exception.
                        if (k < 0 || k + 8 > point.length) {
                            break;
                        }
                        // Each group starts with a 4-byte entry count and a 4-byte packed time,
                        // both little-endian.
                        int pointNumber = (point[k++]&0xFF)+((point[k++]&0xFF)<<8)+((point[k++]&0xFF)<<16)+((point[k++]&0xFF)<<24);
                        int pointDtByte = (point[k++]&0xFF)+((point[k++]&0xFF)<<8)+((point[k++]&0xFF)<<16)+((point[k++]&0xFF)<<24);

                        String pointDate = format_time(pointDtByte);

                        List<Integer> calorieArray = new ArrayList<>();
                        List<Integer> stepArray = new ArrayList<>();
                        List<Integer> heartRateArray = new ArrayList<>();
                        List<Integer> distanceArray = new ArrayList<>();
                        // Entries are 5 bytes: calorie, step, heart rate and a 2-byte distance;
                        // the loop also stops when fewer than 5 bytes remain.
                        for (int j = 0; j < pointNumber && k + 5 <= point.length; j++) {
                            calorieArray.add(point[k++]&0xFF);
                            stepArray.add(point[k++]&0xFF);
                            heartRateArray.add(point[k++]&0xFF);
                            // Distance is divided by 10 with integer division, so bytes 0xE8 0x03
                            // (1000) give 100 and 1005 also gives 100.
                            distanceArray.add(((point[k++]&0xFF)+((point[k++]&0xFF)<<8))/10);
                        }
                        // After the entries the index moves ahead by the entry count and then by
                        // one more from the loop, so a 2-entry group spans 8+10+3 = 21 bytes
                        // before the next group.
                        k += pointNumber;

                        JSONObject pointObject = new JSONObject();
                        pointObject.put(GetActivityDataPoint_Calorie, calorieArray);
                        pointObject.put(GetActivityDataPoint_Step, stepArray);
                        pointObject.put(GetActivityDataPoint_HeartRate, heartRateArray);
                        pointObject.put(GetActivityDataPoint_Distance, distanceArray);
                        pointObject.put(GetActivityDataPoint_Date, pointDate);
                        pointArray.put(pointObject);
                    }
                    actJson.put(GetActivityData_Point, pointArray);

                    JSONObject reportObject = new JSONObject();
                    // Report fields start at offset 11 of the report block and cover 63 bytes, so
                    // at least 74 bytes are needed.
                    int m = 11;
                    // A short report skips only this object's report key; its date and points are
                    // already stored.
                    if (report.length < m + 63) {
                        continue;
                    }
                    // Field order on the wire: start, end, time, distance (4 bytes each), calorie
                    // (2), max and min pace, steps (4 each), step rate (2), three heart rates (1
                    // each), training effect (4), two single bytes, recovery (2) and five 4-byte
                    // durations.
                    int reportStartDtByte = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportEndDtByte = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportTotalTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportTotalDistance = ((report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24));
                    int reportTotalCalorie = (report[m++]&0xFF)+((report[m++]&0xFF)<<8);
                    int reportMaxSpeed = ((report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24));
                    int reportMinSpeed = ((report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24));
                    int reportTotalStep = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportMaxFrequency = (report[m++]&0xFF)+((report[m++]&0xFF)<<8);
                    int reportAveHR = report[m++]&0xFF;
                    int reportMaxHR = report[m++]&0xFF;
                    int reportMinHR = report[m++]&0xFF;
                    int reportTrainingEffect = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportMaxOxygenUptake = report[m++]&0xFF;
                    int reportBodyEnergyCost = report[m++]&0xFF;
                    int reportEstimatedRecoveryTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8);
                    int reportPeakTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportAnaerobicTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportCardioTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportFatReductionTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);
                    int reportWarmUpTime = (report[m++]&0xFF)+((report[m++]&0xFF)<<8)+((report[m++]&0xFF)<<16)+((report[m++]&0xFF)<<24);

                    // Both report times are decoded with the same packed layout as every other
                    // timestamp.
                    reportObject.put(GetActivityData_StartDate, format_time(reportStartDtByte));
                    reportObject.put(GetActivityData_EndDate, format_time(reportEndDtByte));
                    reportObject.put(GetActivityData_TotalTime, reportTotalTime);
                    reportObject.put(GetActivityData_TotalDistance, reportTotalDistance);
                    reportObject.put(GetActivityData_TotalCalorie, reportTotalCalorie);
                    reportObject.put(GetActivityData_MaxPace, reportMaxSpeed);
                    reportObject.put(GetActivityData_MinPace, reportMinSpeed);
                    reportObject.put(GetActivityData_TotalStep, reportTotalStep);
                    reportObject.put(GetActivityData_MaxStepFrequency, reportMaxFrequency);
                    reportObject.put(GetActivityData_AveHeartRate, reportAveHR);
                    reportObject.put(GetActivityData_MaxHeartRate, reportMaxHR);
                    reportObject.put(GetActivityData_MinHeartRate, reportMinHR);
                    reportObject.put(GetActivityData_TrainingEffect, reportTrainingEffect);
                    reportObject.put(GetActivityData_MaxOxygenUptake, reportMaxOxygenUptake);
                    reportObject.put(GetActivityData_BodyEnergyCost, reportBodyEnergyCost);
                    reportObject.put(GetActivityData_EstimatedRecoveryTime, reportEstimatedRecoveryTime);
                    reportObject.put(GetActivityData_PeakTime, reportPeakTime);
                    reportObject.put(GetActivityData_AnaerobicTime, reportAnaerobicTime);
                    reportObject.put(GetActivityData_CardioTime, reportCardioTime);
                    reportObject.put(GetActivityData_FatReductionTime, reportFatReductionTime);
                    reportObject.put(GetActivityData_WarmUpTime, reportWarmUpTime);

                    actJson.put(GetActivityData_Report, reportObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //*******************************************************************************************
    // util
    //*******************************************************************************************

    private String format_time(int t) {
        // Reverses the packing used by notifyMessage: year offset from bit 26, month 4 bits, day
        // 5, hour 5, minute 6, second 6.
        int year = (t>>26)+2000;
        // Month uses only four bits, so values 0–15 are possible and none is range-checked.
        int month = (t>>22)&0xF;
        String tmpMonth = ""+month;
        if (month > 9) {
        } else {
            tmpMonth = "0"+tmpMonth;
        }
        // Each part below 10 gets a leading zero, so a day of 5 becomes "05".
        int day = (t>>17)&0x1F;
        String tmpDay = ""+day;
        if (day > 9) {
        } else {
            tmpDay = "0"+tmpDay;
        }
        int hour = (t>>12)&0x1F;
        String tmpHour = ""+hour;
        if (hour > 9){
        } else {
            tmpHour = "0"+tmpHour;
        }
        int min = (t>>6)&0x3F;
        String tmpMin = ""+min;
        if (min > 9) {
        } else {
            tmpMin = "0"+tmpMin;
        }
        // Seconds take six bits, so any value up to 63 is printed as given.
        int sec = (t)&0x3F;
        String tmpSec = ""+sec;
        if (sec > 9) {
        } else {
            tmpSec = "0"+tmpSec;
        }

        // The result has the shape year-MM-dd HH:mm:ss, for example "…-03-05 14:30:15" for month
        // 3, day 5, 14:30:15.
        String ymdhmsTimeString = "" + year + "-" + tmpMonth + "-" + tmpDay
                + " " + tmpHour + ":" + tmpMin + ":" + tmpSec;

        return ymdhmsTimeString;
    }

    /**
     * Returns the next byte as 0–255 and removes it, or 0 when the queue is empty, so the parsers
     * read zeros instead of throwing on short data.
     */
    private int readUnsignedByte(Queue<Byte> queue) {
        int ret = 0;
        byte data;

        if (queue.isEmpty() == false) {
            data = queue.element();
            queue.remove();
            ret = (data & 0xFF);
        }

        return ret;
    }

    /**
     * Returns the head of the queue, or an empty array when there is none.
     */
    private byte[] pollPacket(Queue<byte[]> queue) {
        byte[] data;

        if (queue.isEmpty() == false) {
            data = queue.poll();
        } else {
            data = new byte[0];
        }

        return data;
    }

    /**
     * Returns a new array of both inputs' combined length with the first input's bytes before the
     * second's; neither input is changed, and a null input throws NullPointerException.
     */
    public byte[] mergeByteArray(byte[] byteArr1, byte[] byteArr2){
        int byteArr1Length = byteArr1.length;
        int byteArr2Length = byteArr2.length;
        int byteSunLength = byteArr1Length + byteArr2Length;
        //声明拼接后的数组
        byte[] byteSunArr = new byte[byteSunLength];
        //通过Native调用进行数组拼接
        System.arraycopy(byteArr1,0,byteSunArr,0,byteArr1Length);
        System.arraycopy(byteArr2,0,byteSunArr,byteArr1Length,byteArr2Length);
        return byteSunArr;
    }

    //*******************************************************************************************
    // setAlarmClockList  info Class
    //*******************************************************************************************

    public static class AlarmClockInfo {
        /**
         * Sent as bit 7 of the week byte.
         */
        public boolean isOpen;
        /**
         * Index i sets bit i of the week byte; the 0x64 reply reads the same seven bits back in
         * index order.
         */
        public boolean[] week = new boolean[7];
        /**
         * Minutes since midnight, split into hour and minute when packed, so 450 means 07:30.
         */
        public int ts = 0;
    }
}
