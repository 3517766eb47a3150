/*
 * Frames outgoing command bytes, writes them to a CommonDevice one piece at a time, and passes
 * incoming bytes to a ProtocolParser for reassembly. packageData builds a frame of 0xB0, a length
 * field, a sequence byte, the payload and a byte-sum checksum. Payloads longer than the packet
 * length minus 5 are cut into packet-sized pieces. Pieces wait in sendQueue: sendFrame writes one
 * and sets awaitingAck, and each packageDataFinish call writes the next piece or clears the flag
 * once the queue is empty.
 */
package com.ellelor.sdk.command.base.flow;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.command.base.CommonBaseProtocol;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.controller.CommonDevice;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 类描述： <br/>
 * 公用协议类，主要作用是封装发送数据（按包长分包）并依据Callback回调解析接收的数据
 */
public class ProtocolWrapper implements CommonBaseProtocol {

    private final static String TAG = "ProtocolWrapper";
    private CommonDevice device;

    /**
     * Bytes per device write: a frame up to this size goes out in one write, and a longer one is
     * split into pieces of this size.
     */
    private int mBleCommandInternalLength;
    /**
     * While set, newly packaged frames only wait in sendQueue until packageDataFinish sends them.
     */
    private boolean awaitingAck = false;
    private boolean longLength = false;
    /**
     * Only the low byte goes on the wire. It starts at 1 and grows by 2 per frame, so the byte
     * runs 1, 3, 5 … 255 and then wraps to 1, since 257 & 0xff is 1.
     */
    private int sequence = 0x01;

    class Frame {
        byte commandId;
        byte[] bytes;
    }

    private Queue sendQueue = new LinkedList<>();
    /**
     * Holds the current call's payload; packageData refills it from scratch, and building the
     * frame drains it.
     */
    private Queue pendingData = new LinkedList<>();
    private ProtocolParser parser;

    public ProtocolWrapper(CommonDevice device, int packageLength, CommandParseCallback parseCallback, boolean mCommandLongLength) {
        super();
        this.device = device;
        mBleCommandInternalLength = packageLength;
        parser = new ProtocolParser(parseCallback, mCommandLongLength);
        longLength = mCommandLongLength;
    }

    private synchronized byte getSequence() {
        byte nSend = (byte) (sequence & 0xff);
        return nSend;
    }

    private synchronized void advanceSequence(int amount) {
        sequence = sequence + amount;
    }

    /**
     * @此部分是未进行分包的情况
     */
    private void packageSingleFrame() {
        int byteCount = pendingData.size();
        //此包的数据总长度，包含包头和校验位
        byte[] buffer = new byte[byteCount + 5];
        // Uses the same size rule as ProtocolParser. With n payload bytes, the short form stores n
        // + 2 and the reader adds 3, and the long form stores n + 1 and the reader adds 4; both
        // give the full n + 5.
        int length;
        if (longLength) {
            length = byteCount + 1;
        } else {
            length = byteCount + 2;
        }

        buffer[0] = (byte) 0xB0;
        if (longLength) {
            buffer[1] = (byte) ((length & 0xFF00) >> 8);
            buffer[2] = (byte) (length & 0xff);
        } else {
            buffer[1] = (byte) (length & 0xff);
            buffer[2] = (byte) 0;
        }
        buffer[3] = getSequence();
        for (int i = 0; i < byteCount; i++) {
            buffer[i + 4] = (byte) ((Byte) pendingData.poll());
        }
        int crcIndex = byteCount + 4;
        buffer[crcIndex] = computeChecksum(buffer);
        // The byte at index 5 is the second payload byte.
        byte commandId = buffer[5];
        Frame frame = new Frame();
        frame.bytes = buffer;
        frame.commandId = commandId;
        sendQueue.offer(frame);
        advanceSequence(2);
        // If an earlier write still awaits its finish callback, the frame stays queued for
        // packageDataFinish.
        if (!isAwaitingAck()) {
            sendFrame();
        }
    }

    /**
     * @进行分包打包的情况
     */
    private void packageMultiFrame() {
        int byteCount = pendingData.size();
        // The sizes add up to byteCount + 5, the whole frame, so the pieces below cover every byte
        // exactly once.
        int[] frameSizes = splitFrameLengths(byteCount);
        int crcIndex = byteCount + 4;
        byte[] buffer = new byte[byteCount + 5];
        int length;
        if (longLength) {
            length = byteCount + 1;
        } else {
            length = byteCount + 2;
        }
        buffer[0] = (byte) 0xB0;
        if (longLength) {
            buffer[1] = (byte) ((length & 0xFF00) >> 8);
            buffer[2] = (byte) (length & 0xff);
        } else {
            buffer[1] = (byte) (length & 0xff);
            buffer[2] = (byte) 0;
        }
        buffer[3] = getSequence();
        for (int i = 0; i < byteCount; i++) {
            buffer[i + 4] = (byte) ((Byte) pendingData.poll());
        }
        buffer[crcIndex] = computeChecksum(buffer);
        advanceSequence(2);

        byte commandId = buffer[5];
        for (int i = 0; i < frameSizes.length; i++) {
            int frameSize = frameSizes[i];
            byte[] frame = new byte[frameSize];
            for (int j = 0; j < frameSize; j++) {
                // 分包的索引逻辑
                /*
                 * j：第几个字节
                 * i：第几个包
                 */
                int frameIdx = (mBleCommandInternalLength * i) + j;
                // Piece i starts at offset mBleCommandInternalLength * i of the full frame; with
                // 20-byte packets, for example, piece 1 covers bytes 20 to 39.
                frame[j] = buffer[frameIdx];
            }
            Frame f = new Frame();
            f.commandId = commandId;
            f.bytes = frame;
            sendQueue.offer(f);
        }
        if (!isAwaitingAck()) {
            sendFrame();
        }
    }

    /**
     * Reached only with sendQueue non-empty: right after an offer, or after packageDataFinish has
     * checked the size.
     */
    private void sendFrame() {
        setAwaitingAck(true);
        Frame frame = (Frame) sendQueue.poll();
        byte[] bytes = frame.bytes;
        Log.i(TAG, "sendData()" + ByteBufferUtil.Bytes2HexString(bytes));
        device.write(bytes);
    }

    /**
     * @param totalCount 数据总长度
     * @数据分包逻辑，返回每一包的长度
     */
    private int[] splitFrameLengths(int totalCount) {

        // With packet length L and n payload bytes, the first piece is L bytes, then come (n - (L
        // - 4)) / L full pieces, and last the remainder plus 1. For example L = 20 and n = 30
        // leave 14, so the sizes are [20, 15], totalling 35 = n + 5. The last piece is at least 1
        // byte: n = 36 gives [20, 20, 1]. The method is only called when n > L - 5, so the count
        // left after the first piece is never negative.
        int firstFrameDataLength = mBleCommandInternalLength - 4;
        totalCount = totalCount - firstFrameDataLength;
        int frameCount = (int) (totalCount / mBleCommandInternalLength);
        int lastFrameLength = totalCount % mBleCommandInternalLength;
        int final_frameCount = frameCount + 2;
        int[] frameSizes = new int[final_frameCount];
        frameSizes[0] = mBleCommandInternalLength;
        for (int i = 1; i < (frameCount + 1); i++) {
            frameSizes[i] = mBleCommandInternalLength;
        }
        frameSizes[(frameCount + 1)] = lastFrameLength + 1;
        return frameSizes;
    }

    /**
     * @计算校验和，从序号位开始到校验位之前的字节总和
     * @return byte
     */
    private byte computeChecksum(byte[] buffer) {
        // For example, sequence 0x01 with payload 0x05 and 0x10 sums to 0x16; bytes add as signed
        // values and only the low 8 bits are kept.
        int startIndex = 3;
        int endIndex = buffer.length - 1;
        int checksum = 0;
        // 不含前三个字节和最后的校验位
        for (int i = startIndex; i < endIndex; i++) {
            checksum += buffer[i];
        }
        return (byte) checksum;
    }

    private void setAwaitingAck(boolean awaitingAck) {
        this.awaitingAck = awaitingAck;
    }

    private boolean isAwaitingAck() {
        return awaitingAck;
    }

    /**
     * @对数据进行封装并发送
     */
    @Override
    public synchronized void packageData(byte[] bytes) {
        pendingData.clear();
        for (byte value : bytes) {
            pendingData.offer(value);
        }
        // The frame adds 5 bytes, so with 20-byte packets up to 15 payload bytes fit in one write.
        int maxFrameLength = mBleCommandInternalLength - 5;
        if (pendingData.size() <= maxFrameLength) {
            packageSingleFrame();
        } else {
            packageMultiFrame();
        }
    }

    /**
     * 拼包的入口
     */
    @Override
    public synchronized void unPackageData(byte[] value) {
        parser.parseCommand(value);
    }

    public synchronized void clearBuffer() {
        parser.clearBuffer();
    }

    @Override
    public void packageDataAsk(byte[] returnCommand) {

    }

    /**
     * 完成一包发送后的回调，继续发送队列中的下一包
     */
    @Override
    public void packageDataFinish() {
        // Called after each write completes. It is the only place that sends the second and later
        // queued pieces, and the only place that clears awaitingAck.
        if (sendQueue.size() > 0) {
            sendFrame();
        } else {
            setAwaitingAck(false);
        }
    }

    /**
     * @param value 接收数据的回调
     */
    @Override
    public void unPackageDataUuid(String uuid, byte[] value) {

    }
}
