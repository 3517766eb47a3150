/*
 * Runs one Bluetooth LE scan at a time through the adapter's startLeScan and passes each result to
 * every registered BleScanCallback. Each start clears the per-scan address cache and posts a
 * 10-second timeout on the main thread. scanLeTimeout ends the scan with onScanTimeout, while
 * stopLeScan cancels that timeout and reports onScanFinished; both then drop all callbacks.
 * parseDevice tags each found device with a type by matching its service UUIDs and name against
 * filters added through addDeviceFilter.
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

public class BleScanner {

    /**
     * Callbacks are added on each successful start and dropped once that scan finishes or times
     * out, so every registered callback hears the events of the current scan.
     */
    private final Set<BleScanCallback> mBleScanCallbacks = new HashSet<>();
    private static final long SCAN_PERIOD = 10000;
    /**
     * Guarded by the synchronized start, stop and timeout methods. While it is true, startLeScan
     * does nothing, and the callback passed to it is not added.
     */
    private boolean scanning;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps the address of each device reported in the current scan to its name. It is cleared on
     * each start, so a device is reported again in the next scan.
     */
    private final Map<String, String> cacheScanDeviceOneTime = new ConcurrentHashMap<>();
    /**
     * Maps a device type to its filter; adding a filter with an existing type replaces the old
     * one.
     */
    private final Map<String, ScanLeDevice> mapDeviceUUID = new ConcurrentHashMap<>();


    private static class BleScannerHolder {
        private static final BleScanner scanner = new BleScanner();
    }

    public static BleScanner getInstance() {
        return BleScannerHolder.scanner;
    }



    public synchronized void startLeScan(BleScanCallback callback) {
        if (!scanning) {
            cacheScanDeviceOneTime.clear();
            mMainHandler.postDelayed(this::scanLeTimeout, SCAN_PERIOD);
            scanning = true;
            addBleScanCallback(callback);
            BleManager.getInstance().getBluetoothAdapter().startLeScan(mLeScanCallback);
        }
    }

    public synchronized void startLeScan(UUID[] services, BleScanCallback callback) {
        if (!scanning) {
            cacheScanDeviceOneTime.clear();
            mMainHandler.postDelayed(this::scanLeTimeout, SCAN_PERIOD);
            scanning = true;
            addBleScanCallback(callback);
            BleManager.getInstance().getBluetoothAdapter().startLeScan(services, mLeScanCallback);
        }
    }


    public synchronized void stopLeScan() {
        if (scanning) {
            scanning = false;
            // A null token removes every pending message on this handler. That cancels the
            // timeout, so it cannot fire after a manual stop.
            mMainHandler.removeCallbacksAndMessages(null);
            BleManager.getInstance().getBluetoothAdapter().stopLeScan(mLeScanCallback);
            // Listeners must hear the finish before the set is cleared; in the other order no one
            // would be notified.
            onScanFinished();
            mBleScanCallbacks.clear();
        }
    }


    private synchronized void scanLeTimeout() {
        scanning = false;
        BleManager.getInstance().getBluetoothAdapter().stopLeScan(mLeScanCallback);
        onScanTimeout();
        mBleScanCallbacks.clear();
    }

    public void addBleScanCallback(BleScanCallback callback) {
        mBleScanCallbacks.add(callback);
    }

    private void onLeScan(String mac, String deviceType, int rssi, byte[] scanRecord) {
        for (BleScanCallback callback : mBleScanCallbacks) {
            callback.onLeScan(mac,deviceType,rssi,scanRecord);
        }
    }

    private void onScanFinished() {
        for (BleScanCallback callback : mBleScanCallbacks) {
            callback.onScanFinished();
        }
    }

    private void onScanTimeout() {
        for (BleScanCallback callback : mBleScanCallbacks) {
            callback.onScanTimeout();
        }
    }

    /**
     * Nameless devices are dropped and not cached, so a later named advertisement from the same
     * address is still reported. For example, AA:BB:CC:DD:EE:FF is reported once per scan, as
     * AABBCCDDEEFF.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) -> {
        if (cacheScanDeviceOneTime.get(device.getAddress()) == null && device.getName()!=null) {
            Log.i("mLeScanCallback",device.getAddress()+" - "+device.getName()+ " " + rssi);
            cacheScanDeviceOneTime.put(device.getAddress(), device.getName());
            String type = parseDevice(device, scanRecord);
            onLeScan(addressToMac(device.getAddress()), type, rssi, scanRecord);

        }
    };


    public void addDeviceFilter(String type, String nameFilter, String[] uuid) {
        mapDeviceUUID.put(type, new ScanLeDevice(type, nameFilter, uuid));
    }

    public String addressToMac(String address) {
        if (address == null || TextUtils.isEmpty(address)) {
            return "";
        }
        return address.replace(":", "");
    }

    /**
     * Returns the type of the first filter, in map iteration order, that has a UUID fragment found
     * in the space-joined service UUIDs and a name fragment found in the device name. Matching is
     * a case-sensitive substring search on lower-case UUID text, so the fragment fee7 matches
     * 0000fee7-0000-1000-8000-00805f9b34fb. No service UUIDs, or no match, gives an empty string.
     */
    public String parseDevice(BluetoothDevice device, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        record.getManufacturerSpecificData();

        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        if (serviceUuids != null && serviceUuids.size() > 0) {
            StringBuilder uuid = new StringBuilder();
            for (ParcelUuid pu : serviceUuids) {
                uuid.append(" ").append(pu.toString());
            }

            for (Map.Entry<String, ScanLeDevice> map : mapDeviceUUID.entrySet()) {
                ScanLeDevice dev = map.getValue();
                String[] uuid2 = dev.getUuid();
                for (String s : uuid2) {
                    if (uuid.toString().contains(s) && device.getName().contains(dev.getNameFilter())) {
                        return dev.getDeviceType();
                    }
                }
            }
        }
        return "";
    }

}
