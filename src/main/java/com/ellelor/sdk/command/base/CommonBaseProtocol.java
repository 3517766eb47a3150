/*
 * The framing contract for a device: payloads are wrapped and sent, incoming chunks are
 * reassembled and parsed, and finished writes are reported back.
 */
package com.ellelor.sdk.command.base;

/**
 * 公用协议接口：封装发送数据，解析接收数据
 */
public interface CommonBaseProtocol {

    /**
     * 封装数据并发送
     */
    void packageData(byte[] bytes);

    /**
     * 拼包解析接收的数据
     */
    void unPackageData(byte[] value);

    void packageDataAsk(byte[] returnCommand);

    /**
     * 一包发送完成后的回调
     */
    void packageDataFinish();

    void unPackageDataUuid(String uuid, byte[] value);
}
