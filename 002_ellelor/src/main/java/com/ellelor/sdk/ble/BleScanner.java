/*
 * Runs one Bluetooth LE scan at a time for the whole app and reports each newly seen named device
 * to the registered BleScanCallbacks. A start call clears the per-scan device map, posts a
 * 10-second timeout on a main-looper handler and starts the adapter scan with leScanCallback.
 * Either stopLeScan or the timeout then stops the adapter, notifies the callbacks and empties the
 * callback set. Each found device is tagged with a device type by matching its advertised service
 * UUIDs and its name against the filters added with addDeviceFilter, and its address is passed on
 * without colons.
 */
package com.ellelor.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.ellelor.communication.base.ble.ScanRecord;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.callback.BleScanCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类描述： <br/>
 * ble扫描管理类
 */

public class BleScanner {

    /**
     * The holder's static field is created when getInstance first touches it, and class
     * initialization runs that creation once.
     */
    private abstract static class SingletonHolder {
        private static final BleScanner INSTANCE = new BleScanner();
    }

    /**
     * 获取ble扫描管理实例
     */
    public static BleScanner getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Read and written only inside the synchronized start and stop methods; while it is true,
     * further start calls do nothing.
     */
    private boolean scanning;
    /**
     * Callbacks are cleared when a scan finishes or times out, so a callback registered for one
     * scan is not notified again in later scans.
     */
    private final Set callbacks = new HashSet();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Maps each address to its device name for the current scan, so leScanCallback reports each
     * address only once per scan; every scan start clears it.
     */
    private final Map scannedDevices = new ConcurrentHashMap();
    /**
     * Keyed by device type, so adding a filter with an existing type replaces the earlier one.
     */
    private final Map<String, ScanLeDevice> deviceFilters = new ConcurrentHashMap<>();

    /**
     * 增加设备uuid过滤，只限于能够返回广播包
     */
    public void addDeviceFilter(String deviceType, String nameFilter,String[] uuid) {
        deviceFilters.put(deviceType, new ScanLeDevice(deviceType, nameFilter, uuid));
    }

    /**
     * 通知扫描发现新的设备
     */
    private void notifyDeviceFound(String mac, String deviceType, int rssi, byte[] scanRecord) {
        for (Object callback : callbacks) {
            ((BleScanCallback) callback).onLeScan(mac, deviceType, rssi, scanRecord);
        }
    }

    private void notifyScanFinished() {
        for (Object callback : callbacks) {
            ((BleScanCallback) callback).onScanFinished();
        }
    }

    private void notifyScanTimeout() {
        for (Object callback : callbacks) {
            ((BleScanCallback) callback).onScanTimeout();
        }
    }

    /**
     * 扫描10 秒后超时停止
     */
    private synchronized void stopScanOnTimeout() {
        scanning = false;
        BleManager.getInstance().getBluetoothAdapter().stopLeScan(leScanCallback);
        notifyScanTimeout();
        callbacks.clear();
    }

    /**
     * 开始扫描，扫描10秒后停止扫描
     */
    public synchronized void startLeScan(BleScanCallback callback) {
        // A start call made while a scan is running is ignored entirely, including its callback,
        // which is then not registered.
        if (!scanning) {
            scannedDevices.clear();
            // The timeout runs on the main thread after 10000 ms unless stopLeScan removes it
            // first.
            handler.postDelayed(this::stopScanOnTimeout, 10 * 1000);
            scanning = true;
            this.addBleScanCallback(callback);
            BleManager.getInstance().getBluetoothAdapter().startLeScan(leScanCallback);
        }
    }

    /**
     * 开始扫描，扫描10秒后停止扫描
     */
    public synchronized void startLeScan(UUID[] uuid,BleScanCallback callback) {
        if (!scanning) {
            scannedDevices.clear();
            handler.postDelayed(this::stopScanOnTimeout, 10 * 1000);
            scanning = true;
            this.addBleScanCallback(callback);
            BleManager.getInstance().getBluetoothAdapter().startLeScan(uuid,leScanCallback);
        }
    }

    public synchronized void stopLeScan() {
        if (scanning) {
            scanning = false;
            // Removes the pending timeout so that stopScanOnTimeout cannot fire later and report a
            // timeout for a scan that already finished.
            handler.removeCallbacksAndMessages(null);
            BleManager.getInstance().getBluetoothAdapter().stopLeScan(leScanCallback);
            notifyScanFinished();
            callbacks.clear();
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
        // Devices with no name are skipped, and an address already in scannedDevices is not
        // reported again in the same scan.
        if (scannedDevices.get(device.getAddress()) == null && device.getName() != null) {
            Log.i("mLeScanCallback", device.getAddress() + " - " + device.getName() + " " + rssi);
            scannedDevices.put(device.getAddress(), device.getName());
            String deviceType = parseDevice(device, scanRecord);
            notifyDeviceFound(addressToMac(device.getAddress()), deviceType, rssi, scanRecord);
        }
    };

    /**
     *  增加扫描回调
     */
    public void addBleScanCallback(BleScanCallback ldsc) {
        callbacks.add(ldsc);
    }

    /**
     * For example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; null or empty input gives "".
     */
    public String addressToMac(String address) {
        if (address == null || TextUtils.isEmpty(address))
            return "";
        return address.replace(":", "");
    }

    /**
     * Returns the type of the first filter, in the map's iteration order rather than insertion
     * order, for which one of its UUID strings occurs as a substring of the space-joined
     * advertised service UUIDs and the device name contains its name filter. Otherwise it returns
     * "". Matching is case-sensitive against the lowercase form that UUID.toString produces. A
     * record with no service UUIDs gives "". leScanCallback only calls this for devices that have
     * a name, which the name check needs.
     */
    public String parseDevice(BluetoothDevice device, byte[] scanRecord) {
        String type = "";

        ScanRecord mScanRecord = ScanRecord.parseFromBytes(scanRecord);
        mScanRecord.getManufacturerSpecificData();

        if (mScanRecord.getServiceUuids() != null && mScanRecord.getServiceUuids().size() > 0) {
            StringBuilder uuidString = new StringBuilder();
            for (ParcelUuid mUUID : mScanRecord.getServiceUuids()) {
                uuidString.append(" ").append(mUUID.toString());
            }

            for (Map.Entry<String, ScanLeDevice> entry : deviceFilters.entrySet()) {
                ScanLeDevice device1 = entry.getValue();
                String[] uuids = device1.getUuid();
                for (String uuid : uuids) {
                    if (uuidString.toString().contains(uuid)) {
                        if (device.getName().contains(device1.getNameFilter())) {
                            return device1.getDeviceType();
                        }
                    }
                }
            }
        }
        return type;
    }
}
