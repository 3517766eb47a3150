/*
 * Callback set through which the Bluetooth layer reports connection state changes, discovered
 * service UUIDs, scan results and scan errors, characteristic notifications and reads, and service
 * obtain events.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙底层回调接口类，用于传输底层蓝牙数据
 */
public interface BtleCallback {
	/** 处理蓝牙连接状回调 */
	void onConnectionStateChange(BluetoothDevice device, int gattStatus,int newState);
	/** 处理蓝牙服务发现 */
	void onServicesDiscovered(BluetoothDevice device, List<UUID> uuidList,int status);
	void onScanResult(BluetoothDevice device, int rssi, String uuid, Map<String, Object> manufacturer);
	/** 用于接收底包回传数据 */
	void onCharacteristicChanged(BluetoothDevice device, byte[] data);
	void onCharacteristicRead(byte[] value, UUID uuid, int rssi);
	void onServicesObtain();
	/**
	 * Reports a scan failure as a message together with a numeric code.
	 */
	void onScanError(String errorMsg, long errCode);

}
