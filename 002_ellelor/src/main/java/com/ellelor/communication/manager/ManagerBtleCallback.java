/*
 * Receives the low-level BLE events for the device the manager is currently handling and writes
 * what it learns into the shared iHealthDevicesManager passed in. Service discovery comes first:
 * it picks the UUID set, rebuilds currentDevice, settles the device type and stores per-mac type
 * and UUID tables. Later characteristic reads fill the device-information fields of currentDevice
 * one at a time, each followed by updateDeviceInfo. Connection changes become numeric codes for
 * the manager's connectionListener, with failure and retry counts and error reports sent to
 * SemaTextReporter. All state lives in the manager, so reads and onServicesObtain rely on
 * onServicesDiscovered having already set uuidConfig and currentDevice.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.cloud.tools.SemaTextReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no state of its own; every field it reads or writes belongs to outer, which keys most
 * tables by the mac with colons stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
 */
class ManagerBtleCallback implements BtleCallback {
    final iHealthDevicesManager outer;

    ManagerBtleCallback(iHealthDevicesManager manager) {
        this.outer = manager;
    }

    // On Android 4.3/4.4 a failed connection marks the phone as special once
    private void checkSpecialPhone(String mac) {
        // Does nothing unless the manager already holds a specialPhones entry for this mac. The
        // preferences file is named after the full release string, so "4.4.2" and "4.4.4" use
        // separate files; mode 0 is Context.MODE_PRIVATE.
        if (this.outer.specialPhones.get(mac) != null) {
            String deviceVersion = Build.VERSION.RELEASE;
            if (deviceVersion.startsWith("4.3") || deviceVersion.startsWith("4.4")) {
                Log.v(iHealthDevicesManager.TAG, "特殊的手机设备：Special phone");
                SharedPreferences mPreferences = this.outer.context.getSharedPreferences("SpecialPhone" + deviceVersion, 0);
                // FirstSpecialFlag makes the write happen once per file: after the first mark,
                // later failures leave SpecialPhoneStatus alone. apply() writes the change
                // asynchronously.
                if (!mPreferences.getBoolean("FirstSpecialFlag", false)) {
                    SharedPreferences.Editor mEditor = mPreferences.edit();
                    mEditor.putInt("SpecialPhoneStatus", 1);
                    mEditor.putBoolean("FirstSpecialFlag", true);
                    mEditor.apply();
                }
            }
        }
    }

    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onServicesObtain() {
        // Reads the mac and type back from currentDevice, so it depends on onServicesDiscovered
        // having built that object; if discovery returned early for a missing service, no type was
        // set on the new IDPS.
        this.outer.onServicesReady(this.outer.currentDevice.getDeviceMac(), this.outer.currentDevice.getDeviceType());
    }

    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onServicesDiscovered(BluetoothDevice device, List uuids, int status) {
        String deviceType;
        // uuidConfig is replaced before anything else so that the BLE_SERVICE check below and
        // later onCharacteristicRead matching use this device's UUIDs.
        this.outer.uuidConfig = BleConfig.getUuidString(uuids);
        // The connected broadcast goes out before the service check, so it is sent even when the
        // method later stops for a missing service.
        Intent localIntent = new Intent("com.ellelor.sdk.connected");
        localIntent.putExtra("mac", device.getAddress().replace(":", ""));
        if (this.outer.context != null) {
            this.outer.context.sendBroadcast(localIntent);
        }
        // A fresh IDPS discards the previous device's fields; the characteristic reads that follow
        // fill it again.
        this.outer.currentDevice = new IDPS();
        this.outer.currentDevice.setDeviceName(device.getName());
        this.outer.currentDevice.setDeviceMac(device.getAddress().replace(":", ""));
        String bleService = this.outer.uuidConfig.BLE_SERVICE;
        // Without a main service the mac is handed to refresher and nothing is recorded in
        // deviceTypes or uuidConfigs for it.
        if (bleService == null) {
            Log.e(iHealthDevicesManager.TAG, "Not found service");
            Log.i(iHealthDevicesManager.TAG, "Not found service!!!!!");
            this.outer.refresher.refresh(device.getAddress().replace(":", ""));
            return;
        }
        // A type known from scanning wins; only a device the discovery manager has no record of
        // gets its type worked out from mac, service UUID and advertised name.
        DiscoveryManager.DiscoveredDevice discovered = this.outer.discoveryManager.findDevice(device.getAddress().replace(":", ""));
        if (discovered == null) {
            iHealthDevicesManager manager = this.outer;
            deviceType = manager.resolveDeviceType(manager.currentDevice.getDeviceMac(), bleService, device.getName());
        } else {
            deviceType = discovered.getType().typeName;
        }
        Log.i("debug:", "onServicesDiscovered --- type:" + deviceType);
        this.outer.currentDevice.setDeviceType(deviceType);
        // onConnectionStateChange reads this map to label later events for the mac, so those
        // events carry the type chosen here.
        this.outer.deviceTypes.put(device.getAddress().replace(":", ""), deviceType);
        if (this.outer.serviceUuids != null) {
            this.outer.serviceUuids = null;
        }
        // Clears the manager's UUID cache, then installs this device's listUuid as serviceUuids
        // and files the config under the mac for later lookups.
        this.outer.clearUuidCache();
        this.outer.serviceUuids = this.outer.uuidConfig.listUuid;
        this.outer.uuidConfigs.put(device.getAddress().replace(":", ""), this.outer.uuidConfig);
        // Called here with only name, mac and type filled in; each characteristic read below calls
        // it again after adding one field.
        this.outer.updateDeviceInfo();
    }

    /**
     * Scan results are not acted on in this callback.
     */
    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onScanResult(BluetoothDevice scanDevice, int rssi, String serviceUuid, Map manufactorData) {
    }

    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onScanError(String reason, long latency) {
        // The report is handed to the manager's executor, so the callbacks run there and not on
        // the thread that raised the error.
        this.outer.executor.execute(new ScanErrorNotifier(this, reason, latency));
    }

    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Colons are stripped to match the keys of deviceTypes and disconnectFlags;
        // connectedAddress below keeps the raw address instead.
        String mac = device.getAddress().replace(":", "");
        Log.p(iHealthDevicesManager.TAG, Log.Level.VERBOSE, "BtleCallback onConnectionStateChange", mac, Integer.valueOf(status), Integer.valueOf(newState));
        // newState 4 is checked before status, so it takes this path whatever the status: the
        // listener gets code 4, the retry counter rises and the error text is "4 " plus status,
        // e.g. "4 8".
        if (newState == 4) {
            String type = this.outer.deviceTypes.get(mac);
            this.outer.connectionListener.onConnectionStateChange(mac, type, 4, status, null);
            SemaTextReporter.getInstance().increaseRetryTimes(mac, type);
            SemaTextReporter.getInstance().reportError(mac, type, "4 " + status, "reconnect", "ble");
        } else if (status == 0 && newState == 2) {
            this.outer.connectedAddress = device.getAddress();
        } else if (status == 0 && newState == 0) {
            String type2 = this.outer.deviceTypes.get(mac);
            // A flagged mac returns right after the broadcast, so it skips checkSpecialPhone and
            // the failure count; setPackage limits the intent to this app.
            if (this.outer.disconnectFlags.get(mac) != null) {
                this.outer.connectionListener.onConnectionStateChange(mac, type2, 2, status, null);
                Intent mIntent = new Intent();
                mIntent.setAction("ihealth_disconnect");
                mIntent.putExtra("mac", mac);
                mIntent.putExtra("type", type2);
                mIntent.setPackage(this.outer.context.getPackageName());
                this.outer.context.sendBroadcast(mIntent);
                return;
            }
            // Only unflagged cases can mark the phone special, and then only with a specialPhones
            // entry for the mac.
            checkSpecialPhone(mac);
            this.outer.connectionListener.onConnectionStateChange(mac, type2, 3, status, null);
            SemaTextReporter.getInstance().increaseFailedTimes(mac, type2);
            // The error text joins code, status and newState, so status 0 and newState 0 give "3 0
            // 0".
            SemaTextReporter.getInstance().reportError(mac, type2, "3 " + status + " " + newState, "ble disconnect", "ble");
        } else {
            String type3 = this.outer.deviceTypes.get(mac);
            if (this.outer.disconnectFlags.get(mac) != null) {
                this.outer.connectionListener.onConnectionStateChange(mac, type3, 2, status, null);
                Intent mIntent2 = new Intent();
                mIntent2.setAction("ihealth_disconnect");
                mIntent2.putExtra("mac", mac);
                mIntent2.putExtra("type", type3);
                mIntent2.setPackage(this.outer.context.getPackageName());
                this.outer.context.sendBroadcast(mIntent2);
                return;
            }
            checkSpecialPhone(mac);
            this.outer.connectionListener.onConnectionStateChange(mac, type3, 3, status, null);
            SemaTextReporter.getInstance().increaseFailedTimes(mac, type3);
            SemaTextReporter.getInstance().reportError(mac, type3, "3 " + status + " " + newState, "ble fail special", "ble");
        }
    }

    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onCharacteristicChanged(BluetoothDevice device, byte[] valueActual) {
    }

    @Override // com.ellelor.communication.base.ble.BtleCallback
    public void onCharacteristicRead(byte[] characteristicReadValue, UUID charUuid, int status) {
        // Dispatch compares this string with the fields of the uuidConfig set in
        // onServicesDiscovered; a UUID matching none of them only logs.
        String uuidString = charUuid.toString();
        Log.i(iHealthDevicesManager.TAG, "uuidString: " + uuidString);
        if (uuidString.equals(this.outer.uuidConfig.PROTOCOL_STRING)) {
            // text ends at the first zero byte
            int textLength = 0;
            // Counts bytes up to the first zero or the array end, e.g. {65, 66, 0, 67} gives 2 and
            // only the first two bytes are decoded; an array with no zero is used whole.
            for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                textLength++;
            }
            try {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run.
                this.outer.currentDevice.setProtoclString(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_NAME)) {
            int textLength = 0;
            for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                textLength++;
            }
            try {
                this.outer.currentDevice.setAccessoryName(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_FIRMWARE_VERSION)) {
            // Index 0 is read before any length check, so the value must hold at least one byte.
            byte first = characteristicReadValue[0];
            // three printable characters form a version like "1.0.2"
            if (first > 30 && characteristicReadValue.length == 3) {
                try {
                    // Each of the three bytes is printed with %c as the character of that code,
                    // joined by dots; a first byte of 30 or less, or any other length, takes the
                    // zero-terminated text path instead.
                    String version = String.format("%c.%c.%c", Byte.valueOf(first), Byte.valueOf(characteristicReadValue[1]), Byte.valueOf(characteristicReadValue[2]));
                    this.outer.currentDevice.setAccessoryFirmwareVersion(version);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int textLength = 0;
                for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                    textLength++;
                }
                try {
                    this.outer.currentDevice.setAccessoryFirmwareVersion(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_HARDWARE_VERSION)) {
            // Same three-byte rule as the firmware version, plus two fixed byte patterns that
            // start with zero.
            byte first = characteristicReadValue[0];
            if (first > 30 && characteristicReadValue.length == 3) {
                try {
                    String version = String.format("%c.%c.%c", Byte.valueOf(first), Byte.valueOf(characteristicReadValue[1]), Byte.valueOf(characteristicReadValue[2]));
                    this.outer.currentDevice.setAccessoryHardwareVersion(version);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (first == 0 && characteristicReadValue[1] == 53 && characteristicReadValue[2] == 48) {
                this.outer.currentDevice.setAccessoryHardwareVersion("5.0.3");
            } else if (first == 0 && characteristicReadValue[1] == 49 && characteristicReadValue[2] == 48) {
                this.outer.currentDevice.setAccessoryHardwareVersion("5.0.1");
            } else {
                int textLength = 0;
                for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                    textLength++;
                }
                try {
                    this.outer.currentDevice.setAccessoryHardwareVersion(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_BLE_FIRMWARE_VERSION)) {
            // Same rules as the firmware version, stored as the BLE firmware version.
            byte first = characteristicReadValue[0];
            if (first > 30 && characteristicReadValue.length == 3) {
                try {
                    String version = String.format("%c.%c.%c", Byte.valueOf(first), Byte.valueOf(characteristicReadValue[1]), Byte.valueOf(characteristicReadValue[2]));
                    this.outer.currentDevice.setAccessoryBleFirmwareVersion(version);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int textLength = 0;
                for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                    textLength++;
                }
                try {
                    this.outer.currentDevice.setAccessoryBleFirmwareVersion(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_MANUFA)) {
            int textLength = 0;
            for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                textLength++;
            }
            // The StandardCharsets overload throws no checked exception, so no try block is needed
            // here.
            this.outer.currentDevice.setAccessoryManufaturer(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), StandardCharsets.UTF_8));
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_MODEL)) {
            int textLength = 0;
            for (int i = 0; i < characteristicReadValue.length && characteristicReadValue[i] != 0; i++) {
                textLength++;
            }
            this.outer.currentDevice.setAccessoryModelNumber(new String(ByteBufferUtil.bufferCut(characteristicReadValue, 0, textLength), StandardCharsets.UTF_8));
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_SERIAL)) {
            // The whole array is hex-encoded first only to test its length; past 12 characters the
            // manager's bytesToHexString is called with 0 and 12 instead, and shorter encodings
            // are kept as they are.
            if (ByteBufferUtil.Bytes2HexString(characteristicReadValue).length() > 12) {
                this.outer.currentDevice.setAccessorySerialNumber(this.outer.bytesToHexString(characteristicReadValue, 0, 12));
            } else {
                this.outer.currentDevice.setAccessorySerialNumber(ByteBufferUtil.Bytes2HexString(characteristicReadValue));
            }
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_SYSTEM_ID)) {
            // System ID and certification are kept as hex rather than decoded as text, with no
            // 12-character limit.
            this.outer.currentDevice.setSystemId(ByteBufferUtil.Bytes2HexString(characteristicReadValue));
            this.outer.updateDeviceInfo();
        } else if (uuidString.equals(this.outer.uuidConfig.ACCESSORY_REGULATORY_CERTIFICATION)) {
            this.outer.currentDevice.setRegulatoryCertification(ByteBufferUtil.Bytes2HexString(characteristicReadValue));
            this.outer.updateDeviceInfo();
        } else {
            // Reads for any other UUID change nothing and do not call updateDeviceInfo.
            Log.v(iHealthDevicesManager.TAG, "Invalidate characteristic UUID");
        }
    }
}
