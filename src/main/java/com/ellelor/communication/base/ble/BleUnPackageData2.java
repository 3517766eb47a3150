/*
 * Rebuilds framed packets from a stream of Bluetooth bytes and passes each checked packet to the
 * registered data callback. unPackageData adds incoming bytes to a bounded queue, then
 * unPackageDataFromQueue looks for the 0xA0 header, reads the length byte and fills a buffer over
 * as many calls as needed, keeping the partial-packet fields between calls. Each complete packet
 * goes to getCommandFromData, which checks length and checksum, acks through
 * UnPackageDataInterface, then forwards the payload.
 */
package com.ellelor.communication.base.ble;

import android.util.Log;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.ByteBufferUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 用于将蓝牙底层数据解析成命令 （包含SDK内部通讯的协议处理，内部命令）
 */
public class BleUnPackageData2 {

    private static final String TAG = "AndroidBle_UnPackage_2";

    /**
     * 当前命令是否是最新的
     */
    private boolean isNewCommand = true;
    /**
     * 用于存储当前命令解析的内容
     */
    private byte[] mCurrentCommandByte;
    /**
     * 当前包指令总长度
     */
    private int mCurrentCommandDataLength = 0;
    /**
     * 当前包指令接收的索引
     */
    private int mCurrentCommandDataIndex = 0;

    private LinkedBlockingQueue<Byte> mDataQueue;
    private UnPackageDataInterface unPackageDataInterface;
    private NewDataCallback mCommCallback;

    public void addBleCommCallback(NewDataCallback commaCallback) {
        mCommCallback = commaCallback;
    }

    public BleUnPackageData2(UnPackageDataInterface unPackageDataInterface) {
        this.unPackageDataInterface = unPackageDataInterface;
        // Capacity is 5120 bytes; once that many bytes are waiting, put blocks the caller.
        mDataQueue = new LinkedBlockingQueue<Byte>(1024 * 5);
    }

    /**
     * 输入蓝牙底层回传数据
     */
    public synchronized void unPackageData(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        try {
            int datalength = bytes.length;
            for (int x = 0; x < datalength; x++) {
                mDataQueue.put(bytes[x]);
            }
            // Parsing runs after every input, so a packet split over several notifications is
            // finished by whichever call brings its last byte.
            unPackageDataFromQueue();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从队列中取出数据，如果是新包指令，初始化
     */
    private synchronized void unPackageDataFromQueue() throws InterruptedException {
        // A header is sought only when no packet is in progress, and only once at least six bytes
        // are queued; with fewer, the bytes wait for the next input.
        if (isNewCommand) {
            int dataQueueLength = mDataQueue.size();
            if (dataQueueLength < 6) {
                return;
            }

            // Bytes before the first 0xA0 are thrown away; if no header turns up, every queued
            // byte is dropped and mCurrentCommandByte stays null.
            for (int x = 0; x < dataQueueLength; x++) {
                byte headData = mDataQueue.take();
                if (headData == (byte) 0xA0) {
                    if (mDataQueue.isEmpty()) {
                        // The length byte has not arrived yet; keep the header for the next call.
                        mDataQueue.put(headData);
                        break;
                    }
                    isNewCommand = false;
                    byte lengthData = mDataQueue.take();
                    // A frame is the header, the length byte, L body bytes and a checksum byte, so
                    // a length byte of 5 gives an 8-byte buffer.
                    mCurrentCommandDataLength = 2 + (lengthData & 0xFF) + 1;
                    mCurrentCommandByte = new byte[mCurrentCommandDataLength];
                    mCurrentCommandByte[0] = headData;
                    mCurrentCommandDataIndex = 0;
                    mCurrentCommandByte[1] = lengthData;
                    mCurrentCommandDataIndex = 1;
                    break;
                }
            }
        }
        if (mCurrentCommandByte == null) {
            return;
        }
        // Copies at most the bytes queued now; if the frame is still short, the state is kept and
        // the next call resumes at mCurrentCommandDataIndex.
        int queueLength = mDataQueue.size();
        for (int x = 0; x < queueLength; x++) {
            byte data = mDataQueue.take();
            mCurrentCommandDataIndex = mCurrentCommandDataIndex + 1;
            mCurrentCommandByte[mCurrentCommandDataIndex] = data;
            if (mCurrentCommandDataIndex == mCurrentCommandDataLength - 1) {
                if (mCurrentCommandByte == null) {
                    reset();
                    return;
                }
                int commandID = mCurrentCommandByte.length > 5 ? mCurrentCommandByte[5] & 0xFF : 0;
                getCommandFromData(mCurrentCommandByte, commandID);
                // Reset comes before the recursive call so that the call starts with a fresh
                // header search over the leftover bytes.
                reset();
                // 剩余数据属于下一包指令，重新解析
                unPackageDataFromQueue();
                return;
            }
        }
    }

    public void getCommandFromData(byte[] data, int currentCommandID) {
        // Packets of six bytes or fewer, or ones not starting with 0xA0, are only logged and
        // dropped, with no ack.
        if (data.length > 6 && data[0] == (byte) 0xA0) {
            if (data[data.length - 1] == generateCKS(data)) {
                Log.e(TAG, "下位机给上位机发送的数据 总包: " + ByteBufferUtil.Bytes2HexString(data));
                byte[] temp = ByteBufferUtil.bytesCuttForProductProtocol(6, data);

                // The ack goes out before the payload is forwarded, and the callback gets the
                // helper's result for offset 6 with 0 as its second argument.
                if (unPackageDataInterface != null) unPackageDataInterface.ack(currentCommandID);
                Log.e(TAG, "流协议底层向SDK层返回指令 " + " 指令ID：" + String.format("0x%02X", currentCommandID) + "  指令内容：" + ByteBufferUtil.Bytes2HexString(temp));
                // mCommCallback must be set through addBleCommCallback before a valid packet
                // arrives, because it is called here without a null check.
                mCommCallback.haveNewData(currentCommandID, 0, temp);
            } else {
                Log.e(TAG, "  ---  getCommandFromData() 校验和失败 ---");
            }
        } else {
            Log.e(TAG, " ---  getCommandFromData() 长度错误！---");
        }
    }

    private void reset() {
        mCurrentCommandDataLength = 0;
        mCurrentCommandByte = null;
        isNewCommand = true;
        mCurrentCommandDataIndex = 0;
    }

    // 校验和
    private byte generateCKS(byte[] data) {
        int i_cks = 0;
        // Sums the bytes from index 2 up to but not including the last byte and keeps the low
        // eight bits, so a body of 01 02 03 gives 0x06 and FF 02 gives 0x01.
        for (int x = 2; x < data.length - 1; x++) {
            i_cks += data[x];
        }
        return (byte) i_cks;
    }

    /**
     * 用于校验当前指令是否正确的指令
     */
    public interface UnPackageDataInterface {
        void ack(int commandID);
    }

}
