/*
 * Runs discovery across several scanners, connects each found device over BLE, classic Bluetooth,
 * USB, WiFi or a separate device stack, builds a control object per mac and passes every state
 * change and command result to the registered host callbacks. init must run first, because it sets
 * the context, the main-thread handler and the link objects that every other method reads. Scan
 * results come through handleScanDevice, and connectDevice chooses the link from the type and from
 * what discovery stored. Each link ends in onBtConnected, onServicesReady or
 * ManagerBleDeviceCallback, which put the control into controls. Every state change passes through
 * onConnectionStateChange, which keeps connectedDevices current, drops the per-mac state on status
 * 2 or 3, and posts the event to the main thread through ConnectionThread.
 */
package com.ellelor.communication.manager;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.bt.BtCommThreadEE;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.DatabaseConfig;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.litepal.LitePal;
import com.ellelor.communication.base.statistical.litepal.LitePalDB;
import com.ellelor.communication.base.usb.UsbCommThread;
import com.ellelor.communication.base.wifi.Hs5Device;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.control.Am3Control;
import com.ellelor.communication.control.Am3sControl;
import com.ellelor.communication.control.Am5Control;
import com.ellelor.communication.control.Am6Control;
import com.ellelor.communication.control.Bg1aControl;
import com.ellelor.communication.control.Bg1sControl;
import com.ellelor.communication.control.Bg5aControl;
import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.communication.control.BPControl;
import com.ellelor.communication.control.BgControl;
import com.ellelor.communication.control.Bp3lControl;
import com.ellelor.communication.control.Bp3mControl;
import com.ellelor.communication.control.Bp550BTControl;
import com.ellelor.communication.control.Bp5sControl;
import com.ellelor.communication.control.Bp723Control;
import com.ellelor.communication.control.Bp300ClControl;
import com.ellelor.communication.control.Bp300CvControl;
import com.ellelor.communication.control.BsControl;
import com.ellelor.communication.control.BtmControl;
import com.ellelor.communication.control.DeviceControl;
import com.ellelor.communication.control.ECG3Control;
import com.ellelor.communication.control.ECG3USBControl;
import com.ellelor.communication.control.Hs2Control;
import com.ellelor.communication.control.Hs2sControl;
import com.ellelor.communication.control.Hs2sProControl;
import com.ellelor.communication.control.Hs3Control;
import com.ellelor.communication.control.HsControl;
import com.ellelor.communication.control.Kd5811btControl;
import com.ellelor.communication.control.Kn550LtControl;
import com.ellelor.communication.control.NT13BControl;
import com.ellelor.communication.control.Po1Control;
import com.ellelor.communication.control.Po3Control;
import com.ellelor.communication.control.PoControl;
import com.ellelor.communication.control.Pt3sbtControl;
import com.ellelor.communication.control.SmartCockpitControl;
import com.ellelor.communication.control.TS28BControl;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.deviceid.DeviceIdStore;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.privatecontrol.AbiControlSub;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.controller.DeviceController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device manager a host app starts: it finds devices, connects them, builds the control of
 * each connected device and hands every connection state and result to the registered
 * {@link iHealthDevicesCallback}s.
 */
public class iHealthDevicesManager {

    /**
     * Log tag used by every log call in this class.
     */
    public static final String TAG = "Runtime_iHealthDM";

    /**
     * Created eagerly when the class loads, and the private constructor makes it the only
     * instance. All fields set in init stay null until init has run.
     */
    private static final iHealthDevicesManager INSTANCE = new iHealthDevicesManager();

    public static iHealthDevicesManager getInstance() {
        return INSTANCE;
    }

    /**
     * The application context rather than the caller's, so the process-wide singleton does not
     * hold on to an activity.
     */
    Context context;
    /**
     * The BLE link object. It is handed to DiscoveryUtil for scanning, used directly for BLE
     * connects, and passed to most BLE controls, some of which take it twice in their constructor.
     */
    AndroidBle bleComm;
    /**
     * Service, receive and transmit UUIDs of the BLE device being set up; readNextCharacteristic
     * passes them to getService once every characteristic has been read.
     */
    BleConfig.UuidString uuidConfig;
    /**
     * Device information of the BLE device being read. readNextCharacteristic files it under its
     * mac in macIdps, and ServicesReadyTask reads its mac and type to build the control.
     */
    IDPS deviceInfo;
    /**
     * Characteristics to read during setup, walked by uuidIndex; resetUuidIndex rewinds the cursor
     * to the first one.
     */
    List<UUID> uuidList;
    private int uuidIndex;
    /**
     * Type mask of the current discovery, set by startDiscovery. Both scan listeners drop results
     * whose type flag is not in it, so before the first discovery, with the mask at 0, nothing is
     * reported.
     */
    long supportMask;
    /**
     * Set in init to onConnectionStateChange. Every link, control and scanner callback here
     * reports its status through this one entry.
     */
    BaseCommCallback connectionCallback;
    String connectedAddress;
    /**
     * The type each mac was last connected as. handleBtConnected reads it, since the classic link
     * reports only the mac and name.
     */
    final Map<String, String> macTypes = new ConcurrentHashMap<>();
    /**
     * Per-mac UUID sets; onServicesReady reads the KD-723's entry to choose between its two
     * controls.
     */
    final Map<String, BleConfig.UuidString> macUuidConfigs = new ConcurrentHashMap<>();
    /**
     * Marks a disconnect the host asked for. ManagerBleDeviceCallback reports status 2 for a
     * marked mac and 3 for an unmarked one. connectDevice and the teardown in
     * onConnectionStateChange clear the mark.
     */
    final Map<String, String> macSpecialFlags = new ConcurrentHashMap<>();
    /**
     * Device information per mac. It is kept while connected and removed on teardown or on
     * releaseDevice.
     */
    final Map<String, IDPS> macIdps = new ConcurrentHashMap<>();
    final CallbackManager callbackManager = new CallbackManager();
    /** The link of a BG5 connected on its EE channel; $ConnectThread sets it. */
    BtCommThreadEE btCommThreadEE;

    /** The command queue of each connected device, by mac; the controls put theirs here. */
    public final Map<String, CommandCacheControl> commandCacheControlMap = new ConcurrentHashMap<>();

    /** Tells the callbacks the SDK's licence state (505, 506). */
    public final SDKStatusThread mSDKStatusThread = new SDKStatusThread();

    /**
     * Control per connected mac. Values are either DeviceControl or sdk-stack controls with no
     * shared type, so the map holds Object and callControl reaches the latter by name.
     */
    final Map<String, Object> controls = new ConcurrentHashMap<>();
    /**
     * Mac to type of every device last reported with status 1; the getXxxDevices lists are built
     * from it.
     */
    final Map<String, String> connectedDevices = new ConcurrentHashMap<>();
    /**
     * Macs already reported in the current discovery; startDiscovery clears it so each device is
     * reported again once per new discovery.
     */
    private final Set<String> reportedDevices = ConcurrentHashMap.newKeySet();
    /**
     * BluetoothDevice objects from scan results, by colon-free mac. It is never cleared here, so a
     * device found in an earlier discovery can still be connected.
     */
    private final Map<String, BluetoothDevice> scannedBleDevices = new ConcurrentHashMap<>();
    /**
     * Number of scanners still running in the current discovery; onScanStopped counts it down and
     * fires onScanFinish at zero.
     */
    private final AtomicInteger runningScans = new AtomicInteger();
    /**
     * Main-thread handler; every host callback is posted through it.
     */
    Handler handler;
    /** Posted by Am5BleEventListener when the band SDK's scan has finished. */
    Runnable pendingScanRunnable;
    /**
     * One reusable Runnable that carries the latest connection event to the main thread;
     * onConnectionStateChange fills it and posts it under its lock.
     */
    private ConnectionThread connectionThread;
    private InsCallback insCallback;
    private DiscoveryUtil discoveryUtil;
    private SDKInfo sdkInfo;
    private String userName;

    private iHealthDevicesManager() {
    }

    /**
     * Starts the SDK; call once, with the app's context, before any other call.
     */
    public void init(Context context) {
        // Every later use of the context, including both Application casts below, goes through
        // this application context.
        this.context = context.getApplicationContext();
        // Must be set before any scan or connection event arrives, since every delivery to the
        // host is posted here.
        handler = new Handler(Looper.getMainLooper());
        // The installation id exposed through getSDKInfo.
        sdkInfo = new SDKInfo(new DeviceIdStore(this.context).getDeviceId());
        connectionThread = new ConnectionThread(this);
        // Links and controls report through this reference, so all connection events share the
        // teardown and delivery in onConnectionStateChange.
        connectionCallback = this::onConnectionStateChange;
        insCallback = new ManagerInsCallback();
        bleComm = new AndroidBle(this.context, new ManagerBtleCallback(this));
        WifiUtil.getInstance().init(this.context, connectionCallback);
        discoveryUtil = new DiscoveryUtil();
        // DiscoveryUtil's results are filtered by the current mask, then reported with the same
        // connection kind 202 that ManagerBleDeviceCallback passes. No BluetoothDevice is stored
        // for them here; connectDevice asks DiscoveryUtil for that instead.
        discoveryUtil.init(this.context, (mac, type, rssi, manufactorData) -> {
            if ((supportMask & type.flag) != 0) {
                handleScanDevice(mac, type.type, null, null, null, 202, rssi, manufactorData);
            }
        });
        // The database is configured with its name, version and DatabaseConfig's table list before
        // the statistical manager is initialised.
        LitePal.initialize(this.context);
        LitePalDB litePalDB = new LitePalDB(DatabaseConfig.DATABASE_NAME, DatabaseConfig.DATABASE_VERSION);
        litePalDB.setClassNames(DatabaseConfig.getTableList());
        LitePal.use(litePalDB);
        StatisticalManager.getInstance().init(this.context);
        SemaTextHttpsPost.getInstance().init(this.context);
        UpgradeControl.getInstance().init(this.context, insCallback);
        AM5Manager.getInstance().init(this.context, new Am5BleEventListener(this));
        // Both casts depend on the application context being the Application object; any other
        // Context would throw ClassCastException here.
        DeviceController.getInstance().init((Application) this.context);
        BleDeviceManager.getInstance().init((Application) this.context, new ManagerBleDeviceCallback());
    }

    // ---------------------------------------------------------------- licence

    /**
     * Authorises the SDK with the bytes of a licence file.
     */
    public boolean sdkAuthWithLicense(byte[] licence) {
        // Uses the context stored by init, so init must come first.
        return SDKAuthPermissions.isAuthenticated(context, licence);
    }

    /**
     * The check of a licence of type "app secret": the secret must be this app's key.
     */
    public boolean sdkAuthWithAppSecret(Context context, String appSecret) {
        // A null secret is refused without calling AppKeyUtil.
        return appSecret != null && appSecret.equals(AppKeyUtil.getAppKey(context));
    }

    /**
     * Null until init has run.
     */
    public SDKInfo getSDKInfo() {
        return sdkInfo;
    }

    // ---------------------------------------------------------------- callbacks

    /**
     * Registers a host callback; returns its id for the filters and for unregistering.
     */
    public int registerClientCallback(iHealthDevicesCallback callback) {
        // Ids start at 1 and rise with each registration; an id is never reused.
        return callbackManager.register(callback);
    }

    public void unRegisterClientCallback(int callbackId) {
        // An unknown id removes nothing and raises no error.
        callbackManager.unregister(callbackId);
    }

    /** Limits the callback to devices of these types; without a filter it gets every type. */
    public void addCallbackFilterForDeviceType(int callbackId, String... types) {
        // Filters add up across calls and are only dropped with the registration. Calling it with
        // no types leaves the callback unfiltered.
        callbackManager.addTypes(callbackId, types);
    }

    /** Limits the callback to devices with these macs; without a filter it gets every mac. */
    public void addCallbackFilterForAddress(int callbackId, String... macs) {
        callbackManager.addMacs(callbackId, macs);
    }

    public InsCallback getInsCallback() {
        return insCallback;
    }

    /** The app context given to init; BG1's control, which no connect builds, reads it. */
    public Context getContext() {
        return context;
    }

    void handleNoCallback() {
        // Only logs; no event is delivered.
        Log.w(TAG, "handleNoCallback -- no callback is registered for this device");
    }

    // ---------------------------------------------------------------- discovery

    /**
     * Starts discovering the device types whose DeviceTypeEnum flags are set in the mask; found
     * devices come to onScanDevice, the end to onScanFinish.
     */
    public void startDiscovery(long typeMask) {
        // The mask stays in force until the next startDiscovery and filters later scan results
        // from every scanner.
        supportMask = typeMask;
        reportedDevices.clear();
        // otherMask collects the requested types that a scanner other than DiscoveryUtil finds,
        // that is, the sdk stack and the AM5 band SDK.
        long otherMask = 0;
        for (DeviceTypeEnum type : DeviceTypeEnum.values()) {
            if ((typeMask & type.flag) != 0 && type.method == DiscoveryUtil.DiscoveryMethodEnum.OTHER) {
                otherMask |= type.flag;
            }
        }
        boolean am5 = (typeMask & DeviceTypeEnum.DAM5.flag) != 0;
        long sdkMask = otherMask & ~DeviceTypeEnum.DAM5.flag;
        // One count per scanner to start: the sdk stack if any of its types is asked for, the band
        // SDK for the AM5, and DiscoveryUtil if any requested bit is outside otherMask. For
        // example, one sdk-stack type plus one BLE type gives 1 + 0 + 1 = 2. The count is set
        // before any scanner starts, so a scanner that ends at once cannot bring it to zero early.
        runningScans.set((sdkMask != 0 ? 1 : 0) + (am5 ? 1 : 0) + (typeMask != otherMask ? 1 : 0));
        if (runningScans.get() == 0) {
            // Nothing to scan: the discovery ends at once.
            notifyScanFinish();
            return;
        }
        for (DeviceTypeEnum type : DeviceTypeEnum.values()) {
            // The sdk stack's scanner runs one scan at a time: the first of these types is scanned.
            if ((sdkMask & type.flag) != 0) {
                BleDeviceManager.getInstance().startScanDevice(type.type);
            }
        }
        if (am5) {
            // The band SDK scans for the AM5; the end of its scan ends it in the count.
            pendingScanRunnable = () -> {
                pendingScanRunnable = null;
                onScanStopped();
            };
            AM5Manager.getInstance().startScanDevice();
        }
        if (typeMask != otherMask) {
            // DiscoveryUtil gets only the types it scans itself, and its end callback counts down
            // like the others.
            discoveryUtil.startDiscovery(bleComm, typeMask & ~otherMask, this::onScanStopped);
        }
    }

    public void stopDiscovery() {
        // Stops DiscoveryUtil and the band SDK only. The sdk-stack scanner is not told to stop
        // here, and onScanFinish still waits for every scanner to report its end through
        // onScanStopped.
        discoveryUtil.stopDiscovery(bleComm);
        AM5Manager.getInstance().stopScanDevice();
    }

    /** One of the running scans ended; the last one ends the discovery for the host. */
    private void onScanStopped() {
        // Only the call that brings the count to exactly zero fires onScanFinish; any later call
        // takes it below zero and fires nothing until startDiscovery sets it again.
        if (runningScans.decrementAndGet() == 0) {
            notifyScanFinish();
        }
    }

    private void notifyScanFinish() {
        // Posted to the main thread and sent to every callback, with no type or mac filter.
        handler.post(() -> {
            for (iHealthDevicesCallback callback : callbackManager.getCallbacklist_All()) {
                callback.onScanFinish();
            }
        });
    }

    /**
     * Reports a found device once per discovery and keeps what its connection needs.
     */
    @SuppressWarnings("rawtypes")
    void handleScanDevice(String mac, String type, BluetoothDevice device, Object wifiDevice, UsbDevice usbDevice,
                          int connectionKind, int rssi, Map manufactorData) {
        // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". That stripped form
        // keys reportedDevices and scannedBleDevices and is the mac the host is given.
        mac = mac.replace(":", "");
        if (device != null) {
            // Stored before the duplicate check, so a repeated result still replaces the kept
            // BluetoothDevice with the newest one.
            scannedBleDevices.put(mac, device);
        }
        // Set.add returns false for a mac already in the set, which makes the report once per
        // discovery.
        if (!reportedDevices.add(mac)) {
            return;
        }
        final String scanMac = mac;
        // The raw map from the scanners is passed on as a String-to-Object map without a check.
        @SuppressWarnings("unchecked") final Map<String, Object> data = manufactorData;
        handler.post(() -> {
            // Each matching callback gets both onScanDevice overloads, the one without
            // manufacturer data first.
            for (iHealthDevicesCallback callback : callbackManager.getCallbacklist(scanMac, type)) {
                callback.onScanDevice(scanMac, type, rssi);
                callback.onScanDevice(scanMac, type, rssi, data);
            }
        });
    }

    String getBleDeviceType(String service, String name) {
        // Passes a fresh empty map, so nothing the lookup puts in it is kept.
        return DeviceTypeEnum.getBLEType(name, service, new ConcurrentHashMap<>()).type;
    }

    // ---------------------------------------------------------------- connection

    /**
     * Connects a found device. A type that the licence does not allow is refused: the SDK status
     * (505 or 506) goes to onSDKStatus and nothing is connected.
     */
    public boolean connectDevice(String userName, String mac, String type) {
        // The licence is checked per type, so one licence can allow some types and refuse others.
        if (!SDKAuthPermissions.isAuthenticated(context, type)) {
            // With no licence model loaded, the 505 status is delivered on the caller's thread
            // rather than posted to the main thread. With a licence that lacks the type, no status
            // is sent from here.
            if (SDKAuthPermissions.mLicenseModel == null) {
                // With no licence the check refuses without a word; the host is told here.
                mSDKStatusThread.setMessage(505, "License is wrong or expired!");
                mSDKStatusThread.run();
            }
            return false;
        }
        // One user name for the whole manager, so the last connect wins; the controls built later
        // read whatever is stored at that time.
        this.userName = userName;
        // Clears a disconnect mark left from an earlier session, so an unasked drop of this new
        // connection is reported as 3, not 2.
        macSpecialFlags.remove(mac);
        macTypes.put(mac, type);
        // Sdk-stack types return true as soon as the request is handed over; the outcome arrives
        // through ManagerBleDeviceCallback.
        if (isSdkType(type)) {
            BleDeviceManager.getInstance().connectDevice(mac, type);
            return true;
        }
        if ("AM5".equals(type)) {
            return AM5Manager.getInstance().connectDevice(mac);
        }
        // The mac must be known either to DiscoveryUtil or from a stored BLE scan result;
        // otherwise nothing is connected and false is returned.
        DiscoveryUtil.ScanDevice scanDevice = discoveryUtil.getScannedDevice(mac);
        if (scanDevice == null && !scannedBleDevices.containsKey(mac)) {
            Log.w(TAG, "connectDevice -- " + mac + " was not found by discovery");
            return false;
        }
        // A mac known only from scannedBleDevices has no device object here and so goes straight
        // to the BLE connect at the end.
        Object device = scanDevice == null ? null : scanDevice.getDevice();
        if (device instanceof UsbDevice) {
            return connectUsb(mac, type, (UsbDevice) device);
        }
        if (device instanceof Hs5Device) {
            // Nothing builds a control for the HS5 on WiFi: connecting it watches that it stays on
            // the network; six silent rounds of the search report it disconnected (2).
            WifiUtil.getInstance().startSlowBroadcast(mac);
            connectionCallback.onConnectionStateChange(mac, type, 1, 0, null);
            return true;
        }
        // A BluetoothDevice of a BLE type falls through to bleComm below; only classic types open
        // an SPP link.
        if (device instanceof BluetoothDevice && isClassicType(type)) {
            new ConnectThread(this, (BluetoothDevice) device, type, false).start();
            return true;
        }
        // The return value is bleComm's, and the result of the connection arrives later through
        // ManagerBtleCallback.
        return bleComm.connectDevice(mac);
    }

    /**
     * Types that discovery finds by classic Bluetooth are connected over SPP: the BT ones, and the
     * BLE_IF_SUPPORT ones on a phone without BLE (as DiscoveryUtil chooses).
     */
    private boolean isClassicType(String type) {
        // An unknown name maps to UNNKOWN, so its method decides, and a name that is not in the
        // type table counts as classic only if that entry's method does.
        DeviceTypeEnum deviceType = typeOf(type);
        return deviceType.method == DiscoveryUtil.DiscoveryMethodEnum.BT
                || (deviceType.method == DiscoveryUtil.DiscoveryMethodEnum.BLE_IF_SUPPORT
                && !AppUtils.isSupportBLE(context));
    }

    /**
     * The socket of a classic Bluetooth device is open and its link runs ($ConnectThread, on its
     * own thread): the device's control is built on that link, on the main thread.
     */
    void handleBtConnected(BaseComm comm, String mac, String name, boolean needReadEE) {
        // Called on the link's own thread; the type is read there, and the control is then built
        // on the main thread.
        Log.p(TAG, Log.Level.INFO, "handleBtConnected", mac, name, needReadEE);
        String type = macTypes.get(mac);
        handler.post(() -> onBtConnected(mac, type, comm));
    }

    /**
     * Action of the permission broadcast; the request intent is limited to this app's package.
     */
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Opens the link to the device on the USB port, after the user's permission when the app does
     * not hold it yet; a refusal is reported as status 3.
     */
    private boolean connectUsb(String mac, String type, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // With the permission already held, the link opens at once and no receiver is registered.
        if (usbManager.hasPermission(device)) {
            openUsb(mac, type, device);
            return true;
        }
        // A one-shot receiver: it unregisters itself before acting, so each permission request is
        // answered only once.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                context.unregisterReceiver(this);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openUsb(mac, type, device);
                } else {
                    connectionCallback.onConnectionStateChange(mac, type, 3, 0, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Only above API 33 does the registration take an exported flag; from API 34 on a receiver
        // for a non-system broadcast must declare it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The package makes the intent explicit, and FLAG_MUTABLE lets the system add
        // EXTRA_PERMISSION_GRANTED. Newer platform versions require an explicit intent for a
        // mutable PendingIntent.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        // True means the request has started, not that the device is connected; a refusal arrives
        // later as status 3.
        return true;
    }

    private void openUsb(String mac, String type, UsbDevice device) {
        try {
            // The link thread starts before the control is built on it. An IOException or
            // SecurityException from opening it is reported as status 3 instead of being thrown.
            UsbCommThread usbComm = new UsbCommThread(context, device, mac, type, connectionCallback);
            usbComm.start();
            onBtConnected(mac, type, usbComm);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "openUsb -- " + e);
            connectionCallback.onConnectionStateChange(mac, type, 3, 0, null);
        }
    }

    /**
     * A classic Bluetooth or USB link is open: builds the device's control on it, which reports
     * the device connected. A type with no control is let go.
     */
    void onBtConnected(String mac, String type, BaseComm comm) {
        DeviceControl control;
        // type must not be null, because a switch on a null String throws NullPointerException.
        switch (type) {
            case "HS3":
                control = new Hs3Control(userName, comm, context, mac, type, connectionCallback, insCallback);
                break;
            case "BP3M":
                control = new Bp3mControl(context, comm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "ECGUSB":
                control = new ECG3USBControl(userName, comm, context, mac, type, connectionCallback, insCallback);
                break;
            default:
                Log.w(TAG, "onBtConnected -- no control for type " + type);
                // A type with no control closes its link and reports no status from here.
                comm.disconnect();
                return;
        }
        // Stored before init, so the getters find the control from the moment init starts
        // reporting.
        controls.put(mac, control);
        control.init();
    }

    /** The AM5 band is gone: forgets it. */
    void releaseDevice(String mac, String type) {
        // Drops the per-mac state without destroying the control or reporting any status.
        connectedDevices.remove(mac);
        controls.remove(mac);
        commandCacheControlMap.remove(mac);
        macSpecialFlags.remove(mac);
        macIdps.remove(mac);
    }

    public void disconnectDevice(String mac, String type) {
        // An HS5 on WiFi has no control, so disconnecting stops the network watch and reports
        // status 2 directly.
        if ("HS5".equals(type) && !controls.containsKey(mac)) {
            WifiUtil.getInstance().stopByDisconnect();
            connectionCallback.onConnectionStateChange(mac, type, 2, 0, null);
            return;
        }
        // Marks the disconnect as asked for. A null type is stored as "" because ConcurrentHashMap
        // rejects null values.
        macSpecialFlags.put(mac, type == null ? "" : type);
        Object control = controls.get(mac);
        // The control's disconnect ends the link. With no control, which is the case while a BLE
        // device is still being set up, the BLE link is dropped by mac.
        if (control instanceof DeviceControl) {
            ((DeviceControl) control).disconnect();
        } else if (control != null) {
            callControl(control, "disconnect");
        } else {
            bleComm.disconnect(mac);
        }
    }

    private static boolean isSdkType(String type) {
        // A name that is not in the table counts as sdk-stack only if UNNKOWN's method is OTHER.
        return typeOf(type).method == DiscoveryUtil.DiscoveryMethodEnum.OTHER;
    }

    /** The type table's entry of a type name; UNNKOWN (no flag) for any other name. */
    private static DeviceTypeEnum typeOf(String type) {
        for (DeviceTypeEnum deviceType : DeviceTypeEnum.values()) {
            if (deviceType.type.equals(type)) {
                return deviceType;
            }
        }
        return DeviceTypeEnum.UNNKOWN;
    }

    /** The controls of the sdk stack share no interface; each has disconnect() and destroy(). */
    private static void callControl(Object control, String method) {
        try {
            // Looks up a public no-argument method by name. A missing method, or an exception
            // thrown inside it (InvocationTargetException), is logged only.
            control.getClass().getMethod(method).invoke(control);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, method + " -- " + e);
        }
    }

    void resetUuidIndex() {
        // Rewinds the characteristic cursor so the next setup reads from the first UUID.
        uuidIndex = 0;
    }

    /**
     * Reads the next device-information characteristic; after the last one the device's link is
     * set up, which ends in onServicesObtain.
     */
    void readNextCharacteristic() {
        // Each call issues one read and advances the cursor. With three UUIDs, calls one to three
        // read indexes 0, 1 and 2, and the fourth sets up the link. A null list goes straight to
        // setup.
        if (uuidList != null && uuidIndex < uuidList.size()) {
            bleComm.Obtain(uuidList.get(uuidIndex++));
            return;
        }
        String mac = deviceInfo.getDeviceMac();
        // Filed before the link is set up, so the controls built in onServicesReady can read it
        // through getIdps.
        macIdps.put(mac, deviceInfo);
        // Sets up the link with the current UUID set: the service, the characteristic to receive
        // on, then the one to transmit on.
        bleComm.getService(mac, uuidConfig.BLE_SERVICE, uuidConfig.BLE_RECEIVE, null, uuidConfig.BLE_TRANSMIT, true);
    }

    /**
     * The BLE device is read and ready: builds its control, which reports it connected.
     */
    void onServicesReady(String mac, String type) {
        // Several types share a control: HS2, HS4 and HS4S use Hs2Control, AM3S and AM4 use
        // Am3sControl, and BTM and FDIR-V3 use BtmControl.
        DeviceControl control;
        switch (type) {
            case "TS28B":
                control = new TS28BControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "NT13B":
                control = new NT13BControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "CPO":
                control = new PoControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "CBS":
                control = new BsControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "CHS":
                control = new HsControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "HS2":
            case "HS4":
            case "HS4S":
                control = new Hs2Control(userName, context, bleComm, mac, type, connectionCallback, insCallback);
                break;
            case "HS2S":
                control = new Hs2sControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "HS2S Pro":
                control = new Hs2sProControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "AM3":
                control = new Am3Control(bleComm, context, mac, userName, null, connectionCallback, insCallback);
                break;
            case "AM3S":
            case "AM4":
                control = new Am3sControl(bleComm, context, mac, userName, null, connectionCallback, insCallback);
                break;
            case "BP5S":
                control = new Bp5sControl(context, bleComm, userName, mac, type, connectionCallback, insCallback);
                break;
            case "BP3L":
                control = new Bp3lControl(context, bleComm, userName, mac, type, connectionCallback, insCallback);
                break;
            case "KN-550BT":
                control = new Bp550BTControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "CBP":
                control = new BPControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "KD-723":
                // On the standard blood pressure service it is driven through that service, on its
                // private service through its A1 command set.
                BleConfig.UuidString kd723Config = macUuidConfigs.get(mac);
                // The UUID is the Bluetooth SIG's standard Blood Pressure service (short form
                // 0x1810 in the base UUID). The two Bp723Control constructors differ only in
                // whether bleComm is passed a second time.
                if (kd723Config != null && "00001810-0000-1000-8000-00805f9b34fb".equals(kd723Config.BLE_SERVICE)) {
                    control = new Bp723Control(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                } else {
                    control = new Bp723Control(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                }
                break;
            case "BG1A":
                control = new Bg1aControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "BG1S":
                control = new Bg1sControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "BG5S":
                control = new Bg5sControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "CBG":
                control = new BgControl(context, bleComm, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "PO1":
                // Reads the firmware version from the IDPS stored for this mac in
                // readNextCharacteristic; without that entry this line throws
                // NullPointerException.
                control = new Po1Control(userName, context, getIdps(mac).getAccessoryFirmwareVersion(), bleComm, mac, type, connectionCallback, insCallback);
                break;
            case "PO3":
                control = new Po3Control(userName, context, getIdps(mac).getAccessoryFirmwareVersion(), bleComm, mac, type, connectionCallback, insCallback);
                break;
            case "PT3SBT":
                control = new Pt3sbtControl(userName, context, getIdps(mac).getAccessoryFirmwareVersion(), bleComm, mac, type, connectionCallback, insCallback);
                break;
            case "BTM":
            case "FDIR-V3":
                control = new BtmControl(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            case "ECG3":
                control = new ECG3Control(context, bleComm, userName, mac, type, insCallback, connectionCallback);
                break;
            default:
                // A type with no control here leaves the BLE link up and reports no status.
                Log.w(TAG, "onServicesReady -- no control for type " + type);
                return;
        }
        // Stored before init so the getters find it as soon as init starts reporting.
        controls.put(mac, control);
        control.init();
    }

    @SuppressWarnings("rawtypes")
    private void onConnectionStateChange(String mac, String type, int status, int errorID, Map manufactorData) {
        // Status 1 is connected. Status 2 follows a disconnect the host asked for, and status 3
        // covers refusals, failures and unasked drops, as the callers here use them.
        if (status == 1) {
            connectedDevices.put(mac, type);
        } else if (status == 2 || status == 3) {
            connectedDevices.remove(mac);
            // Removed from the map before destroy, so no getter hands out a control that is being
            // destroyed.
            Object control = controls.remove(mac);
            if (control instanceof DeviceControl) {
                ((DeviceControl) control).destroy();
            } else if (control != null) {
                callControl(control, "destroy");
            }
            commandCacheControlMap.remove(mac);
            macSpecialFlags.remove(mac);
            macIdps.remove(mac);
            // The ABI sub-control tied to this mac is dropped together with the rest of its state.
            AbiControlSubManager.getInstance().removeAbiControlSub(mac);
        }
        // Filling the one shared ConnectionThread and posting it happen under its lock, so two
        // threads that report at once do not mix their fields.
        synchronized (connectionThread) {
            connectionThread.setConnectionMessage(mac, type, status, errorID, manufactorData);
            handler.post(connectionThread);
        }
    }

    // ---------------------------------------------------------------- device information

    public IDPS getIdps(String mac) {
        // Null for a mac with no stored device information.
        return macIdps.get(mac);
    }

    /**
     * The device information of a connected device as JSON.
     */
    public String getDevicesIDPS(String mac) {
        // An unknown mac gives "{}"; a JSON error is logged, and the fields already put are still
        // returned.
        IDPS idps = macIdps.get(mac);
        JSONObject object = new JSONObject();
        if (idps != null) {
            try {
                object.put("protocolstring", idps.getProtoclString());
                object.put("firmwareversion", idps.getAccessoryFirmwareVersion());
                object.put("hardwareversion", idps.getAccessoryHardwareVersion());
            } catch (JSONException e) {
                Log.w(TAG, "getDevicesIDPS -- " + e);
            }
        }
        return object.toString();
    }

    /**
     * Returns the macs of connected devices whose type is any of the given names, in the map's
     * iteration order; it is empty when none match.
     */
    private List<String> getDevices(String... types) {
        List<String> types1 = Arrays.asList(types);
        List<String> macs = new ArrayList<>();
        for (Map.Entry<String, String> entry : connectedDevices.entrySet()) {
            if (types1.contains(entry.getValue())) {
                macs.add(entry.getKey());
            }
        }
        return macs;
    }

    /**
     * Some lists cover more than one type name, such as BG5S with BG5L, BP5S with BP5SRW, and BTM
     * with FDIR-V3.
     */
    public List<String> getABPMDevices() { return getDevices("ABPM", "ABP100"); }
    public List<String> getAm3Devices() { return getDevices("AM3"); }
    public List<String> getAm3sDevices() { return getDevices("AM3S"); }
    public List<String> getAm4Devices() { return getDevices("AM4"); }
    public List<String> getBg5Devices() { return getDevices("BG5"); }
    public List<String> getBg5sDevices() { return getDevices("BG5S", "BG5L"); }
    public List<String> getBp3lDevices() { return getDevices("BP3L"); }
    public List<String> getBp5Devices() { return getDevices("BP5"); }
    public List<String> getBp5sDevices() { return getDevices("BP5S", "BP5SRW"); }
    public List<String> getBp7Devices() { return getDevices("BP7"); }
    public List<String> getBp7sDevices() { return getDevices("BP7S"); }
    public List<String> getBp550BTDevices() { return getDevices("KN-550BT"); }
    public List<String> getBp723Devices() { return getDevices("KD-723"); }
    public List<String> getBp926Devices() { return getDevices("KD-926"); }
    public List<String> getBTMDevices() { return getDevices("BTM", "FDIR-V3"); }
    public List<String> getHs2Devices() { return getDevices("HS2"); }
    public List<String> getHs3Devices() { return getDevices("HS3"); }
    public List<String> getHs4Devices() { return getDevices("HS4"); }
    public List<String> getHs4sDevices() { return getDevices("HS4S"); }
    public List<String> getPo3Devices() { return getDevices("PO3"); }
    public List<String> getTS28BDevices() { return getDevices("TS28B"); }
    public List<String> getKd5811btDevices() { return getDevices("KD-5811BT"); }
    public List<String> getKn550LtDevices() { return getDevices("KN-550LT"); }
    public List<String> getBp300ClDevices() { return getDevices("BP-300CL"); }
    public List<String> getBp300CvDevices() { return getDevices("BP-300CV"); }

    // ---------------------------------------------------------------- controls

    private <T> T getControl(String mac, Class<T> type) {
        // Null when the mac has no control or holds one of another class. For example,
        // getBp5sControl on a BP3L's mac returns null.
        Object control = controls.get(mac);
        return type.isInstance(control) ? type.cast(control) : null;
    }

    public TS28BControl getTS28BControl(String mac) {
        return getControl(mac, TS28BControl.class);
    }

    public NT13BControl getNT13BControl(String mac) {
        return getControl(mac, NT13BControl.class);
    }

    public PoControl getPoControl(String mac) {
        return getControl(mac, PoControl.class);
    }

    public BsControl getBsControl(String mac) {
        return getControl(mac, BsControl.class);
    }

    public Am6Control getAm6Control(String mac) {
        return getControl(mac, Am6Control.class);
    }

    public Bg5aControl getBg5aControl(String mac) {
        return getControl(mac, Bg5aControl.class);
    }

    public Kd5811btControl getKd5811btControl(String mac) {
        return getControl(mac, Kd5811btControl.class);
    }

    public Kn550LtControl getKn550LtControl(String mac) {
        return getControl(mac, Kn550LtControl.class);
    }

    public Bp300ClControl getBp300ClControl(String mac) {
        return getControl(mac, Bp300ClControl.class);
    }

    public Bp300CvControl getBp300CvControl(String mac) {
        return getControl(mac, Bp300CvControl.class);
    }

    public SmartCockpitControl getSmartCockpitControl(String mac) {
        return getControl(mac, SmartCockpitControl.class);
    }

    public HsControl getHsControl(String mac) {
        return getControl(mac, HsControl.class);
    }

    public Hs2Control getHs2Control(String mac) {
        return getControl(mac, Hs2Control.class);
    }

    /** HS4 and HS4S are served by the HS2 control (same scale family and upgrade). */
    public Hs2Control getHs4Control(String mac) {
        return getControl(mac, Hs2Control.class);
    }

    /**
     * HS4S shares Hs2Control with HS2 and HS4, so any of these getters returns the same object for
     * a given mac.
     */
    public Hs2Control getHs4sControl(String mac) {
        return getControl(mac, Hs2Control.class);
    }

    public Hs2sControl getHs2sControl(String mac) {
        return getControl(mac, Hs2sControl.class);
    }

    public Hs2sProControl getHs2sProControl(String mac) {
        return getControl(mac, Hs2sProControl.class);
    }

    public Hs3Control getHs3Control(String mac) {
        return getControl(mac, Hs3Control.class);
    }

    public Am3Control getAm3Control(String mac) {
        return getControl(mac, Am3Control.class);
    }

    public Am3sControl getAm3sControl(String mac) {
        return getControl(mac, Am3sControl.class);
    }

    /** AM4 runs the AM3S command set and is served by its control. */
    public Am3sControl getAm4Control(String mac) {
        return getControl(mac, Am3sControl.class);
    }

    public Am5Control getAm5Control(String mac) {
        return getControl(mac, Am5Control.class);
    }

    public Bp5sControl getBp5sControl(String mac) {
        return getControl(mac, Bp5sControl.class);
    }

    public Bp723Control getBp723Control(String mac) {
        return getControl(mac, Bp723Control.class);
    }

    public BPControl getBPControl(String mac) {
        return getControl(mac, BPControl.class);
    }

    public Bp550BTControl getBp550BTControl(String mac) {
        return getControl(mac, Bp550BTControl.class);
    }

    public Bp3lControl getBp3lControl(String mac) {
        return getControl(mac, Bp3lControl.class);
    }

    public Bp3mControl getBp3mControl(String mac) {
        return getControl(mac, Bp3mControl.class);
    }

    /** The control of an ABI unit, which its BP3M link hands over to when the unit's IDPS names it. */
    public AbiControlSub getAbiControlSub(String mac) {
        // Read from AbiControlSubManager, not from controls, and dropped there on teardown.
        return AbiControlSubManager.getInstance().getAbiControlSub(mac);
    }

    public Bg1aControl getBg1aControl(String mac) {
        return getControl(mac, Bg1aControl.class);
    }

    public Bg1sControl getBg1sControl(String mac) {
        return getControl(mac, Bg1sControl.class);
    }

    public Bg5sControl getBg5sControl(String mac) {
        return getControl(mac, Bg5sControl.class);
    }

    public BgControl getBgControl(String mac) {
        return getControl(mac, BgControl.class);
    }

    public Po1Control getPo1Control(String mac) {
        return getControl(mac, Po1Control.class);
    }

    public Po3Control getPo3Control(String mac) {
        return getControl(mac, Po3Control.class);
    }

    /** The PT3SBT's control, under the name UpgradeControl calls. */
    public Pt3sbtControl getPt3sbtDevice(String mac) {
        return getControl(mac, Pt3sbtControl.class);
    }

    public BtmControl getBtmControl(String mac) {
        return getControl(mac, BtmControl.class);
    }

    public ECG3Control getECG3Control(String mac) {
        return getControl(mac, ECG3Control.class);
    }

    public ECG3USBControl getECG3USBControl(String mac) {
        return getControl(mac, ECG3USBControl.class);
    }

    // ---------------------------------------------------------------- nested

    /**
     * Results of the command sets: first to the device's command queue, so a waiting command ends
     * on its action, then to the host.
     */
    private class ManagerInsCallback implements InsCallback {

        @Override
        public void onNotify(String mac, String deviceType, String action, String message) {
            // The command queue sees the result first and synchronously, on the reporting thread;
            // the host gets it later on the main thread, filtered by mac and type.
            CommandCacheControl commandCacheControl = commandCacheControlMap.get(mac);
            if (commandCacheControl != null) {
                commandCacheControl.onNotify(mac, action, message);
            }
            handler.post(() -> {
                for (iHealthDevicesCallback callback : callbackManager.getCallbacklist(mac, deviceType)) {
                    callback.onDeviceNotify(mac, deviceType, action, message);
                }
            });
        }

        @Override
        public void enterAction(String action) {
            // Only logs the action.
            Log.p(TAG, Log.Level.VERBOSE, "enterAction", action);
        }
    }

    /**
     * The scan and connection events of the sdk stack's devices (AM6, BG5A, KD-5811BT, KN-550LT,
     * BP-300CL, BP-300CV, SmartCockpit).
     */
    private class ManagerBleDeviceCallback extends BleDeviceCallback {

        /**
         * Macs whose authentication failed and that have already been reported as 3, so the
         * disconnect that follows is not reported a second time.
         */
        private final Set<String> authFailedMacs = ConcurrentHashMap.newKeySet();

        @Override
        public void onLeScan(String mac, String type, int rssi, Map<String, Object> manufactureData) {
            // A type the scanner does not know ("") has no flag and is not reported.
            if ((supportMask & typeOf(type).flag) != 0) {
                handleScanDevice(mac, type, null, null, null, 202, rssi, manufactureData);
            }
        }

        @Override
        public void onScanFinished() {
            // Either end of the sdk-stack scan counts down that scanner's share of runningScans.
            onScanStopped();
        }

        @Override
        public void onScanTimeout() {
            onScanStopped();
        }

        @Override
        public void onConnectSuccess(String mac, String type) {
            Object control;
            // Any type not listed, including SmartCockpit, gets a SmartCockpitControl.
            switch (type) {
                case "AM6":
                    control = new Am6Control(mac, insCallback);
                    break;
                case "BG5A":
                    control = new Bg5aControl(mac, insCallback);
                    break;
                case "KD-5811BT":
                    control = new Kd5811btControl(mac, insCallback);
                    break;
                case "KN-550LT":
                    control = new Kn550LtControl(mac, insCallback);
                    break;
                case "BP-300CL":
                    control = new Bp300ClControl(mac, insCallback);
                    break;
                case "BP-300CV":
                    control = new Bp300CvControl(mac, insCallback);
                    break;
                default:
                    control = new SmartCockpitControl(mac, insCallback);
                    break;
            }
            // Stored before status 1 is reported, so onDisConnected can tell a connected device by
            // the presence of its control.
            controls.put(mac, control);
            connectionCallback.onConnectionStateChange(mac, type, 1, 0, null);
        }

        @Override
        public void onConnectFail(String mac, String type) {
            connectionCallback.onConnectionStateChange(mac, type, 3, 0, null);
        }

        @Override
        public void onAuthFailed(String mac, String type) {
            // Remembered so the disconnect that follows is not reported as a second failure.
            authFailedMacs.add(mac);
            connectionCallback.onConnectionStateChange(mac, type, 3, 0, null);
        }

        @Override
        public void onDisConnected(String mac, String type) {
            // With a control present the drop is status 2 if the host marked it, otherwise 3.
            // Without a control a disconnect counts as a failure unless the auth failure was
            // already reported; removing the mac consumes that mark.
            if (controls.containsKey(mac)) {
                connectionCallback.onConnectionStateChange(mac, type, macSpecialFlags.containsKey(mac) ? 2 : 3, 0, null);
            } else if (!authFailedMacs.remove(mac)) {
                // AM6 and SmartCockpit end a refused authentication with a disconnect only.
                connectionCallback.onConnectionStateChange(mac, type, 3, 0, null);
            }
        }
    }

    /**
     * Delivers an SDK status to every callback when run.
     */
    public class SDKStatusThread implements Runnable {

        /**
         * Set by setMessage and read by run; with no lock, a later setMessage replaces both
         * values.
         */
        private int statusId;
        private String statusMessage;

        public void setMessage(int statusId, String statusMessage) {
            this.statusId = statusId;
            this.statusMessage = statusMessage;
        }

        @Override
        public void run() {
            // Goes to every callback with no filter, on whatever thread calls run.
            for (iHealthDevicesCallback callback : callbackManager.getCallbacklist_All()) {
                callback.onSDKStatus(statusId, statusMessage);
            }
        }
    }

    /**
     * What the SDK knows of itself: the id of this phone's installation.
     */
    public static class SDKInfo {

        /**
         * The installation id read by init from DeviceIdStore.
         */
        private final String uuid;

        SDKInfo(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }

    /**
     * The registered host callbacks, each with its optional type and mac filters.
     */
    static class CallbackManager {

        /**
         * Iteration runs over a snapshot, so a callback may register or unregister while events
         * are being delivered without a ConcurrentModificationException.
         */
        private final List<Entry> entries = new CopyOnWriteArrayList<>();
        /**
         * Next id to hand out; it only rises.
         */
        private int nextId = 1;

        private static class Entry {
            final int id;
            final iHealthDevicesCallback callback;
            final Set<String> types = ConcurrentHashMap.newKeySet();
            final Set<String> macs = ConcurrentHashMap.newKeySet();

            Entry(int id, iHealthDevicesCallback callback) {
                this.id = id;
                this.callback = callback;
            }
        }

        /**
         * Synchronized so that two registrations at once never get the same id.
         */
        synchronized int register(iHealthDevicesCallback callback) {
            int id = nextId++;
            entries.add(new Entry(id, callback));
            return id;
        }

        void unregister(int id) {
            // Removes every entry with that id; an id that is not registered changes nothing.
            entries.removeIf(entry -> entry.id == id);
        }

        void addTypes(int id, String... types) {
            for (Entry entry : entries) {
                if (entry.id == id) {
                    // Adds to the entry's type set, so filters from several calls combine.
                    entry.types.addAll(Arrays.asList(types));
                }
            }
        }

        void addMacs(int id, String... macs) {
            for (Entry entry : entries) {
                if (entry.id == id) {
                    entry.macs.addAll(Arrays.asList(macs));
                }
            }
        }

        List<iHealthDevicesCallback> getCallbacklist(String mac, String type) {
            List<iHealthDevicesCallback> list = new ArrayList<>();
            for (Entry entry : entries) {
                // An empty set lets everything through on that side; both sides must pass. Types
                // {"BP5S"} with no macs gets BP5S events from any mac, while adding mac "AABB"
                // limits it to that mac's BP5S events.
                if ((entry.types.isEmpty() || entry.types.contains(type))
                        && (entry.macs.isEmpty() || entry.macs.contains(mac))) {
                    list.add(entry.callback);
                }
            }
            return list;
        }

        /**
         * Every registered callback, with no filter applied; used for scan end and SDK status.
         */
        List<iHealthDevicesCallback> getCallbacklist_All() {
            List<iHealthDevicesCallback> list = new ArrayList<>();
            for (Entry entry : entries) {
                list.add(entry.callback);
            }
            return list;
        }
    }
}
