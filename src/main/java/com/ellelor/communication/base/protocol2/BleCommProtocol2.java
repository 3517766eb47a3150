/*
 * Turns commands into 0xB0 frames for a BLE device, cuts them into packets of at most 20 bytes and
 * sends them one at a time through BaseComm. Each frame is head, length, state 0x00, sequence,
 * body and a one-byte sum checksum. Its packets wait in commandQueue, and SendStatus marks a
 * packet in flight. packageDataFinish sends the next queued packet or clears that flag, so it must
 * be called after each packet the comm finishes. Incoming bytes go to BleUnPackageData2, whose ack
 * callback drops the command from mapTimeoutCommand, where sendData records packets by the command
 * ID at frame index 5 for the timeout task.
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

/**
 * 流式解析数据*
 *
 */
public class BleCommProtocol2 implements BaseCommProtocol{

    private static final String TAG = "BleCommProtocol2";
    private final static byte transmitHead = (byte) 0xB0;
    private byte mType;
    private Context mContext;
    private BaseComm mBaseComm;
    private String mAddress;
    private NewDataCallback newDataCallback;

    private int commandSequenceId = 1;
    private BleUnPackageData2 mBleUnpackageData;

    /**
     * Staging area for one command's body; packageData refills it, and directSend or splitSend
     * drain it into a frame.
     */
    private Queue<Byte> dataQueue = new LinkedList<Byte>();
    /**
     * Packets waiting to go out, in order; sendData takes one at a time.
     */
    private Queue<CommandFragment> commandQueue = new LinkedList<CommandFragment>();
    /**
     * Largest packet handed to BaseComm.sendData; every packet of a split frame except the last is
     * exactly this long.
     */
    private int packageLength = 20;
    /**
     * True from sendData until packageDataFinish finds the queue empty; while it is true, new
     * commands only queue their packets.
     */
    private boolean SendStatus=false;
    /**
     * Last packet sent for each unsigned command ID; a later packet of the same command replaces
     * the earlier one.
     */
    private Map<Integer, CommandFragment> mapTimeoutCommand = Collections.synchronizedMap(new LinkedHashMap<Integer, CommandFragment>());
    private Timer sendTimeOutTimer = new Timer();
    private TimerTask sendTimeOutTask;
    /**
     * Resends left for the command under timeout; addTimerOutTask sets it to DEFAULT_COUNT, which
     * is 0 here, so repeatSend re-queues nothing.
     */
    private int resendCount=DEFAULT_COUNT;
    private static int DEFAULT_COUNT=0;
    class CommandFragment {
        byte commandID;//指令id
        byte[] fragment;//指令片段
    }

    public BleCommProtocol2(Context context,BaseComm comm, String address, byte mType,NewDataCallback commCallback) {
        this.mContext = context;
        this.mBaseComm = comm;
        this.mAddress = address;
        this.mType = mType;
        this.newDataCallback = commCallback;
        // The unpacker's ack reports a command ID the device answered; removing it stops that
        // command from being resent.
        this.mBleUnpackageData = new BleUnPackageData2(new BleUnPackageData2.UnPackageDataInterface(){
            @Override
            public void ack(int commID) {
                removeTimeOutTaskCommand(commID);//收到设备回复指令后，移除超时指令
            }
        });
        mBleUnpackageData.addBleCommCallback(commCallback);
        // Registers this object with the comm for the address; destroy undoes this.
        mBaseComm.addCommNotify(address, this);
    }

    /**
     * Only the low 8 bits go on the wire, so the sent byte wraps every 256 even though the int
     * keeps growing.
     */
    private synchronized byte getSequenceId() {
        return (byte) (commandSequenceId & 0xff);
    }

    private synchronized void addSequenceId(int i) {
        this.commandSequenceId += i;
    }

    private synchronized void setSequenceId(int seqID) {
        this.commandSequenceId = seqID;
    }

    @Override
    public synchronized void packageData(String address, byte[] command) {
        dataQueue.clear();
        for (byte b : command) {
            dataQueue.offer(b);
        }
        // Body bytes that fit one packet are 20 minus four header bytes and one checksum byte, so
        // bodies of up to 15 bytes go in a single packet.
        int packetLength = this.packageLength - 4 - 1;//计算出除去包头和sequenceID之外每一包的有效数据长度
        if (dataQueue.size() <= packetLength) {//当前需要发送的数据长度小于 包的最大有效长度，直接发送
            directSend(address);
        } else {
            splitSend(address);
        }

    }

    /**
     * 指令少于20个字节，单包发送
     *
     * @param address
     */
    private void directSend(String address) {
        // Here the frame is the whole packet, e.g. a 10-byte body gives a 15-byte packet with
        // length byte 12, which counts state, sequence and body but not the checksum.
        int len = dataQueue.size();
        int lenFull = 4 + len + 1;// 总长度
        byte[] commandtemp = new byte[lenFull];
        commandtemp[0] = transmitHead;
        commandtemp[1] = (byte) (2 + len);
        commandtemp[2] = (byte) 0x00;//OFF_LINE_DATA
        commandtemp[3] = getSequenceId();//sequenceID
        for (int i = 0; i < len; i++) {// 数据段
            commandtemp[4 + i] = dataQueue.poll();
        }
        commandtemp[lenFull - 1] = generateCKS(commandtemp);

        // The byte at index 5 of the frame is the ID under which the timeout map tracks this
        // command.
        byte commandID = commandtemp[5];
        CommandFragment commandFragment = new CommandFragment();
        commandFragment.fragment = commandtemp;
        commandFragment.commandID = commandID;
        commandQueue.offer(commandFragment);
        // Each command uses two sequence numbers.
        addSequenceId(2);//增加索引值

        //发送数据
        if(!getSendStatus()){
            // If a packet is already in flight, this one waits for packageDataFinish to pick it
            // up.
            sendData();
        }
        // Only the newest command keeps a timeout task; any earlier task is cancelled first.
        cancelTimerOutTask();//取消超时未发送指令
        addTimerOutTask(commandID);

    }

    /**
     * 大于20个字节，按20个字节分包，逐个发送
     * 第一包 20字节即需之前发送出去的字节，除去头部四个字节，剩下16个字节
     * 最后一包 最后1位数据是校验字节ch
     *
     * @param address
     */
    private void splitSend(String address) {
        // For example, a 30-byte body gives a 35-byte frame; splitCount returns {20, 15}, so
        // packet 0 carries frame bytes 0..19 and packet 1 carries bytes 20..34, with the checksum
        // last.
        int size = dataQueue.size();
        int[] count = splitCount(size);//分包逻辑,得到每个包的有效数据长度
        byte[] commandAll = new byte[4 + dataQueue.size() + 1];
        commandAll[0] = transmitHead;
        commandAll[1] = (byte) (size + 2);
        commandAll[2] = (byte) 0x00;
        commandAll[3] = getSequenceId();//sequenceID
        for (int j = 0; j < size; j++) {// 数据段
            commandAll[4 + j] = dataQueue.poll();
        }
        commandAll[4 + size] = generateCKS(commandAll);//生成校验字节并添加在数据段后

        addSequenceId(2);//添加sequenceID

        byte commandID = commandAll[5];
        // All packets share the command ID and are queued before any is sent, so they go out back
        // to back in order.
        for (int m = 0; m < count.length; m++) {// 先把数据组织好，再进行发送
            byte[] commandtemp = new byte[count[m]];
            for (int n = 0; n < count[m]; n++) {
                // Packet m starts at m times the full packet length, which holds because every
                // packet before the last is full.
                commandtemp[n] = commandAll[packageLength * m + n];
            }
            CommandFragment commandFragment = new CommandFragment();
            commandFragment.commandID = commandID;
            commandFragment.fragment = commandtemp;
            commandQueue.offer(commandFragment);
        }
        if(!getSendStatus()){
            sendData();
        }
        cancelTimerOutTask();//取消超时未发送指令
        addTimerOutTask(commandID);
    }

    /**
     * Precondition: commandQueue is not empty, which every caller ensures by offering or checking
     * size first.
     */
    private void sendData(){
        setSendStatus(true);
        CommandFragment commandFragment=commandQueue.poll();
        byte[] command=commandFragment.fragment;
        // The packet is recorded before sending so that a timeout can find it.
        mapTimeoutCommand.put(commandFragment.commandID&0xff,commandFragment);
        Log.e(TAG,"流协议底层向设备发送数据"+"  指令ID:"+"0x"+Integer.toHexString(commandFragment.commandID&0xff).toLowerCase());
        Log.e(TAG,"发送： "+ ByteBufferUtil.Bytes2HexString(commandFragment.fragment));
        mBaseComm.sendData(mAddress,command);
    }

    /**
     * The first packet holds 16 body bytes after the header, each middle packet 20, and the last
     * the remainder plus the checksum, e.g. size 36 gives {20, 20, 1}, which is 41 frame bytes.
     */
    private int[] splitCount(int size) {
        int dataLengthFirstPackage = this.packageLength - 4;//第一包的有效数据长度
        int packageCount = 1 + ((size - dataLengthFirstPackage) / this.packageLength) + 1;//基于分包逻辑计算出所分包的个数
        int dataLengthLastPackage = (size - dataLengthFirstPackage) % this.packageLength;//计算除去第一包和完整包后，最后一包的有效数据长度

        int[] times = new int[packageCount];//存放每个包的长度
        times[0] = this.packageLength;//第一个包的长度等于指定的最大包长度
        for (int i = 1; i < packageCount - 1; i++) {//除第一个包和最后一个包之外的包长度等于指定的最大包长度
            times[i] = this.packageLength;
        }
        times[packageCount - 1] = dataLengthLastPackage + 1;//最后一个包的长度等于最后一个包的有效数据长度加1(校验字节)
        return times;
    }

    /**
     * Low byte of the signed sum of bytes 2 up to the one before last, which both send paths write
     * into the final byte.
     */
    private byte generateCKS(byte[] command) {
        int sum = 0;
        for (int i = 2; i < command.length - 1; i++) {
            sum = sum + command[i];
        }
        return (byte) sum;
    }

    /**
     * Synchronized so that fragments from the comm are fed to the stream parser one call at a
     * time.
     */
    @Override
    public synchronized void unPackageData(byte[] characteristicChangedValue) {
        this.mBleUnpackageData.unPackageData(characteristicChangedValue);
    }

    @Override
    public void setInsSet(NewDataCallback dataCallback) {
        this.mBleUnpackageData.addBleCommCallback(dataCallback);
    }

    @Override
    public void packageData(byte[] command) {

    }

    @Override
    public void packageDataAsk(byte[] command) {

    }

    @Override
    public boolean isIdentified() {
        return false;
    }

    private  void setSendStatus(boolean enable){
        this.SendStatus=enable;
    }
    private  boolean getSendStatus(){
        return SendStatus;
    }
    /**
     * Sends the next queued packet, or clears the in-flight flag so the next command is sent at
     * once.
     */
    @Override
    public synchronized void packageDataFinish() {
        Log.e(TAG,"当前包发包成功 packageDataFinish 指令队列中缓存的 commandQueue.size():"+commandQueue.size());
        if(commandQueue.size()>0){
            sendData();//如果指令队列里面有指令就继续发送
        }else{
            setSendStatus(false);
        }
    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {

    }

    /**
     * The first check runs after 1000 ms and then every 500 ms on the single shared timer; the
     * task keeps the command ID so it can remove it.
     */
    private void addTimerOutTask(int commandID){
        resendCount=DEFAULT_COUNT;
        sendTimeOutTask = new TimerTask() {
            @Override
            public void run() {
                repeatSend(commandID);
            }
        };
        sendTimeOutTimer.schedule(sendTimeOutTask,1000,500);
    }

    private void cancelTimerOutTask(){
        if(sendTimeOutTask!=null){
            sendTimeOutTask.cancel();
            sendTimeOutTask=null;
        }
    }
    /**
     * 如果超过一定时间没有收到命令的回复,再次发送命令
     */
    synchronized void repeatSend(int commandID) {
        // Re-queues the stored packet of each pending command while resendCount lasts. If nothing
        // is in flight and packets are queued, it sends one and the task keeps running; otherwise
        // it cancels the task and drops commandID from the map. Any exception while walking the
        // map clears all pending entries.
        Log.e(TAG,"命令重发 repeatSend ");
        try {
            Iterator<Integer> it = mapTimeoutCommand.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                CommandFragment commandFragment = mapTimeoutCommand.get(key);
                if (commandFragment != null) {
                    if (resendCount > 0) {
                        resendCount--;
                        commandQueue.offer(commandFragment);
                    }
                }
            }
            if (!getSendStatus()&&commandQueue.size() > 0) {
                sendData();
            } else {
                cancelTimerOutTask();
                removeTimeOutTaskCommand(commandID);
            }
        } catch (Exception e1) {
            mapTimeoutCommand.clear();
        }
    }
    /**
     * IDs are masked to 0..255 so they match the keys sendData stores.
     */
    private void removeTimeOutTaskCommand(int commandID){
        if(mapTimeoutCommand.containsKey(commandID&0xff)){
            mapTimeoutCommand.remove(commandID&0xff);
            Log.e(TAG,"移除超时指令  指令ID: 0x"+Integer.toHexString(commandID&0xff));
        }
    }
    @Override
    public void destroy() {
        if(mBaseComm != null){
            mBaseComm.removeCommNotify(mAddress);
        }

        // These fields are nulled, so no other method may be called after destroy.
        mBaseComm = null;
        mBleUnpackageData = null;
        mContext = null;
        if(mapTimeoutCommand != null)
            mapTimeoutCommand.clear();
        mapTimeoutCommand = null;
        if(commandQueue != null)
            commandQueue.clear();
        commandQueue = null;
        if(sendTimeOutTimer != null)
            sendTimeOutTimer.cancel();
        sendTimeOutTimer = null;
        cancelTimerOutTask();
        resendCount=DEFAULT_COUNT;
    }
}
