/*
 * Builds outgoing frames for a device reached over Wi-Fi and parses the frames it sends back. A
 * command frame is head 0xB0, length, state, sequence, body, the phone's first six MAC bytes and a
 * one-byte sum checksum. Frames are posted to a background HandlerThread, which hands them to the
 * comm through WifiSendThread. packageData keeps one command in commandCountMap and re-posts it
 * every 500 ms until unPackageData sees a reply whose sequence is one past it, or it reports
 * failure after six resends. Replies set the next outgoing sequence, so sends and replies must
 * alternate for the numbers to stay in step.
 */
package com.ellelor.communication.base.protocol;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.wifi.WifiSendThread;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 组包和解包实现类
 *
 * @class WifiCommProtocol
 */
public class WifiCommProtocol implements BaseCommProtocol {
    private static final String TAG = "WifiCommProtocol-----";
    private static final String TAG1 = "HS5Wifi";
    private Context mContext;
    private BaseComm comm;
    /**
     * Head byte of every outgoing frame; incoming frames must instead start with 0xA0.
     */
    private byte trasmitHead = (byte) 0xB0;
    private String mDeviceMac = "";
    private String mDeviceIP = "";
    private String mType;
    private BaseCommCallback mBaseCommCallback;
    private NewDataCallback dataCallback;
    private InsCallback mInsCallback;
    /**
     * Bytes of the MAC address string from WifiInfo; only its first six are copied into each
     * frame, so it must hold at least six bytes.
     */
    private byte[] PHONE_MAC;
    /**
     * Unsigned sequence of the last reply passed to dataCallback; it starts at -1 so the first
     * reply is always delivered.
     */
    private int currentSequenceId = -1;

    private HandlerThread handlerthread;

    private Handler mHandler;

    public WifiCommProtocol(Context context, BaseComm comm,
                            String deviceMac, String deviceIP, String mType, BaseCommCallback callback,
                            InsCallback mInsCallback) {
        this.mContext = context;
        this.comm = comm;
        this.mDeviceIP = deviceIP;
        this.mDeviceMac = deviceMac;
        this.mType = mType;
        this.mInsCallback = mInsCallback;
        this.mBaseCommCallback = callback;

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifi.getConnectionInfo();
        PHONE_MAC = connectionInfo.getMacAddress().getBytes();
        if (handlerthread != null && handlerthread.isAlive()) {
            Log.v(TAG1, "handlerthread != null");
        } else {
            // Every frame is posted to this thread's looper, so sends run off the caller's thread
            // in the order they were posted.
            handlerthread = new HandlerThread("wificommthread");
            handlerthread.start();
        }
        if (mHandler != null) {
            Log.v(TAG1, "mHandler != null");
        } else {
            mHandler = new Handler(handlerthread.getLooper());
        }
    }

    /**
     * Sequence stamped on the next frame; replies overwrite it with their own number plus one, and
     * it wraps from 255 to 0.
     */
    private int commandSequenceID = 1;// 上一次设备返回的序列号
    private int sendSequenceId = 1;//当前即将发送指令的序列号
    /**
     * Frames awaiting a reply, keyed by the sequence they were sent with; packageData clears it
     * first, so at most one entry is held, and repeatSend re-posts whatever remains.
     */
    private ConcurrentHashMap<Integer, byte[]> commandCountMap = new ConcurrentHashMap<Integer, byte[]>();

    private Timer timer;
    private TimerTask task;

    @Override
    public void packageData(byte[] command) {
        // Starting a new command abandons any unanswered one: its timer and map entry are dropped
        // before the new frame is built.
        cancelRepeatSendTimer();
        commandCountMap.clear();
        // Length counts state, sequence, body and six MAC bytes, e.g. a 3-byte body gives len 11
        // and a 14-byte frame with the checksum at index 13.
        int len = command.length + 8;// 用于表示长度,跟phone号
        int lenFull = len + 3;
        byte[] commandtemp = new byte[lenFull];
        commandtemp[0] = this.trasmitHead;
        commandtemp[1] = (byte) len;
        commandtemp[2] = 0;
        commandtemp[3] = (byte) commandSequenceID;
        for (int i = 0; i < command.length; i++) {// 数据段
            commandtemp[4 + i] = command[i];
        }
        for (int i = 0; i < 6; i++) {// MAC address
            commandtemp[4 + command.length + i] = PHONE_MAC[i];
        }
        // The checksum is the low byte of the signed sum of bytes 2 through lenFull-2, the same
        // range checkCKS verifies on replies.
        commandtemp[lenFull - 1] = generateCKS(commandtemp);
        if (mHandler != null) {
            postFrame(commandtemp);

            commandCountMap.put(commandSequenceID, commandtemp);//将请求的命令放进map中去
            sendSequenceId = commandSequenceID;//给发送指令ID赋值
            // Advancing by two skips the number the device is expected to reply with, e.g. sending
            // 5 leaves the next sequence at 7 while the reply should carry 6.
            addSeqID();
            addSeqID();
            // Resends start 500 ms later and repeat every 500 ms until a matching reply or
            // cancelRepeatSendTimer stops them.
            repeatSendTimer();
        }
    }

    @Override
    public void packageDataAsk(byte[] command) {
        int len = command.length + 8;// 用于表示长度,跟phone号
        int lenFull = len + 3;
        byte[] commandtemp = new byte[lenFull];
        commandtemp[0] = this.trasmitHead;
        commandtemp[1] = (byte) len;
        // State 0xA0 marks an answer frame; unlike packageData it is sent once, is not tracked for
        // resend, and moves the sequence on by one only.
        commandtemp[2] = (byte) 0xA0;
        commandtemp[3] = (byte) commandSequenceID;
        for (int i = 0; i < command.length; i++) {// 数据段
            commandtemp[4 + i] = command[i];
        }
        for (int i = 0; i < 6; i++) {// MAC address
            commandtemp[4 + command.length + i] = PHONE_MAC[i];
        }
        commandtemp[lenFull - 1] = generateCKS(commandtemp);
        if (mHandler != null) {
            postFrame(commandtemp);
            addSeqID();
        }
    }

    @Override
    public void unPackageData(byte[] commandReceive) {
        /**
         * A0 <LEN> <State> <Sequence Number> Body <Cks>
         */
        if ((byte) commandReceive[0] != (byte) 0xA0) {
            Log.w(TAG, "head byte is not A0");
            return;
        }
        // The length byte is read unsigned and must equal the frame size minus the head, length
        // and checksum bytes.
        int len = commandReceive[1] & 0xff;
        int lenR = commandReceive.length;
        if (len != lenR - 3) {
            Log.w(TAG, "This is not full command");
            return;
        }
        // Sums bytes 2 through lenR-2 and compares the result with the last byte, e.g. a 12-byte
        // frame sums indices 2..10 against index 11.
        boolean wr = checkCKS(2, lenR - 2, commandReceive);
        if (!wr) {
            Log.w(TAG, "checksum is wrong");
            return;
        }
        byte seqID = commandReceive[3];
        int tempSeqID = 0;
        // The device replies with the request's sequence plus one, so the request number is
        // recovered by subtracting one, with 0 mapping back to 255.
        if (seqID == 0) {
            tempSeqID = 255;
        } else {
            tempSeqID = (seqID&0xff) - 1;
        }
        // A nonzero sequence equal to the previous reply's is dropped before any state changes;
        // both sides are compared as signed bytes.
        if (seqID != 0 && seqID == priorSeqID) {
            Log.v(TAG1, "Duplicate command");
            return;
        }
        commandCountMap.remove(tempSeqID);
        // Only a reply to the tracked command stops the resend timer; the map entry is removed
        // either way.
        if (tempSeqID == sendSequenceId) cancelRepeatSendTimer();
        commandCountMap.remove(tempSeqID);
        priorSeqID = seqID;

        priorReceiveData = commandReceive;
        // The next outgoing sequence becomes the reply's plus one, e.g. reply 6 makes the next
        // command use 7.
        setSeqID(seqID&0xff);
        addSeqID();
        byte stateID = commandReceive[2];

        int tempSequenceId = commandReceive[3]&0xff;
        // A second duplicate guard on the unsigned sequence: a reply with the same number as the
        // last one delivered is logged and not passed on.
        if(currentSequenceId!=tempSequenceId){
            currentSequenceId = tempSequenceId;
            byte[] command = ByteBufferUtil.bytesCutt(6, lenR - 2, commandReceive);
            // The callback gets the unsigned byte at offset 5, the unsigned state byte and the
            // bytes cut from 6 to lenR-2; dataCallback must be set through setInsSet before the
            // first reply arrives.
            dataCallback.haveNewData(commandReceive[5]&0xff, commandReceive[2]&0xff, command);
        }else{
            Log.w(TAG, "repeat command");
        }
    }

    @Override
    public void setInsSet(NewDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    @Override
    public void packageData(String mac, byte[] ins) {

    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {

    }

    @Override
    public boolean isIdentified() {
        return false;
    }

    @Override
    public void packageDataFinish() {

    }

    /**
     * Stops resends and ends the send thread's looper; frames posted after this are not run.
     */
    @Override
    public void destroy() {
        cancelRepeatSendTimer();
        if (handlerthread != null) {
            handlerthread.quit();
        }
    }

    private boolean checkCKS(int start, int end, byte[] data) {
        // end + 1 is the checksum index, so the summed range is start..end inclusive, kept to 8
        // bits at each step.
        int cks = (data[end + 1]) & 0xff;
        int sum = 0;
        for (int i = start; i < (end + 1); i++) {
            sum = (sum + (data[i])) & 0xff;
        }
        if (sum == cks) {
            return true;
        }
        return false;
    }

    private byte generateCKS(byte[] command) {
        int sum = 0;
        for (int i = 2; i < command.length - 1; i++) {
            sum = sum + command[i];
        }
        return (byte) sum;
    }

    /**
     * Wraps 255 to 0 so the value always fits the unsigned sequence byte.
     */
    private void addSeqID() {
        if(commandSequenceID == 255){
                    commandSequenceID = 0;
        }else{
            commandSequenceID ++;
        }
    }
    private void setSeqID(int seqID) {
        this.commandSequenceID = seqID;
    }

    /**
     * Resend ticks since the timer last started; cancelRepeatSendTimer resets it, and it is
     * updated on the Timer thread.
     */
    int i = 0;
    final private int REPEATSENT = 6;
    private void repeatSendTimer() {
        timer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {
                // 取消段
                if (i >= REPEATSENT) {
                    // After six resends with no matching reply, the seventh tick reports
                    // connection state 2, stops the timer and sends an error_hs notice with
                    // error_num 600.
                    Log.w(TAG1, "repeatSendTimer() -- failed");
                    mBaseCommCallback.onConnectionStateChange(
                            mDeviceMac, mType,
                            2, 0, null);
                    cancelRepeatSendTimer();
                    try {
                        JSONObject o = new JSONObject();
                        o.put("error_num", 600);
                        mInsCallback.onNotify(
                                mDeviceMac, mType,
                                "error_hs", o.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    repeatSend();
                    i++;
                }
            }
        };
        timer.schedule(task, 500, 500);
    }

    /**
     * Resets the counter and cancels both the task and the timer; a cancelled Timer cannot be
     * reused, so repeatSendTimer makes a new one each time.
     */
    private void cancelRepeatSendTimer() {
        i = 0;
        if (task != null) {
            task.cancel();
            timer.cancel();
        }
    }

    private void repeatSend() {
        Iterator<Integer> it = commandCountMap.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            if (commandCountMap.get(key) == null
                    || mHandler == null)
                continue;
            // Each pending frame is posted again through a fresh WifiSendThread.
            postFrame(commandCountMap.get(key));
        }
    }

    /** Each frame gets its own sender, so a frame posted before the last one ran is not overwritten. */
    private void postFrame(byte[] frame) {
        WifiSendThread sendThread = new WifiSendThread(comm);
        sendThread.setData(mDeviceMac, mDeviceIP, frame);
        mHandler.post(sendThread);
    }

    /**
     * Sequence byte of the last reply accepted; it starts at 0xFF and is compared as a signed byte
     * against incoming sequences.
     */
    byte priorSeqID = (byte) 0xFF;
    byte[] priorReceiveData = null;
}
