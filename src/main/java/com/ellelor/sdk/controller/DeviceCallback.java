package com.ellelor.sdk.controller;

/**
 * 设备消息返回接口
 */
public interface DeviceCallback {

    /**
     * 消息返回
     *
     * @param mac       蓝牙设备Mac地址
     * @param messageId 消息ID
     * @param message   消息内容
     */
    void onReceive(String mac, String messageId, String message);

}
