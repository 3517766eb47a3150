/*
 * Wraps the BleManager singleton so callers can scan for and connect to a fixed set of device
 * types and get every event through one BleDeviceCallback. init must run before results arrive,
 * because both inner callbacks call mBleDeviceCallback without a null check and connectDevice
 * passes the stored context. Scan results become a map holding isBound and, for two device types,
 * DeviceColor. A disconnect first drops the device from DeviceController, and a successful connect
 * also records a statistics point.
 */
package com.ellelor.communication.manager;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.ellelor.communication.base.ble.ScanRecord;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.ble.callback.BleScanCallback;
import com.ellelor.sdk.controller.DeviceController;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;
import com.ellelor.sdk.controller.bp300cv.Bp300CvController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;
import com.ellelor.sdk.controller.smartCockpit.SmartCockpitController;

import java.util.HashMap;
import java.util.Map;

public class BleDeviceManager {

    private final String TAG = BleDeviceManager.class.getSimpleName();
    private static BleDeviceManager mInstance = null;
    private BleDeviceCallback mBleDeviceCallback;
    private Context context;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance.
     */
    public static BleDeviceManager getInstance() {
        if (mInstance == null) {
            synchronized (BleDeviceManager.class) {
                if (mInstance == null) {
                    mInstance = new BleDeviceManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * A later call replaces both the callback and the context; the application is kept as the
     * context handed to BleManager.connect.
     */
    public void init(Application application, BleDeviceCallback bleDeviceCallback) {
        mBleDeviceCallback = bleDeviceCallback;
        context = application;
    }

    /**
     * Only the seven listed type names start a scan; any other string leaves uuid null and the call
     * does nothing, with no callback fired. A null deviceType throws in the string switch.
     */
    public void startScanDevice(String deviceType) {
        String[] uuid = null;
        switch (deviceType) {
            case "AM6":
                uuid = Am6Controller.ServiceUUID;
                break;
            case "BG5A":
                uuid = Bg5aController.ServiceUUID;
                break;
            case "KD-5811BT":
                uuid = Kd5811BtController.ServiceUUID;
                break;
            case "BP-300CV":
                uuid =Bp300CvController.ServiceUUID;
                break;
            case "BP-300CL":
                uuid =Bp300ClController.ServiceUUID;
                break;
            case "KN-550LT":
                uuid =Kn550LtController.ServiceUUID;
                break;
            case "SmartCockpit":
                uuid =SmartCockpitController.ServiceUUID;
                break;
            default:
                break;
        }
        if (uuid != null) {
            // The same mBleScanCallback serves every scan, so results for any device type reach
            // the single registered BleDeviceCallback.
            BleManager.getInstance().scan(uuid, mBleScanCallback);
        }
    }

    public void stopScanDevice() {
        BleManager.getInstance().stopScan();
    }

    /**
     * The outcome is not returned but arrives later through mBleConnectCallback.
     */
    public void connectDevice(String mac, String type) {
        BleManager.getInstance().connect(context, mac, type, mBleConnectCallback);
    }

    private final BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(String mac, String type, int rssi, byte[] scanRecord) {
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            SparseArray<byte[]> manufactureData = record.getManufacturerSpecificData();
            Map<String, Object> manufactureDataMap = new HashMap<>();
            // The color check runs first so that DeviceColor lands in the same map that is
            // forwarded below.
            checkDeviceColor(mac, type, manufactureData, manufactureDataMap);
            // A manufacturer block under key 1 marks the device as bound: blocks under keys 1 and
            // 2 give isBound true, a lone block under key 2 gives false.
            if (manufactureData.get(1) != null) {
                manufactureDataMap.put("isBound", true);
                mBleDeviceCallback.onLeScan(mac, type, rssi, manufactureDataMap);
            } else {
                manufactureDataMap.put("isBound", false);
                mBleDeviceCallback.onLeScan(mac, type, rssi, manufactureDataMap);
            }
        }

        @Override
        public void onScanFinished() {
            mBleDeviceCallback.onScanFinished();
        }

        @Override
        public void onScanTimeout() {
            mBleDeviceCallback.onScanTimeout();
        }
    };

    private final BleConnectCallback mBleConnectCallback = new BleConnectCallback() {
        @Override
        public void onGattConnectSuccess(String mac, String type) {
            mBleDeviceCallback.onGattConnectSuccess(mac, type);
        }

        @Override
        public void onConnectSuccess(String mac, String type) {
            mBleDeviceCallback.onConnectSuccess(mac, type);
            StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
        }

        @Override
        public void onConnectFail(String mac, String type) {
            mBleDeviceCallback.onConnectFail(mac, type);
        }

        @Override
        public void onDisConnected(String mac, String type) {
            // Removal comes before the client is told, so DeviceController no longer holds the
            // device when onDisConnected runs.
            DeviceController.getInstance().removeDevice(mac, type);
            mBleDeviceCallback.onDisConnected(mac, type);
        }

        @Override
        public void onAuthFailed(String mac, String type) {
            mBleDeviceCallback.onAuthFailed(mac, type);
        }
    };

    /**
     * Only type names containing KD-5811BT or KN-550LT get DeviceColor, written once per
     * manufacturer block, so with several blocks the last one decides and with none the key is
     * never set. A 10-byte block yields 1 when the high nibble of its first byte is 1; any other
     * block yields 0.
     */
    private void checkDeviceColor(String mac, String type, SparseArray<byte[]> manufactureData,
                                  Map<String, Object> manufactorData) {
        if (type.contains("KD-5811BT") || type.contains("KN-550LT")) {
            for (int i = 0; i < manufactureData.size(); i++) {
                byte[] manufactureData2 = manufactureData.valueAt(i);
                Log.d(TAG, "mac:" + mac + ", 广播里的manufactureData:" + ByteBufferUtil.Bytes2HexString(
                        manufactureData2) + ", len:" + manufactureData2.length);
                if (manufactureData2.length == 10) {
                    // The shift works on the sign-extended byte: 0x1A gives 1 and becomes color 1,
                    // while 0x9A (-102) gives -7 and becomes color 0.
                    int deviceColor = manufactureData2[0] >> 4; //获取color
                    Log.d(TAG, "manufactureData deviceColor:" + deviceColor);
                    if (deviceColor == 1) {
                        manufactorData.put("DeviceColor", 1);
                    } else {
                        manufactorData.put("DeviceColor", 0);
                    }
                } else {
                    manufactorData.put("DeviceColor", 0);
                }
            }
        }
    }

}
