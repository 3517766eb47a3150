/*
 * Holds the state the BLE layer keeps for one peripheral: its GATT connection, a connection status
 * that starts as NotConnected, an identified flag and a public retry counter, all starting unset
 * or zero.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothGatt;

class BleDevice
{
	private final BluetoothGatt gatt;

	private Status status;
	private boolean identified;
	public int retryCount;

	BleDevice(BluetoothGatt gatt)
	{
		this.identified = false;
		this.retryCount = 0;

		this.gatt = gatt;
		this.status = Status.NotConnected;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Status getStatus()
	{
		return this.status;
	}

	BluetoothGatt getGatt()
	{
		return this.gatt;
	}

	public void setIdentified(boolean identified)
	{
		this.identified = identified;
	}

	public static enum Status
	{
		NotConnected, Connecting, Connected, Disconnected;

		private Status()
		{
		}
	}
}
