/*
 * Holds per-connection state for one BluetoothGatt: a status that starts as NotConnected and
 * changes only through setStatus, an identified flag that defaults to false, and a public
 * reconnect counter that starts at zero.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothGatt;

class BleDevice {

	public int reconnectTime = 0;
	private final BluetoothGatt mGatt;
	private Status mStatus;
	private boolean mIsIdentified = false;

	BleDevice(BluetoothGatt gatt) {
		mGatt = gatt;
		mStatus = Status.NotConnected;
	}

	public void setStatus(Status status) {
		mStatus = status;
	}

	public Status getStatus() {
		return mStatus;
	}

	BluetoothGatt getBluetoothGatt() {
		return mGatt;
	}

	public void setIdentified(boolean isIdentified) {
		this.mIsIdentified = isIdentified;
	}

	public boolean isIdentified() {
		return mIsIdentified;
	}

	public enum Status {
		NotConnected, Connecting, Connected, Disconnected
	}

}
