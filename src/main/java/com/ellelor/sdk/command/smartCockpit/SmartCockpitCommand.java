/*
 * Runs an authentication handshake with one BLE device, then turns the device's command replies
 * into JSON messages for the caller. identify registers gattCallback on the device and builds the
 * ProtocolWrapper held in mBaseProtocol. Notifications pass from gattCallback into that wrapper,
 * which hands each decoded reply to parseCallback with its command ID. parseCallback answers the
 * 0xFB reply by sending the deciphering request, connects on 0xFD and disconnects on 0xFE. It
 * passes measurement replies to commandCallback as JSON strings, together with the device MAC and
 * an action key. Every reply handler reads bleDevice, which only identify sets, so identify must
 * run before any reply arrives.
 */
package com.ellelor.sdk.command.smartCockpit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ellelor.communication.control.SmartCockpitProfile;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authentication framing is inherited from AuthCommand; this class supplies the device ID and
 * key, and handles command IDs 0x70 to 0x75.
 */
public class SmartCockpitCommand extends AuthCommand implements CommonCommand {

    private static final String logTag = SmartCockpitCommand.class.getSimpleName();
    /**
     * Set only by identify; each reply handler uses it for the MAC and for connect or disconnect.
     */
    private BleDevice bleDevice;
    /**
     * Receives each JSON reply as (MAC, action key, message); set once by the public constructor.
     */
    private CommandCallback commandCallback;

    /**
     * Device Information Service - 0x180A
     */
    public String ModelName;
    /**
     * SerialNumber and the matched fields through AccessoryName are written by
     * gattCallback.onCharacteristicRead as each characteristic value arrives, and stay null until
     * then.
     */
    public String SerialNumber;
    // version:
    // [0] major
    // [1] minor
    // [2] patch
    public String FirmwareVersion;
    public String HardwareVersion;
    public String BLEFirmwareVersion;
    public String Manufacturer;
    public String Protocol;
    public String AccessoryName;
    public String hardwareVersion;
    public String sdkVersion;
    public String firmwareVersion;


    /**
     * return 16-byte device key of product.
     */
    @Override
    public byte[] getDeviceKey() {
        // A new array is built on every call, so a caller that changes the returned bytes does not
        // affect later calls.
        return new byte[] { (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00};
    }

    /**
     * Package type byte of this device.
     */
    @Override
    public byte getDeviceId() {
        // Sent as the first byte of every request frame built here, and also passed to the
        // identify and deciphering builders.
        return (byte) 0xAA;
    }

    private SmartCockpitCommand() {

    }

    /**
     *
     * @param callback
     * Callback the result.
     */
    public SmartCockpitCommand(CommandCallback callback) {
        this.commandCallback = callback;
    }


    /**
     * Step1 of Authentication:
     * @param bleDevice
     */
    public void identify(BleDevice bleDevice) {

        this.bleDevice = bleDevice;

        // Registering before the identify request goes out ensures the reply notification reaches
        // the wrapper.
        bleDevice.addBleGattCallback(gattCallback);

        // The wrapper must exist before execute, and before any notification reaches
        // gattCallback, which dereferences it. A value of 20 is the packet size passed to the
        // wrapper.
        this.mBaseProtocol = new ProtocolWrapper(bleDevice, 20, parseCallback, true);


        // 0xFB is the reply ID that parseCallback answers by calling deciphering, which continues
        // the handshake.
        this.execute(
            identify(getDeviceId()),
            0xFB
        );
    }

    /**
     * Second handshake step, triggered by the 0xFB reply: the inherited builder combines the
     * device data with the device ID and key; 0xFD and 0xFE are the success and failure replies
     * that parseCallback handles.
     */
    public void deciphering(byte[] data) {

        this.execute(
            super.deciphering(data, getDeviceId(), getDeviceKey()),
            0xFD, 0xFE
        );
    }


    // Does not issue a read; the characteristic chain ends here.
    private void requestCharacteristic(String uuid) {
    }

    /**
     * private GATT characteristic callback.
     */
    private final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Raw notification bytes go to the wrapper, which turns them into a command ID and
            // payload for parseCallback.
            mBaseProtocol.unPackageData(data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBaseProtocol.packageDataFinish();
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // UUIDs are matched in lowercase full 128-bit form, which is the form UUID.toString
            // produces.
            String uuidStr = characteristic.getUuid().toString();
            byte[] valueBytes = characteristic.getValue();

            switch (uuidStr) {
                // ModelName
                case "00002a24-0000-1000-8000-00805f9b34fb": {
                    // get ASCII String
                    ModelName = new String(valueBytes, StandardCharsets.UTF_8);
                    Log.i(logTag, "ModelName: " + ModelName);
                    requestCharacteristic("00002a25-0000-1000-8000-00805f9b34fb");
                    break;
                }
                // SerialNumber
                case "00002a25-0000-1000-8000-00805f9b34fb": {
                    // get ASCII String
                    SerialNumber = new String(valueBytes, StandardCharsets.UTF_8);
                    Log.i(logTag, "SerialNumber: " + SerialNumber);
                    requestCharacteristic("00002a26-0000-1000-8000-00805f9b34fb");
                    break;
                }
                // FirmwareVersion
                case "00002a26-0000-1000-8000-00805f9b34fb": {
                    // Each of the first three bytes is printed as a character, so bytes 0x31,
                    // 0x32, 0x33 give "1.2.3"; a value shorter than three bytes throws
                    // ArrayIndexOutOfBoundsException.
                    FirmwareVersion = String.format(
                        "%c.%c.%c",
                        valueBytes[0],
                        valueBytes[1],
                        valueBytes[2]
                    );
                    Log.i(logTag, "FirmwareVersion: " + FirmwareVersion);
                    requestCharacteristic("00002a27-0000-1000-8000-00805f9b34fb");
                    break;
                }
                // HardwareVersion
                case "00002a27-0000-1000-8000-00805f9b34fb": {
                    // Same three-character format and three-byte minimum as FirmwareVersion.
                    HardwareVersion = String.format(
                        "%c.%c.%c",
                        valueBytes[0],
                        valueBytes[1],
                        valueBytes[2]
                    );
                    Log.i(logTag, "HardwareVersion: " + HardwareVersion);
                    requestCharacteristic("00002a28-0000-1000-8000-00805f9b34fb");
                    break;
                }
                // BLEFirmwareVersion
                case "00002a28-0000-1000-8000-00805f9b34fb": {
                    // Same three-character format and three-byte minimum as FirmwareVersion.
                    BLEFirmwareVersion = String.format(
                        "%c.%c.%c",
                        valueBytes[0],
                        valueBytes[1],
                        valueBytes[2]
                    );
                    Log.i(logTag, "BLEFirmwareVersion: " + BLEFirmwareVersion);
                    requestCharacteristic("00002a29-0000-1000-8000-00805f9b34fb");
                    break;
                }
                // Manufacturer
                case "00002a29-0000-1000-8000-00805f9b34fb": {
                    // Manufacturer requests no further characteristic.
                    Manufacturer = new String(valueBytes, StandardCharsets.UTF_8);
                    Log.i(logTag, "Manufacturer: " + Manufacturer);
                    break;
                }
                // Protocol
                case "00002a30-0000-1000-8000-00805f9b34fb": {
                    Protocol = new String(valueBytes, StandardCharsets.UTF_8);
                    Log.i(logTag, "Protocol: " + Protocol);
                    requestCharacteristic("00002a31-0000-1000-8000-00805f9b34fb");
                    break;
                }
                // AccessoryName
                case "00002a31-0000-1000-8000-00805f9b34fb": {
                    AccessoryName = new String(valueBytes, StandardCharsets.UTF_8);
                    break;
                }
            }
        }
    };


    /**
     * callback function
     */
    private final CommandParseCallback parseCallback = (cmdId, data) -> {

        // checkCommandId runs for every reply before dispatch, including IDs that no branch below
        // handles.
        checkCommandId(cmdId);

        // 0xFB, 0xFD and 0xFE belong to the authentication handshake; 0x70 to 0x75 carry
        // measurement and status payloads; any other ID reaches no branch after checkCommandId.
        if (cmdId == 0xFB) {

            SmartCockpitCommand.this.deciphering(data);

        } else if (cmdId == 0xFD) {

            Log.i(logTag, "SmartCockpit auth success");
            // The device is reported connected only after the 0xFD reply, not when the link itself
            // opens.
            bleDevice.onConnected();

        } else if (cmdId == 0xFE) {

            Log.i(logTag, "SmartCockpit auth fail");
            // A failed handshake drops the link; nothing here retries.
            bleDevice.disconnect();

        } else if (cmdId == 0x70) {

            // 设置测量模式 success
            Log.i(logTag, "SmartCockpit set measure mode");

            // The mode is the first payload byte read unsigned (0 to 255), so mode 2 yields
            // {"current_measure_mode":2}; an empty payload throws.
            int currentMeasureMode = data[0] & 0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(
                    SmartCockpitMessageKey.CURRENT_MEASURE_MODE,
                    currentMeasureMode
                );
            } catch (JSONException e) {
                // The exception is only printed, so the message is still sent, with whatever
                // fields were put before the failure.
                e.printStackTrace();
            }
            String message = jsonObject.toString();
            commandCallback.onReceive(
                bleDevice.getDeviceMac(),
                SmartCockpitMessageKey.ACTION_SET_MEASURE_MODE,
                message
            );

        } else if (cmdId == 0x71) {

            // 读取测量模式 success
            Log.i(logTag, "SmartCockpit get measure mode");

            int currentMeasureMode = data[0] & 0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(
                    SmartCockpitMessageKey.CURRENT_MEASURE_MODE,
                    currentMeasureMode
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String message = jsonObject.toString();
            commandCallback.onReceive(
                bleDevice.getDeviceMac(),
                SmartCockpitMessageKey.ACTION_GET_MEASURE_MODE,
                message
            );

        } else if (cmdId == 0x72) {

            Log.i(logTag, "SmartCockpit get device status");

            // The payload holds three unsigned bytes, in the order wearing, electrode pad and
            // battery, and needs at least three bytes.
            int wearingStatus = data[0] & 0xFF;
            int electrodePadStatus = data[1] & 0xFF;
            int deviceBattery = data[2] & 0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(
                    SmartCockpitMessageKey.WEARING_STATUS,
                    wearingStatus
                );
                jsonObject.put(
                    SmartCockpitMessageKey.DEVICE_BATTERY,
                    deviceBattery
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String message = jsonObject.toString();
            commandCallback.onReceive(
                bleDevice.getDeviceMac(),
                SmartCockpitMessageKey.ACTION_GET_DEVICE_STATUS,
                message
            );

        } else if (cmdId == 0x73) {

            Log.i(logTag, "SmartCockpit real-time data");

            this.parseRealTimeData(data);

        } else if (cmdId == 0x74) {

            Log.i(logTag, "SmartCockpit real-time ecg data");

            this.parseRealTimeEcgData(data);

        } else if (cmdId == 0x75) {

            Log.i(logTag, "SmartCockpit get device battery");

            // The battery level is the first payload byte read unsigned.
            int deviceBattery = data[0] & 0xFF;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(
                    SmartCockpitMessageKey.DEVICE_BATTERY,
                    deviceBattery
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String message = jsonObject.toString();
            commandCallback.onReceive(
                bleDevice.getDeviceMac(),
                SmartCockpitMessageKey.ACTION_GET_DEVICE_BATTERY,
                message
            );

        }
    };

    private void parseRealTimeData(byte[] data) {

        // Payload layout: index, heart rate, oxygen, two-byte temperature, two-byte HRV,
        // diastolic, systolic offset, two-byte PPG, then single bytes through ecgHeartRateAvg;
        // fewer than 17 bytes makes the indexing throw.
        int packageIndex = data[0]&0xFF;
        int heartRate = data[1]&0xFF;
        // In a one-byte field, 0xFF means not detected and becomes DEFAULT_NOT_DETECTED (-1).
        heartRate = heartRate == 0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : heartRate;
        int bloodOxygen = data[2]&0xFF;
        bloodOxygen = bloodOxygen == 0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : bloodOxygen;
        int bodyTemperature = (data[3]&0xFF) + (data[4]&0xFF)*256;
        // Two-byte values are little-endian: data[5]=0x2C and data[6]=0x01 give 0x2C + 1*256 =
        // 300.
        int hrv = (data[5]&0xFF) + (data[6]&0xFF)*256;
        // 0xFFFF is the not-detected marker for two-byte fields.
        hrv = hrv == 0xFFFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : hrv;
        int dia = data[7]&0xFF;
        // Systolic arrives as an offset from diastolic: dia 80 with offset 40 gives sys 120. It
        // must be computed from the raw dia before dia is replaced by -1 below.
        int sys = dia + (data[8]&0xFF);
        dia = dia == 0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : dia;
        // When both raw bytes are 0xFF, the sum is 255 + 255 = 0x1FE, which is treated as not
        // detected.
        sys = sys == 0x1FE ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : sys;
        int ppg = (data[9]&0xFF)+(data[10]&0xFF)*256;
        ppg = ppg==0xFFFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : ppg;
        int ecg = data[11]&0xFF;
        ecg = ecg==0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : ecg;
        int breathingRate = data[12]&0xFF;
        breathingRate = breathingRate==0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : breathingRate;
        int pressureIndex = data[13]&0xFF;
        pressureIndex = pressureIndex==0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : pressureIndex;
        int fatigueIndex = data[14]&0xFF;
        fatigueIndex = fatigueIndex==0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : fatigueIndex;
        int bloodVesselElasticity = data[15]&0xFF;
        bloodVesselElasticity = bloodVesselElasticity==0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : bloodVesselElasticity;
        int ecgHeartRateAvg = data[16]&0xFF;
        ecgHeartRateAvg = ecgHeartRateAvg==0xFF ? SmartCockpitMessageKey.DEFAULT_NOT_DETECTED : ecgHeartRateAvg;

        // Every value written is either the decoded number or -1.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(
                SmartCockpitMessageKey.HEART_RATE,
                heartRate
            );
            jsonObject.put(
                SmartCockpitMessageKey.BLOOD_OXYGEN,
                bloodOxygen
            );
            jsonObject.put(
                SmartCockpitMessageKey.HRV,
                hrv
            );
            jsonObject.put(
                SmartCockpitMessageKey.SYS,
                sys
            );
            jsonObject.put(
                SmartCockpitMessageKey.DIA,
                dia
            );
            jsonObject.put(
                SmartCockpitMessageKey.PPG,
                ppg
            );
            jsonObject.put(
                SmartCockpitMessageKey.ECG,
                ecg
            );
            jsonObject.put(
                SmartCockpitMessageKey.ECG_HEART_RATE_AVG,
                ecgHeartRateAvg
            );
            jsonObject.put(
                SmartCockpitMessageKey.BREATHING_RATE,
                breathingRate
            );
            jsonObject.put(
                SmartCockpitMessageKey.PRESSURE_INDEX,
                pressureIndex
            );
            jsonObject.put(
                SmartCockpitMessageKey.FATIGUE_INDEX,
                fatigueIndex
            );
            jsonObject.put(
                SmartCockpitMessageKey.BLOOD_VESSEL_ELASTICITY,
                bloodVesselElasticity
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonObject.toString();
        commandCallback.onReceive(
            bleDevice.getDeviceMac(),
            SmartCockpitMessageKey.ACTION_REAL_TIME_DATA,
            message
        );
    }

    private void parseRealTimeEcgData(byte[] data) {

        // The payload needs at least the two header bytes, index and declared sample count.
        int packageIndex = data[0]&0xFF;
        int ecgDataCount = data[1]&0xFF;
        // The declared count is limited to what the payload holds after the header: a 9-byte
        // payload claiming 10 samples yields (9-2)/2 = 3.
        ecgDataCount = Math.max(0, Math.min(ecgDataCount, (data.length - 2) / 2));
        Log.d(logTag, "--analyzeRealTimeECGData--packageIndex:" + packageIndex + ", ecgCount:" + ecgDataCount);

        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<ecgDataCount; i++){
            // Samples are little-endian byte pairs starting at data[2]. The short cast makes them
            // signed: low 0x10 with high 0xFF gives 65296, stored as -240.
            int rr = data[3+i*2]&0xFF;
            rr = rr*256 + (data[2+i*2]&0xFF);
            jsonArray.put((short) rr);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(
                SmartCockpitMessageKey.PACKAGE_INDEX,
                packageIndex
            );
            jsonObject.put(
                SmartCockpitMessageKey.ECG_DATA_COUNT,
                ecgDataCount
            );
            jsonObject.put(
                SmartCockpitMessageKey.ECG_DATA_ARRAY,
                jsonArray
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String message = jsonObject.toString();
        commandCallback.onReceive(
            bleDevice.getDeviceMac(),
            SmartCockpitMessageKey.ACTION_REAL_TIME_ECG_DATA,
            message
        );
    }



    /**
     * 设置测量模式
     * @param measureMode
     * 测量模式
     */
    public void setMeasureMode(SmartCockpitProfile.MEASURE_MODE measureMode) {
        // Frames are [device ID, command ID, payload]. The mode byte is the enum ordinal, so
        // reordering the MEASURE_MODE constants changes what the device receives. The 0x70 reply
        // reports the mode now set.
        this.execute(
            new byte[] {
                getDeviceId(),
                0x70,
                (byte) measureMode.ordinal()
            },
            0x70
        );
    }


    /**
     * 查询测量模式
     */
    public void getMeasureMode() {
        // No payload; the 0x71 reply carries the current mode in its first byte.
        this.execute(
            new byte[] {
                getDeviceId(),
                0x71
            },
            0x71
        );
    }


    /**
     * 查询设备状态
     */
    public void getDeviceStatus() {
        // No payload; the 0x72 reply carries the wearing, electrode pad and battery bytes.
        this.execute(
            new byte[] {
                getDeviceId(),
                0x72
            },
            0x72
        );
    }


    /**
     * 查询设备电量
     */
    public void getDeviceBattery () {
        // No payload; the 0x75 reply carries only the battery byte.
        this.execute(
            new byte[] {
                getDeviceId(),
                0x75
            },
            0x75
        );
    }


    /**
     * 合并数组
     * @param firstArray 第一个数组
     * @param secondArray 第二个数组
     * @return 返回合并后合成的新数组
     */
    public byte[] mergeByteArray(byte[] firstArray, byte[] secondArray){
        // Neither input is changed: for example [1,2] and [3] give a new array [1,2,3], and a null
        // argument throws NullPointerException.
        byte[] bytes = new byte[firstArray.length + secondArray.length];
        System.arraycopy(firstArray,0,bytes,0,firstArray.length);
        System.arraycopy(secondArray,0,bytes,firstArray.length,secondArray.length);
        return bytes;
    }

}
