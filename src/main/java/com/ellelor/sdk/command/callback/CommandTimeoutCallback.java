package com.ellelor.sdk.command.callback;

/**
 * @ClassName CommandTimeoutCallback
 * @Description 发送的命令的命令超时回调接口
 */
public interface CommandTimeoutCallback {

    /**
     * 命令超时回调接口
     */
    void onCommandTimeOut(int command);
}
