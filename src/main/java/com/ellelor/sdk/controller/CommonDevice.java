package com.ellelor.sdk.controller;

/**
 * 设备通用接口
 */
public interface CommonDevice {

    /**
     * 用于蓝牙设备发送数据
     */
    void write(byte[] data);

}
