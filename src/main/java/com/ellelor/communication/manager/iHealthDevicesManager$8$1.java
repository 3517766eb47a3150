package com.ellelor.communication.manager;

/**
 * The step posted to the main looper once the device information of a BLE device is read and its
 * link is ready: the manager builds the device's control.
 */
class iHealthDevicesManager$8$1 implements Runnable {

    final iHealthDevicesManager$8 callback;

    iHealthDevicesManager$8$1(iHealthDevicesManager$8 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        iHealthDevicesManager manager = this.callback.manager;
        manager.onServicesReady(manager.deviceInfo.getDeviceMac(), manager.deviceInfo.getDeviceType());
    }
}
