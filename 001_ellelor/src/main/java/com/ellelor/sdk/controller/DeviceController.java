/*
 * Process-wide facade that routes device operations by a device-type string to the AM6 or BG5A
 * controller singleton. init must run before the others: it sets up BleManager with the
 * application and then initializes both controllers. The synchronized methods each switch on the
 * type to route UUID setup, identification and removal, so only one of them runs at a time on the
 * shared instance.
 */
package com.ellelor.sdk.controller;

import android.app.Application;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;

public class DeviceController {

    private static class SingletonHolder {
        /**
         * The JVM creates this instance once, on the first getInstance call, under
         * class-initialization locking.
         */
        private static final DeviceController instance = new DeviceController();
    }

    public static DeviceController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 初始化
     *
     * @param context 应用上下文
     */
    public void init(Application context) {
        BleManager.getInstance().init(context);
        Am6Controller.getInstance().init();
        Bg5aController.getInstance().init();
    }

    /**
     * 初始化UUID
     */
    public synchronized void initUUID(String deviceType, BleDevice bleDevice) {
        // Only "AM6" and "BG5A" match, case-sensitively; any other type is ignored with no error,
        // and a null type throws NullPointerException from the string switch. identifyDevice and
        // removeDevice follow the same rule.
        switch (deviceType) {
            case "AM6":
                Am6Controller.getInstance().initUUID(bleDevice);
                break;

            case "BG5A":
                Bg5aController.getInstance().initUUID(bleDevice);
                break;
        }
    }

    /**
     * 识别设备
     *
     * @param mac 设备MAC地址
     * @param deviceType 设备类型
     */
    public synchronized void identifyDevice(String mac, String deviceType, BleDevice bleDevice) {
        switch (deviceType) {
            case "AM6":
                Am6Controller.getInstance().identify(mac, bleDevice);
                break;

            case "BG5A":
                Bg5aController.getInstance().identify(mac, bleDevice);
                break;
        }
    }

    /**
     * 删除设备
     *
     * @param mac 设备MAC地址
     * @param deviceType 设备类型
     */
    public synchronized void removeDevice(String mac, String deviceType) {
        switch (deviceType) {
            case "AM6":
                Am6Controller.getInstance().removeDevice(mac);
                break;

            case "BG5A":
                Bg5aController.getInstance().removeDevice(mac);
                break;
        }
    }

}
