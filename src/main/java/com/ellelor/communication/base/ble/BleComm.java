package com.ellelor.communication.base.ble;

import com.ellelor.communication.base.comm.BaseComm;

import java.util.UUID;

/*
 * Include all of Bluetooth Low Energy Communication capabilities.
 */
public interface BleComm {

	/**
	 * Returns the shared communication object that the BLE layer hands received data to.
	 */
	public BaseComm getBaseComm();

	/*
	 * Stop or start Bluetooth Low Energy scanning
	 * @param enable Param can be "true" or "false"
	 */
	public void scan(boolean enable);

	/*
	 * Stop or start Bluetooth Low Energy scanning
	 * @param enable the param can be "true" or "false"
	 * @param time explain the scan time
	 * */
	public void scan(boolean enable, long time);

	/*
	 * The interface connection device.
	 * @param deviceMac： Device Mac address；
	 * @return value： about the result of the connection operation；
	 * */
	public boolean connectDevice(String deviceMac);

	/*
	 * The interface disconnect.
	 * @param address： Device Mac address；
	 * */
	public void disconnect(String address);

	/*
	 * The interface get the communication with the device services.
	 * @param deviceMac Mac address device;
	 * */
	public void getService(String deviceMac, String serviceUuid,
                           String nrfNotifyCharUuid, String nrfReadCharUuid,
                           String nrfWriteCharUuid, boolean isCreat);

	/**
	 * Looks up something by the given UUID; the result is delivered through callbacks, not
	 * returned.
	 */
	public void Obtain(UUID uuid);

    /**
     * Looks up a characteristic of the given service on the connected device; returns false when
     * it cannot.
     */
    public boolean Obtain(String address, UUID serviceUuid, UUID charUuid);

	/**
	 * Writes raw bytes to a chosen characteristic, outside the regular packet path; returns
	 * whether the write was issued.
	 */
	public boolean writeDataExtra(String address, UUID serviceUuid, UUID charUuid, byte[] data);

	/*
	 * The interface refresh the device.
	 * @param deviceMac Mac address device;
	 * */
	public void refresh(String deviceMac);

	/*
	 * The interface release the communication.
	 * */
	public void destory();

}
