/*
 * Reacts to Bluetooth LE events for the manager it is built with. Scan results are matched by
 * device name against the manager's discoveryType bit flags and added to its device list, and
 * disconnects are reported. Characteristic reads fill an IDPS record in a chain: each handled
 * value requests the next characteristic, from protocol string through accessory name, firmware,
 * hardware, manufacturer and model to serial number. All state lives on the shared manager:
 * uuidString supplies the characteristic UUIDs, currentIdps collects the fields, and
 * connectedBleDevice names the device whose record is stored at the end.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

final class BtleEventHandler implements BtleCallback {
	private iHealthDevicesManager manager;

	BtleEventHandler(iHealthDevicesManager managerint) {
		this.manager = managerint;
	}

	/**
	 * Starts the read chain handled in onCharacteristicRead by requesting the protocol string
	 * characteristic, whose UUID comes from the set that onServicesDiscovered stores in
	 * uuidString.
	 */
	@Override
	public final void onServicesObtain() {
		this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.PROTOCOL_STRING));
	}

	@Override
	public final void onServicesDiscovered(BluetoothDevice device, List services, int status) {
		// The UUID set is chosen from the discovered services and replaces the manager's previous
		// one, so every later UUID lookup in this handler uses it.
		this.manager.uuidString = BleConfig.getUuidString(services) ;
		// The address is passed without colons, so 11:22:33:AA:BB:CC becomes 112233AABBCC, the
		// same form this handler later uses as a map key.
		this.manager.bleComm.getService(device.getAddress().replace(":", ""), this.manager.uuidString.BLE_SERVICE, 
				this.manager.uuidString.BLE_TRANSMIT, this.manager.uuidString.BLE_RECEIVE, this.manager.uuidString.BLE_IDPS_INFO);
	}

	/**
	 * Only a non-null name is matched. The first branch whose substring is in the name and whose
	 * flag is set in discoveryType wins, and a match with a cleared flag falls through to the
	 * later tests. With discoveryType 0x18, for example, a Body Scale or Pulse Oximeter is listed
	 * while an AM4 is ignored. Every accepted device is added with the fixed code 202.
	 */
	@Override
	public final void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		String name = device.getName();
		String address = device.getAddress();
		Log.i("ihealthDeviceManager","name:"+name + " - address:"+address);

		// discoveryType 为按设备类型划分的位掩码
		if(name!=null&&name.contains("Body Scale") && (this.manager.discoveryType & 0x10)!=0)
			this.manager.addDeviceToList(address, "HS4", device, null, null,
					202);
		else if(name!=null&&name.contains("Pulse Oximeter") && (this.manager.discoveryType & 8)!=0)
			this.manager.addDeviceToList(address, "PO3", device, null, null,
					202);
		else if(name!=null&&name.contains("Activity Monitor") && (this.manager.discoveryType & 1)!=0)
			this.manager.addDeviceToList(address, "AM3", device, null, null,
					202);
		else if(name!=null&&name.contains("AM3S") && (this.manager.discoveryType & 2)!=0)
			this.manager.addDeviceToList(address, "AM3S", device, null, null,
					202);
		else if(name!=null&&name.contains("AM4") && (this.manager.discoveryType & 4)!=0)
			this.manager.addDeviceToList(address, "AM4", device, null, null,
					202);
		else if(name!=null&&name.contains("BP3L")&& (this.manager.discoveryType & 0x20)!=0)
			this.manager.addDeviceToList(address, "BP3L", device, null, null,
					202);
		else if(name!=null&&name.contains("KD-926")&& (this.manager.discoveryType & 0x800)!=0)
			this.manager.addDeviceToList(address, "KD926", device, null, null,
					202);
	}

	@Override
	public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
		// Remembers the device so that the final serial-number read can key its IDPS record by
		// this device's address.
		if (newState == 2) {
			this.manager.connectedBleDevice = device;
		}
		if (newState == 0) {
			// If no name matches, the disconnect is still reported, with an empty type. A missing
			// name is treated as empty.
			String deviceType = "";
			String mac = device.getAddress().replace(":", "");
			String name = device.getName() == null ? "" : device.getName();
			// Tests run in this order and the first hit wins, so a name containing both Activity
			// Monitor and AM3S is reported as AM3.
			if(name.contains("Activity Monitor")){
				deviceType = "AM3" ;
			}else if(name.contains("AM3S")){
				deviceType = "AM3S" ;
			}else if(name.contains("AM4")){
				deviceType = "AM4" ;
			}else if(name.contains("Pulse Oximeter")){
				deviceType = "PO3" ;
			}else if(name.contains("Body Scale")){
				deviceType = "HS4" ;
			}else if(name.contains("BP3L")){
				deviceType = "BP3L" ;
			}else if(name.contains("550BT")){
				deviceType = "550bt" ;
			}else if(name.contains("KD-926")){
				deviceType = "KD926" ;
			}
			// Reported with the colon-less address and the matched type, or with an empty type
			// when nothing matched.
			this.manager.devicesCallback.onConnectionStateChange(mac, deviceType, 2);
		}
	}

	/**
	 * Each branch handles one characteristic of the chain and then requests the next, so the
	 * record is filled in a fixed order. A read that matches no branch ends the chain.
	 */
	@Override
	public final void onCharacteristicRead(byte[] data, UUID uuid, int status) {
		if (uuid.equals(UUID.fromString(this.manager.uuidString.PROTOCOL_STRING))) {
			// 计算到第一个0字节为止的长度
			int protcolLength = 0;
			// Counts bytes up to the first zero so that padding is dropped: bytes 41 42 00 00 give
			// length 2 and the string "AB". A leading zero gives an empty string.
			for(byte b:data){
				if(b != 0)protcolLength++;
				else break;
			}
			try {
				// A new record is started here, at the head of the chain; the later branches write
				// into it and need it to exist already.
				manager.currentIdps = new IDPS() ;
				manager.currentIdps.setProtoclString(new String(ByteBufferUtil.bufferCut(data,0,protcolLength),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.ACCESSORY_NAME));
		}else if (uuid.equals(UUID.fromString(this.manager.uuidString.ACCESSORY_NAME))) {
			int protcolLength = 0;
			for(byte b:data){
				if(b!= 0) protcolLength++;
				else break;
			}
			try {
				manager.currentIdps.setAccessoryName(new String(ByteBufferUtil.bufferCut(data,0,protcolLength),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.ACCESSORY_FIRMWARE_VERSION));
		} else if (uuid.equals(UUID.fromString(this.manager.uuidString.ACCESSORY_FIRMWARE_VERSION))) {

			// A value of exactly 6 bytes is decoded as UTF-8 text; a value of any other length is
			// converted with Bytes2HexString instead.
			if(data.length==6){
				try {
					manager.currentIdps.setAccessoryFirmwareVersion(new String(data,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else{
				manager.currentIdps.setAccessoryFirmwareVersion(ByteBufferUtil.Bytes2HexString(data));
			}
			this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.ACCESSORY_HARDWARE_VERSION));
		} else if (uuid.equals(UUID.fromString(this.manager.uuidString.ACCESSORY_HARDWARE_VERSION))) {

			if(data.length==6){
				try {
					manager.currentIdps.setAccessoryHardwareVersion(new String(data,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else{
				manager.currentIdps.setAccessoryHardwareVersion(ByteBufferUtil.Bytes2HexString(data));
			}
			this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.ACCESSORY_MANUFA));
		} else if (uuid.equals(UUID.fromString(this.manager.uuidString.ACCESSORY_MANUFA))) {
			int protcolLength = 0;
			for(byte b:data){
				if(b != 0)protcolLength++;
				else break;
			}
			try {
				manager.currentIdps.setAccessoryManufaturer(new String(ByteBufferUtil.bufferCut(data,0,protcolLength),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.ACCESSORY_MODEL));
		} else if (uuid.equals(UUID.fromString(this.manager.uuidString.ACCESSORY_MODEL))) {
			int protcolLength = 0;
			for(byte b:data){
				if(b != 0)protcolLength++;
				else break;
			}
			try {
				manager.currentIdps.setAccessoryModelNumber(new String(ByteBufferUtil.bufferCut(data,0,protcolLength),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.manager.bleComm.Obtain(UUID.fromString(this.manager.uuidString.ACCESSORY_SERIAL));
		} else if (uuid.equals(UUID.fromString(this.manager.uuidString.ACCESSORY_SERIAL))) {
			// The serial number is not trimmed or decoded as text; it is always converted with
			// Bytes2HexString.
			manager.currentIdps.setAccessorySerialNumber(ByteBufferUtil.Bytes2HexString(data));
			// If wrongIdps returns true, the connection is refreshed and nothing is stored.
			// Otherwise the record is stored under the colon-less address and the device is passed
			// to addDeviceToConnect. Both paths need connectedBleDevice to have been set by an
			// earlier connect event.
			boolean isWrongIDPS = this.manager.wrongIdps(this.manager.currentIdps);
			if(isWrongIDPS){
				String mac = this.manager.connectedBleDevice.getAddress().replace(":", "");
				this.manager.bleComm.refresh(mac);
			}else{
				String mac = this.manager.connectedBleDevice.getAddress().replace(":", "");
				this.manager.idpsMap.put(mac, this.manager.currentIdps);
				this.manager.addDeviceToConnect(this.manager.connectedBleDevice, mac);
			}
		}
	}

	/**
	 * Only logs the event; the data is not processed.
	 */
	@Override
	public final void onCharacteristicChanged(BluetoothDevice device, byte[] data) {
		Log.i("ihealthDeviceManager","onCharacteristicChanged");
	}
}
