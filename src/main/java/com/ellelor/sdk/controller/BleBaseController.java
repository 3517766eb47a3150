/*
 * Base for Bluetooth device controllers. Subclasses set a device's UUIDs in initUUID and register
 * it per MAC in identify, while disconnect closes the link through BleManager for any subclass.
 * The constants are 16-bit Bluetooth SIG numbers placed in the standard base UUID, with 0x180A
 * being the Device Information service. UUID_IDPS gathers eight of the characteristic UUIDs below
 * into one array.
 */
package com.ellelor.sdk.controller;

import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.BleManager;

/**
 * 蓝牙设备控制基类
 *
 */

public abstract class BleBaseController extends BaseController {

    /**
     * 获取厂商信息用服务UUID
     */
    public static final String UUID_180A = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * 服务通用属性UUID
     */
    public static final String UUID_1801 = "00001801-0000-1000-8000-00805f9b34fb";


    /**
     * 型号UUID
     */
    public static final String UUID_2A24 = "00002a24-0000-1000-8000-00805f9b34fb";
    /**
     * 序列号UUID
     */
    public static final String UUID_2A25 = "00002a25-0000-1000-8000-00805f9b34fb";
    /**
     * 固件版本UUID
     */
    public static final String UUID_2A26 = "00002a26-0000-1000-8000-00805f9b34fb";
    /**
     * 硬件版本UUID
     */
    public static final String UUID_2A27 = "00002a27-0000-1000-8000-00805f9b34fb";
    /**
     * 软件版本UUID
     */
    public static final String UUID_2A28 = "00002a28-0000-1000-8000-00805f9b34fb";
    /**
     * 厂商名UUID
     */
    public static final String UUID_2A29 = "00002a29-0000-1000-8000-00805f9b34fb";

    public static final String UUID_2A30 = "00002a30-0000-1000-8000-00805f9b34fb";

    public static final String UUID_2A31 = "00002a31-0000-1000-8000-00805f9b34fb";

    /**
     * 设备信息获取UUID合集
     */
    public static final String[] UUID_IDPS = {UUID_2A24, UUID_2A25, UUID_2A26, UUID_2A27,
            UUID_2A28, UUID_2A29, UUID_2A30, UUID_2A31};


    /**
     * Implementations set the service, write and receive UUIDs on the device, as the AM6
     * controller does through BleDevice.initUUID.
     */
    public abstract void initUUID(BleDevice device);

    /**
     * 区分相同类型的多个设备
     *
     * @param mac    设备Mac地址
     * @param device 蓝牙设备BleDevice对象
     */
    public abstract void identify(String mac, BleDevice device);

    /**
     * 关闭蓝牙设备
     *
     * @param mac 设备mac
     */
    public void disconnect(String mac) {
        // Goes straight to BleManager by MAC; subclasses that override it, such as the AM6
        // controller, reach it through super.
        BleManager.getInstance().disconnect(mac);
    }


}
