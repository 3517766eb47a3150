/*
 * Drives BG5A devices over BLE through one shared controller instance. init registers a scan
 * filter, initUUID sets the service, write and receive characteristic UUIDs on a found device, and
 * identify builds a Bg5aCommand for each device, keyed by MAC. Each public operation looks up that
 * command by MAC and forwards to it, and does nothing if identify has not run for that MAC or
 * removeDevice has dropped it. Replies come back through one shared CommandCallback, which hands
 * them to the listener that addDeviceCallback registered for the reporting MAC.
 */
package com.ellelor.sdk.controller.bg5a;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;
import com.ellelor.sdk.ble.BleScanner;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.bg5a.Bg5aCommand;
import com.ellelor.sdk.controller.BleBaseController;
import com.ellelor.sdk.controller.CommonController;
import com.ellelor.sdk.controller.DeviceCallback;

import java.util.HashMap;
import java.util.Map;

public class Bg5aController extends BleBaseController implements CommonController{

    public static final String DeviceType = "BG5A";

    public static final String[] ServiceUUID = new String[]{"636f6d2e-6a69-7561-6e2e-424756343500"};
    public static final String WriteUUID = "7265632e-6a69-7561-6e2e-424756343500";
    public static final String ReceiveUUID = "7365642e-6a69-7561-6e2e-424756343500";

    /**
     * Command objects created by identify, keyed by MAC; a second identify for the same MAC
     * replaces the earlier entry.
     */
    private Map<String, Bg5aCommand> cacheBg5aCommand = new HashMap<>();

    /**
     * Listeners keyed by MAC; a reply whose MAC has no entry here is dropped by mCommandCallback.
     */
    private Map<String, DeviceCallback> cacheDeviceCallback = new HashMap<>();
    
    /**
     * Holder idiom: the JVM builds the instance once, when DeviceControllerHolder is first loaded
     * on the first call here.
     */
    public static Bg5aController getInstance(){
        return DeviceControllerHolder.manager;
    }

    private static class DeviceControllerHolder{
        private static final Bg5aController manager = new Bg5aController();
    }

    @Override
    public void init() {
        // The device type string is passed as both of the first two filter arguments, together
        // with the service UUID array.
        BleScanner.getInstance().addDeviceFilter(DeviceType, DeviceType, ServiceUUID);
    }

    @Override
    public void initUUID(BleDevice bleDevice) {
        bleDevice.initUUID(ServiceUUID[0],WriteUUID, ReceiveUUID);
    }

    @Override
    public void identify(String mac, BleDevice bleDevice) {
        // All commands share mCommandCallback, so replies from every device go through the same
        // MAC lookup.
        Bg5aCommand bg5aCommand = new Bg5aCommand(mCommandCallback);
        bg5aCommand.identify(bleDevice);
        cacheBg5aCommand.put(mac,bg5aCommand);
    }


    @Override
    public void disconnect(String mac) {
        super.disconnect(mac);
    }

    /**
     * Clears both MAC entries, so later calls for this MAC do nothing and its replies are no
     * longer delivered, then asks BleManager to drop the device.
     */
    public void removeDevice(String mac) {
        cacheBg5aCommand.remove(mac);
        cacheDeviceCallback.remove(mac);
        BleManager.getInstance().removeBleDevice(mac);
    }

    /**
     * May be called before or after identify; replies that arrive before registration reach no
     * listener and are not kept.
     */
    public void addDeviceCallback(String mac,DeviceCallback cr) {
        cacheDeviceCallback.put(mac,cr);
    }

    public void getDeviceInfo(String mac) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.getDeviceInfo();
        }
    }

    public void setMeasureType(String mac,int type) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.setMeasureMode(type);
        }
    }

    public void setTime(String mac,long time,float zoneOffset) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.setTime(time, zoneOffset);
        }
    }

    public void setMeasureUnit(String mac,int unit) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.setMeasureUnit(unit);
        }
    }
    
    public void deleteHistoryData(String mac) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.deleteHistoryData();
        }
    }

    public void getHistoryData(String mac,int start) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.getHistoryData(start);
        }
    }

    public void enableOfflineMeasure(String mac,int enable) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.enableOfflineMeasure(enable);
        }
    }

    public void closeBluetooth(String mac) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.closeBluetooth();
        }
    }

    public void enableDisplayMode(String mac,int enable) {
        Bg5aCommand bg5aCommand = cacheBg5aCommand.get(mac);
        if (bg5aCommand != null) {
            bg5aCommand.enableDisplayMode(enable);
        }
    }




    /**
     * Routes each command reply to the listener for deviceMac; if none is registered, the reply is
     * discarded.
     */
    private final CommandCallback mCommandCallback = (deviceMac, messageId, message) -> {
        DeviceCallback deviceCallback = cacheDeviceCallback.get(deviceMac);
        if (deviceCallback != null) {
            deviceCallback.onReceive(deviceMac,messageId,message);
        }
    };

}
