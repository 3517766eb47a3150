/*
 * Frames outgoing bytes for a BLE link and queues them so they are sent one at a time. Incoming
 * bytes go to a BleUnPackageData2 unpacker, whose ack callback clears pending commands.
 * packageData wraps a payload as 0xB0, a length byte, 0x00, a sequence byte, the data and a
 * checksum. A frame of at most 20 bytes goes out whole, and a larger one is cut into packetSize
 * slices that all carry the same command id. sendNextCommand takes one slice off commandQueue and
 * records it in sentCommands, and packageDataFinish then sends the next slice or clears the
 * sending flag.
 */
package com.ellelor.communication.base.protocol2;

import android.content.Context;

import com.ellelor.communication.base.ble.BleUnPackageData2;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class BleCommProtocol2 implements BaseCommProtocol {
    private Context context;
    private BaseComm comm;
    private String mac;
    private byte type;
    private NewDataCallback commCallback;
    /**
     * Starts at 1 and grows by 2 per frame, so frames carry 1, 3, 5 and so on, and only its low
     * byte goes on the wire.
     */
    private int sequence = 1; //包序号
    private Queue dataQueue = new LinkedList(); // 数据队列
    private Queue commandQueue = new LinkedList(); //发送指令队列
    private BleUnPackageData2 unPackager;
    /**
     * Largest slice passed to comm.sendData; with 20, a whole frame fits in one write only when
     * the payload is at most 15 bytes (15 + 5 = 20).
     */
    private int packetSize = 20;
    /**
     * Set true by sendNextCommand and cleared only by packageDataFinish when commandQueue is
     * empty, so new frames wait in the queue rather than starting a second write.
     */
    private boolean sending = false; // 队列中是否有指令在发送
    private static int initialRetry = 0;
    /**
     * Keyed by command id & 255 as an Integer, and removed when the unpacker acks that id or the
     * resend task ends. Slices of one frame share a key, so only the latest slice sent stays here.
     */
    private Map sentCommands = Collections.synchronizedMap(new LinkedHashMap()); //发送过的指令
    private int retryCount = initialRetry;// 重发次数
    private Timer timer = new Timer();
    private TimerTask resendTask;

    public BleCommProtocol2(Context context, BaseComm comm, String mac, byte type,
                            NewDataCallback commCallback) {
        this.context = context;
        this.comm = comm;
        this.mac = mac;
        this.type = type;
        this.commCallback = commCallback;
        // An ack from the unpacker drops the matching pending entry, so resendCommands no longer
        // finds it to queue again.
        this.unPackager = new BleUnPackageData2(new BleUnPackageData2.UnPackageDataInterface() {
            @Override
            public void ack(int commandID) {
                //接收到了包，重传不需要了
                removeSentCommand(commandID);
            }
        });
        this.unPackager.addBleCommCallback(commCallback);
        // Registers this object with comm under mac; destroy removes it again with
        // removeCommNotify.
        this.comm.addCommNotify(mac, this);
    }


    private synchronized byte getSequence() {
        // Keeps only the low 8 bits, so a sequence of 257 is sent as 0x01.
        return (byte) (sequence & 0xFF);
    }

    private synchronized void addSequence(int length) {
        this.sequence += length;
    }

    private void packSinglePacket(String mac) {
        int dataLength = dataQueue.size();
        // 0xB0 + 长度 + 0x00 + sequence + data + checksum
        byte[] command = new byte[dataLength + 5];
        command[0] = (byte) 0xB0;
        // Counts the payload plus two; for example, a 3-byte payload gives 0x05 in an 8-byte
        // frame.
        command[1] = (byte) (dataLength + 2);
        command[2] = (byte) 0x00;
        //第4位是包序号
        command[3] = this.getSequence();
        for (int i = 0; i < dataLength; i++) {
            command[i + 4] = (byte) dataQueue.poll();
        }
        //校验和
        command[command.length - 1] = this.checksum(command);

        // The id is read from index 5, the second payload byte.
        byte commandId = command[5];
        CommandPacket commandPacket = new CommandPacket();
        commandPacket.data = command;
        commandPacket.commandId = commandId;
        commandQueue.offer(commandPacket);
        // Advances only after this frame has its sequence byte, so the next frame gets this value
        // plus 2.
        this.addSequence(2);
        if (!isSending()) {
            this.sendNextCommand();
        }

        //timer重发
        cancelRepeatTimer();
        startRepeatTimer(commandId);
    }


    /**
     * 拆分命令数据，并组装命令
     */
    private void packMultiPacket(String mac) {
        int dataLength = dataQueue.size();
        // 0xB0 + 长度 + 0x00 + sequence + data + checksum，再按packetSize分段
        byte[] dataPacket = new byte[5 + dataQueue.size()];
        dataPacket[0] = (byte) 0xB0;
        dataPacket[1] = (byte) (dataLength + 2);
        dataPacket[2] = (byte) 0x00;

        dataPacket[3] = this.getSequence();
        for (int i = 0; i < dataLength; i++) {
            dataPacket[i + 4] = (byte) dataQueue.poll();
        }
        //校验和
        dataPacket[dataPacket.length - 1] = this.checksum(dataPacket);
        //所有分段共用一个sequence
        this.addSequence(2);
        // For example, a 40-byte payload makes a 45-byte frame, sliced as 20, 20 and 5.
        int[] segments = calculateSegments(dataLength);

        int commandId = dataPacket[5];
        for (int i = 0; i < segments.length; i++) {
            byte[] command = new byte[segments[i]];
            for (int j = 0; j < segments[i]; j++) {
                // Slice i starts at packetSize * i in the frame, so the slices lie end to end with
                // no gap or overlap.
                command[j] = dataPacket[this.packetSize * i + j];
            }
            CommandPacket commandPacket = new CommandPacket();
            commandPacket.commandId = (byte) commandId;
            commandPacket.data = command;
            commandQueue.offer(commandPacket);
        }

        if (!isSending()) {
            this.sendNextCommand();
        }

        cancelRepeatTimer();
        startRepeatTimer(commandId);
    }

    private void sendNextCommand() {
        setSending(true);
        //移除取出第一条发送的数据,再发送
        CommandPacket commandPacket = (CommandPacket) commandQueue.poll();
        byte[] command = commandPacket.data;

        sentCommands.put(commandPacket.commandId & 255, commandPacket);
        Log.e("BleCommProtocol2", "流协议底层向设备发送数据  指令ID:0x" + Integer.toHexString(commandPacket.commandId & 255).toLowerCase());
        Log.e("BleCommProtocol2", "发送： " + ByteBufferUtil.Bytes2HexString(commandPacket.data));
        comm.sendData(mac, command);
    }

    /**
     * The first slice holds the 4 header bytes and packetSize - 4 payload bytes. Full slices
     * follow, and the last slice takes what is left plus the checksum. For example, length 36
     * gives a residue of 20, one full slice and a last slice of 0 + 1, so 20, 20 and 1 make 41
     * bytes. It needs length >= packetSize - 4, which packageData ensures.
     */
    private int[] calculateSegments(int length) {
        int[] segments;
        // 第一条命令
        int firstCommandLength = this.packetSize - 4;
        int residueCommand = length - firstCommandLength;
        // 中间完整条命令
        int completeCommand = residueCommand / this.packetSize;
        // 最后一条命令
        int lastCommand = residueCommand % this.packetSize;
        segments = new int[completeCommand + 2];
        segments[0] = this.packetSize;
        for (int i = 1; i < completeCommand + 1; i++) {
            segments[i] = this.packetSize;
        }
        //最后一段包含校验和
        segments[completeCommand + 1] = lastCommand + 1;
        return segments;
    }

    /**
     * 指令检验和计算
     */
    private byte checksum(byte[] command) {
        int result = 0;
        // Sums from index 2 up to the byte before the checksum slot, skipping 0xB0 and the length
        // byte, and keeps the low 8 bits. For example, 00, sequence 01 and payload 02 03 give
        // 0x06.
        for (int i = 2; i < command.length - 1; i++) {
            result += command[i];
        }
        return (byte) result;
    }

    /**
     * 标记当前队列在发送
     */
    private void setSending(boolean sending) {
        this.sending = sending;
    }

    private boolean isSending() {
        return sending;
    }

    class CommandPacket {
        byte commandId;
        byte[] data;
    }

    /**
     * 启动指令重传机制
     */
    private void startRepeatTimer(final int key) {
        // Resets to initialRetry (0) on every restart, and resendCommands re-queues pending
        // packets only while this count is above zero.
        retryCount = initialRetry;
        resendTask = new TimerTask() {
            @Override
            public void run() {
                resendCommands(key);
            }
        };
        // Runs first after 1000 ms, then every 500 ms until cancelRepeatTimer cancels it.
        timer.schedule(resendTask, 1000, 500);
    }

    /**
     * 取消指令重传
     */
    private void cancelRepeatTimer() {
        if (resendTask != null) {
            resendTask.cancel();
            resendTask = null;
        }
    }


    private void removeSentCommand(int sequence) {
        int key = sequence & 255;
        if (sentCommands.containsKey(key)) {
            sentCommands.remove(key);
            Log.e("BleCommProtocol2", "移除超时指令  指令ID: 0x" + Integer.toHexString(key));
        }
    }

    @Override
    public synchronized void packageData(String mac, byte[] ins) {
        // The packers drain the queue by its current size, so it must hold only this payload;
        // synchronized keeps two calls from mixing their bytes.
        dataQueue.clear();
        for (byte value : ins) {
            dataQueue.offer(value);
        }
        // Payloads of up to packetSize - 5 (15) bytes fit one 20-byte write, and those of 16 bytes
        // or more are sliced.
        if (dataQueue.size() <= (this.packetSize - 5)) {
            this.packSinglePacket(mac);
        } else {
            this.packMultiPacket(mac);
        }
    }

    @Override
    public void packageData(byte[] ins) {

    }

    @Override
    public void packageDataAsk(byte[] returnCommand) {

    }

    @Override
    public synchronized void packageDataFinish() {
        Log.e("BleCommProtocol2", "当前包发包成功 packageDataFinish 指令队列中缓存的 commandQueue.size():" + commandQueue.size());
        // The sending flag goes false only once the queue is empty, which lets the next
        // packageData start a send itself.
        if (commandQueue.size() > 0) {
            sendNextCommand();
        }else {
            this.setSending(false);
        }
    }

    @Override
    public synchronized void unPackageData(byte[] value) {
        unPackager.unPackageData(value);
    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] value) {

    }

    @Override
    public void setInsSet(NewDataCallback mCallback) {
        this.unPackager.addBleCommCallback(mCallback);
    }

    @Override
    public boolean isIdentified() {
        return false;
    }


    /**
     * 重发command
     */
    void resendCommands(int key) {
        Log.e("BleCommProtocol2", "命令重发 repeatSend ");
        try {
            Iterator key_iterator = sentCommands.keySet().iterator();
            while (key_iterator.hasNext()) {
                Object disKey = key_iterator.next();
                CommandPacket commandPacket = (CommandPacket) sentCommands.get(disKey);
                // retryCount is one counter shared across all pending entries, and each re-queued
                // packet uses one unit of it.
                if (commandPacket != null && retryCount > 0) {
                    retryCount--;
                    commandQueue.offer(commandPacket);
                }
            }
            // If a send is under way or nothing is queued, the task stops itself and drops this
            // key's entry.
            if (!isSending() && commandQueue.size() > 0) {
                sendNextCommand();
            } else {
                cancelRepeatTimer();
                removeSentCommand(key);
            }
        } catch (Exception e) {
            // Any exception while walking the map empties it, which drops every pending packet.
            sentCommands.clear();
        }


    }

    @Override
    public void destroy() {
        if (comm != null) {
            comm.removeCommNotify(mac);
        }
        comm = null;
        unPackager = null;
        context = null;
        if (sentCommands != null) {
            sentCommands.clear();
        }
        sentCommands = null;
        if (commandQueue != null) {
            commandQueue.clear();
        }
        commandQueue = null;
        if (timer != null) {
            // Ends the timer's thread and drops its scheduled tasks, so this object cannot
            // schedule resends afterwards.
            timer.cancel();
        }
        timer = null;
        cancelRepeatTimer();
        retryCount = initialRetry;
    }
}
