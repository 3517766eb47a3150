/*
 * Single entry point that starts the BLE layer and the six device-model controllers, then routes
 * per-device setup and teardown by model name. init gives BleManager the Application first and
 * then runs each controller's own init. initUUID, identifyDevice and removeDevice each switch on
 * the exact, case-sensitive model string and forward the BleDevice or MAC to that model's
 * singleton controller. An unrecognized model string falls to the default branch and does nothing.
 * These three methods are synchronized on the one shared instance, so calls from different threads
 * run one at a time.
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

public class DeviceController {

    /**
     * The instance is created lazily through InstanceHolder on the first call.
     */
    public static DeviceController getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Application application) {
        // BleManager is initialized before any controller, and the controller inits then follow in
        // this fixed order.
        BleManager.getInstance().init(application);
        Am6Controller.getInstance().init();
        Bg5aController.getInstance().init();
        Kd5811BtController.getInstance().init();
        Bp300CvController.getInstance().init();
        Bp300ClController.getInstance().init();
        Kn550LtController.getInstance().init();
    }

    /**
     * A switch on a String throws NullPointerException when deviceType is null, before any case is
     * tried.
     */
    public synchronized void initUUID(String deviceType, BleDevice bleDevice) {
        switch (deviceType) {
            case "BP-300CL":
                Bp300ClController.getInstance().initUUID(bleDevice);
                break;
            case "BP-300CV":
                Bp300CvController.getInstance().initUUID(bleDevice);
                break;
            case "KD-5811BT":
                Kd5811BtController.getInstance().initUUID(bleDevice);
                break;
            case "KN-550LT":
                Kn550LtController.getInstance().initUUID(bleDevice);
                break;
            // This label uses Am6Controller's constant rather than a literal, so the AM6 case
            // follows that field; the field must stay a compile-time constant for this to compile.
            case Am6Controller.DeviceType:
                Am6Controller.getInstance().initUUID(bleDevice);
                break;
            case "BG5A":
                Bg5aController.getInstance().initUUID(bleDevice);
                break;
            default:
                break;
        }
    }

    /**
     * Each model's identify receives both the MAC and the BleDevice; binding UUIDs through
     * initUUID is a separate call the caller makes.
     */
    public synchronized void identifyDevice(String deviceMac, String deviceType, BleDevice bleDevice) {
        switch (deviceType) {
            case "BP-300CL":
                Bp300ClController.getInstance().identify(deviceMac, bleDevice);
                break;
            case "BP-300CV":
                Bp300CvController.getInstance().identify(deviceMac, bleDevice);
                break;
            case "KD-5811BT":
                Kd5811BtController.getInstance().identify(deviceMac, bleDevice);
                break;
            case "KN-550LT":
                Kn550LtController.getInstance().identify(deviceMac, bleDevice);
                break;
            case Am6Controller.DeviceType:
                Am6Controller.getInstance().identify(deviceMac, bleDevice);
                break;
            case "BG5A":
                Bg5aController.getInstance().identify(deviceMac, bleDevice);
                break;
            default:
                break;
        }
    }

    /**
     * Only the MAC is forwarded; each controller looks up and drops its own per-device state by
     * that key.
     */
    public synchronized void removeDevice(String deviceMac, String deviceType) {
        switch (deviceType) {
            case "BP-300CL":
                Bp300ClController.getInstance().removeDevice(deviceMac);
                break;
            case "BP-300CV":
                Bp300CvController.getInstance().removeDevice(deviceMac);
                break;
            case "KD-5811BT":
                Kd5811BtController.getInstance().removeDevice(deviceMac);
                break;
            case "KN-550LT":
                Kn550LtController.getInstance().removeDevice(deviceMac);
                break;
            case Am6Controller.DeviceType:
                Am6Controller.getInstance().removeDevice(deviceMac);
            case "BG5A":
                Bg5aController.getInstance().removeDevice(deviceMac);
                Kd5811BtController.getInstance().removeDevice(deviceMac);
                break;
            default:
                break;
        }
    }

    /**
     * The JVM builds the instance when InstanceHolder is first loaded, which happens inside the
     * first getInstance call, and class initialization runs it exactly once even with concurrent
     * callers.
     */
    private static abstract class InstanceHolder {
        private static final DeviceController instance = new DeviceController();
    }
}
