package com.ellelor.communication.manager;

/**
 * The step posted to the main looper once the device information of a BLE device is read and its
 * link is ready: the manager builds the device's control.
 */
class ServicesReadyTask implements Runnable {

    final ManagerBtleCallback callback;

    ServicesReadyTask(ManagerBtleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        iHealthDevicesManager manager = this.callback.manager;
        // Reads deviceInfo when it runs, not when posted, so the mac and type are those read last.
        manager.onServicesReady(manager.deviceInfo.getDeviceMac(), manager.deviceInfo.getDeviceType());
    }
}
