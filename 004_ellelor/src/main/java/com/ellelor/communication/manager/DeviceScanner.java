/*
 * Drives scanning and connection for three device types through the shared BleManager and turns
 * its callbacks into DeviceEventListener events. startScan picks a service UUID list from a type
 * string and hands it to BleManager with scanCallback. Each scan result is parsed for manufacturer
 * data, tagged with a bound flag and, for KD-5811BT, a color, then forwarded. connect2 uses
 * connectCallback, which forwards connection events and, on disconnect, first removes the device
 * from DeviceController. init must run before scanning or connecting, since both callbacks and
 * connect2 read the listener and context it stores.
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
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.util.HashMap;
import java.util.Map;

public class DeviceScanner {

    private final String tag = DeviceScanner.class.getSimpleName();

    private static DeviceScanner instance = null;

    private DeviceEventListener listener;

    private Context context;

    /**
     * Lazily creates the one shared instance; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static DeviceScanner getInstance() {
        if (instance == null) {
            synchronized (DeviceScanner.class) {
                if (instance == null) {
                    instance = new DeviceScanner();
                }
            }
        }
        return instance;
    }


    /**
     * Stores the listener that every callback forwards to and the context that connect2 passes on;
     * calling it again replaces both for later events.
     */
    public void init(Application application, DeviceEventListener listener2) {
        this.listener = listener2;
        this.context = application;
    }
    /**
     * The type must equal one of the case labels exactly, since a string switch uses equals. Any
     * other value leaves uuids null and returns without scanning or calling back, and a null type
     * throws NullPointerException.
     */
    public void startScan(String type){
        String[] uuids = null;
        switch (type){
            case "AM6":
                uuids = Am6Controller.ServiceUUID;
                break;
            case "BG5A":
                uuids = Bg5aController.ServiceUUID;
                break;
            case "KD-5811BT":
                uuids = Kd5811BtController.ServiceUUID;
                break;
            default:
                break;
        }
        if (uuids != null)
            BleManager.getInstance().scan(uuids,scanCallback);
    }
    public void stopScan2(){
        BleManager.getInstance().stopScan();
    }

    /**
     * The outcome arrives later through connectCallback, not as a return value.
     */
    public void connect2(String mac,String serviceUUID){
        BleManager.getInstance().connect(context,mac,serviceUUID,connectCallback);
    }

    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(String address, String type, int rssi, byte[] packet) {
            ScanRecord scanRecord;
            scanRecord = ScanRecord.parseFromBytes(packet);
            SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
            Map<String,Object> map = new HashMap<>();
            addDeviceColor(address,type, manufacturerData,map);

            // An entry under id 1 sets isBound to true. The branches differ only in that value, so
            // the listener always gets the map, and DeviceColor is in it only when addDeviceColor
            // put it there.
            if (manufacturerData.get(1) != null) {
                //绑定过
                map.put("isBound",true);
                listener.onDeviceScanned(address,type,rssi,map);
            } else {
                // 没绑定过
                map.put("isBound",false);
                listener.onDeviceScanned(address,type,rssi,map);
            }
        }

        @Override
        public void onScanFinished() {
            listener.onScanFinished();
        }

        @Override
        public void onScanTimeout() {
            listener.onScanTimeout();
        }
    };


    private final BleConnectCallback connectCallback = new BleConnectCallback() {
        @Override
        public void onGattConnectSuccess(String mac, String type) {
            listener.onGattConnected(mac, type);
        }

        @Override
        public void onConnectSuccess(String mac, String type) {
            listener.onConnectSuccess(mac,type);
            StatisticalManager.getInstance().statisticalPoint(1,null,type,mac);
        }

        @Override
        public void onConnectFail(String address,String type) {
            listener.onConnectFail(address, type);
        }

        @Override
        public void onDisConnected(String mac, String type) {
            // The device is removed from DeviceController before the listener hears of the
            // disconnect.
            DeviceController.getInstance().removeDevice(mac,type);
            listener.onDisconnected(mac,type);
        }

        @Override
        public void onAuthFailed(String mac, String type) {
            listener.onAuthFailed(mac,type);
        }
    };

    /**
     * Adds DeviceColor only for types containing KD-5811BT that have at least one manufacturer
     * entry; each entry overwrites the key, so the last entry decides.
     */
    private void addDeviceColor(String address, String type,SparseArray<byte[]> manufacturerData, Map<String, Object> deviceInfo
    ) {
        if (type.contains("KD-5811BT")) {
            for (int i = 0; i < manufacturerData.size(); i++) {
                byte[] manufactureData = manufacturerData.valueAt(i);
                Log.d(tag,"mac:"+address+", 广播里的manufactureData:"+ByteBufferUtil.Bytes2HexString(manufactureData)+", len:"+manufactureData.length);
                if (manufactureData.length == 10) {
                    // The shift is on a signed byte: 0x1A gives 26 >> 4 = 1, so DeviceColor 1,
                    // while 0x2A gives 2 and 0x9A gives -7, both stored as 0.
                    int deviceColor = manufactureData[0] >> 4;
                    Log.d(tag, "manufactureData deviceColor:" + deviceColor);
                    if (deviceColor == 1) {
                        deviceInfo.put("DeviceColor", 1);
                    } else {
                        deviceInfo.put("DeviceColor", 0);
                    }
                } else {
                    deviceInfo.put("DeviceColor", 0);
                }
            }
        }
    }
}
