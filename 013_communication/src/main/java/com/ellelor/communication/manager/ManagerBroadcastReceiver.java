/*
 * Handles system and app broadcasts for the manager. Classic Bluetooth discovery results are
 * matched by name and discoveryType flags and added to the device list, and the end of discovery
 * posts the manager's runnable. When the network is lost, every HS5 in hs5WifiMap is reported.
 * Other actions store an extra value and restart a BG5 connection, build an IDPS record from
 * intent extras, and add or disconnect USB devices. Each branch works only on fields and methods
 * of the shared manager passed at construction.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ellelor.communication.ins.iHealthDevicesIDPS;
import com.ellelor.communication.utils.IDPS;

import java.util.Map;

final class ManagerBroadcastReceiver extends BroadcastReceiver {
	private iHealthDevicesManager manager;

	ManagerBroadcastReceiver(iHealthDevicesManager managerinit) {
		this.manager = managerinit;
	}

	/**
	 * Branches on the intent action; an action that matches none of the branches is ignored.
	 */
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action
				.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
			Log.i("ihealthDeviceManager","start discovery");
		} else if (BluetoothDevice.ACTION_FOUND
				.equals(action)) {
			// The name may be null, so every name test checks it first. Bonded and unbonded
			// devices are matched against different sets of names.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String address = device.getAddress();
			String name = device.getName();//低功耗等情况下设备名称可能为空
			Log.i("ihealthDeviceManager","find device:"+device.getName() + " -- address:"+device.getAddress());
			// discoveryType 为按设备类型划分的位掩码
			if(device.getBondState()==BluetoothDevice.BOND_BONDED){//辨别已绑定设备，通知已找到
				// Tests run in order and the first hit wins. BP7S is tested before BP7 because a
				// BP7S name also contains BP7. BP5 is accepted when either flag 0x100 or flag
				// 0x4000 is set.
				if(name!=null&&name.contains("BG5") && (manager.discoveryType & 0x40)!=0){
					manager.addDeviceToList(address, "BG5", device, null, null,201);
				}else if(name!=null&&name.contains("BP5") && ((manager.discoveryType & 0x100)!=0 
						|| (manager.discoveryType & 0x4000)!=0)){
					manager.addDeviceToList(address, "BP5", device, null, null,201);
				}else if(name!=null&&name.contains("BP7S") && (manager.discoveryType & 0x80)!=0){
					manager.addDeviceToList(address, "BP7S", device, null, null,201);
				}else if(name!=null&&name.contains("BP7") && (manager.discoveryType & 0x200)!=0){
					manager.addDeviceToList(address, "BP7", device, null, null,201);
				}else if(name!=null&&name.contains("iHealth HS3") && (manager.discoveryType & 0x400)!=0){
					manager.addDeviceToList(address, "HS3", device, null, null,201);
				}else if(name!=null &&name.contains("HS4S") && (manager.discoveryType & 0x800)!=0){
					manager.addDeviceToList(address, "HS4S", device, null, null,201);
				}else if(name!=null &&name.contains("iHealth HS5") && (manager.discoveryType & 0x1000)!=0){
					manager.addDeviceToList(address, "HS5BT", device, null, null,201);
				}else if(name!=null &&name.contains("KD-926") && (manager.discoveryType & 0x800)!=0){
					// Among the bonded matches, only KD926 is added with 202; the others use 201.
					manager.addDeviceToList(address, "KD926", device, null, null,202);
				}
			}else{
				// Unbonded devices are added with 202. With discoveryType 0x21, for example, an
				// unbonded AM3 or BP3L is listed and an AM4 is not.
				if(name!=null&&name.contains("Activity Monitor") && (manager.discoveryType & 1)!=0){
					manager.addDeviceToList(address, "AM3", device, null, null,202);
				}else if(name!=null&&name.contains("AM3S") && (manager.discoveryType & 2)!=0){
					manager.addDeviceToList(address, "AM3S", device, null, null,202);
				}else if(name!=null&&name.contains("AM4") && (manager.discoveryType & 4)!=0){
					manager.addDeviceToList(address, "AM4", device, null, null,202);
				}else if(name!=null&&name.contains("BP3L")&& (manager.discoveryType & 0x20)!=0){
					manager.addDeviceToList(address, "BP3L", device, null, null,202);
				}else if(name!=null&&name.contains("Body Scale")&& (manager.discoveryType & 0x10)!=0){
					manager.addDeviceToList(address, "HS4", device, null, null,202);
				}else if(name!=null&&name.contains("Pulse Oximeter")&& (manager.discoveryType & 8)!=0){
					manager.addDeviceToList(address, "PO3", device, null, null,202);
				}else if(name!=null&&name.contains("550BT")&& (manager.discoveryType & 0x8000)!=0){
					manager.addDeviceToList(address, "550bt", device, null, null,202);
				}else if(name!=null&&name.contains("KD-926")&& (manager.discoveryType & 0x800)!=0){
					manager.addDeviceToList(address, "KD926", device, null, null,202);
				}
			}
						
		} else if (action
				.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			// The runnable is posted only when one has been set, and it runs on the manager's
			// handler rather than inside onReceive.
			if(manager.discoveryFinishedRunnable!=null){
				manager.handler.post(manager.discoveryFinishedRunnable);
			}
			
		}  else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {// 网络状态变化
			Log.d("ihealthDeviceManager", "network changed");
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();//得到网络信息
			// When an active network is available, only its type name is logged.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				String netName = activeNetInfo.getTypeName();//获取当前网络名
				Log.d("ihealthDeviceManager", "network name："+netName);
			} else { //网络不可用时通知HS5设备已断开
				Log.d("ihealthDeviceManager", "net is available");
				// Without a network, the UDP search stops and each key of hs5WifiMap is reported
				// as an HS5 with state code 2. An empty map reports nothing.
				manager.stopUdpSearchTimer();
				Log.d("ihealthDeviceManager","WifiDeviceManager.HS5WifiMap.size()"+ manager.hs5WifiMap.size());
				if(manager.hs5WifiMap.size()!=0){
					for(Object e:manager.hs5WifiMap.entrySet()){
						String mac = (String) ((Map.Entry) e).getKey();
						manager.devicesCallback.onConnectionStateChange(mac, "HS5", 2);
					}
				}
			}
		} else if (action.equals("com.ellelor.msg.btdevicemanager.bt.bg5.ee")) {
			// The value is stored against the MAC given in the extra. Then the current connection
			// is closed and a new BG5 connection thread is started for the device in the intent,
			// with its last argument false.
			String eename = intent.getStringExtra("ihealth_device_mac");
			String ee = intent.getStringExtra("com.ellelor.msg.btdevicemanager.bt.bg5.extra");
			manager.setEE(eename, ee);
			Log.e("ihealthDeviceManager", "ee = "+ee+"continue identify");
			manager.bluetoothConnection.close();
			BluetoothDevice bluetoothdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			DeviceConnectThread connectThread = new DeviceConnectThread(manager,bluetoothdevice, "BG5",false);
			connectThread.start();

		} else if (action.equals(iHealthDevicesIDPS.MSG_IHEALTH_DEVICE_IDPS)) {
			String ProtocolString = intent.getStringExtra("protocolString");
			String AccessoryName = intent.getStringExtra("accessoryName");
			String FirmwareVersion = intent.getStringExtra("firmwareVersion");
			String HardwareVersion = intent.getStringExtra("hardwareVersion");
			String Manufaturer = intent.getStringExtra("manufaturer");
			String ModeNumber = intent.getStringExtra("modeNumber");
			String serialnumber = intent.getStringExtra("serialnumber");
			// The record copies the seven extras as given, including any that are missing. It is
			// keyed by serial number, while the BLE path keys records by address.
			IDPS idps = new IDPS();
			idps.setProtoclString(ProtocolString);
			idps.setAccessoryName(AccessoryName);
			idps.setAccessoryFirmwareVersion(FirmwareVersion);
			idps.setAccessoryHardwareVersion(HardwareVersion);
			idps.setAccessoryManufaturer(Manufaturer);
			idps.setAccessoryModelNumber(ModeNumber);
			idps.setAccessorySerialNumber(serialnumber);
			manager.idpsMap.put(serialnumber, idps);
		} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // usb插入
			// registerPrinterUsb decides whether the attached device is taken. A null result adds
			// nothing; otherwise the device is listed as BP3M under the fixed address 000000000000
			// with code 204.
			UsbDevice device = manager.registerPrinterUsb();
			if (device != null) {
				manager.addDeviceToList("000000000000", "BP3M", null,null,device,
						204);

			}

		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {// usb断开
			// 如果在疑似打印机设备中断连。就默认为打印机设备断开,主动断开连接
			if (manager.printDevice != null) {
				// 断开连接
				manager.disconnectPrint(null);
				// The disconnect is reported under the same fixed address used when the device was
				// added.
				manager.devicesCallback.onConnectionStateChange("000000000000", "BP3M", 2);
			}
			// Each USB control is disconnected whenever it is present, independently of the
			// printer check above.
			if (manager.usbDeviceControl != null) {
				manager.usbDeviceControl.disConnectFunction();
			}

			if (manager.usbAccessoryControl != null) {
				manager.usbAccessoryControl.disConnectFunction();
			}

		} else if ("com.android.example.USB_PERMISSION".equals(action)) {
			// The permission result is handled entirely by the manager.
			manager.handleUsbPermission();
		}
	}
	
}
