/*
 * A process-wide singleton that scans through BleScanner and manages connected devices by mac.
 * init must run first to obtain the adapter. connect creates a BleDevice and stores it under its
 * mac, replacing and closing any older one. disconnect and removeBleDevice look devices up by the
 * same key. BleDevice calls removeBleDevice itself when its first connect fails.
 */
package com.ellelor.sdk.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.ble.callback.BleScanCallback;
import com.ellelor.sdk.utils.BluetoothUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙管理类：扫描交给BleScanner，连接的设备按Mac（不带冒号）保存为BleDevice
 */
public class BleManager {

    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * Null until init runs.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keys are the colon-less macs given to connect. A concurrent map is used because BleDevice
     * removes entries from its GATT callback.
     */
    private final Map<String, BleDevice> mBleDeviceMap = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return BleManagerHolder.manager;
    }

    /**
     * Holder idiom: the instance is created on first getInstance, and JVM class loading makes that
     * creation thread-safe.
     */
    private static class BleManagerHolder {
        private static final BleManager manager = new BleManager();
    }

    /**
     * Must run before scan or connect, which both use the adapter taken here.
     */
    public void init(Application application) {
        BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * 扫描广播了其中一个服务UUID的设备
     */
    public void scan(String[] serviceUuids, BleScanCallback callback) {
        UUID[] uuids = new UUID[serviceUuids.length];
        for (int i = 0; i < serviceUuids.length; i++) {
            // A malformed UUID string makes UUID.fromString throw IllegalArgumentException before
            // any scan starts.
            uuids[i] = UUID.fromString(serviceUuids[i]);
        }
        BleScanner.getInstance().startLeScan(uuids, callback);
    }

    public void stopScan() {
        BleScanner.getInstance().stopLeScan();
    }

    /**
     * 连接设备
     *
     * @param mac        设备Mac地址（不带冒号）
     * @param deviceType 设备类型，用于DeviceController.initUUID和identifyDevice
     * @param callback   连接状态回调
     */
    public void connect(Context context, String mac, String deviceType, BleConnectCallback callback) {
        Log.i(TAG, "connect: " + mac + " " + deviceType);
        // getRemoteDevice throws IllegalArgumentException if the converted address is not a valid
        // Bluetooth address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(BluetoothUtils.macToAddress(mac));
        BleDevice bleDevice = new BleDevice(mac, deviceType, callback);
        // A new connect replaces the device kept for this mac; the old link is released.
        BleDevice oldDevice = mBleDeviceMap.put(mac, bleDevice);
        if (oldDevice != null) {
            oldDevice.close();
        }
        bleDevice.connect(context, device);
    }

    /**
     * The result arrives as BleConnectCallback.onDisConnected.
     */
    public void disconnect(String mac) {
        // An unknown mac is a no-op, and no callback follows.
        BleDevice bleDevice = mBleDeviceMap.get(mac);
        if (bleDevice != null) {
            bleDevice.disconnect();
        }
    }

    /**
     * Releases the device's GATT client. Safe to call several times for one mac.
     */
    public void removeBleDevice(String mac) {
        // Removing the entry before closing it means a repeated call finds nothing and returns.
        BleDevice bleDevice = mBleDeviceMap.remove(mac);
        if (bleDevice != null) {
            bleDevice.close();
        }
    }
}
