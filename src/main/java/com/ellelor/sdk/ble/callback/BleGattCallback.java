/*
 * Listener for GATT characteristic events. Write and read results carry the Android gatt,
 * characteristic and status, while a change delivers only the raw value bytes.
 */
package com.ellelor.sdk.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface BleGattCallback {
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status);
    void onCharacteristicChanged(
            byte[] values);
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                              int status);
}
