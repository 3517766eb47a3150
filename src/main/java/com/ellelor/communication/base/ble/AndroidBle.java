/*
 * Scans for BLE devices, connects to them by mac and passes each device's events on: scan results,
 * link states, discovered services and plain reads go to the registered callbacks, while notified
 * values, protocol reads and write completions go to the BaseCommProtocol registered for the mac,
 * or the default one. Every GATT request of a device goes through its GattQueue, which starts the
 * next operation only when the running one says it is over, either at once from start or later
 * from the matching BluetoothGattCallback method through finishOperation. Per-device state lives
 * in maps keyed by the colon-free mac: the BleDevice, its queue, the write characteristic and the
 * protocol. Characteristics are looked up when getService or Obtain is called, so those calls find
 * nothing before onServicesDiscovered has run for the link.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE link of the SDK over Android's BluetoothLeScanner and BluetoothGatt. Scan results, link
 * states, discovered services and device-information reads go to every registered BtleCallback;
 * the data of a device goes to the protocol registered for its mac.
 * <p>
 * Macs are the upper-case addresses without colons ("A4C138000001"). GATT operations of one
 * device run one at a time, in the order they were asked for.
 */
public class AndroidBle implements BleComm, BaseComm {

    private static final String TAG = "AndroidBle";

    /**
     * The standard Client Characteristic Configuration descriptor; NotifyOperation writes it to
     * turn on notifications or indications at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics on the Bluetooth base UUID are standard ones: their values go to the
     * protocol with their UUID. The others carry the private framed protocol.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";
    /**
     * A connect attempt that fails is tried again this many times, each reported as newState 4.
     */
    private static final int MAX_RECONNECT_TIME = 2;
    /**
     * Sent as newState to onConnectionStateChange; it lies outside BluetoothProfile's link states,
     * which run from 0 to 3, so callbacks can tell a retry from a real state.
     */
    private static final int STATE_RECONNECTING = 4;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Main-thread handler used only for the delayed stop of a timed scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so scan and GATT threads can walk the callbacks while others are added or
     * removed, without a lock.
     */
    private final List<BtleCallback> mCallbacks = new CopyOnWriteArrayList<BtleCallback>();

    /**
     * A key is present from connectGatt until closeGatt, so it marks a connect that is pending or
     * a link that is up; connectDevice refuses a second connect for such a mac.
     */
    private final Map<String, BleDevice> mBleDevices = new ConcurrentHashMap<String, BleDevice>();
    /**
     * Replaced by a fresh queue on each connectGatt, so operations queued for an earlier GATT
     * object never run on a new one.
     */
    private final Map<String, GattQueue> mGattQueues = new ConcurrentHashMap<String, GattQueue>();
    /**
     * Set by getService and removed on each new connect and on closeGatt, so sendData never writes
     * through a characteristic of an earlier GATT object.
     */
    private final Map<String, BluetoothGattCharacteristic> mWriteCharacteristics =
            new ConcurrentHashMap<String, BluetoothGattCharacteristic>();
    /**
     * Not touched by closeGatt, so a protocol stays registered across disconnects and retries;
     * only removeCommNotify and destory drop it.
     */
    private final Map<String, BaseCommProtocol> mProtocols = new ConcurrentHashMap<String, BaseCommProtocol>();
    /**
     * Receives the data of devices that have no protocol of their own (addCommNotify(protocol)).
     */
    private BaseCommProtocol mDefaultProtocol;
    /**
     * The device whose services were discovered last; Obtain(UUID) reads from it.
     */
    private volatile String mDiscoveredMac;
    /**
     * Read and written only under this object's lock (scan is synchronized, onScanFailed locks
     * it), so startScan is not called twice with the same callback.
     */
    private boolean mScanning = false;

    public AndroidBle(Context context, BtleCallback callback) {
        // The application context is kept when there is one, so connectGatt does not hold a
        // short-lived context for the life of this object.
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service the adapter stays null; scan then reports an error and
        // connectDevice returns false.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        addCallback(callback);
    }

    public void addCallback(BtleCallback callback) {
        // Null and duplicate callbacks are ignored, so each registered callback gets every event
        // once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(BtleCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public BaseComm getBaseComm() {
        return this;
    }

    // ------------------------------------------------------------------------------------ scan

    @Override
    public void scan(boolean enable) {
        // A time of 0 means the scan runs until scan(false) or destory.
        scan(enable, 0);
    }

    /**
     * With a time above 0 the scan stops by itself after that many milliseconds.
     */
    @Override
    public synchronized void scan(boolean enable, long time) {
        // Any earlier timer is dropped first, so the last call sets the stop time: scan(true,
        // 5000) and then scan(true, 10000) two seconds later stops at 12 s, not at 5 s, and a
        // following scan(true, 0) keeps scanning.
        mHandler.removeCallbacks(mStopScanRunnable);
        // The platform gives no scanner while Bluetooth is off.
        BluetoothLeScanner scanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            mScanning = false;
            if (enable) {
                // Only a start is reported as an error; a stop with no scanner just clears the
                // flag.
                onScanError("Bluetooth LE scanner is not available", ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
            return;
        }
        try {
            if (enable) {
                if (!mScanning) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    // With null filters every advertiser is reported, and low-latency mode gives
                    // the most frequent results.
                    scanner.startScan(null, settings, mScanCallback);
                    mScanning = true;
                }
                // The timer is posted even when a scan was already running, so a later call can
                // lengthen or shorten a running scan.
                if (time > 0) {
                    mHandler.postDelayed(mStopScanRunnable, time);
                }
            } else if (mScanning) {
                mScanning = false;
                scanner.stopScan(mScanCallback);
            }
        } catch (SecurityException e) {
            mScanning = false;
            onScanError(String.valueOf(e.getMessage()), ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper and takes the same lock as any other scan call.
            scan(false);
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each result of a batch goes through the same path as a single result.
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The lock is taken because scan() reads and writes the flag under it.
            synchronized (AndroidBle.this) {
                mScanning = false;
            }
            onScanError("BLE scan failed, error code " + errorCode, errorCode);
        }
    };

    /**
     * The advertised service UUIDs are passed as one string, each UUID preceded by a space, so the
     * callers can test it with contains. The manufacturer data (its first entry, as text up to the
     * first zero byte) is passed under "modenumber", which DeviceTypeEnum.getBLEType reads.
     */
    private void handleScanResult(ScanResult result) {
        android.bluetooth.le.ScanRecord record = result.getScanRecord();
        byte[] bytes = record != null ? record.getBytes() : null;
        // The raw advertisement is parsed again by the package's ScanRecord; it is given an empty
        // array when the platform has no record bytes.
        ScanRecord scanRecord = ScanRecord.parseFromBytes(bytes != null ? bytes : new byte[0]);
        StringBuilder serviceUuids = new StringBuilder();
        for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
            // Two advertised services give " <uuid1> <uuid2>", the leading space included, so
            // callers can test for " " + uuid.
            serviceUuids.append(" ").append(uuid.toString());
        }
        Map<String, Object> manufacturer = new HashMap<String, Object>();
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        // Only the first manufacturer entry is used and its company key is dropped; with no entry
        // the map stays empty.
        if (manufacturerData.size() > 0) {
            manufacturer.put("modenumber", toText(manufacturerData.valueAt(0)));
        }
        for (BtleCallback callback : mCallbacks) {
            callback.onScanResult(result.getDevice(), result.getRssi(), serviceUuids.toString(), manufacturer);
        }
    }

    /**
     * The message is logged and then passed to each callback with the same code.
     */
    private void onScanError(String errorMsg, long errCode) {
        Log.e(TAG, "onScanError -- " + errorMsg);
        for (BtleCallback callback : mCallbacks) {
            callback.onScanError(errorMsg, errCode);
        }
    }

    // ------------------------------------------------------------------------------ connection

    @Override
    public boolean connectDevice(String deviceMac) {
        // A null or unusable adapter and a null mac both give false before anything is logged.
        if (mBluetoothAdapter == null || deviceMac == null) {
            return false;
        }
        // Both "a4:c1:38:00:00:01" and "A4C138000001" become "A4C138000001", and toAddress gives
        // back "A4:C1:38:00:00:01", the form getRemoteDevice accepts; an 11-character mac gives
        // "A4:C1:38:00:00:0", which it rejects with the exception caught below.
        String mac = toMac(deviceMac);
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(toAddress(mac));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "connectDevice -- invalid mac " + deviceMac);
            return false;
        }
        // The existing connection is left as it is; the call only returns false.
        if (mBleDevices.containsKey(mac)) {
            Log.w(TAG, "connectDevice -- " + mac + " is already connecting or connected");
            return false;
        }
        // A reconnect count of 0 marks the first attempt.
        return connectGatt(mac, device, 0);
    }

    private boolean connectGatt(String mac, BluetoothDevice device, int reconnectTime) {
        BluetoothGatt gatt;
        try {
            // autoConnect false asks for a direct connect now, and TRANSPORT_LE keeps dual-mode
            // devices on LE.
            gatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e(TAG, "connectGatt -- " + e.getMessage());
            return false;
        }
        // A null GATT leaves no entry, so the mac can be connected again.
        if (gatt == null) {
            return false;
        }
        // Holds the count of retries so far; onConnectionStateChange compares it with
        // MAX_RECONNECT_TIME.
        BleDevice bleDevice = new BleDevice(gatt);
        bleDevice.reconnectTime = reconnectTime;
        bleDevice.setStatus(BleDevice.Status.Connecting);
        mWriteCharacteristics.remove(mac);
        // The queue is stored before the device: the GATT callback may run on another thread as
        // soon as connectGatt returns, and it looks up the queue after finding the device.
        mGattQueues.put(mac, new GattQueue(gatt));
        mBleDevices.put(mac, bleDevice);
        return true;
    }

    @Override
    public void disconnect(String address) {
        if (address == null) {
            return;
        }
        String mac = toMac(address);
        BleDevice bleDevice = mBleDevices.get(mac);
        if (bleDevice == null) {
            return;
        }
        BluetoothGatt gatt = bleDevice.getBluetoothGatt();
        // A link that is up is only asked to disconnect; closing and reporting wait for
        // onConnectionStateChange.
        if (bleDevice.getStatus() == BleDevice.Status.Connected) {
            // The link ends in onConnectionStateChange.
            gatt.disconnect();
            return;
        }
        // A connect still pending is cancelled; no link state follows from Android for it.
        gatt.disconnect();
        // A pending connect is closed here and DISCONNECTED with GATT_SUCCESS is reported here,
        // since no state change will arrive for a closed GATT.
        closeGatt(mac, bleDevice);
        notifyConnectionStateChange(gatt.getDevice(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override
    public void disconnect() {
        // The keys are copied first because disconnect removes pending connects from the map while
        // it is walked.
        for (String mac : new ArrayList<String>(mBleDevices.keySet())) {
            disconnect(mac);
        }
    }

    /**
     * The status is set before close so code that still holds the BleDevice sees it as
     * disconnected; the protocol of the mac stays registered.
     */
    private void closeGatt(String mac, BleDevice bleDevice) {
        bleDevice.setStatus(BleDevice.Status.Disconnected);
        bleDevice.getBluetoothGatt().close();
        mBleDevices.remove(mac);
        mGattQueues.remove(mac);
        mWriteCharacteristics.remove(mac);
    }

    /**
     * Clears the device's GATT cache (hidden BluetoothGatt.refresh), e.g. after its firmware was
     * upgraded.
     */
    @Override
    public void refresh(String deviceMac) {
        // Only a device with an entry, connecting or connected, is refreshed; an unknown or null
        // mac does nothing.
        BleDevice bleDevice = deviceMac != null ? mBleDevices.get(toMac(deviceMac)) : null;
        if (bleDevice == null) {
            return;
        }
        try {
            // Reached by reflection because refresh is hidden; any failure, a missing method
            // included, is only logged.
            BluetoothGatt.class.getMethod("refresh").invoke(bleDevice.getBluetoothGatt());
        } catch (Exception e) {
            Log.e(TAG, "refresh -- " + e);
        }
    }

    @Override
    public void destory() {
        // The scan is stopped before the links are torn down.
        scan(false);
        for (Map.Entry<String, BleDevice> entry : mBleDevices.entrySet()) {
            BluetoothGatt gatt = entry.getValue().getBluetoothGatt();
            // Each GATT is closed right after disconnect and the maps are cleared, so a late state
            // change finds no entry and no DISCONNECTED reaches callbacks; callbacks and protocols
            // are dropped too, so addCallback and addCommNotify are needed before reuse.
            gatt.disconnect();
            gatt.close();
        }
        mBleDevices.clear();
        mGattQueues.clear();
        mWriteCharacteristics.clear();
        mProtocols.clear();
        mDefaultProtocol = null;
        mCallbacks.clear();
    }

    // -------------------------------------------------------------------------------- services

    /**
     * Sets up the device's link in its service: the write characteristic is kept for sendData,
     * and notifications (indications when isCreat and the characteristic indicates, or when it
     * only indicates) are enabled on the notify and the read characteristic. Characteristics are
     * looked for in the service first, then in the other services.
     * <p>
     * When done: without a read characteristic (the manager's call after the device information
     * is read) onServicesObtain goes to the callbacks, or the device is disconnected if a
     * notification could not be enabled; with one (a command set's call) the protocol of the mac
     * gets unPackageDataUuid(readChar, null).
     */
    @Override
    public void getService(String deviceMac, String serviceUuid, String nrfNotifyCharUuid,
                           String nrfReadCharUuid, String nrfWriteCharUuid, boolean isCreat) {
        // deviceMac must not be null; toMac would throw.
        final String mac = toMac(deviceMac);
        BleDevice bleDevice = mBleDevices.get(mac);
        GattQueue gattQueue = mGattQueues.get(mac);
        if (bleDevice == null || gattQueue == null) {
            Log.w(TAG, "getService -- " + mac + " is not connected");
            return;
        }
        BluetoothGatt gatt = bleDevice.getBluetoothGatt();
        // A null or malformed service UUID gives no service, and every characteristic is then
        // looked for across all services.
        UUID serviceId = serviceUuid != null ? toUuid(serviceUuid) : null;
        BluetoothGattService service = serviceId != null ? gatt.getService(serviceId) : null;
        BluetoothGattCharacteristic writeCharacteristic = findCharacteristic(gatt, service, nrfWriteCharUuid);
        // When the write characteristic is not found, the one kept by an earlier call stays in
        // use.
        if (writeCharacteristic != null) {
            mWriteCharacteristics.put(mac, writeCharacteristic);
        }
        BluetoothGattCharacteristic notifyCharacteristic = findCharacteristic(gatt, service, nrfNotifyCharUuid);
        final BluetoothGattCharacteristic readCharacteristic = findCharacteristic(gatt, service, nrfReadCharUuid);
        // An array so the NotifyOperations and the final operation share one flag; it starts true
        // when a requested notify or read characteristic is missing, e.g. a notify UUID the device
        // lacks.
        final boolean[] failed = {
                (nrfNotifyCharUuid != null && notifyCharacteristic == null)
                        || (nrfReadCharUuid != null && readCharacteristic == null)
        };
        if (notifyCharacteristic != null) {
            gattQueue.add(new NotifyOperation(notifyCharacteristic, isCreat, failed));
        }
        // A characteristic given as both notify and read is enabled once.
        if (readCharacteristic != null && readCharacteristic != notifyCharacteristic) {
            gattQueue.add(new NotifyOperation(readCharacteristic, isCreat, failed));
        }
        final boolean fromManager = nrfReadCharUuid == null;
        // Queued last, so it runs only after both descriptor writes have ended and sees their
        // result in failed; it returns false, so the queue moves on at once.
        gattQueue.add(new GattOperation() {
            @Override
            boolean start(BluetoothGatt gatt) {
                if (failed[0]) {
                    Log.e(TAG, "getService -- notifications of " + mac + " could not be enabled");
                    // Only the manager's call disconnects on failure; a command set's call just
                    // logs and its protocol is not called.
                    if (fromManager) {
                        disconnect(mac);
                    }
                } else if (fromManager) {
                    for (BtleCallback callback : mCallbacks) {
                        callback.onServicesObtain();
                    }
                } else {
                    BaseCommProtocol protocol = getProtocol(mac);
                    if (protocol != null) {
                        // readCharacteristic is not null here: fromManager false means a read UUID
                        // was given, and failed false means it was found.
                        protocol.unPackageDataUuid(readCharacteristic.getUuid().toString(), null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Reads a characteristic of the device whose services were discovered last, wherever it is;
     * the value goes to the callbacks' onCharacteristicRead (an empty value with GATT_FAILURE
     * when it cannot be read).
     */
    @Override
    public void Obtain(UUID uuid) {
        // The volatile field is read once, so both lookups use the same mac even if another device
        // finishes discovery meanwhile.
        String mac = mDiscoveredMac;
        BleDevice bleDevice = mac != null ? mBleDevices.get(mac) : null;
        GattQueue gattQueue = mac != null ? mGattQueues.get(mac) : null;
        if (bleDevice == null || gattQueue == null) {
            Log.w(TAG, "Obtain -- no device to read " + uuid + " from");
            return;
        }
        BluetoothGattCharacteristic characteristic =
                findCharacteristic(bleDevice.getBluetoothGatt(), null, uuid.toString());
        gattQueue.add(new ReadOperation(mac, uuid, characteristic, false));
    }

    /**
     * Reads a characteristic; its value goes to the protocol of the mac as
     * unPackageDataUuid(charUuid, value).
     */
    @Override
    public boolean Obtain(String address, UUID serviceUuid, UUID charUuid) {
        // True only means the read is queued; its value reaches the protocol later, and a failed
        // read reaches it not at all.
        String mac = toMac(address);
        BluetoothGattCharacteristic characteristic = getCharacteristic(mac, serviceUuid, charUuid);
        GattQueue gattQueue = mGattQueues.get(mac);
        // False when the device has no entry, or the service or characteristic is not on it.
        if (characteristic == null || gattQueue == null) {
            return false;
        }
        gattQueue.add(new ReadOperation(mac, charUuid, characteristic, true));
        return true;
    }

    @Override
    public boolean writeDataExtra(String address, UUID serviceUuid, UUID charUuid, byte[] data) {
        String mac = toMac(address);
        BluetoothGattCharacteristic characteristic = getCharacteristic(mac, serviceUuid, charUuid);
        GattQueue gattQueue = mGattQueues.get(mac);
        if (characteristic == null || gattQueue == null) {
            return false;
        }
        // Unlike sendData, its end does not call the protocol's packageDataFinish.
        gattQueue.add(new WriteOperation(mac, characteristic, data, false));
        return true;
    }

    private BluetoothGattCharacteristic getCharacteristic(String mac, UUID serviceUuid, UUID charUuid) {
        BleDevice bleDevice = mBleDevices.get(mac);
        if (bleDevice == null) {
            return null;
        }
        // Only the given service is searched, unlike findCharacteristic, which searches the others
        // too.
        BluetoothGattService service = bleDevice.getBluetoothGatt().getService(serviceUuid);
        return service != null ? service.getCharacteristic(charUuid) : null;
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, BluetoothGattService service,
                                                                  String charUuid) {
        // A null or malformed UUID string gives null rather than an exception.
        UUID uuid = charUuid != null ? toUuid(charUuid) : null;
        if (uuid == null) {
            return null;
        }
        if (service != null && service.getCharacteristic(uuid) != null) {
            return service.getCharacteristic(uuid);
        }
        // The first match in the gatt's service order wins when several services hold the same
        // UUID.
        for (BluetoothGattService other : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = other.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------- BaseComm

    /**
     * Writes to the write characteristic kept by getService; when the write is done the mac's
     * protocol gets packageDataFinish.
     */
    @Override
    public void sendData(String mac, byte[] data) {
        String key = toMac(mac);
        BluetoothGattCharacteristic characteristic = mWriteCharacteristics.get(key);
        GattQueue gattQueue = mGattQueues.get(key);
        // Data for a mac whose getService found no write characteristic, or that has no link, is
        // dropped with a warning.
        if (characteristic == null || gattQueue == null) {
            Log.w(TAG, "sendData -- no write characteristic for " + key);
            return;
        }
        gattQueue.add(new WriteOperation(key, characteristic, data, true));
    }

    @Override
    public void addCommNotify(String mac, BaseCommProtocol protocol) {
        // Replaces any protocol already registered for the mac.
        mProtocols.put(toMac(mac), protocol);
    }

    @Override
    public void addCommNotify(BaseCommProtocol protocol) {
        mDefaultProtocol = protocol;
    }

    @Override
    public void removeCommNotify(String mac) {
        mProtocols.remove(toMac(mac));
    }

    private BaseCommProtocol getProtocol(String mac) {
        BaseCommProtocol protocol = mProtocols.get(mac);
        // The default protocol is used for any mac without one of its own; null when neither is
        // set.
        return protocol != null ? protocol : mDefaultProtocol;
    }

    // ---------------------------------------------------------------------------- GATT events

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            String mac = toMac(device.getAddress());
            Log.p(TAG, Log.Level.VERBOSE, "onConnectionStateChange", mac, status, newState);
            BleDevice bleDevice = mBleDevices.get(mac);
            // Events of a GATT that was closed or replaced, e.g. by a retry that made a new one,
            // are dropped and that GATT is closed.
            if (bleDevice == null || bleDevice.getBluetoothGatt() != gatt) {
                gatt.close();
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bleDevice.setStatus(BleDevice.Status.Connected);
                // The retry count is reset so a later failed connect gets its full retries.
                bleDevice.reconnectTime = 0;
                notifyConnectionStateChange(device, status, newState);
                // Service discovery is queued, so it runs in turn with the other operations of the
                // link.
                mGattQueues.get(mac).add(new GattOperation() {
                    @Override
                    boolean start(BluetoothGatt gatt) {
                        if (gatt.discoverServices()) {
                            return true;
                        }
                        // A discovery that cannot start is reported as GATT_FAILURE through the
                        // same path; that path ends this operation and starts the next, so the
                        // queue's later finish of it finds another current operation and does
                        // nothing.
                        onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                        return false;
                    }
                });
                return;
            }
            // Any other state ends the link; a connect that failed is tried again first.
            boolean connecting = bleDevice.getStatus() == BleDevice.Status.Connecting;
            closeGatt(mac, bleDevice);
            // With a non-success status, attempts 1 and 2 fail into retries with counts 1 and 2,
            // each reported as state 4; the third failure has 2 < 2 false and reports the real
            // newState, so at most three attempts are made; if connectGatt fails, the real state
            // is reported too.
            if (connecting && status != BluetoothGatt.GATT_SUCCESS
                    && bleDevice.reconnectTime < MAX_RECONNECT_TIME
                    && connectGatt(mac, device, bleDevice.reconnectTime + 1)) {
                notifyConnectionStateChange(device, status, STATE_RECONNECTING);
                return;
            }
            notifyConnectionStateChange(device, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String mac = toMac(gatt.getDevice().getAddress());
            // Set even when discovery failed, so Obtain(UUID) then reads from this device.
            mDiscoveredMac = mac;
            List<UUID> serviceUuids = new ArrayList<UUID>();
            for (BluetoothGattService service : gatt.getServices()) {
                serviceUuids.add(service.getUuid());
            }
            for (BtleCallback callback : mCallbacks) {
                callback.onServicesDiscovered(gatt.getDevice(), serviceUuids, status);
            }
            // Null ends whatever is running, which is the discovery operation queued on connect.
            finishOperation(gatt, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // On Android 13 and later the value comes as an argument.
            handleRead(gatt, characteristic, value, status);
        }

        /** Before Android 13. */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Older platforms give the value through the characteristic.
            handleRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // The write's status is not checked: a failed write ends the operation and calls
            // finish the same way, and a write that is not the current operation is ignored.
            GattOperation operation = currentOperation(gatt);
            if (operation instanceof WriteOperation) {
                ((WriteOperation) operation).finish();
                finishOperation(gatt, operation);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            GattOperation operation = currentOperation(gatt);
            if (operation instanceof NotifyOperation) {
                // A failed descriptor write marks the shared flag; the queue still moves on, so
                // getService's final operation sees it.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ((NotifyOperation) operation).failed[0] = true;
                }
                finishOperation(gatt, operation);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            handleChanged(gatt, characteristic, value);
        }

        /** Before Android 13. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                            int status) {
        GattOperation operation = currentOperation(gatt);
        // The UUID must match as well, so a read result for another characteristic does not end
        // the running read.
        if (operation instanceof ReadOperation
                && ((ReadOperation) operation).uuid.equals(characteristic.getUuid())) {
            ((ReadOperation) operation).deliver(value, status);
            finishOperation(gatt, operation);
        }
    }

    /**
     * Every callback gets the value; the mac's protocol gets it as a frame piece
     * (unPackageData) from the private characteristics, or with its UUID (unPackageDataUuid) from
     * standard ones.
     */
    private void handleChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothDevice device = gatt.getDevice();
        // Callbacks get the value without its characteristic UUID.
        for (BtleCallback callback : mCallbacks) {
            callback.onCharacteristicChanged(device, value);
        }
        BaseCommProtocol protocol = getProtocol(toMac(device.getAddress()));
        if (protocol == null) {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        // UUID.toString is lower case, like the suffix, so "0000fff1-0000-1000-8000-00805f9b34fb"
        // goes to unPackageDataUuid while a full 128-bit vendor UUID goes to unPackageData.
        if (uuid.endsWith(BASE_UUID_SUFFIX)) {
            protocol.unPackageDataUuid(uuid, value);
        } else {
            protocol.unPackageData(value);
        }
    }

    private void notifyConnectionStateChange(BluetoothDevice device, int status, int newState) {
        for (BtleCallback callback : mCallbacks) {
            callback.onConnectionStateChange(device, status, newState);
        }
    }

    private GattOperation currentOperation(BluetoothGatt gatt) {
        // Null when the link was already closed, so late GATT callbacks end nothing.
        GattQueue gattQueue = mGattQueues.get(toMac(gatt.getDevice().getAddress()));
        return gattQueue != null ? gattQueue.current() : null;
    }

    /**
     * Ends the running operation of the gatt (whatever it is when operation is null) and starts
     * the next one.
     */
    private void finishOperation(BluetoothGatt gatt, GattOperation operation) {
        GattQueue gattQueue = mGattQueues.get(toMac(gatt.getDevice().getAddress()));
        if (gattQueue != null) {
            // The queue ignores an operation that is no longer current.
            gattQueue.finish(operation != null ? operation : gattQueue.current());
        }
    }

    // ------------------------------------------------------------------------------ operations

    /**
     * One GATT operation. start returns true when a GATT callback will end it, false when it is
     * already over (done at once, or failed to start).
     */
    private abstract static class GattOperation {
        /**
         * A true return must be followed by a finishOperation from a GATT callback, or the queue
         * of that link stops.
         */
        abstract boolean start(BluetoothGatt gatt);
    }

    /**
     * The operations of one connection; the next starts when the running one ends.
     */
    private static class GattQueue {
        private final BluetoothGatt mGatt;
        /**
         * Guarded by the queue's own lock; start runs outside it, so calls into Android and into
         * callbacks never hold it.
         */
        private final LinkedList<GattOperation> mOperations = new LinkedList<GattOperation>();
        private GattOperation mCurrent;

        GattQueue(BluetoothGatt gatt) {
            mGatt = gatt;
        }

        /**
         * Adding to an idle queue starts the operation at once, on the caller's thread.
         */
        void add(GattOperation operation) {
            synchronized (this) {
                mOperations.add(operation);
            }
            next();
        }

        synchronized GattOperation current() {
            return mCurrent;
        }

        void finish(GattOperation operation) {
            synchronized (this) {
                // A null or stale operation, e.g. a callback that arrives for one already ended,
                // leaves the running one alone.
                if (operation == null || mCurrent != operation) {
                    return;
                }
                mCurrent = null;
            }
            next();
        }

        /**
         * Only one operation runs at a time; one that returns false is finished here, which calls
         * next again, so operations that end at once run one after another within this call.
         */
        private void next() {
            GattOperation operation;
            synchronized (this) {
                if (mCurrent != null || mOperations.isEmpty()) {
                    return;
                }
                operation = mOperations.poll();
                mCurrent = operation;
            }
            if (!operation.start(mGatt)) {
                finish(operation);
            }
        }
    }

    private class ReadOperation extends GattOperation {
        final String mac;
        final UUID uuid;
        final BluetoothGattCharacteristic characteristic;
        /**
         * true: the value goes to the mac's protocol; false: to the callbacks.
         */
        final boolean toProtocol;

        ReadOperation(String mac, UUID uuid, BluetoothGattCharacteristic characteristic, boolean toProtocol) {
            this.mac = mac;
            this.uuid = uuid;
            this.characteristic = characteristic;
            this.toProtocol = toProtocol;
        }

        @Override
        boolean start(BluetoothGatt gatt) {
            // A null characteristic or a read the platform refuses ends the operation at once with
            // an empty value.
            if (characteristic != null && gatt.readCharacteristic(characteristic)) {
                return true;
            }
            Log.e(TAG, "read -- " + uuid + " of " + mac + " cannot be read");
            deliver(new byte[0], BluetoothGatt.GATT_FAILURE);
            return false;
        }

        void deliver(byte[] value, int status) {
            // A null value becomes an empty array, so callbacks and protocols never get null.
            if (value == null) {
                value = new byte[0];
            }
            if (!toProtocol) {
                for (BtleCallback callback : mCallbacks) {
                    callback.onCharacteristicRead(value, uuid, status);
                }
                return;
            }
            BaseCommProtocol protocol = getProtocol(mac);
            // A failed read is not passed to the protocol at all.
            if (status == BluetoothGatt.GATT_SUCCESS && protocol != null) {
                protocol.unPackageDataUuid(uuid.toString(), value);
            }
        }
    }

    private class WriteOperation extends GattOperation {
        final String mac;
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        /**
         * true for sendData: the mac's protocol is told when the write is done.
         */
        final boolean finishProtocol;

        WriteOperation(String mac, BluetoothGattCharacteristic characteristic, byte[] data, boolean finishProtocol) {
            this.mac = mac;
            this.characteristic = characteristic;
            this.data = data;
            this.finishProtocol = finishProtocol;
        }

        @Override
        boolean start(BluetoothGatt gatt) {
            boolean started;
            // From Android 13 the value is passed with the write and success is a status code;
            // before, it is set on the characteristic and success is a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The characteristic's own write type decides whether a response is expected.
                started = gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType())
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                characteristic.setValue(data);
                started = gatt.writeCharacteristic(characteristic);
            }
            if (!started) {
                Log.e(TAG, "write -- " + characteristic.getUuid() + " of " + mac + " failed");
                // The protocol is told at once, since no onCharacteristicWrite will come for a
                // write that never started.
                finish();
            }
            return started;
        }

        /**
         * Lets the protocol send its next piece, also after a failed write, so it is not left
         * waiting.
         */
        void finish() {
            // Only sendData writes tell the protocol; writeDataExtra writes do not.
            BaseCommProtocol protocol = finishProtocol ? getProtocol(mac) : null;
            if (protocol != null) {
                protocol.packageDataFinish();
            }
        }
    }

    private static class NotifyOperation extends GattOperation {
        final BluetoothGattCharacteristic characteristic;
        final boolean indicate;
        /**
         * Shared by the operations of one getService call.
         */
        final boolean[] failed;

        NotifyOperation(BluetoothGattCharacteristic characteristic, boolean isCreat, boolean[] failed) {
            int properties = characteristic.getProperties();
            this.characteristic = characteristic;
            // With both notify and indicate properties, isCreat true picks indicate and false
            // picks notify; with indicate alone it is indicate, and with notify alone it is
            // notify.
            this.indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && (isCreat || (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0);
            this.failed = failed;
        }

        @Override
        boolean start(BluetoothGatt gatt) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            boolean started = false;
            // setCharacteristicNotification only turns on local delivery; the descriptor write
            // tells the device to send; a missing descriptor counts as a failure.
            if (gatt.setCharacteristicNotification(characteristic, true) && descriptor != null) {
                byte[] value = indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
                } else {
                    descriptor.setValue(value);
                    started = gatt.writeDescriptor(descriptor);
                }
            }
            if (!started) {
                // A start that fails marks the shared flag and ends the operation, so getService's
                // final step sees the failure.
                failed[0] = true;
            }
            return started;
        }
    }

    // ------------------------------------------------------------------------------------ util

    private static String toMac(String address) {
        // address must not be null; upper case uses Locale.US so the result does not depend on the
        // device locale.
        return address.replace(":", "").toUpperCase(Locale.US);
    }

    /**
     * "A4C138000001" to "A4:C1:38:00:00:01".
     */
    private static String toAddress(String mac) {
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                address.append(':');
            }
            // Pairs are joined with colons; an odd length leaves a final single character, e.g.
            // "A4C" gives "A4:C".
            address.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return address.toString();
    }

    private static UUID toUuid(String uuid) {
        try {
            // A malformed string gives null instead of an exception; callers treat null as not
            // found.
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String toText(byte[] bytes) {
        int length = 0;
        // The text stops at the first zero byte: 'A', 'B', 0, 'C' gives "AB"; the bytes are read
        // as UTF-8.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
