/*
 * Finds devices over classic Bluetooth, BLE, USB and a Wi-Fi scan feed, and reports each new one
 * to one DiscoverListener. start() must run first: it stores the context and listener and hooks
 * the shared ScanController. startDiscovery() clears the device table, picks a ScanState sequence
 * for the requested type, and posts it to a private handler thread. That thread registers the
 * matching receivers and callbacks, then runs a ScanStateMachine. Each hit goes through a report
 * method that files it in the devices map by MAC, which getDevice() reads later. The discovering
 * flag allows one session at a time; the state machine's stop listener or stop() clears it.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.base.wifi.Hs5Device;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package-private helper with no static entry point, so each instance owns its own scan thread,
 * receivers and device table.
 */
class DiscoveryUtil {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "DiscoveryUtil";
    // key under which a discovered usb device is stored
    private static final String DEFAULT_MAC = "000000000000";

    /**
     * Scan modes read from DiscoveryTypeEnum.connectionType; startDiscovery switches on them to
     * choose a state sequence or a dedicated scanner.
     */
    enum DiscoveryType {
        // Classic Bluetooth
        BT,
        // Bluetooth Low Energy
        BLE,
        // Support both BT and BLE to discover
        MIX,
        // Support to discover wifi devices.
        WIFI,
        // Support to discover usb devices.
        USB,
        // if device os support BLE, only discover BLE device
        BLE_IF_SUPPORT,
        // support to discover other devices.
        OTHER
    };

    /**
     * Invoked once a discovery session ends, by the state machine's stop listener, or at once by
     * startDiscovery when Bluetooth is off for a Bluetooth-only mode.
     */
    interface StopListener {
        void onStop();
    }

    /**
     * Receives each device the first time it is seen in a session; mac has no colons, and USB
     * devices arrive under the all-zero key with rssi 0.
     */
    interface DiscoverListener {
        void onDiscover(String mac, DeviceTypeRegistry type, int rssi, Map<String, Object> advData);
    }

    /**
     * Field initializers run before this body, so scanThread already exists; it must be started
     * before getLooper() can return its looper for the handler.
     */
    DiscoveryUtil() {
        scanThread.start();
        handler = new Handler(scanThread.getLooper());
        // Null when the hardware has no Bluetooth adapter; startDiscovery then treats Bluetooth as
        // off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Must precede startDiscovery, which reads context, and startStateMachine, which passes
     * scanController on; a null context fails fast here instead of later inside a receiver call.
     */
    void start(Context context, DiscoverListener listener) {
        if (context == null) {
            throw new NullPointerException("DiscoveryUtil() but context is null.");
        }
        this.context = context;
        this.listener = listener;

        scanController = ScanController.getInstance();
        scanController.setScanListener(scanListener);
    }

    /**
     * Drops both broadcast receivers; only this method unregisters the USB receiver, because
     * stop() and the state machine's stop listener leave it in place.
     */
    void stopReceivers() {
        unregisterBtReceiver();
        unregisterUsbReceiver();
    }

    /**
     * Ends a session from outside: detaches the BLE scan callback, removes the Bluetooth receiver,
     * clears the flag, halts a running state machine, and stops the AM5 and DeviceScanner scans,
     * which bypass the state machine.
     */
    void stop(BleComm com) {
        if (com != null && com instanceof AndroidBle) {
            ((AndroidBle) com).removeCallback(scanCallback);
        }
        unregisterBtReceiver();
        // Cleared here as well as in the stop listener, so a new startDiscovery is accepted right
        // after stop() even if the state machine has not reported yet.
        discovering = false;
        if (stateMachine != null && stateMachine.isRunning()) {
            stateMachine.stop();
        }
        AM5Manager.getInstance().stopScanDevice();
        DeviceScanner.getInstance().stopScan2();
    }

    boolean isDiscovering() {
        return discovering;
    }

    /**
     * Start to discover
     *
     * @param com        android ble
     * @param type       discovery type
     * @param onStopTask called when the discovery stops
     */
    void startDiscovery(final BleComm com, DiscoveryTypeEnum type,
            final StopListener onStopTask) {
        // Call order: validate type, refuse if a session runs, clear the table, then choose a path
        // by connection type.
        Log.d(TAG, "startDiscovery ---> type: " + type);
        // Every session hands ScanStateMachine a timeout of 0.
        timeout = 0;
        if (type == null) {
            throw new NullPointerException("startDiscovery() type is null");
        }
        // It is discovering now, so stop silently.
        if (isDiscovering()) {
            Log.d(TAG, "It is discovering, try to call it again after it finish.");
            return;
        }
        // Computed once on the caller's thread; every Bluetooth-dependent branch below reads this
        // snapshot.
        boolean isBtOpen = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        //clear old devices when discovery start
        synchronized (devicesLock) {
            // Keeps the USB entry across sessions: an attached USB device stays in the table while
            // Bluetooth and Wi-Fi entries are cleared, so each session reports them fresh.
            DeviceHolder holder = devices.get(DEFAULT_MAC);
            devices.clear();
            if (holder != null) {
                devices.put(DEFAULT_MAC, holder);
            }
        }
        // Branches that need Bluetooth call onStopTask synchronously on the caller's thread when
        // it is off, so callers always get an end signal without a state machine starting.
        switch (type.connectionType) {
            // MIX checks USB first, then falls back to Wi-Fi only when Bluetooth is off;
            // wifiIdleStates is not in the USB array list, so that fallback registers no USB
            // receiver.
            case MIX:
                discoverUsbDevice();
                if (!isBtOpen) {
                    startStateMachine(null, wifiIdleStates, onStopTask);
                    return;
                }
                Log.d(TAG, "onStop method: " + type.connectionType);
                // wifiUsbBleBtStates is in the USB list, so a USB receiver is registered too; AM5
                // scanning runs alongside the state machine and is stopped only by stop().
                startStateMachine(com, wifiUsbBleBtStates, onStopTask);
                AM5Manager.getInstance().startScanDevice();
                break;
            // Passes a null BleComm because the Wi-Fi sequence never registers a BLE callback.
            case WIFI:
                startStateMachine(null, wifiIdleStates, onStopTask);
                break;
            case BLE:
                if (!isBtOpen) {
                    if (onStopTask != null) {
                        Log.d(TAG, "onStop method: " + type.connectionType);
                        onStopTask.onStop();
                    }
                    return;
                }
                startStateMachine(com, bleLongStates, onStopTask);
                break;
            // Same Bluetooth check as BLE, but falls back to repeated classic Bluetooth rounds
            // when the phone lacks BLE support.
            case BLE_IF_SUPPORT:
                if (!isBtOpen) {
                    if (onStopTask != null) {
                        Log.d(TAG, "onStop method: " + type.connectionType);
                        onStopTask.onStop();
                    }
                    return;
                }
                if (AppUtils.isSupportBLE(context)) {
                    startStateMachine(com, bleLongStates, onStopTask);
                } else {
                    startStateMachine(com, btStates, onStopTask);
                }
                break;
            case BT:
                if (!isBtOpen) {
                    if (onStopTask != null) {
                        Log.d(TAG, "onStop method: " + type.connectionType);
                        onStopTask.onStop();
                    }
                    return;
                }
                startStateMachine(com, btStates, onStopTask);
                break;
            // Reports an attached device now, then keeps the USB receiver listening for new
            // attachments while the idle sequence runs.
            case USB:
                discoverUsbDevice();
                startStateMachine(null, usbIdleStates, onStopTask);
                break;
            // These types skip the state machine: they call a dedicated scanner directly, so
            // discovering stays false and onStopTask is not invoked when the scan ends. A type not
            // listed here starts nothing.
            case OTHER:
                switch (type) {
                    case KD5811BT:
                        if (!isBtOpen) {
                            if (onStopTask != null) {
                                Log.d(TAG, "onStop method: " + type.connectionType);
                                onStopTask.onStop();
                            }
                            return;
                        }
                        DeviceScanner.getInstance().startScan(type.getType(type));
                        break;
                    case AM5:
                        if (!isBtOpen) {
                            if (onStopTask != null) {
                                Log.d(TAG, "onStop method: " + type.connectionType);
                                onStopTask.onStop();
                            }
                            return;
                        }
                        AM5Manager.getInstance().startScanDevice();
                        break;
                    case AM6:
                        if (!isBtOpen) {
                            if (onStopTask != null) {
                                Log.d(TAG, "onStop method: " + type.connectionType);
                                onStopTask.onStop();
                            }
                            return;
                        }
                        DeviceScanner.getInstance().startScan(type.getType(type));
                        break;
                    case BG5A:
                        if (!isBtOpen) {
                            if (onStopTask != null) {
                                Log.d(TAG, "onStop method: " + type.connectionType);
                                onStopTask.onStop();
                            }
                            return;
                        }
                        DeviceScanner.getInstance().startScan(type.getType(type));
                        break;
                }
                break;
        }
    }

    /**
     * Only one USB device is reported per call: the ECG match wins, and the BP device is checked
     * only when no ECG device is found.
     */
    private void discoverUsbDevice() {
        // discover usb ECG device
        UsbDevice device = UsbDeviceFinder.findDecg3UsbDevice(context);
        if (device != null) {
            reportUsbDevice(DeviceTypeRegistry.DECG3_USB, device);
        } else {
            // discover usb BP device
            device = UsbDeviceFinder.findDbp3mUsbDevice(context);
            if (device != null) {
                reportUsbDevice(DeviceTypeRegistry.DBP3M, device);
            }
        }
    }

    /**
     * Only onScanResult does work; the other callbacks are empty because this object is attached
     * to AndroidBle solely to receive scan results.
     */
    private BtleCallback scanCallback = new BtleCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice scandevice, int status, int newState) {
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice scandevice, List<UUID> services,
                int status) {

        }

        @Override
        public void onServicesObtain() {

        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice scandevice, byte[] value) {

        }

        @Override
        public void onScanResult(BluetoothDevice scandevice, int rssi, String uuid,
                Map<String, Object> manufactorData) {
            Log.i(TAG, "serviceUuid: " + uuid + " - name: " + scandevice.getName() + " - mac: "
                    + scandevice.getAddress());
            // Classifies by advertised name, service UUID and manufacturer data; results that map
            // to UNNKOWN are logged and dropped.
            DeviceTypeRegistry type = DeviceTypeRegistry.fromBleService(scandevice.getName(), uuid,
                    manufactorData);
            if (type != DeviceTypeRegistry.UNNKOWN) {
                reportDevice(scandevice.getAddress(), type, scandevice, rssi, manufactorData);
            } else {
                Log.i(TAG, "onScanResult UNNKOWN");
            }
        }

        @Override
        public void onCharacteristicRead(byte[] value, UUID characteristic, int status) {

        }

        @Override
        public void onScanError(String initiatedByMac, long errorCode) {

        }
    };

    /**
     * HS5 records come from ScanController; records that arrive while no session runs are
     * discarded.
     */
    private ScanController.ScanListener scanListener = new ScanController.ScanListener() {
        @Override
        public void onHs5Data(String mac, byte[] scanRecord) {
            if (discovering) {
                parseHs5Device(mac, scanRecord);
            }
        }
    };

    /**
     * Guards btReceiver so registration and unregistration from the scan thread and caller threads
     * do not interleave.
     */
    private final Object receiverLock = new Object();
    /**
     * Guards usbReceiver in the same way.
     */
    private final Object usbLock = new Object();
    /**
     * Held while the device table is cleared and restored, so getDevice never sees it between the
     * clear and the re-insert.
     */
    private final Object devicesLock = new Object();

    /**
     * Set on the scan thread when a state machine starts; cleared by stop() or by the stop
     * listener.
     */
    private boolean discovering = false;
    /**
     * Reassigned for each session; stop() checks it for null because startDiscovery may never have
     * created one.
     */
    private ScanStateMachine stateMachine;

    /**
     * All work runs on the scan thread, so setup and the state machine start happen in order with
     * other posted tasks.
     */
    private void startStateMachine(final BleComm com, final ScanState[] states,
            final StopListener onStopTask) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the scan thread because two startDiscovery calls can both pass the
                // caller-side check before either task runs.
                if (discovering) {
                    Log.d(TAG, "It is discovering, try to call it again after it finish.");
                    return;
                }
                discovering = true;
                Log.d(TAG, "start state machine, states = " + Arrays.toString(states));
                // register callback or receiver for ble or bt device discovery.
                if (containsState(states, ScanState.BLE_DISCOVERY)
                        || containsState(states, ScanState.BLE_DISCOVERY_LONG)) {
                    Log.d(TAG, "register ble callback");
                    if (com != null && com instanceof AndroidBle) {
                        Log.d(TAG, "register ble callback");
                        ((AndroidBle) com).addCallback(scanCallback);
                    }
                }
                // Registered before the state machine starts, so ACTION_FOUND broadcasts from the
                // first BT round are not missed.
                if (containsState(states, ScanState.BT_DISCOVERY)) {
                    Log.d(TAG, "register bt receiver");
                    // register for discovery BT device
                    registerBtReceiver();
                }
                // Compares array identity, not contents: wifiIdleStates and wifiUsbIdleStates hold
                // the same states, but only the second registers a USB receiver.
                if (states == usbIdleStates
                        || states == usbBleBtStates
                        || states == usbBtStates
                        || states == usbBleLongStates
                        || states == wifiUsbIdleStates
                        || states == wifiUsbBtStates
                        || states == wifiUsbBleLongStates
                        || states == wifiUsbBleBtStates) {
                    Log.d(TAG, "register usb receiver");
                    // register for discovery usb device
                    registerUsbReceiver();
                }

                // Teardown on normal end mirrors stop() for the Bluetooth receiver and the BLE
                // callback, then notifies the caller; the USB receiver stays registered.
                stateMachine = new ScanStateMachine(new ScanStateMachine.ScanStopListener() {
                    @Override
                    public void onStop() {
                        discovering = false;
                        unregisterBtReceiver();
                        if (com != null && com instanceof AndroidBle) {
                            ((AndroidBle) com).removeCallback(scanCallback);
                        }
                        if (onStopTask != null) {
                            onStopTask.onStop();
                        }
                    }
                }, timeout);
                // Starts after all listeners are registered, so the first scan phase can report
                // immediately.
                stateMachine.start(scanController, com, states);
            }
        });
    }

    /**
     * The null check makes this idempotent; stop() and the stop listener can both call it for one
     * session.
     */
    private void unregisterBtReceiver() {
        synchronized (receiverLock) {
            if (btReceiver != null) {
                context.unregisterReceiver(btReceiver);
                btReceiver = null;
            }
        }
    }

    private void unregisterUsbReceiver() {
        synchronized (usbLock) {
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        }
    }

    /**
     * Linear search by identity; enum constants are singletons, so == is enough.
     */
    private boolean containsState(ScanState[] states, ScanState state) {
        for (ScanState s: states) {
            if (state == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and registers a new receiver on each call.
     */
    private void registerBtReceiver() {
        synchronized (receiverLock) {
            btReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_FOUND carries the found device in EXTRA_DEVICE; the name can be null,
                    // which fromDeviceName must handle.
                    BluetoothDevice btDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String mac = btDevice.getAddress();
                    String name = btDevice.getName();
                    Log.i(TAG, "onReceive ---> " + name);
                    DeviceTypeRegistry type = DeviceTypeRegistry.fromDeviceName(name);
                    if (type == DeviceTypeRegistry.UNNKOWN) {
                        return;
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    // For an HS5 over Bluetooth, the text after "HS5" in the name is passed as
                    // scale_wifi_mac_suffix: a name "HS5ABC123" gives "ABC123". A name that is
                    // empty or lacks "HS5" gives "".
                    if (type == DeviceTypeRegistry.DHS5_BT) {
                        String devName = btDevice.getName();
                        String wifiMac = "";
                        if (!TextUtils.isEmpty(devName)) {
                            int hs5Index = devName.indexOf("HS5");
                            if (hs5Index != -1) {
                                wifiMac = devName.substring(hs5Index + 3);
                            } else {
                                Log.e(TAG, "HS5 not in the name of the bluetooth device.");
                            }
                        }
                        map.put("scale_wifi_mac_suffix", wifiMac);
                    }
                    // Short.MIN_VALUE is the fallback when the broadcast has no RSSI extra; it is
                    // widened to int for reportDevice.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    reportDevice(mac, type, btDevice, rssi, map);
                }
            };
            // From API 34 on, the overload with an explicit export flag is used.
            if (Build.VERSION.SDK_INT > 33) {
                context.registerReceiver(btReceiver, btFilter, Context.RECEIVER_EXPORTED);// 动态注册
            } else {
                context.registerReceiver(btReceiver, btFilter);// 动态注册
            }
        }
    }

    private BroadcastReceiver btReceiver;
    private BroadcastReceiver usbReceiver;

    /**
     * Built once in the static block and shared by every instance; each matches one system action.
     */
    private static final IntentFilter btFilter;
    private static final IntentFilter usbFilter;

    static {
        btFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /**
     * Unlike the Bluetooth receiver, a second call returns early while a receiver is already
     * registered.
     */
    private void registerUsbReceiver() {
        synchronized (usbLock) {
            if (usbReceiver != null) {
                return;
            }
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Ignores the intent's device and searches again with the finder, giving the
                    // same ECG-first priority as discoverUsbDevice.
                    UsbDevice device = UsbDeviceFinder.findDecg3UsbDevice(DiscoveryUtil.this.context);
                    if (device != null) {
                        reportUsbDevice(DeviceTypeRegistry.DECG3_USB, device);
                    } else {
                        device = UsbDeviceFinder.findDbp3mUsbDevice(DiscoveryUtil.this.context);
                        if (device != null) {
                            reportUsbDevice(DeviceTypeRegistry.DBP3M, device);
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT > 33) {
                context.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);// 动态注册
            } else {
                context.registerReceiver(usbReceiver, usbFilter);// 动态注册
            }
        }
    }

    /**
     * Pairs a device object with its classified type; T is BluetoothDevice, UsbDevice or Hs5Device
     * depending on which report method created it.
     */
    static class DeviceHolder<T> {
        private T device;
        private DeviceTypeRegistry deviceType;

        DeviceHolder(DeviceTypeRegistry deviceType, T device) {
            this.deviceType = deviceType;
            this.device = device;
        }

        DeviceTypeRegistry getDeviceType() {
            return deviceType;
        }

        T getDevice() {
            return device;
        }
    }

    /**
     * Keyed by colon-free MAC for Bluetooth devices, by the MAC exactly as ScanController gives it
     * for HS5 Wi-Fi devices, and by DEFAULT_MAC for USB; concurrent because receivers, the scan
     * callback and callers touch it from different threads.
     */
    private Map<String, DeviceHolder> devices = new ConcurrentHashMap<String, DeviceHolder>();
    private Context context;
    private DiscoverListener listener = null;
    private ScanController scanController;

    private void reportDevice(String mac, DeviceTypeRegistry type, BluetoothDevice btDevice,
            int rssi, Map<String, Object> map) {
        Log.p(TAG, Log.Level.DEBUG, "discoveryDevice ---> ", mac, type);
        // Normalizes the key: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", so BT and BLE reports of
        // one address share one entry.
        String m = mac.replace(":", "");
        // First report wins: later hits for the same MAC in a session, with new RSSI or data, are
        // ignored until startDiscovery clears the table.
        if (!devices.containsKey(m)) {
            DeviceHolder holder = new DeviceHolder<BluetoothDevice>(type, btDevice);
            devices.put(m, holder);
            if (listener != null) {
                listener.onDiscover(m, type, rssi, map);
            }
        }
    }

    /**
     * Unlike reportDevice, this overwrites any stored USB entry and notifies on every call, so
     * each attach event or discovery is reported again.
     */
    void reportUsbDevice(DeviceTypeRegistry type, UsbDevice usbDevice) {
        DeviceHolder holder = new DeviceHolder<UsbDevice>(type, usbDevice);
        devices.put(DEFAULT_MAC, holder);
        if (listener != null) {
            listener.onDiscover(DEFAULT_MAC, type, 0, new HashMap<String, Object>());
        }
    }

    /**
     * Builds an Hs5Device with its IDPS from fixed positions in the scan record and reports it
     * once per MAC per session.
     */
    void parseHs5Device(String mac, byte[] scanRecord) {
        // Index 121 is the last byte read directly, so shorter records would throw
        // ArrayIndexOutOfBoundsException.
        if (scanRecord == null || scanRecord.length < 122) {
            Log.e(TAG, "HS5 scan record is too short.");
            return;
        }
        if (!devices.containsKey(mac)) {
            Hs5Device device = new Hs5Device();
            device.setMac(mac);
            try {
                IDPS dps = new IDPS();
                device.setIdps(dps);
                // Text fields are sliced from offsets 0, 38, 54 and 86 and decoded as UTF-8; the
                // firmware and hardware versions are bytes 32–34 and 35–37, each formatted as a
                // character.
                dps.setProtoclString(
                        new String(ByteBufferUtil.bufferCut(scanRecord, 0, 16), "UTF-8"));
                dps.setAccessoryName("HS5");
                dps.setAccessoryFirmwareVersion(String.format("%c.%c.%c", scanRecord[32],
                        scanRecord[33], scanRecord[34]));
                dps.setAccessoryHardwareVersion(String.format("%c.%c.%c", scanRecord[35],
                        scanRecord[36], scanRecord[37]));
                dps.setAccessoryManufaturer(
                        new String(ByteBufferUtil.bufferCut(scanRecord, 38, 7), "UTF-8"));
                dps.setAccessoryModelNumber(
                        new String(ByteBufferUtil.bufferCut(scanRecord, 54, 9), "UTF-8"));
                dps.setAccessorySerialNumber(mac);
                dps.setDeviceName(
                        new String(ByteBufferUtil.bufferCut(scanRecord, 86, 32), "UTF-8"));
                String ip = String.format(Locale.US, "%d.%d.%d.%d", scanRecord[118] & 0xFF,
                        scanRecord[119] & 0xFF, scanRecord[120] & 0xFF, scanRecord[121] & 0xFF);
                dps.setDeviceIP(ip);
                device.setIp(ip);
                dps.setDeviceType("HS5");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            DeviceHolder holder = new DeviceHolder<Hs5Device>(DeviceTypeRegistry.DHS5_WIFI,
                    device);
            devices.put(mac, holder);
            if (listener != null) {
                listener.onDiscover(mac, DeviceTypeRegistry.DHS5_WIFI, 0,
                        new HashMap<String, Object>());
            }
        }
    }

    /**
     * Takes devicesLock so a lookup during startDiscovery's clear-and-restore sees the table
     * either before or after it.
     */
    DeviceHolder getDevice(String mac) {
        synchronized (devicesLock) {
            return devices.get(mac);
        }
    }

    /**
     * Each array is a step sequence run by ScanStateMachine in order and ending at STOP; this one
     * is a single long BLE scan.
     */
    private static final ScanState[] bleLongStates = new ScanState[] {
            ScanState.BLE_DISCOVERY_LONG, ScanState.STOP
    };

    /**
     * Four classic Bluetooth rounds with IDLE pauses between them.
     */
    private static final ScanState[] btStates = new ScanState[] {
            ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.IDLE,
            ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.STOP
    };

    /**
     * Alternates BLE and classic rounds, two of each.
     */
    private static final ScanState[] bleBtStates = new ScanState[] {
            ScanState.BLE_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.IDLE,
            ScanState.BLE_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.STOP
    };

    /**
     * Only waits, while the USB receiver catches attachments.
     */
    private static final ScanState[] usbIdleStates = new ScanState[] {
            ScanState.IDLE_LONG, ScanState.STOP
    };

    private static final ScanState[] usbBleLongStates = new ScanState[] {
            ScanState.BLE_DISCOVERY_LONG, ScanState.STOP
    };

    private static final ScanState[] usbBtStates = new ScanState[] {
            ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.IDLE,
            ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.STOP
    };

    private static final ScanState[] usbBleBtStates = new ScanState[] {
            ScanState.BLE_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.IDLE,
            ScanState.BLE_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.STOP
    };

    /**
     * The wifi* arrays begin with a Wi-Fi discovery step and then follow the same patterns as the
     * arrays above.
     */
    private static final ScanState[] wifiIdleStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.IDLE_LONG, ScanState.STOP
    };

    private static final ScanState[] wifiBleLongStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.BLE_DISCOVERY_LONG, ScanState.STOP
    };

    private static final ScanState[] wifiBtStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY,
            ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY,
            ScanState.STOP
    };

    private static final ScanState[] wifiBleBtStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.BLE_DISCOVERY, ScanState.IDLE,
            ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BLE_DISCOVERY, ScanState.IDLE,
            ScanState.BT_DISCOVERY, ScanState.STOP
    };

    /**
     * Same contents as wifiIdleStates but a distinct array, so the identity check in
     * startStateMachine adds the USB receiver.
     */
    private static final ScanState[] wifiUsbIdleStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.IDLE_LONG, ScanState.STOP
    };

    private static final ScanState[] wifiUsbBleLongStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.BLE_DISCOVERY_LONG, ScanState.STOP
    };

    private static final ScanState[] wifiUsbBtStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY,
            ScanState.IDLE, ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BT_DISCOVERY,
            ScanState.STOP
    };

    private static final ScanState[] wifiUsbBleBtStates = new ScanState[] {
            ScanState.WIFI_DISCOVERY, ScanState.BLE_DISCOVERY, ScanState.IDLE,
            ScanState.BT_DISCOVERY, ScanState.IDLE, ScanState.BLE_DISCOVERY, ScanState.IDLE,
            ScanState.BT_DISCOVERY, ScanState.STOP
    };

    /**
     * Started in the constructor; all state machine setup runs on its looper through handler.
     */
    private HandlerThread scanThread = new HandlerThread("Scan Thread");
    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Reset to 0 by each startDiscovery and passed unchanged to each new ScanStateMachine.
     */
    private long timeout;

}
