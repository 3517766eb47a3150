/*
 * Serializes device commands: sendCommand queues a payload together with the response ids that
 * complete it, and only one queued command is in flight at a time. The in-flight payload is
 * written through protocolWrapper, and a single-thread scheduler resends it every 2 seconds until
 * completeCommand receives one of its ids or the retry limit reports a timeout. In both cases busy
 * is cleared and the next queued command starts. Subclasses must set protocolWrapper before
 * sending.
 */
package com.ellelor.sdk.command;

import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 类描述： <br/>
 * 设备命令相关的基类，包含发送和触发指令功能
 */

public abstract class BaseCommand {

    private class QueuedCommand {
        public int[] commandIds;
        public byte[] data;

        public QueuedCommand(byte[] bytes, int[] commandIds) {
            this.data = bytes;
            this.commandIds = commandIds;
        }
    }
    //所有要发送命令的列表
    private Queue commandQueue = new LinkedBlockingQueue<QueuedCommand>();

    //当前执行的命令
    private byte[] currentCommand;
    /**
     * Starts empty, so completeCommand matches nothing before the first command is sent.
     */
    private int[] currentCommandIds = new int[0];

    //超时重传执行
    private ScheduledFuture resendFuture;
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * True from sending a queued command until its response or its timeout; sendNextCommand does
     * nothing while it is set.
     */
    private boolean busy = false;
    private int retryCount = 0;

    //命令发送结果
    private CommandTimeoutCallback timeoutCallback;
    protected ProtocolWrapper protocolWrapper;

    public BaseCommand() {
        super();
    }

    //超时重传任务
    private Runnable resendTask = () -> {
        // Runs every 2 seconds: two more sends after the first. On the third tick it sends once
        // more, cancels, and reports a timeout. It then clears busy and starts the next queued
        // command.
        protocolWrapper.packageData(currentCommand);
        retryCount++;
        if (retryCount > 2) {
            resendFuture.cancel(true);
            retryCount = 0;
            if (null != timeoutCallback) {
                // Only the command's first id is reported, so sendCommand needs at least one id.
                timeoutCallback.onCommandTimeOut(currentCommandIds[0]);
            }
            // Inside a lambda, this is the enclosing BaseCommand, so this locks the same monitor
            // as the synchronized methods.
            synchronized (this) {
                busy = false;
                sendNextCommand();
            }
        }
    };

    /**
     * 启动下一个命令发送的任务
     */
    private synchronized void sendNextCommand() {
        if (busy) return;

        QueuedCommand cmd = (QueuedCommand) commandQueue.poll();
        if (null != cmd) {
            currentCommand = cmd.data;
            currentCommandIds = cmd.commandIds;
            protocolWrapper.packageData(currentCommand);
            //开始一次命令没执行，则认为命令发送失败
            busy = true;
            // The first resend comes at 2000 ms, then every 2000 ms; resendFuture keeps the handle
            // so that completion or the timeout can cancel it.
            resendFuture = executor.scheduleAtFixedRate(resendTask, 2000, 2000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 在队列中加入一个命令
     */
    protected synchronized void sendCommand(byte[] bytes, int... commandIds) {
        commandQueue.add(new QueuedCommand(bytes, commandIds));
        sendNextCommand();
    }

    /**
     * 发送一个蓝牙设备的命令
     */
    protected synchronized void sendRawCommand(byte[] bytes) {
        // Writes at once, bypassing the queue, the busy flag and the resend timer.
        protocolWrapper.packageData(bytes);
    }

    /**
     * 收到当前命令的应答，结束当前命令并发送下一个
     */
    protected synchronized void completeCommand(int commandId) {
        // A response whose id is not among the current command's ids is ignored and leaves the
        // resend timer running.
        int[] ids = currentCommandIds;
        int count = ids.length;
        for (int i = 0; i < count; i++) {
            int cmdId = ids[i];
            if (cmdId == commandId) {
                //取消定时器
                resendFuture.cancel(true);
                retryCount = 0;
                busy = false;
                //启动下一个命令
                sendNextCommand();
            }
        }
    }

    protected void setTimeoutCallback(CommandTimeoutCallback callback) {
        timeoutCallback = callback;
    }
}
