/*
 * Central entry point that sends each call to the singleton controller for one device type. init
 * sets up BleManager with the Application and then calls init on each of the seven device
 * controllers. initUUID, identifyDevice and removeDevice pick the controller by an exact,
 * case-sensitive match on the type string. They do nothing for an unknown type and throw
 * NullPointerException for a null one. All three are synchronized on this singleton, so none of
 * them overlap.
 */
package com.ellelor.sdk.controller;

import android.app.Application;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.controller.am6.Am6Controller;
import com.ellelor.sdk.controller.bg5a.Bg5aController;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;
import com.ellelor.sdk.controller.bp300cv.Bp300CvController;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;
import com.ellelor.sdk.controller.smartCockpit.SmartCockpitController;

/**
 * 设备中心控制管理类
 *
 */
public class DeviceController {

    /**
     * Same lazy holder pattern as the device controllers; the instance is created on the first
     * call.
     */
    public static DeviceController getInstance() {
        return DeviceControllerHolder.manager;
    }

    private static class DeviceControllerHolder {
        private static final DeviceController manager = new DeviceController();
    }

    /**
     * BleManager receives the Application before any device controller's init runs, which for AM6
     * means before it adds its scan filter to BleScanner.
     */
    public void init(Application application) {
        // SDK初始化
        BleManager.getInstance().init(application);
        Am6Controller.getInstance().init();
        Bg5aController.getInstance().init();
        Kd5811BtController.getInstance().init();
        Bp300CvController.getInstance().init();
        Bp300ClController.getInstance().init();
        Kn550LtController.getInstance().init();
        SmartCockpitController.getInstance().init();
    }

    /**
     * 初始化服务和特征UUID
     *
     * @param deviceType 设备类型
     * @param device     蓝牙BleDevice对象
     */
    public synchronized void initUUID(String deviceType, BleDevice device) {
        // The labels other than AM6 are literals, so they must stay equal to the type strings
        // callers pass; a mismatch silently skips UUID setup.
        switch (deviceType) {
            case Am6Controller.DeviceType:
                Am6Controller.getInstance().initUUID(device);
                break;
            case "BG5A":
                Bg5aController.getInstance().initUUID(device);
                break;
            case "KD-5811BT":
                Kd5811BtController.getInstance().initUUID(device);
                break;
            case "BP-300CV":
                Bp300CvController.getInstance().initUUID(device);
                break;
            case "BP-300CL":
                Bp300ClController.getInstance().initUUID(device);
                break;
            case "KN-550LT":
                Kn550LtController.getInstance().initUUID(device);
                break;
            case "SmartCockpit":
                SmartCockpitController.getInstance().initUUID(device);
                break;
        }
    }

    public synchronized void identifyDevice(String deviceMac, String deviceType, BleDevice device) {

        // With no matching case, no command is created; for AM6, later per-device calls then do
        // nothing, because nothing is cached for that MAC.
        switch (deviceType) {
            case Am6Controller.DeviceType:
                Am6Controller.getInstance().identify(deviceMac, device);
                break;
            case "BG5A":
                Bg5aController.getInstance().identify(deviceMac, device);
                break;
            case "KD-5811BT":
                Kd5811BtController.getInstance().identify(deviceMac, device);
                break;
            case "BP-300CV":
                Bp300CvController.getInstance().identify(deviceMac, device);
                break;
            case "BP-300CL":
                Bp300ClController.getInstance().identify(deviceMac, device);
                break;
            case "KN-550LT":
                Kn550LtController.getInstance().identify(deviceMac, device);
                break;
            case "SmartCockpit":
                SmartCockpitController.getInstance().identify(deviceMac, device);
                break;
        }

    }

    /**
     * 移除设备
     *
     * @param deviceMac  蓝牙设备Mac地址
     * @param deviceType 设备类型
     */
    public synchronized void removeDevice(String deviceMac, String deviceType) {
        // The AM6 and BG5A cases have no break. AM6 therefore also runs the BG5A and KD-5811BT
        // removals for the same MAC, and BG5A also runs the KD-5811BT one. The remaining cases
        // stop after their own removal.
        switch (deviceType) {
            case Am6Controller.DeviceType:
                Am6Controller.getInstance().removeDevice(deviceMac);
            case "BG5A":
                Bg5aController.getInstance().removeDevice(deviceMac);
            case "KD-5811BT":
                Kd5811BtController.getInstance().removeDevice(deviceMac);
                break;
            case "BP-300CV":
                Bp300CvController.getInstance().removeDevice(deviceMac);
                break;
            case "BP-300CL":
                Bp300ClController.getInstance().removeDevice(deviceMac);
                break;
            case "KN-550LT":
                Kn550LtController.getInstance().removeDevice(deviceMac);
                break;
            case "SmartCockpit":
                SmartCockpitController.getInstance().removeDevice(deviceMac);
                break;
        }
    }
}
