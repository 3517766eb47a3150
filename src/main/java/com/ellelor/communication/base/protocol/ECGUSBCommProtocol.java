/*
 * Frames outgoing ECG commands with a header, length, sequence byte and 8-bit additive checksum,
 * sends them through the BaseComm given at construction, and parses incoming frames into a type, a
 * sub-code and a payload for the attached NewDataCallback. The send methods stamp the current
 * seqId and then advance it by two. The receive methods reset seqId from the reply's sequence byte
 * and advance it by one. Sent command frames wait in pendingCommands until a reply answering their
 * sequence number arrives, and lastCmdId and lastSubId, shared by both receive paths, suppress
 * repeated replies.
 */
package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.DataNotify;
import com.ellelor.communication.base.comm.DataNotifyImpl;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ECGUSBCommProtocol implements BaseCommProtocol {

    private final static String TAG = "ECGUSBCommProtocol >>>";

    private DataNotify notify;
    private BaseComm comm;

    private boolean isIdentified = false;
    private byte header = (byte)0xb0;

    private int seqId = 1;

    /**
     * Maps a sent frame's sequence number (0..255, boxed as Integer) to its bytes; an entry is
     * removed when a reply whose sequence byte is one higher arrives.
     */
    private ConcurrentHashMap pendingCommands = new ConcurrentHashMap();
    /**
     * Sequence byte of the last delivered reply; the next reply with the same byte is dropped
     * unless the previous sub-code was 0xF0.
     */
    private int lastCmdId = -1;
    private int lastSubId = -1;


    /**
     * Registers with the link before the notifier exists; the unpack methods drop data while
     * notify is still null.
     */
    public ECGUSBCommProtocol(BaseComm comm, NewDataCallback insSet) {
        this.comm = comm;
        comm.addCommNotify(this);
        notify = new DataNotifyImpl();
        notify.attach(insSet);
    }

    /**
     * Sums data[start..end] inclusive modulo 256 and compares it with the checksum byte at end+1,
     * e.g. bytes 0x90 and 0x80 sum to 0x110, kept as 0x10.
     */
    private boolean verifyChecksum(int start, int end, byte[] data) {
        int i = end + 1;
        int oldChecksum = data[ i ] & 0xFF;
        int newChecksum = 0;

        for (int k = start; k < i; k++) {
            int val = data[k] & 0xFF;
            newChecksum = newChecksum + val;
            newChecksum = newChecksum & 0xFF;
        }
        return newChecksum == oldChecksum;
    }
    /**
     * Sums signed bytes from index 2 up to but not including the last slot; the byte cast keeps
     * the low eight bits, the same result as an unsigned sum modulo 256.
     */
    private byte sumBytesFrom2(byte[] data) {
        int sum = 0;
        for (int i=2; i<data.length-1; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }
    /**
     * Same sum starting at index 3, skipping the 0xD0 header and both length bytes.
     */
    private byte sumBytesFrom3(byte[] data) {
        int sum = 0;
        for (int i=3; i<data.length-1; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }
    /**
     * Wraps 0xFF to 0 so seqId always fits the one-byte sequence field.
     */
    private void advanceSeqId() {
        if (seqId==0xff) {
            seqId = 0;
        } else {
            seqId = seqId+1;
        }
    }

    private void setSeqId(int seqID){
        seqId = seqID;
    }
    /**
     * Copies data[start..end] inclusive; arraycopy throws if the range falls outside the array.
     */
    private byte[] copyRange(int start, int end, byte[] data) {
        int targetLen = end - start + 1;
        byte[] target = new byte[targetLen];
        System.arraycopy(data, start, target, 0, targetLen);
        return target;
    }

    @Override
    public void packageDataFinish() {

    }

    @Override
    public boolean isIdentified() {
        return isIdentified;
    }

    public void setIdentified(boolean identified) {
        isIdentified = identified;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void packageDataAsk(byte[] data) {
        // Length counts the payload plus the type and sequence bytes, written big-endian in bytes
        // 1 and 2; a 3-byte payload gives length 5 and a nine-byte frame.
        int length = data.length + 2;

        byte[] results = new byte[6 + data.length];
        results[0] = (byte)0xd0;
        results[1] = (byte)((length >> 8) & 0xFF);
        results[2] = (byte)(length  & 0xFF);
        results[3] = (byte)0xa0;
        results[4] = (byte)seqId;
        System.arraycopy(data, 0, results, 5, data.length);
        results[5 + data.length] = sumBytesFrom3(results);
        // Advancing twice per send means a frame sent with seqId 0xFE is followed by one sent with
        // 0x00.
        advanceSeqId();
        advanceSeqId();

        comm.sendData(null, results);
    }

    @Override
    public void unPackageData(byte[] data) {
        if (notify == null) {
            Log.e(TAG, "btNotify is null ");
            return;
        }

        if(data[0] != (byte)0xA0){
            Log.w(TAG, "head byte is not A0");
            return;
        }

        int length = data[1] & 0xff;
        // A six-byte frame is a bare acknowledgement and changes no state.
        if(data.length == 6) {
            Log.v(TAG,"ACK");
            return;
        }
        int cmdId = data[3] & 0xff;
        // The reply's sequence byte minus one, with 0 mapping to 0xFF, is the request it answers;
        // reply byte 0x05 clears pending key 4.
        if(data[3] == 0 )
            cmdId = 0xFF;
        else {
            cmdId = (data[3] & 0xff) -1;
        }
        pendingCommands.remove(cmdId);
        setSeqId(data[3]);

        // Byte 1 counts everything after the first three bytes, so a 10-byte frame must carry
        // length 7.
        if( length != (data.length -3) ){
            Log.w(TAG, "This is not full command");
            return;
        }

        if(!verifyChecksum( 2, data.length -2, data )) {
            Log.w(TAG, "checksum is wrong");
            return;
        }
        // The payload runs from index 6 to the byte before the checksum.
        byte[] content = copyRange(6, data.length -2, data );
        advanceSeqId();

        int cmd = data[3] & 0xff;
        if (lastSubId != 0xF0 && lastCmdId == cmd) {
            Log.w(TAG, "repeat command");
            return;
        }
        lastCmdId = cmd;
        // Byte 5 is passed as the type and byte 2 as the sub-code; lastSubId is set afterwards, so
        // the 0xF0 exemption always looks at the previous frame.
        notify.haveNewData(data[5] & 0xff, data[2] & 0xff, content);
        lastSubId = data[2] & 0xff;
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF ".
     */
    public String Bytes2HexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = bytes.length;
        for (int index = 0; index < length; index++) {
            int value = bytes[index] & 0xFF;
            String hexStr = Integer.toHexString(value);
            if (hexStr.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(hexStr.toUpperCase(Locale.US)).append(" ");
        }
        return stringBuilder.toString();
    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
        if (notify == null) {
            Log.e(TAG, "btNotify is null ");
            return;
        }
        // Offsets are one higher than in unPackageData: seven bytes means ACK, sequence at 4,
        // sub-code at 3, type at 6, payload from 7.
        int length = data.length;
        if(length == 7) {
            Log.v(TAG,"ACK");
            return;
        }
        int cmdId = data[4] & 0xff;
        if(data[4] == 0 )
            cmdId = 0xFF;
        else {
            cmdId = (data[4] & 0xff) -1;
        }
        pendingCommands.remove(cmdId);
        setSeqId(data[4]);

        if(!verifyChecksum( 3, data.length -2, data )) {
            Log.w(TAG, "checksum is wrong");
            // A failed checksum is still reported, with type -1, and leaves seqId and the repeat
            // state unchanged.
            notify.haveNewData(-1, data[3] & 0xff, copyRange(7, data.length -2, data));
            return;
        }
        byte[] content = copyRange(7, data.length -2, data );
        advanceSeqId();

        int cmd = data[4] & 0xff;
        if (lastSubId != 0xF0 && lastCmdId == cmd) {
            Log.w(TAG, "repeat command");
            return;
        }
        lastCmdId = cmd;
        notify.haveNewData(data[6] & 0xff, data[3] & 0xff, content);
        lastSubId = data[3] & 0xff;
    }

    @Override
    public void packageData(byte[] data) {
        // The length fits one byte here; the checksum starts at index 2, covering the 0x00 byte,
        // sequence and payload.
        int length = data.length + 2;

        byte[] results = new byte[5 + data.length];
        results[0] = header;
        results[1] = (byte)length;
        results[2] = 0x00;
        results[3] = (byte)seqId;
        System.arraycopy(data, 0, results, 4, data.length);
        results[4 + data.length] = sumBytesFrom2(results);
        // Stored under the sequence number the frame carries, before seqId moves on.
        pendingCommands.put(seqId&0xff, results);
        advanceSeqId();
        advanceSeqId();

        comm.sendData(null, results);
    }

    @Override
    public void packageData(String mac,byte[] data) {
        // Framed like packageDataAsk but with type byte 0x00 and kept in pendingCommands.
        int length = data.length + 2;

        byte[] results = new byte[6 + data.length];
        results[0] = (byte)0xd0;
        results[1] = (byte)((length >> 8) & 0xFF);
        results[2] = (byte)(length  & 0xFF);
        results[3] = 0x00;
        results[4] = (byte)seqId;
        System.arraycopy(data, 0, results, 5, data.length);
        results[5 + data.length] = sumBytesFrom3(results);
        pendingCommands.put(seqId&0xff, results);
        advanceSeqId();
        advanceSeqId();

        comm.sendData(null, results);
    }

    @Override
    public void setInsSet(NewDataCallback insSet) {
        // Adds another callback to the notifier created in the constructor.
        notify.attach(insSet);
    }
}
