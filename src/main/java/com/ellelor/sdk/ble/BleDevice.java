/*
 * Drives one device's GATT session from connect through authentication and then carries data both
 * ways. BleManager creates it and calls connect. mGattCallback advances the session step by step,
 * and each step is triggered by the previous Android callback. Outgoing data passes through a
 * synchronized queue so that only one characteristic write is in flight at a time. Incoming
 * notifications are passed unchanged to every registered BleGattCallback. Whether a link loss
 * counts as a failed connect or as a disconnect depends on the isGattConnected flag.
 */
package com.ellelor.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.ble.callback.BleConnectCallback;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.controller.CommonDevice;
import com.ellelor.sdk.controller.DeviceController;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一个已连接（或正在连接）的蓝牙设备，基于Android的BluetoothGatt。
 * Connect: GATT connected, services discovered, DeviceController.initUUID binds the UUIDs, the
 * receive characteristic's notifications are enabled, then DeviceController.identifyDevice.
 * Notifications and write completions go to every registered BleGattCallback; writes go out one
 * at a time, the next one after the previous onCharacteristicWrite.
 */
public class BleDevice implements CommonDevice {

    private static final String TAG = BleDevice.class.getSimpleName();

    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing it tells the
     * device to start sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mDeviceMac;
    private final String mDeviceType;
    private final BleConnectCallback mBleConnectCallback;
    /**
     * Set by connect and refreshed from every onConnectionStateChange. It stays null until connect
     * runs.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * These stay null until initUUID runs, which happens during onServicesDiscovered through
     * DeviceController.initUUID. A null service UUID is treated as "service not found".
     */
    private String mServiceUuid;
    private String mWriteUuid;
    private String mReceiveUuid;
    /**
     * Resolved in onServicesDiscovered, which means write must not be called before service
     * discovery succeeds, because writeNext uses this without a null check.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Callbacks can be added while the GATT thread is iterating the list. Each loop works on a
     * snapshot, so it never throws ConcurrentModificationException.
     */
    private final List<BleGattCallback> mBleGattCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Only touched inside the synchronized methods write and writeNext, which makes a plain
     * LinkedList enough.
     */
    private final Queue<byte[]> mWriteQueue = new LinkedList<>();
    /**
     * True from the moment a write is handed to the stack until its completion has been handled
     * and the queue is found empty.
     */
    private boolean isWriting = false;
    /**
     * Set once the GATT link is up: a drop before that is a failed connect, after it a disconnect.
     */
    private boolean isGattConnected = false;

    /**
     * Package-private because only BleManager builds devices and keeps them in its map keyed by
     * mac.
     */
    BleDevice(String mac, String deviceType, BleConnectCallback callback) {
        mDeviceMac = mac;
        mDeviceType = deviceType;
        mBleConnectCallback = callback;
    }

    /**
     * With autoConnect false, Android makes one direct connection attempt. Its outcome arrives in
     * mGattCallback.onConnectionStateChange.
     */
    void connect(Context context, BluetoothDevice device) {
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
    }

    /**
     * Does nothing if connect never ran.
     */
    void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
    }

    /**
     * 设备Mac地址（不带冒号）
     */
    public String getDeviceMac() {
        return mDeviceMac;
    }

    /**
     * 设置服务、写和接收特征UUID
     */
    public void initUUID(String serviceUuid, String writeUuid, String receiveUuid) {
        mServiceUuid = serviceUuid;
        mWriteUuid = writeUuid;
        mReceiveUuid = receiveUuid;
    }

    public void addBleGattCallback(BleGattCallback callback) {
        mBleGattCallbacks.add(callback);
    }

    /**
     * Queued while an earlier write awaits its onCharacteristicWrite.
     */
    @Override
    public synchronized void write(byte[] data) {
        // Example: three quick writes. The first goes out at once and the other two wait. Each
        // onCharacteristicWrite then calls writeNext, which sends the next one, and the third
        // completion empties the queue.
        mWriteQueue.offer(data);
        if (!isWriting) {
            writeNext();
        }
    }

    /**
     * Pulls the next queued frame. An empty queue means the device is idle, so isWriting is
     * cleared and the next write sends immediately.
     */
    private synchronized void writeNext() {
        byte[] data = mWriteQueue.poll();
        if (data == null) {
            isWriting = false;
            return;
        }
        isWriting = true;
        mWriteCharacteristic.setValue(data);
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            Log.e(TAG, "write failed: " + ByteBufferUtil.Bytes2HexString(data));
            // If every write is refused, the manual callback call re-enters writeNext, so the
            // queue drains recursively. Each frame is reported as GATT_FAILURE to the callbacks.
            // The monitor is reentrant, so this does not deadlock.
            isWriting = false;
            // No onCharacteristicWrite follows: report the write failed, so the protocol goes on.
            mGattCallback.onCharacteristicWrite(mBluetoothGatt, mWriteCharacteristic, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * 认证成功
     */
    public void onConnected() {
        // Authentication is not finished at GATT connect, and this is the point where
        // BleConnectCallback hears that the device is usable.
        mBleConnectCallback.onConnectSuccess(mDeviceMac, mDeviceType);
    }

    /**
     * 认证失败
     */
    public void onAuthFailed() {
        mBleConnectCallback.onAuthFailed(mDeviceMac, mDeviceType);
    }

    /**
     * The result arrives as BleConnectCallback.onDisConnected.
     */
    public void disconnect() {
        // Null-safe, so it does nothing before connect.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Runs only after notifications are enabled, or when there is no descriptor to write, so the
     * device's replies can reach the command layer.
     */
    private void identify() {
        DeviceController.getInstance().identifyDevice(mDeviceMac, mDeviceType, this);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: " + mDeviceMac + " status: " + status + " newState: " + newState);
            // Keeps the GATT object from the latest callback in use for writes and disconnects.
            mBluetoothGatt = gatt;
            // Any other combination of states, such as a connected state with an error status,
            // falls through and is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                isGattConnected = true;
                mBleConnectCallback.onGattConnectSuccess(mDeviceMac, mDeviceType);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Example: discovery fails after the link came up. onServicesDiscovered calls
                // disconnect, this branch sees isGattConnected true, and the caller gets
                // onDisConnected rather than onConnectFail.
                if (isGattConnected) {
                    isGattConnected = false;
                    mBleConnectCallback.onDisConnected(mDeviceMac, mDeviceType);
                } else {
                    // When the first connect fails, the device is dropped from BleManager's map
                    // and its GATT client is closed. A later drop keeps the entry until it is
                    // removed or replaced.
                    BleManager.getInstance().removeBleDevice(mDeviceMac);
                    mBleConnectCallback.onConnectFail(mDeviceMac, mDeviceType);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered: " + mDeviceMac + " status: " + status);
            // Must run before the UUID fields are read below, because those fields are filled only
            // by this call.
            DeviceController.getInstance().initUUID(mDeviceType, BleDevice.this);
            BluetoothGattService service = null;
            if (status == BluetoothGatt.GATT_SUCCESS && mServiceUuid != null) {
                service = gatt.getService(UUID.fromString(mServiceUuid));
            }
            BluetoothGattCharacteristic receiveCharacteristic = null;
            if (service != null) {
                mWriteCharacteristic = service.getCharacteristic(UUID.fromString(mWriteUuid));
                receiveCharacteristic = service.getCharacteristic(UUID.fromString(mReceiveUuid));
            }
            // Both characteristics must be found. Disconnecting here is reported back through
            // onConnectionStateChange.
            if (mWriteCharacteristic == null || receiveCharacteristic == null) {
                Log.e(TAG, "service or characteristic not found: " + mServiceUuid);
                gatt.disconnect();
                return;
            }
            // This only enables delivery on the phone side; the descriptor write below is what
            // turns on sending at the device.
            gatt.setCharacteristicNotification(receiveCharacteristic, true);
            BluetoothGattDescriptor descriptor = receiveCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Without the configuration descriptor nothing needs to be written, so identification
            // starts right away.
            if (descriptor == null) {
                identify();
                return;
            }
            // Notifications are preferred when the characteristic supports them; otherwise
            // indications are enabled.
            if ((receiveCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            // When the write starts successfully, onDescriptorWrite continues the sequence.
            if (!gatt.writeDescriptor(descriptor)) {
                Log.e(TAG, "enable notification failed: " + mReceiveUuid);
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite: " + mDeviceMac + " status: " + status);
            // A failed descriptor write ends the session, because replies could not arrive.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                identify();
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The next queued write goes out before the callbacks hear of this one.
            writeNext();
            // Every callback is told the write status, including the GATT_FAILURE that writeNext
            // reports for refused writes.
            for (BleGattCallback callback : mBleGattCallbacks) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older Android versions call this overload and leave the value on the characteristic.
            // Newer ones call the overload below with the value. Both paths lead to onReceive.
            onReceive(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onReceive(value);
        }

        private void onReceive(byte[] value) {
            // Every notification is logged in hex before it is passed on.
            Log.i(TAG, "onCharacteristicChanged: " + ByteBufferUtil.Bytes2HexString(value));
            for (BleGattCallback callback : mBleGattCallbacks) {
                callback.onCharacteristicChanged(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Nothing in this class starts a read; it only forwards read results.
            for (BleGattCallback callback : mBleGattCallbacks) {
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }
    };
}
