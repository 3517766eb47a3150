package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;

/**
 * Framing of the classic Bluetooth (SPP) devices (BP5, BP7, BP7S, BP3M, also on the BP3M's USB
 * link), the frame of the BLE and WiFi protocols without their packet split:
 * <ul>
 * <li>sent: B0 len state seq data cks; len counts state, seq and data; cks is the low byte of the
 * sum of the bytes from state to the last data byte. State 00 for a command, A0 for the
 * acknowledgement of a received frame. A command takes two sequence numbers (the device answers
 * with the next one), an acknowledgement one.</li>
 * <li>received: A0 len state seq type cmd body cks. The link delivers a stream, so the frames are
 * cut out of it by their length. A frame with a wrong checksum is dropped, as is a frame that
 * repeats the last sequence number (a resend); a frame without cmd is an acknowledgement. Each
 * other frame goes to the command set as haveNewData(cmd, state, body), and the next frame sent
 * takes the number after the received one.</li>
 * </ul>
 */
public class BtCommProtocol implements BaseCommProtocol {

    private static final String TAG = "BtCommProtocol";
    private static final byte TRANSMIT_HEAD = (byte) 0xB0;
    private static final byte RECEIVE_HEAD = (byte) 0xA0;
    private static final byte STATE_COMMAND = 0x00;
    private static final byte STATE_ASK = (byte) 0xA0;
    /**
     * A0 len state seq type cmd cks: the shortest frame that carries a command id.
     */
    private static final int MIN_DATA_FRAME_LENGTH = 7;

    private final BaseComm mComm;
    private volatile NewDataCallback mCallback;
    private int mSequenceId = 1;
    private int mLastReceivedSequenceId = -1;
    private byte[] mReceived = new byte[0];

    public BtCommProtocol(BaseComm comm, NewDataCallback callback) {
        this.mComm = comm;
        this.mCallback = callback;
        comm.addCommNotify(this);
    }

    @Override
    public void packageData(String mac, byte[] data) {
        mComm.sendData(mac, frame(STATE_COMMAND, data, 2));
    }

    @Override
    public void packageData(byte[] data) {
        packageData(null, data);
    }

    @Override
    public void packageDataAsk(byte[] data) {
        mComm.sendData(null, frame(STATE_ASK, data, 1));
    }

    private synchronized byte[] frame(byte state, byte[] data, int sequenceNumbers) {
        // Head, len, state, seq and cks around the data; for example, 3 data bytes make an 8-byte
        // frame with len 5.
        byte[] frame = new byte[data.length + 5];
        frame[0] = TRANSMIT_HEAD;
        // len is one byte, so data can be at most 253 bytes.
        frame[1] = (byte) (data.length + 2);
        frame[2] = state;
        frame[3] = (byte) mSequenceId;
        System.arraycopy(data, 0, frame, 4, data.length);
        // The checksum skips the last byte, so it can be computed while that byte is still 0.
        frame[frame.length - 1] = checksum(frame);
        // A command advances by 2, an acknowledgement by 1, wrapping at 256: 0xFF + 2 gives 0x01.
        mSequenceId = (mSequenceId + sequenceNumbers) & 0xFF;
        Log.v(TAG, "send: " + ByteBufferUtil.Bytes2HexString(frame));
        return frame;
    }

    /**
     * The low byte of the sum of the bytes from index 2 to the one before the last.
     */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            // Summing the signed bytes gives the same low byte as an unsigned sum.
            sum += frame[i];
        }
        return (byte) sum;
    }

    @Override
    public void unPackageData(byte[] data) {
        // Frames are cut under the lock but delivered outside it, so a slow command set does not
        // hold up frame() on other threads.
        for (byte[] frame : takeFrames(data)) {
            onFrame(frame);
        }
    }

    /**
     * Adds the bytes to the stream and cuts out the frames it now holds whole; bytes before a
     * head are skipped.
     */
    private synchronized byte[][] takeFrames(byte[] data) {
        byte[] received = ByteBufferUtil.BufferMerger(mReceived, data);
        byte[][] frames = new byte[0][];
        int start = 0;
        while (true) {
            // Stray bytes before a head are dropped.
            while (start < received.length && received[start] != RECEIVE_HEAD) {
                start++;
            }
            // A frame needs its length byte and then len + 3 bytes (head, len, cks); an incomplete
            // tail waits for the next call.
            if (received.length - start < 2 || received.length - start < (received[start + 1] & 0xFF) + 3) {
                break;
            }
            int end = start + (received[start + 1] & 0xFF) + 3;
            frames = Arrays.copyOf(frames, frames.length + 1);
            frames[frames.length - 1] = Arrays.copyOfRange(received, start, end);
            start = end;
        }
        // Keeps the unfinished frame from its head on, or nothing when only stray bytes were left.
        mReceived = Arrays.copyOfRange(received, start, received.length);
        return frames;
    }

    private void onFrame(byte[] frame) {
        Log.v(TAG, "receive: " + ByteBufferUtil.Bytes2HexString(frame));
        // The checksum is checked before the length, so a damaged acknowledgement is dropped as
        // well.
        if (frame[frame.length - 1] != checksum(frame)) {
            Log.w(TAG, "checksum is wrong");
            return;
        }
        // An acknowledgement leaves both sequence numbers as they are.
        if (frame.length < MIN_DATA_FRAME_LENGTH) {
            Log.v(TAG, "ACK");
            return;
        }
        int sequenceId = frame[3] & 0xFF;
        synchronized (this) {
            // Set before the repeat test, so a resend also fixes the number the next sent frame
            // takes.
            mSequenceId = (sequenceId + 1) & 0xFF;
            if (sequenceId == mLastReceivedSequenceId) {
                Log.w(TAG, "repeat command");
                return;
            }
            mLastReceivedSequenceId = sequenceId;
        }
        NewDataCallback callback = mCallback;
        if (callback != null) {
            // The type byte frame[4] is not passed on; the body runs from index 6 to the byte
            // before cks.
            callback.haveNewData(frame[5] & 0xFF, frame[2] & 0xFF, Arrays.copyOfRange(frame, 6, frame.length - 1));
        }
    }

    /**
     * The stream has no characteristics: a link that hands over its reads by their first byte
     * (the USB link) gives here the reads that do not start with a head, the rest of a frame.
     */
    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
        // The uuid is ignored.
        unPackageData(data);
    }

    @Override
    public void setInsSet(NewDataCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void packageDataFinish() {

    }

    @Override
    public boolean isIdentified() {
        return false;
    }

    @Override
    public synchronized void destroy() {
        // The link registration stays; only the callback and the partial stream go.
        mCallback = null;
        mReceived = new byte[0];
    }
}
