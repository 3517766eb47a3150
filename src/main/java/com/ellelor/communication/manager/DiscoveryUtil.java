/*
 * Finds nearby devices over classic Bluetooth, BLE, Wi-Fi UDP notifications and USB. Each new
 * device is reported once to an OnDiscoverListener and kept in a map keyed by MAC. A
 * startDiscovery call turns the requested type into a fixed array of DiscoveryState steps,
 * registers the BLE callback and broadcast receivers those steps need, then runs a
 * DiscoveryStateMachine on a private scan thread. When the machine stops, the Bluetooth receiver
 * and BLE callback are removed and the caller's OnStopListener fires. isDiscoveryInProcess blocks
 * overlapping runs and gates Wi-Fi results, and init must run before any discovery because the
 * context it stores is used throughout.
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
import com.ellelor.communication.manager.DiscoveryStateMachine.DiscoveryState;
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
 * Runs one discovery session at a time; the constructor starts the scan thread, so each instance
 * owns a live HandlerThread from creation.
 */
class DiscoveryUtil {

    private static final String TAG = "DiscoveryUtil";
    /**
     * Runs the setup that startStateMachine posts, so every session start happens on this one
     * thread rather than the caller's.
     */
    private HandlerThread mScanHandlerThread = new HandlerThread("Scan Thread");
    private Handler mScanHandler;
    private Context mContext;
    private OnDiscoverListener mOnDiscoverListener = null;
    private BroadcastReceiver mBluetoothReceiver;
    private BroadcastReceiver mUsbReceiver;
    private WifiUtil mWifiUtil;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Becomes true as soon as startStateMachine is called and false when the machine reports stop
     * or stopDiscovery runs; both startDiscovery overloads return early while it is true, and the
     * UDP listener drops notifications while it is false.
     */
    private boolean isDiscoveryInProcess = false;

    /**
     * The context is later used to register receivers and query USB and BLE support, hence the
     * null check; a null listener means finds are stored but never reported. Registering
     * udpNotifyListener here means Wi-Fi notifications arrive from now on, but they are used only
     * while a session runs.
     */
    void init(Context context, OnDiscoverListener listener) {

        if (context == null) {
            throw new NullPointerException("DiscoveryUtil() but context is null.");
        }
        this.mContext = context;
        this.mOnDiscoverListener = listener;
        this.mWifiUtil = WifiUtil.getInstance();
        mWifiUtil.addOnUDPNotifyListener(udpNotifyListener);
    }

    /**
     * Unregisters both receivers; the USB receiver is removed only here, not when a session ends.
     */
    void destroy() {
        unRegisterBroadcastReceivers();
        unRegisterUSBBroadcastReceiver();
    }

    /**
     * start discovery by type
     * @param bleComm ble communication
     * @param type type
     * @param listener stop listener
     */
    void startDiscovery(BleComm bleComm, long type, OnStopListener listener) {
        // Starts discovery from a bit mask of device flags rather than one enum value; a call
        // while a session runs is ignored with a log line, and the OnStopListener is not called in
        // that case.
        if (isDiscovering()) {
            Log.d(TAG, "It is discovering, try to call it again after it finish.");
            return;
        }
        // Kept in a field because startStateMachine passes it to the DiscoveryStateMachine
        // constructor; the enum overload sets it to 0 instead.
        mType = type;
        // Clears earlier finds so each session reports every device afresh, but keeps the entry
        // under the fixed key that discoverUsbDevice writes, so a USB device found earlier stays
        // available through getScannedDevice.
        synchronized (mScannedDevicesLock) {
            ScanDevice dev = scannedDevicesMap.get("000000000000");
            scannedDevicesMap.clear();
            if (dev != null) {
                scannedDevicesMap.put("000000000000", dev);
            }
        }
        boolean isBluetoothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        // getStateList may itself connect USB and report a USB device before any state machine
        // starts.
        DiscoveryState[] stateList = getStateList(type);
        // A null list means nothing can be scanned, for example a mask whose devices all need
        // Bluetooth while the adapter is off, or a mask that sets no method bit; the listener is
        // told at once, no session begins, and isDiscovering stays false.
        if (stateList == null) {
            if (listener != null) listener.onStop();
            return;
        }
        startStateMachine(bleComm, stateList, listener);
    }

    /**
     * stop discovery
     * @param bleComm ble communication
     */
    void stopDiscovery(BleComm bleComm) {
        // Only an AndroidBle had bleCallback added in startStateMachine, so only that kind needs
        // it removed; other BleComm types are left alone.
        if (bleComm != null) {
            if (bleComm instanceof AndroidBle) {
                AndroidBle androidBle = (AndroidBle) bleComm;
                androidBle.removeCallback(bleCallback);
            }
        }
        // The flag is cleared here directly rather than through the state machine's stop callback,
        // so a new startDiscovery is accepted as soon as this call returns.
        unRegisterBroadcastReceivers();
        isDiscoveryInProcess = false;
        if (machine != null && machine.isRunning()) {
            machine.stop();
        }
        // Also stops the per-device scan that the OTHER branch of the enum overload starts, since
        // that scan never goes through the state machine.
        BleDeviceManager.getInstance().stopScanDevice();
    }

    /**
     * whether the discovery is in process
     * @return true: the discovery is in process
     *         false: the discovery is not in process
     */
    boolean isDiscovering() {
        return isDiscoveryInProcess;
    }

    /**
     * Start discover devices
     * @param type The type of devices you want to discover.
     * @param listener The listener
     */
    void startDiscovery(BleComm bleComm, DiscoveryTypeEnum type, OnStopListener listener) {
        // Picks the state list from the method of a single DeviceTypeEnum; mType is reset to 0
        // before the null check, and a null type throws instead of calling the listener.
        Log.d(TAG, "startDiscovery ---> type: " + type);
        mType = 0;
        if (type == null) {
            throw new NullPointerException("startDiscovery() type is null");
        }
        if (isDiscovering()) {
            Log.d(TAG, "It is discovering, try to call it again after it finish.");
            return;
        }
        boolean isBluetoothOn = (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
        synchronized (mScannedDevicesLock) {
            ScanDevice dev = scannedDevicesMap.get("000000000000");
            scannedDevicesMap.clear();
            if (dev != null) {
                scannedDevicesMap.put("000000000000", dev);
            }
        }

        // For BT, BLE and BLE_IF_SUPPORT, Bluetooth being off ends the request at once through
        // listener.onStop; BLE_IF_SUPPORT falls back to the classic BT list when
        // AppUtils.isSupportBLE reports no BLE support.
        switch (type.method) {
            case BT:
                if (isBluetoothOn) { // If bluetooth is open
                    startStateMachine(bleComm, BT_STATE_LIST, listener);
                } else {
                    if (listener != null) {
                        Log.d(TAG, "onStop method: " + type.method);
                        listener.onStop();
                    }
                }
                break;
            case BLE:
                if (isBluetoothOn) { // If bluetooth is open
                    startStateMachine(bleComm, BLE_STATE_LIST, listener);
                } else {
                    if (listener != null) {
                        Log.d(TAG, "onStop method: " + type.method);
                        listener.onStop();
                    }
                }
                break;
            case BLE_IF_SUPPORT:
                if (isBluetoothOn) {
                    if (AppUtils.isSupportBLE(mContext)) {
                        startStateMachine(bleComm, BLE_STATE_LIST, listener);
                    } else {
                        startStateMachine(bleComm, BT_STATE_LIST, listener);
                    }
                } else {
                    if (listener != null) {
                        Log.d(TAG, "onStop method: " + type.method);
                        listener.onStop();
                    }
                }
                break;
            case MIX:
                // connectUSB runs before the Bluetooth check, so an attached USB device is
                // reported even when only Wi-Fi discovery follows.
                connectUSB();
                if (isBluetoothOn) { // If bluetooth is open
                    Log.d(TAG, "onStop method: " + type.method);
                    startStateMachine(bleComm, MIX_STATE_LIST, listener);
                } else {
                    startStateMachine(null, WIFI_STATE_LIST, listener); // Without bluetooth only Wi-Fi discovery runs.
                }
                break;
            case WIFI:
                startStateMachine(null, WIFI_STATE_LIST, listener);
                break;
            case USB:
                connectUSB();
                startStateMachine(null, USB_STATE_LIST, listener);
                break;
            // These device types bypass the state machine: BleDeviceManager scans for them,
            // isDiscoveryInProcess stays false, and the listener is called only when Bluetooth is
            // off. Any other type whose method is OTHER does nothing.
            case OTHER:
                switch (type) {
                    case AM6:
                    case BG5A:
                    case KD5811BT:
                    case BP300CV:
                    case BP300CL:
                    case KN550LT:
                        if (isBluetoothOn) {
                            BleDeviceManager.getInstance().startScanDevice(type.getType(type));
                        } else if (listener != null) {
                            Log.d(TAG, "onStop method: " + type.method);
                            listener.onStop();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Prefers the device that findSpecialUsbDevice returns, reported as DECG3_USB; only if there
     * is none does it try findKnownUsbDevice and report that as DBP3M. With neither present,
     * nothing is reported.
     */
    private void connectUSB() {
        // Connect USB device
        UsbDevice ecg3UsbDevice = UsbDeviceFinder.findSpecialUsbDevice(mContext);
        if (ecg3UsbDevice == null) {
            ecg3UsbDevice = UsbDeviceFinder.findKnownUsbDevice(mContext);
            if (ecg3UsbDevice != null) {
                discoverUsbDevice(DeviceTypeEnum.DBP3M, ecg3UsbDevice);
            }
        } else {
            discoverUsbDevice(DeviceTypeEnum.DECG3_USB, ecg3UsbDevice);
        }
    }

    /**
     * Only onScanResult acts; the other callbacks are empty, so connection and GATT events
     * delivered to this callback are ignored.
     */
    private BtleCallback bleCallback = new BtleCallback() {

        @Override
        public void onServicesObtain() {

        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int state,
                                            int newState) {

        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device,
                                         List<UUID> services, int status) {

        }

        @Override
        public void onCharacteristicRead(byte[] value, UUID uuid, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, byte[] value) {

        }

        @Override
        public void onScanResult(BluetoothDevice scandevice1, int rssi1, String serviceUuid, Map<String, Object> manufactorData) {
            Log.i(TAG, "serviceUuid: " + serviceUuid
                    + " - name: " + scandevice1.getName()
                    + " - mac: " + scandevice1.getAddress());
            // Classifies by name, advertised service UUID and manufacturer data; anything
            // unrecognised is logged and dropped, so the listener hears only about known device
            // types.
            DeviceTypeEnum type = DeviceTypeEnum.getBLEType(scandevice1.getName(), serviceUuid, manufactorData);
            if (type != DeviceTypeEnum.UNNKOWN) {
                discoveryDevice(scandevice1.getAddress(), type, scandevice1, rssi1, manufactorData);
            } else {
                Log.i(TAG, "onScanResult UNNKOWN");
            }

        }

        @Override
        public void onScanError(String error, long refreshtime) {

        }

    };

    /**
     * WifiUtil may deliver notifications at any time after init; they are passed on only while a
     * session is running.
     */
    private WifiUtil.OnUDPNotifyListener udpNotifyListener = new WifiUtil.OnUDPNotifyListener() {
        @Override
        public void onNotify(String mac, byte[] value) {
            if (isDiscoveryInProcess) {
                discoverHS5Device(mac, value);
            }
        }
    };

    /**
     * Each lock guards its own receiver field, so registration on the scan thread and
     * unregistration from another thread cannot interleave on the same field.
     */
    private final Object mBTReceiverLock = new Object();
    private final Object mUsbReceiverLock = new Object();

    /**
     * Each array is a script of states that the state machine is given in order, ending with STOP.
     * BLE-only lists use a single long BLE phase, and classic Bluetooth lists alternate four
     * BT_DISCOVERY rounds with IDLE gaps.
     */
    private static final DiscoveryState[] BLE_STATE_LIST = {
            DiscoveryState.BLE_DISCOVERY_LONG,
            DiscoveryState.STOP
    };
    private static final DiscoveryState[] BT_STATE_LIST = {
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    private static final DiscoveryState[] BLE_BT_STATE_LIST = {
            DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    /**
     * There is no active scan, only a long idle, which gives the USB receiver registered for this
     * list a window to report attached devices.
     */
    private static final DiscoveryState[] USB_STATE_LIST = {DiscoveryState.IDLE_LONG, DiscoveryState.STOP};
    /**
     * Holds the same states as BLE_STATE_LIST but is a distinct array. Each USB and MIX list here
     * has a non-USB twin with equal contents, and startStateMachine tests array identity to decide
     * on the USB receiver, so these arrays must not be merged or swapped for their twins.
     */
    private static final DiscoveryState[] USB_BLE_STATE_LIST = {
            DiscoveryState.BLE_DISCOVERY_LONG,
            DiscoveryState.STOP
    };
    private static final DiscoveryState[] USB_BT_STATE_LIST = {
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    private static final DiscoveryState[] USB_BLE_BT_STATE_LIST = {
            DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.IDLE_LONG, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_BLE_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BLE_DISCOVERY_LONG, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_BT_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_BLE_BT_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_USB_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.IDLE_LONG, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_USB_BLE_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BLE_DISCOVERY_LONG, DiscoveryState.STOP
    };
    private static final DiscoveryState[] WIFI_USB_BT_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    private static final DiscoveryState[] MIX_STATE_LIST = {
            DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
            DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP
    };
    /**
     * Replaced on every session start; stopDiscovery stops it only when isRunning reports true.
     */
    private DiscoveryStateMachine machine;

    /**
     * Returns null when nothing can be scanned. Two exact values of type pick the Wi-Fi or USB
     * list directly. Any other value is treated as a mask, tested against each DeviceTypeEnum flag
     * and folded into four bits: 0x01 BLE, 0x02 classic BT, 0x04 USB, 0x08 Wi-Fi.
     */
    private DiscoveryState[] getStateList(long type) {
        DiscoveryState[] stateList = null;

        // These are exact comparisons: a mask holding one of these values plus any other bit goes
        // through the flag loop instead.
        if (type == 1073741824L) {
            stateList = WIFI_STATE_LIST;
        } else if (type == 8388608L) {
            connectUSB();
            stateList = USB_STATE_LIST;
        } else {
            // Example: a mask matching one device whose method is BLE and one whose method is WIFI
            // gives 0x01 | 0x08 = 0x09. With Bluetooth on and canUseBle true, that picks
            // WIFI_BLE_STATE_LIST; with Bluetooth off it drops to WIFI_STATE_LIST. Methods MIX and
            // OTHER add no bit, so a mask matching only those yields 0 and a null list.
            byte discoverTypeFlags = 0x00;
            DeviceTypeEnum[] deviceTypes = DeviceTypeEnum.values();
            for (DeviceTypeEnum deviceType: deviceTypes) {
                if ((type & deviceType.flag) != 0) {
                    switch (deviceType.method) {
                        case BT:
                            discoverTypeFlags |= 0x02;
                            break;
                        case BLE:
                            discoverTypeFlags |= 0x01;
                            break;
                        case BLE_IF_SUPPORT:
                            if (AppUtils.isSupportBLE(mContext)) {
                                discoverTypeFlags |= 0x01;
                            } else {
                                discoverTypeFlags |= 0x02;
                            }
                            break;
                        case WIFI:
                            discoverTypeFlags |= 0x08;
                            break;
                        case USB:
                            // Called once for every matching device type whose method is USB, so
                            // each such type reports the attached USB device again.
                            connectUSB();
                            discoverTypeFlags |= 0x04;
                            break;
                    }
                }
            }
            boolean isBluetoothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
            // Stricter than the BLE_IF_SUPPORT test above: BLE lists also need the location and
            // API-level check, so a BLE-only mask can still fall back to the classic BT list.
            boolean canUseBle = AppUtils.isSupportBLE(mContext) && AppUtils.checkLocationAndApiLevel(mContext);
            Log.d(TAG, "getStateList() discoveryTypeFlags = " + discoverTypeFlags
                    + ", isBluetoothOn = " + isBluetoothOn
                    + ", canUseBle = " + canUseBle);
            // Bluetooth being off removes the BLE and BT parts. If nothing else remains the result
            // is null; otherwise the Wi-Fi and USB part is kept, so 0x05 with Bluetooth off
            // becomes USB_STATE_LIST.
            switch (discoverTypeFlags) {
                case 0x01://存在BLE类型设备
                    if (!isBluetoothOn) {
                        stateList = null;
                    } else {
                        if (canUseBle) {
                        stateList = BLE_STATE_LIST;
                        } else {
                            stateList = BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x02://存在BT类型设备
                    if (!isBluetoothOn) {
                        stateList = null;
                    } else {
                        stateList = BT_STATE_LIST;
                    }
                    break;
                case 0x03://BLE和BT类型设备
                    if (!isBluetoothOn) {
                        stateList = null;
                    } else {
                        if (canUseBle) {
                            stateList = BLE_BT_STATE_LIST;
                        } else {
                            stateList = BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x04://存在USB类型设备
                    stateList = USB_STATE_LIST;
                    break;
                case 0x05://BLE和USB类型设备
                    if (!isBluetoothOn) {
                        stateList = USB_STATE_LIST;
                    } else {
                        if (canUseBle) {
                            stateList = USB_BLE_STATE_LIST;
                        } else {
                            stateList = USB_BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x06://BT和USB类型设备
                    if (!isBluetoothOn) {
                        stateList = USB_STATE_LIST;
                    } else {
                        stateList = USB_BT_STATE_LIST;
                    }
                    break;
                case 0x07://BLE和BT和USB类型设备
                    if (!isBluetoothOn) {
                        stateList = USB_STATE_LIST;
                    } else {
                        if (canUseBle) {
                            stateList = USB_BLE_BT_STATE_LIST;
                        } else {
                            stateList = USB_BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x08://存在WIFI类型设备
                    stateList = WIFI_STATE_LIST;
                    break;
                case 0x09://BLE和WIFI类型设备
                    if (!isBluetoothOn) {
                        stateList = WIFI_STATE_LIST;
                    } else {
                        if (canUseBle) {
                            stateList = WIFI_BLE_STATE_LIST;
                        } else {
                            stateList = WIFI_BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x0a://BT和WIFI类型设备
                    if (!isBluetoothOn) {
                        stateList = WIFI_STATE_LIST;
                    } else {
                        stateList = WIFI_BT_STATE_LIST;
                    }
                    break;
                case 0x0b://BLE和BT和WIFI类型设备
                    if (!isBluetoothOn) {
                        stateList = WIFI_STATE_LIST;
                    } else {
                        if (canUseBle) {
                            stateList = WIFI_BLE_BT_STATE_LIST;
                        } else {
                            stateList = WIFI_BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x0c:// WIFI和USB类型设备
                    stateList = WIFI_USB_STATE_LIST;
                    break;
                case 0x0d:// BLE和WIFI和USB类型设备
                    if (!isBluetoothOn) {
                        stateList = WIFI_USB_STATE_LIST;
                    } else {
                        if (canUseBle) {
                            stateList = WIFI_USB_BLE_STATE_LIST;
                        } else {
                            stateList = WIFI_USB_BT_STATE_LIST;
                        }
                    }
                    break;
                case 0x0e:// BT和WIFI和USB类型设备
                    if (!isBluetoothOn) {
                        stateList = WIFI_USB_STATE_LIST;
                    } else {
                        stateList = WIFI_USB_BT_STATE_LIST;
                    }
                    break;
                case 0x0f:// BLE和BT和WIFI和USB类型设备
                    if (!isBluetoothOn) {
                        stateList = WIFI_USB_STATE_LIST;
                    } else {
                        if (canUseBle) {
                            stateList = MIX_STATE_LIST;
                        } else {
                            stateList = WIFI_USB_BT_STATE_LIST;
                        }
                    }
                    break;
            }

        }

        return stateList;
    }

    /**
     * Marks the session as running before posting, so a startDiscovery arriving before the posted
     * work runs is already rejected; everything else runs on the scan thread.
     */
    private void startStateMachine(final BleComm bleComm, final DiscoveryState[] states, final OnStopListener listener) {
        isDiscoveryInProcess = true;
        mScanHandler.post(new Runnable() {
            @Override
            public void run() {
                isDiscoveryInProcess = true;
                Log.d(TAG, "start state machine, states = " + Arrays.toString(states));
                // The BLE callback is attached only when the list has a BLE phase and bleComm is
                // an AndroidBle; the Wi-Fi and USB starts pass a null bleComm, so they add no
                // callback.
                if (containState(states, DiscoveryState.BLE_DISCOVERY) || containState(states, DiscoveryState.BLE_DISCOVERY_LONG)) {
                    Log.d(TAG, "register ble callback");
                    if (bleComm != null) {
                        if (bleComm instanceof AndroidBle) {
                            Log.d(TAG, "register ble callback");
                            AndroidBle androidBle = (AndroidBle) bleComm;
                            androidBle.addCallback(bleCallback);
                        }
                    }
                }
                if (containState(states, DiscoveryState.BT_DISCOVERY)) {
                    Log.d(TAG, "register bt receiver");
                    registerBTReceiver();
                }

                // These are identity checks against the named arrays, so a list with equal
                // contents but a different array gets no USB receiver; WIFI_BLE_BT_STATE_LIST gets
                // none while MIX_STATE_LIST does.
                if (states == USB_STATE_LIST
                        || states == USB_BLE_BT_STATE_LIST
                        || states == USB_BT_STATE_LIST
                        || states == USB_BLE_STATE_LIST
                        || states == WIFI_USB_STATE_LIST
                        || states == WIFI_USB_BT_STATE_LIST
                        || states == WIFI_USB_BLE_STATE_LIST
                        || states == MIX_STATE_LIST) {
                    Log.d(TAG, "register usb receiver");
                    registerUsbReceiver();
                }

                // On stop the flag is cleared, the Bluetooth receiver and BLE callback are
                // released, and the caller's listener fires; the USB receiver stays registered
                // until destroy.
                machine = new DiscoveryStateMachine(new DiscoveryStateMachine.OnStopListener() {
                    @Override
                    public void onStop() {
                        isDiscoveryInProcess = false;
                        unRegisterBroadcastReceivers();
                        if (bleComm != null && bleComm instanceof AndroidBle) {
                            AndroidBle androidBle = (AndroidBle) bleComm;
                            androidBle.removeCallback(bleCallback);
                        }
                        if (listener != null) {
                            listener.onStop();
                        }
                    }
                }, mType);
                machine.enter(mWifiUtil, bleComm, states);
            }
        });
    }

    /**
     * Calling this again does nothing, because the field is set to null after unregistering; it
     * removes only the Bluetooth receiver.
     */
    private void unRegisterBroadcastReceivers() {
        synchronized (mBTReceiverLock) {
            if (mBluetoothReceiver != null) {
                mContext.unregisterReceiver(mBluetoothReceiver);
                mBluetoothReceiver = null;
            }
        }
    }

    private void unRegisterUSBBroadcastReceiver() {
        // USB
        synchronized (mUsbReceiverLock) {
            if (mUsbReceiver != null) {
                mContext.unregisterReceiver(mUsbReceiver);
                mUsbReceiver = null;
            }
        }
    }

    /**
     * A linear scan over lists of at most nine entries; an empty list gives false.
     */
    private boolean containState(DiscoveryState[] stateList, DiscoveryState state) {

        for (DiscoveryState tempState: stateList) {
            if (state == tempState) {
                return true;
            }
        }

        return false;
    }

    // Bluetooth
    private void registerBTReceiver() {
        // Bluetooth
        synchronized (mBTReceiverLock) {
            // Each ACTION_FOUND broadcast is classified by Bluetooth name alone through
            // DeviceTypeEnum.parse, and UNNKOWN results are dropped.
            mBluetoothReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    BluetoothDevice scandevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (scandevice == null) {
                        return;
                    }
                    String mac = scandevice.getAddress();
                    String name = scandevice.getName();
                    Log.i(TAG, "onReceive ---> " + name);

                    DeviceTypeEnum type = DeviceTypeEnum.parse(name);
                    if (type == DeviceTypeEnum.UNNKOWN) {
                        return;
                    }

                    Map<String, Object> manufactorData = new HashMap<>();
                    // Everything after the first "HS5" in the name is passed under
                    // scale_wifi_mac_suffix, so "xHS5AB12" gives "AB12"; an empty name, or one
                    // without "HS5", gives an empty string.
                    if (type == DeviceTypeEnum.DHS5_BT) {
                        String BTName = scandevice.getName();
                        String scaleWifiMacSuffix = "";
                        if (!TextUtils.isEmpty(BTName)) {
                            int index = BTName.indexOf("HS5");
                            if (index != -1) {
                                scaleWifiMacSuffix = BTName.substring(index + "HS5".length());
                            } else {
                                scaleWifiMacSuffix = "";
                                Log.e(TAG, "HS5 not in the name of the bluetooth device.");
                            }
                        }

                        manufactorData.put("scale_wifi_mac_suffix", scaleWifiMacSuffix);
                    }

                    // A broadcast without an RSSI extra reports Short.MIN_VALUE, -32768, instead
                    // of a real reading.
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    discoveryDevice(mac, type, scandevice, rssi, manufactorData);
                }
            };

            // Above API 33 the receiver is registered as not exported, so apart from system
            // broadcasts only this app's broadcasts reach it; earlier versions use the
            // two-argument form.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBluetoothReceiver, BT_INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBluetoothReceiver, BT_INTENT_FILTER);
            }
        }

    }

    /**
     * Static filters: the Bluetooth receiver hears only ACTION_FOUND, and the USB receiver hears
     * only ACTION_USB_DEVICE_ATTACHED.
     */
    private static final IntentFilter BT_INTENT_FILTER = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    private static final IntentFilter USB_INTENT_FILTER = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);

    private void registerUsbReceiver() {
        synchronized (mUsbReceiverLock) {
            // Returning early when a receiver is already registered means repeated sessions that
            // include USB keep just one receiver.
            if (mUsbReceiver != null) {
                return;
            }
            // register USB broadcast receiver
            mUsbReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The intent's own device is not read; the same lookup as connectUSB runs over
                    // the attached devices, so reports follow the same DECG3_USB-before-DBP3M
                    // order.
                    UsbDevice ecg3UsbDevice = UsbDeviceFinder.findSpecialUsbDevice(mContext);
                    if (ecg3UsbDevice == null) {
                        ecg3UsbDevice = UsbDeviceFinder.findKnownUsbDevice(mContext);
                        if (ecg3UsbDevice != null) {
                            discoverUsbDevice(DeviceTypeEnum.DBP3M, ecg3UsbDevice);
                        }
                    } else {
                        discoverUsbDevice(DeviceTypeEnum.DECG3_USB, ecg3UsbDevice);
                    }
                }
            };
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, USB_INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, USB_INTENT_FILTER);
            }
        }
    }

    private final Object mScannedDevicesLock = new Object();
    /**
     * Keys are Bluetooth MACs with colons removed, Wi-Fi MACs as received, and one fixed key for
     * USB; startDiscovery and getScannedDevice take mScannedDevicesLock around their access.
     */
    private Map<String, ScanDevice> scannedDevicesMap = new ConcurrentHashMap<>();

    /**
     * Reports only the first sighting of a MAC in a session, so later broadcasts or advertisements
     * are dropped and the rssi passed on is from the first one. "AA:BB:CC:DD:EE:FF" becomes the
     * key "AABBCCDDEEFF".
     */
    private void discoveryDevice(String mac, DeviceTypeEnum type, BluetoothDevice device, int rssi,
                                 Map<String, Object> manufactorData) {
        Log.p(DiscoveryUtil.TAG, Log.Level.DEBUG, "discoveryDevice ---> ", mac, type);
        mac = mac.replace(":", "");
        if (!scannedDevicesMap.containsKey(mac)) {
            ScanDevice<BluetoothDevice> scanDevice = new ScanDevice<>(type, device);
            scannedDevicesMap.put(mac, scanDevice);
            if (mOnDiscoverListener != null) {
                mOnDiscoverListener.onDiscover(mac, type, rssi, manufactorData);
            }
        }
    }

    /**
     * Unlike Bluetooth finds, this always overwrites the single USB entry and always notifies,
     * with rssi 0 and empty data, so each repeated lookup reports the device again.
     */
    void discoverUsbDevice(DeviceTypeEnum type, UsbDevice usbDevice) {
        ScanDevice<UsbDevice> scanDevice = new ScanDevice<>(type, usbDevice);
        String mac = "000000000000";
        scannedDevicesMap.put(mac, scanDevice);
        if (mOnDiscoverListener != null) {
            mOnDiscoverListener.onDiscover(mac, type, 0, new HashMap<String, Object>());
        }
    }

    /**
     * Builds an Hs5Device from the UDP payload on the first notification for a MAC. The serial
     * number is the MAC itself, and the IP is stored both in IDPS and on the device.
     */
    void discoverHS5Device(String mac, byte[] ToUIDPS) {
        if (!scannedDevicesMap.containsKey(mac)) {
            Hs5Device hs5Device = new Hs5Device();
            hs5Device.setMac(mac);

            try {
                IDPS idps = new IDPS();
                hs5Device.setIdps(idps);

                // Fixed slices of the payload are decoded as UTF-8 text, while single bytes are
                // formatted with %c as characters, so bytes '1', '0', '2' at 32 to 34 give the
                // firmware string "1.0.2".
                String temp_sn = new String(ByteBufferUtil.bufferCut(ToUIDPS, 0, 16), "UTF-8");
                idps.setProtoclString(temp_sn);

                String accessoryName = "HS5";
                idps.setAccessoryName(accessoryName);

                String accessoryFirmwareVersion = String.format("%c.%c.%c", ToUIDPS[32], ToUIDPS[33], ToUIDPS[34]);
                idps.setAccessoryFirmwareVersion(accessoryFirmwareVersion);

                String accessoryHardwareVersion = String.format("%c.%c.%c", ToUIDPS[35], ToUIDPS[36], ToUIDPS[37]);
                idps.setAccessoryHardwareVersion(accessoryHardwareVersion);

                String accessoryManufaturer = new String(ByteBufferUtil.bufferCut(ToUIDPS, 38, 7), "UTF-8");
                idps.setAccessoryManufaturer(accessoryManufaturer);

                String accessoryModelNumber = new String(ByteBufferUtil.bufferCut(ToUIDPS, 54, 9), "UTF-8");
                idps.setAccessoryModelNumber(accessoryModelNumber);

                String accessorySerialNumber = mac;
                idps.setAccessorySerialNumber(accessorySerialNumber);

                String deviceName = new String(ByteBufferUtil.bufferCut(ToUIDPS, 86, 32), "UTF-8");
                idps.setDeviceName(deviceName);

                // Masking with & 0xff turns each signed byte into 0 to 255, so a byte of -64
                // prints as 192.
                String deviceIP = String.format(Locale.US, "%d.%d.%d.%d", ToUIDPS[118]&0xff, ToUIDPS[119]&0xff,
                        ToUIDPS[120]&0xff, ToUIDPS[121]&0xff);
                idps.setDeviceIP(deviceIP);
                hs5Device.setIp(deviceIP);

                String deviceType = "HS5";
                idps.setDeviceType(deviceType);

            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this handler is not expected to run;
                // if it did, the device would still be stored and reported with whatever fields
                // had been set.
                e.printStackTrace();
            }

            // Stored and reported as DHS5_WIFI, with rssi 0 and empty data.
            ScanDevice<Hs5Device> scanDevice = new ScanDevice<>(DeviceTypeEnum.DHS5_WIFI, hs5Device);
            scannedDevicesMap.put(mac, scanDevice);
            if (mOnDiscoverListener != null) {
                mOnDiscoverListener.onDiscover(mac, DeviceTypeEnum.DHS5_WIFI, 0,
                        new HashMap<String, Object>());
            }
        }
    }

    /**
     * Returns null for a MAC that was not found in the current session and is not the kept USB
     * entry.
     */
    ScanDevice getScannedDevice(String mac) {
        ScanDevice scanDevice;
        synchronized (mScannedDevicesLock) {
            scanDevice = scannedDevicesMap.get(mac);
        }
        return scanDevice;
    }

    /**
     * Pairs a DeviceTypeEnum with the object behind the find: a BluetoothDevice, UsbDevice or
     * Hs5Device in this file, so getType tells which T getDevice holds.
     */
    static class ScanDevice<T> {
        private DeviceTypeEnum type;
        private T device;

        ScanDevice(DeviceTypeEnum type, T device) {
            this.type = type;
            this.device = device;
        }

        DeviceTypeEnum getType() {
            return type;
        }

        T getDevice() {
            return device;
        }
    }

    interface OnStopListener {
        void onStop();
    }

    /**
     * Called synchronously inside whichever discovery path found the device, so it runs on that
     * path's thread.
     */
    interface OnDiscoverListener {
        void onDiscover(String mac, DeviceTypeEnum type, int rssi, Map<String, Object> manufactorData);
    }

    /**
     * Only BT, BLE, BLE_IF_SUPPORT, WIFI and USB add bits in the flag-mask path; MIX and OTHER act
     * only through the enum overload of startDiscovery.
     */
    enum DiscoveryMethodEnum  {
        BT,
        BLE,
        MIX,
        WIFI,
        USB,
        BLE_IF_SUPPORT,
        OTHER
    }

    private long mType;

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and every isEnabled check above
     * tests for null first. The Handler is bound to the scan thread's looper, so work posted by
     * startStateMachine runs there in order.
     */
    DiscoveryUtil() {
        mScanHandlerThread.start();
        mScanHandler = new Handler(mScanHandlerThread.getLooper());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
}
