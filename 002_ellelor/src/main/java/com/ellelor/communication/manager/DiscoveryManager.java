/*
 * Runs device discovery over Bluetooth LE, classic Bluetooth, Wi-Fi and USB, and passes newly seen
 * devices to a DiscoverListener. startDiscovery2 picks a fixed sequence of DiscoveryStateMachine
 * states for the requested type. startStateMachine then works on a dedicated scan thread: it
 * registers the BLE callback and broadcast receivers that the sequence needs, then starts the
 * machine. The BLE callback, the Bluetooth and USB receivers and the Wi-Fi listener all store
 * results in discoveredDevices, keyed by an address string, which suppresses repeat reports. init
 * must run first because it supplies the Context and the WifiDiscovery dispatcher; stopDiscovery
 * or the machine's stop callback ends a run, and release removes the receivers.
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
import com.ellelor.communication.manager.DiscoveryStateMachine.State;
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

@SuppressWarnings("all")
class DiscoveryManager {
	
	// BLE	
	private static final DiscoveryStateMachine.State[] bleOnlyStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.BLE_DISCOVERY_LONG,
			DiscoveryStateMachine.State.STOP
	};
	
	/**
	 * Every sequence in this class ends with STOP; startStateMachine scans a sequence for
	 * BLE_DISCOVERY, BLE_DISCOVERY_LONG and BT_DISCOVERY to decide which callbacks to register.
	 */
	private static final DiscoveryStateMachine.State [] btAltStates = new DiscoveryStateMachine.State [] {
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.STOP
	};
	
	// BLE + BT
	private static final DiscoveryStateMachine.State[] bleInterleavedStates = new DiscoveryStateMachine.State[] {
		DiscoveryStateMachine.State.BLE_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BLE_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.STOP
	};
	
	/**
	 * Same contents as bleInterleavedStates, but startStateMachine compares arrays by reference,
	 * so only this one registers the USB receiver.
	 */
	private static final DiscoveryStateMachine.State[] bleAltStates = new DiscoveryStateMachine.State[] {
		DiscoveryStateMachine.State.BLE_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BLE_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.STOP
	};

	// BT
	private static final DiscoveryStateMachine.State[] btOnlyStates = new DiscoveryStateMachine.State[] {
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.IDLE,
		DiscoveryStateMachine.State.BT_DISCOVERY,
		DiscoveryStateMachine.State.STOP
	};

	// USB
	private static final DiscoveryStateMachine.State[] usbStates = new DiscoveryStateMachine.State[] {
		DiscoveryStateMachine.State.IDLE_LONG,
		DiscoveryStateMachine.State.STOP
	};

	// Only BLE Stack
	private static final DiscoveryStateMachine.State[] bleShortStates = new DiscoveryStateMachine.State[] {
		DiscoveryStateMachine.State.BLE_DISCOVERY_LONG,
		DiscoveryStateMachine.State.STOP
	};
	
	// Wifi
	private static final DiscoveryStateMachine.State[] wifiStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.IDLE_LONG,
			DiscoveryStateMachine.State.STOP
	};
	
	/**
	 * Same contents as wifiShortStates; only wifiShortStates is in the USB-receiver list in
	 * startStateMachine.
	 */
	private final static DiscoveryStateMachine.State[] wifiBleStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.BLE_DISCOVERY_LONG,
			DiscoveryStateMachine.State.STOP
	};
	
	/**
	 * Same contents as wifiBtAltStates; only wifiBtAltStates also gets a USB receiver.
	 */
	private final static DiscoveryStateMachine.State[] wifiBtStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.STOP
	};
	
	/**
	 * Same contents as wifiMixStates; the two are not interchangeable because only wifiMixStates
	 * gets a USB receiver.
	 */
	private final static DiscoveryStateMachine.State[] wifiBleAltStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.BLE_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BLE_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.STOP
	};
	
	// WIFI + USB
	private static final DiscoveryStateMachine.State[] wifiUsbStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.IDLE_LONG,
			DiscoveryStateMachine.State.STOP
	};
	
	// WIFI + BLE
	private static final DiscoveryStateMachine.State[] wifiShortStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.BLE_DISCOVERY_LONG,
			DiscoveryStateMachine.State.STOP
	};
	
	// WIFI + BT
	private static final DiscoveryStateMachine.State[] wifiBtAltStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.STOP
	};
	
	/**
	 * Used for MIX when Bluetooth is on; its states cause the BLE callback, the Bluetooth receiver
	 * and the USB receiver to be registered.
	 */
	private static final DiscoveryStateMachine.State[] wifiMixStates = new DiscoveryStateMachine.State[] {
			DiscoveryStateMachine.State.WIFI_DISCOVERY,
			DiscoveryStateMachine.State.BLE_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BLE_DISCOVERY,
			DiscoveryStateMachine.State.IDLE,
			DiscoveryStateMachine.State.BT_DISCOVERY,
			DiscoveryStateMachine.State.STOP
	};
	
	
	/**
	 * Shared by every btReceiver registration, so only classic Bluetooth found broadcasts reach
	 * that receiver.
	 */
	private static final IntentFilter btFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	/**
	 * The USB receiver reacts to attach broadcasts only.
	 */
	private static final IntentFilter usbAttachFilter = new IntentFilter(
			UsbManager.ACTION_USB_DEVICE_ATTACHED );

	/**
	 * A fresh machine replaces this on each startStateMachine run; stopDiscovery stops it only if
	 * it reports running.
	 */
	private DiscoveryStateMachine stateMachine;

	/**
	 * Reset to 0 by every startDiscovery2 call before being handed to the next
	 * DiscoveryStateMachine.
	 */
	private long scanDelay;
	private Context context;	
	
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Each receiver field is non-null only while registered; its lock keeps registration and
	 * unregistration on the scan thread and caller threads from interleaving.
	 */
	private BroadcastReceiver btReceiver;
	private final Object btReceiverLock = new Object();
	private BroadcastReceiver usbReceiver;
	private final Object usbReceiverLock = new Object();
	/**
	 * The WifiDiscovery singleton, set in init and passed to every state machine start.
	 */
	private WifiDiscovery dataDispatcher;
	/**
	 * Only onScanResult does work; the other callbacks are empty, so connection and characteristic
	 * events on the shared AndroidBle are ignored here.
	 */
	private BtleCallback bleCallback = new BtleCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothDevice device,
				byte[] valueCharacteristic) {			
		}

		@Override
		public void onCharacteristicRead(byte[] valueCharacteristic,
				UUID lastCharacteristic, int status) {		
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status,
				int newState) {			
		}

		@Override
		public void onScanError(String destination, long errorCode) {		
		}

		@Override
		public void onScanResult(BluetoothDevice scandevice, int rssi,
				String serviceUuid, Map manufactorData) {
			Log.i(log_tag,
					"serviceUuid: " + serviceUuid + " - name: "
							+ scandevice.getName() + " - mac: "
							+ scandevice.getAddress());
			// DeviceType.fromBle classifies by name, service UUID and manufacturer data; anything
			// it maps to UNNKOWN is logged and dropped.
			DeviceType dt = DeviceType.fromBle(scandevice.getName(), serviceUuid, manufactorData);
			if (dt != DeviceType.UNNKOWN) {
				onDeviceFound(scandevice.getAddress(), dt, scandevice, rssi, manufactorData);
			} else {
				Log.i(log_tag, "onScanResult UNNKOWN");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothDevice device, List services,
				int status) {	
		}

		@Override
		public void onServicesObtain() {
		}
	};
	/**
	 * Wi-Fi payloads can arrive between runs; the discovering check drops them unless a run is
	 * active.
	 */
	private WifiDiscovery.DeviceFoundListener dataListener = new WifiDiscovery.DeviceFoundListener() {

		@Override
		public void onDeviceFound(String deviceId, byte[] data) {
			if (discovering) {
				onHs5Data(deviceId, data);
			}
		}
	};
	
	/**
	 * Stored in DiscoveryTypeEnum.discoveryType and switched on in startDiscovery2; for OTHER the
	 * specific DiscoveryTypeEnum constant decides.
	 */
	enum DiscoveryType {
		BT, BLE, MIX, WIFI, USB, BLE_IF_SUPPORT, OTHER
	}

	private static final String log_tag = "DiscoveryUtil";

	/**
	 * Held while startDiscovery2 clears and restores the map and in getDiscoveredDevice, so a
	 * lookup never sees the map between those two steps; other writers rely on ConcurrentHashMap
	 * alone.
	 */
	private final Object devicesLock = new Object();
	/**
	 * Keys are colon-free Bluetooth MACs, Wi-Fi device ids as received, or one fixed key for the
	 * USB device; a key already present blocks further reports for that address.
	 */
	private Map discoveredDevices = new ConcurrentHashMap();

	private HandlerThread scanThread;
	private Handler scanHandler;
	/**
	 * Set true only inside the runnable posted by startStateMachine, so it stays false until the
	 * scan thread runs it; cleared by the machine's stop callback and by stopDiscovery.
	 */
	private boolean discovering = false;
	private DiscoverListener discoverListener;

	
	/**
	 * The scan thread's looper runs every startStateMachine post in order. bluetoothAdapter is
	 * null on hardware without Bluetooth, and startDiscovery2 treats that as disabled.
	 */
	DiscoveryManager() {
		scanThread = new HandlerThread("Scan Thread");
		scanThread.start();
		scanHandler = new Handler(scanThread.getLooper());
		discoverListener = null;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Probes the USB devices that are already attached, checking the DECG3_USB match before DBP3M;
	 * each hit returns, so at most one device is reported per call.
	 */
	private void checkUsbDevices() {
		// 查看是否连接了DECG3
		UsbDevice usbD$ = UsbDeviceFinder.findSpecialUsbDevice(context);
		if (usbD$ != null) {
			onUsbDeviceFound(DeviceType.DECG3_USB, usbD$);

			return;
		}

		// 查看是否有BP3M已经连接了
		usbD$ = UsbDeviceFinder.findKnownUsbDevice(context);
		if (usbD$ != null) {
			onUsbDeviceFound(DeviceType.DBP3M, usbD$);
			return;
		}
	}

	/**
	 * The body runs on the scan thread, not on the caller's thread; states must be one of the
	 * static arrays for the USB receiver test to work, because that test compares references.
	 */
	private void startStateMachine(final BleComm bleComm,
			final State[] states, final StopListener listener) {
		scanHandler.post(new Runnable() {
			public void run() {
				discovering = true;
				Log.d(log_tag, "start state machine, states = "
						+ Arrays.toString(states));

				// 注册Ble回调方法
				if (containsState(states, State.BLE_DISCOVERY)
						|| containsState(states, State.BLE_DISCOVERY_LONG)) {
					Log.d(log_tag, "register ble callback");
					// Only an AndroidBle gets the callback; a null or other BleComm leaves BLE
					// scan results unobserved by this class.
					if (null != bleComm && bleComm instanceof AndroidBle) {
						Log.d(log_tag, "register ble callback");
						((AndroidBle) bleComm).addCallback(bleCallback);
					}
				}

				// 注册BT接收器
				if (containsState(states, State.BT_DISCOVERY)) {
					Log.d(log_tag, "register bt receiver");
					registerBtReceiver();
				}

				// 注册USB接收器
				if (states == DiscoveryManager.usbStates
						|| states == DiscoveryManager.bleAltStates
						|| states == DiscoveryManager.btAltStates
						|| states == DiscoveryManager.bleShortStates
						|| states == DiscoveryManager.wifiUsbStates
						|| states == DiscoveryManager.wifiBtAltStates
						|| states == DiscoveryManager.wifiShortStates
						|| states == DiscoveryManager.wifiMixStates) {
					// Reached only when states is one of the listed arrays by reference;
					// bleOnlyStates, btOnlyStates and wifiStates, which startDiscovery2 uses, are
					// not among them.
					Log.d(log_tag, "register usb receiver");
					registerUsbReceiver();
				}

				// The stop callback undoes the BLE and Bluetooth registrations but leaves the USB
				// receiver in place; that receiver is removed only by release.
				stateMachine = new DiscoveryStateMachine(new StopListener() {

					@Override
					public void onStop() {
						discovering = false;
						unregisterBtReceiver();
						// 移除Ble回调方法
						if (null != bleComm && bleComm instanceof AndroidBle) {
							((AndroidBle) bleComm).removeCallback(bleCallback);
						}
						if (listener != null)
							listener.onStop();
					}

				}, scanDelay);

				// dataDispatcher is set only in init, so init must precede any start.
				stateMachine.start(dataDispatcher, bleComm, states);
			}
		});
	}

	/**
	 * A second call does nothing, because the field is nulled after unregistering.
	 */
	private void unregisterBtReceiver() {
		synchronized (btReceiverLock) {
			if (this.btReceiver != null) {
				this.context.unregisterReceiver(this.btReceiver);
				this.btReceiver = null;
			}
		}
	}

	private void unregisterUsbReceiver() {
		synchronized (usbReceiverLock) {
			if (this.usbReceiver != null) {
				this.context.unregisterReceiver(this.usbReceiver);
				this.usbReceiver = null;
			}
		}
	}
	
	/**
	 * Linear scan by identity, which suffices for enum constants.
	 */
	private boolean containsState(State[] states, State state) {
		for (State s : states)
			if (state == s) {
				return true;
			}

		return false;
	}

	/**
	 * Builds a new receiver and overwrites btReceiver; startStateMachine is its only caller here.
	 */
	private void registerBtReceiver() {
		synchronized (btReceiverLock) {
			this.btReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String name;
					String mac = device.getAddress();

					name = device.getName();

					Log.i(log_tag, "onReceive ---> " + name);
					// Only names that DeviceType.fromName maps to a known type go further.
					DeviceType deviceType = DeviceType.fromName(name);

					if (deviceType == DeviceType.UNNKOWN) {
						return;
					}

					Map extras = new HashMap();
					// For DHS5_BT, the text after the first "HS5" in the name goes into extras; an
					// empty name, or one without "HS5", gives an empty suffix.
					if (deviceType == DeviceType.DHS5_BT) {
						String s = device.getName();
						String mac_suffix = "";// mac后缀
						if(!TextUtils.isEmpty(s)){
							int index = s.indexOf("HS5");
							if(index != -1){
								mac_suffix = s.substring(index + 3);// HS53854EC->3854EC
							}else
							{
								Log.e(log_tag, "HS5 not in the name of the bluetooth device.");
							}
							
						}

						extras.put("scale_wifi_mac_suffix", mac_suffix);
					}
					// Short.MIN_VALUE is used when the broadcast carries no RSSI; it widens to int
					// for onDeviceFound.
					short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
							Short.MIN_VALUE);
					onDeviceFound(mac, deviceType, device, rssi, extras);
				}
			};

			// On API levels above TIRAMISU the flagged overload with RECEIVER_EXPORTED is used; at
			// or below it, the two-argument overload is used.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
				this.context.registerReceiver(this.btReceiver, btFoundFilter,Context.RECEIVER_EXPORTED);
			} else {
				this.context.registerReceiver(this.btReceiver, btFoundFilter);
			}
		}
	}

	/**
	 * Registers at most once: a non-null usbReceiver means the receiver is already in place, and
	 * only unregisterUsbReceiver clears it.
	 */
	private void registerUsbReceiver() {
		synchronized (usbReceiverLock) {
			if (this.usbReceiver == null) {
				this.usbReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// On any attach broadcast the full list of attached devices is rescanned
						// instead of reading the intent's device, in the same
						// DECG3_USB-before-DBP3M order as checkUsbDevices.
						UsbDevice usbD$ = null;
						usbD$ = UsbDeviceFinder.findSpecialUsbDevice(DiscoveryManager.this.context);
						if (usbD$ != null) {
							onUsbDeviceFound(DeviceType.DECG3_USB, usbD$);
							return;
						}

						usbD$ = UsbDeviceFinder.findKnownUsbDevice(DiscoveryManager.this.context);
						if (usbD$ != null) {
							onUsbDeviceFound(DeviceType.DBP3M, usbD$);
							return;
						}
					}
				};

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
					this.context.registerReceiver(this.usbReceiver, usbAttachFilter,Context.RECEIVER_EXPORTED);
				} else {
					this.context.registerReceiver(this.usbReceiver, usbAttachFilter);
				}
			}
		}
	}

	/**
	 * Reports a Bluetooth or BLE device at most once per run, using the colon-free address as both
	 * key and reported mac.
	 */
	private void onDeviceFound(String mac, DeviceType deviceType,
			BluetoothDevice device, int rssi, Map manuData) {
		Log.p(log_tag, Log.Level.DEBUG, "discoveryDevice ---> ", mac,
				deviceType);
		// For example "AA:BB:CC:DD:EE:FF" is stored and reported as "AABBCCDDEEFF".
		mac = mac.replace(":","");
		if (discoveredDevices.containsKey(mac)) {
			return;
		}

		DiscoveredDevice dev = new DiscoveredDevice(deviceType, device);
		discoveredDevices.put(mac, dev);

		if (discoverListener != null) {
			discoverListener.onDiscover(mac, deviceType, rssi, manuData);
		}
	}

	/**
	 * Provides the Context used by the receivers and the USB probes, and attaches dataListener to
	 * the WifiDiscovery singleton.
	 */
	void init(Context context, DiscoverListener listener) {
		if (context == null) {
			throw new NullPointerException(
					"DiscoveryUtil() but context is null.");
		}

		this.context = context;
		this.discoverListener = listener;

		dataDispatcher = WifiDiscovery.getInstance();
		dataDispatcher.addListener(dataListener);
	}

	/**
	 * The only place the USB receiver is unregistered.
	 */
	void release() {
		this.unregisterBtReceiver();
		this.unregisterUsbReceiver();
	}

	/**
	 * Stops everything whatever type started the run, including the AM5Manager and ProtocolManager
	 * scans; if the machine's stop callback also unregisters, the null check in
	 * unregisterBtReceiver absorbs the repeat.
	 */
	void stopDiscovery(BleComm bleComm) {
		
		// 移除Ble回调方法
		if (null != bleComm && bleComm instanceof AndroidBle) {
			((AndroidBle) bleComm).removeCallback(bleCallback);
		}
		unregisterBtReceiver();
		discovering = false;
		if (stateMachine != null && stateMachine.isRunning()) {
			stateMachine.stop();
		}
		AM5Manager.getInstance().stopScanDevice();
		ProtocolManager.getInstance().stopDiscovery();
	}

	boolean isDiscovering() {
		return discovering;
	}

	/**
	 * Starts one discovery run. For BLE, BT, BLE_IF_SUPPORT and the OTHER types with Bluetooth
	 * off, listener.onStop is called at once and nothing starts.
	 */
	void startDiscovery2(final BleComm bleComm, DiscoveryTypeEnum type,
			final StopListener listener) {
		Log.d(log_tag, "startDiscovery ---> type: " + type);
		// Reset before validation, so even a rejected call leaves scanDelay at 0.
		scanDelay = 0;
		if (type == null) {
			throw new NullPointerException("startDiscovery() type is null");
		}

		// Returns without calling listener, so the caller gets no onStop for a start that is
		// rejected while busy.
		if (isDiscovering()) {
			Log.d(log_tag,
					"It is discovering, try to call it again after it finish.");
			return;
		}

		// A missing adapter counts as disabled.
		boolean isEnable = bluetoothAdapter != null
				&& bluetoothAdapter.isEnabled();

		// Clear the discovered devices but keep the USB device entry
		synchronized (devicesLock) {
			// Keeps only the fixed-key USB entry, so a USB device found earlier stays retrievable
			// across runs, while Bluetooth and Wi-Fi devices are reported again.
			DiscoveredDevice unknownFakeDevice = (DiscoveredDevice) discoveredDevices.get("000000000000");
			discoveredDevices.clear();
			if (unknownFakeDevice != null) {
				discoveredDevices.put("000000000000", unknownFakeDevice);
			}
		}

		switch (type.discoveryType) {
		case BLE:
			if (!isEnable) {
				if (listener != null) {
					Log.d(log_tag,
							"onStop method: " + type.discoveryType);
					listener.onStop();
				}

				return;
			}

			startStateMachine(bleComm, DiscoveryManager.bleOnlyStates,
					listener);
			break;

		case BT:
			if (!isEnable) {
				if (listener != null) {
					Log.d(log_tag,
							"onStop method: " + type.discoveryType);
					listener.onStop();
				}

				return;
			}

			startStateMachine(bleComm, DiscoveryManager.btOnlyStates, listener);
			break;

		// MIX probes USB synchronously before any state machine is posted.
		case MIX:
			// Check usb device
			checkUsbDevices();
			if (!isEnable) {
				// With Bluetooth off, MIX falls back to the Wi-Fi-only sequence with no bleComm,
				// and no USB receiver is registered for it.
				startStateMachine(null, DiscoveryManager.wifiStates, listener);
				return;
			}

			Log.d(log_tag, "onStop method: " + type.discoveryType);
			startStateMachine(bleComm, DiscoveryManager.wifiMixStates, listener);
			// Runs beside the state machine; stopDiscovery calls stopScanDevice, but the stop
			// callback built in startStateMachine does not.
			AM5Manager.getInstance().startScanDevice();
			break;
		case BLE_IF_SUPPORT:
			if (!isEnable) {
				if (listener != null) {
					Log.d(log_tag,
							"onStop method: " + type.discoveryType);
					listener.onStop();
				}
				return;
			}

			// Uses the classic Bluetooth sequence when AppUtils.isSupportBLE reports no BLE.
			if(AppUtils.isSupportBLE(context)) {
				startStateMachine(bleComm, DiscoveryManager.bleOnlyStates,
						listener);
			} else {
				startStateMachine(bleComm, DiscoveryManager.btOnlyStates,
						listener);
			}
			break;
		case USB:
			checkUsbDevices();
			startStateMachine(null, DiscoveryManager.usbStates, listener);
			break;
		case WIFI:
			startStateMachine(null, DiscoveryManager.wifiStates, listener);
			break;
		// OTHER types start no state machine, so discovering stays false and this class calls
		// listener.onStop only in the Bluetooth-off case; unlisted constants do nothing.
		case OTHER:
			switch (type) {
			case AM5:
				if (!isEnable) {
					if (listener != null) {
						Log.d(log_tag, "onStop method: " + type.discoveryType);
						listener.onStop();
					}
					return;
				}
				AM5Manager.getInstance().startScanDevice();
				break;
			case KD5811BT:
			case BG5A:
			case BP300CL:
			case BP300CV:	
			case AM6:
			case KN550LT:
				if (!isEnable) {
					if (listener != null) {
						Log.d(log_tag, "onStop method: " + type.discoveryType);
						listener.onStop();
					}
					return;
				}
				ProtocolManager.getInstance().startDiscovery(type.getType(type));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Stores the device under the fixed USB key, replacing any earlier entry, and reports it every
	 * time with rssi 0 and empty extras; unlike onDeviceFound it does no duplicate check.
	 */
	void onUsbDeviceFound(DeviceType type, UsbDevice usbD$) {
		DiscoveredDevice dev = new DiscoveredDevice(type, usbD$);
		String mac = "000000000000";

		discoveredDevices.put(mac, dev);

		if (discoverListener != null) {
			discoverListener.onDiscover(mac, type, 0, new HashMap());
		}
	}

	/**
	 * Builds an Hs5Device from a Wi-Fi payload; mac is the device id exactly as WifiDiscovery
	 * delivered it, with no colon stripping.
	 */
	void onHs5Data(String mac, byte[] data) {
		if (discoveredDevices.containsKey(mac)) {
			return;
		}

		// 122 is the minimum because the last field read, the IP address, occupies bytes 118 to
		// 121.
		if (data == null || data.length < 122) {
			Log.e(log_tag, "HS5 data too short.");
			return;
		}

		Hs5Device device = new Hs5Device();
		device.setMac(mac);

		try {
			IDPS idps = new IDPS();
			device.setIdps(idps);

			// Fields sit at fixed offsets: the protocol string from 0, version digits at 32–34 and
			// 35–37, and text slices from 38, 54 and 86.
			idps.setProtoclString(new String(ByteBufferUtil.bufferCut(data, 0,
					16), "UTF-8"));
			idps.setAccessoryName("HS5");
			// Each byte is formatted as one character, so the bytes '2','1','0' give "2.1.0".
			idps.setAccessoryFirmwareVersion(String.format("%c.%c.%c", data[32],
					data[33], data[34]));
			
			idps.setAccessoryHardwareVersion(String.format("%c.%c.%c", data[35],
					data[36], data[37]));
			idps.setAccessoryManufaturer(new String(ByteBufferUtil.bufferCut(
					data, 38, 7), "UTF-8"));
			idps.setAccessoryModelNumber(new String(ByteBufferUtil.bufferCut(
					data, 54, 9), "UTF-8"));
			idps.setAccessorySerialNumber(mac);

			idps.setDeviceName(new String(ByteBufferUtil.bufferCut(
					data, 86, 32), "UTF-8"));
			String mDeviceIP = String.format(Locale.US,
					"%d.%d.%d.%d", (data[118] & 0xFF), (data[119] & 0xFF),
					(data[120] & 0xFF), (data[121] & 0xFF));
			idps.setDeviceIP(mDeviceIP);
			device.setIp(mDeviceIP);
			
			idps.setDeviceType("HS5");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached even after an encoding exception, in which case the device is stored and
		// reported with only the fields set before the failure.
		DeviceType type = DeviceType.DHS5_WIFI;
		DiscoveredDevice dev = new DiscoveredDevice(type, device);
		discoveredDevices.put(mac, dev);

		if (discoverListener != null) {
			discoverListener.onDiscover(mac, type, 0, new HashMap());
		}
	}

	/**
	 * Returns null for an address not seen; Bluetooth addresses must be given without colons to
	 * match the stored keys.
	 */
	DiscoveredDevice getDiscoveredDevice(String mac) {
		synchronized (devicesLock) {
			return (DiscoveredDevice) discoveredDevices.get(mac);
		}
	}

	interface StopListener {
		void onStop();
	}

	interface DiscoverListener {
		void onDiscover(String mac, DeviceType type, int rssi, Map manufactorData);
	}

	/**
	 * Pairs a DeviceType with the platform object behind it: a BluetoothDevice, UsbDevice or
	 * Hs5Device depending on the discovery path, so callers cast getDevice according to getType.
	 */
	static class DiscoveredDevice {
		private DeviceType type;
		private Object device;
		
		DiscoveredDevice(DeviceType deviceType, Object device) {
			this.type = deviceType;
			this.device = device;
		}
		
		DeviceType getType() {
			return type;
		}
		
		Object getDevice() {
			return device;
		}
	}
}
