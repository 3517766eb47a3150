/*
 * Frames outgoing commands for a BLE link, queues them as frames of at most 20 bytes, writes one
 * frame at a time, and resends frames on a timer, while incoming notifications go to
 * BleUnPackageData2. packageData builds one packet (header byte -80, length, zero id, sequence,
 * payload, checksum) and queues it whole or split. sendNextFrame writes the head frame and records
 * it in sentFrames by command id. packageDataFinish, called once a write completes, sends the next
 * queued frame or clears the sending flag. An ack from the unpacker removes the command from
 * sentFrames so resends stop finding it.
 */
package com.ellelor.communication.base.packet;

import android.content.Context;

import com.ellelor.communication.base.ble.BleUnPackageData2;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class BlePacketProtocol implements BaseCommProtocol {

	private Context context;// 上下文
	private BleUnPackageData2 unpacker;// 拆包
	private BaseComm comm;// 底层
	private String mac;// mac地址
	private byte protocolType;

	/**
	 * Starts at 1 and advances by 2 per packet, so packets carry odd sequence bytes, and after 255
	 * comes 1 again.
	 */
	private int sequence = 1; // 指令发送时 包序号待置

	/**
	 * Cleared on every packageData call and drained while the packet is built.
	 */
	private Queue<Byte> pendingBytes = new LinkedList<Byte>();// 待序列化的字节队列

	private NewDataCallback dataCallback;
	private Queue<PacketFrame> frameQueue = new LinkedList<PacketFrame>();// 队列
	private int maxFrameSize = 20;// 每帧最多发送20字节
	private boolean sending = false;// 发送标志位

	/**
	 * Frames already written, keyed by unsigned command id. A later frame with the same id
	 * replaces the earlier one, so only the last frame of a split packet stays available for
	 * resend.
	 */
	private Map<Integer, PacketFrame> sentFrames = Collections
			.synchronizedMap(new LinkedHashMap<Integer, PacketFrame>());
	private Timer timer = new Timer();
	private TimerTask repeatTask;// 指令重发保护定时任务
	private int resendTimes = resendNum;// 重发
	/**
	 * With resendNum at 0, resendTimes starts at 0 for each command. repeatSend then queues
	 * nothing, and its first run stops the timer and drops the command.
	 */
	private static int resendNum = 0;// 重发次数

	public BlePacketProtocol(Context context, BaseComm comm, String mac,
			byte protocolType, NewDataCallback dataCallback) {
		this.context = context;
		this.comm = comm;
		this.mac = mac;
		this.protocolType = protocolType;
		this.dataCallback = dataCallback;
		unpacker = new BleUnPackageData2(new BleUnPackageData2.UnPackageDataInterface() {
			@Override
			public void ack(int commandID) {
				// 移除定时指令;
				removeTimeoutCommand(commandID);
			}
		});
		unpacker.addBleCommCallback(dataCallback);
		// Registers this protocol to receive the link's notifications for mac.
		this.comm.addCommNotify(mac, this);
	}

	/**
	 * Reads the sequence without moving it. advanceSequence moves it only after a packet is built.
	 */
	private synchronized byte nextSequence() {
		return (byte) (sequence & 0xff);
	}

	private synchronized void advanceSequence(int step) {
		sequence += step;
	}

	@Override
	public synchronized void packageData(String mac, byte[] ins) {
		pendingBytes.clear();

		for (byte aIns : ins) {
			pendingBytes.offer(aIns);// 加入待发送队列
		}

		// A payload of up to 15 bytes fits one frame with 4 header bytes and a checksum. 15 bytes
		// give a 20-byte frame, while 16 bytes go to packageMultiple.
		if (pendingBytes.size() <= maxFrameSize - 4 - 1) 
		{
			packageSingle(mac);
		} 
		else 
		{
			packageMultiple(mac);
		}
	}

	private void packageSingle(String mac) 
	{
		int dataLen = pendingBytes.size();
		int total = 4 + dataLen + 1;
		byte[] dataFrame = new byte[total];       //1个packet长度

		dataFrame[0] = -80;
		// The length counts the id and sequence bytes plus the payload, not the first two bytes or
		// the checksum.
		dataFrame[1] = (byte) (2 + dataLen);	 //长度全包
		dataFrame[2] = 0;		 //ID
		dataFrame[3] = nextSequence();

		for (int i = 0; i < dataLen; i++) 
		{
			dataFrame[4 + i] = pendingBytes.poll();
		}

		dataFrame[total - 1] = computeChecksum(dataFrame);
		// The second payload byte is used as the command id for resend tracking.
		byte commandId = dataFrame[5];
		PacketFrame frame = new PacketFrame();
		frame.data = dataFrame;
		frame.commandId = commandId;
		frameQueue.offer(frame);

		// calculate next sequence
		advanceSequence(2);

		// Writes only when idle. Otherwise the frame waits until packageDataFinish drains the
		// queue.
		if (!isSending()) 
		{
			sendNextFrame();
		}

		// Replaces any earlier resend timer, so only the newest command is watched.
		stopResendTimer();

		startResendTimer(commandId);
	}
	
	private void packageMultiple(String mac) 
	{

		int dataLen = pendingBytes.size();
		int[] sizes = splitSizes(dataLen);               //分包

		byte [] dataFrame = new byte[4 + pendingBytes.size() + 1];
		dataFrame[0] = -80;
		dataFrame[1] = (byte) (dataLen + 2);            //长度全部
		dataFrame[2] = 0;
		dataFrame[3] = nextSequence();

		for (int i = 0; i < dataLen; i++)
		{
			dataFrame[4 + i] = pendingBytes.poll();
		}


		//packet组帧
		dataFrame[4 + dataLen] = computeChecksum(dataFrame);

		//calculate next sequence
		advanceSequence(1 + 1);
		
		byte commandId = dataFrame[5];             //指令ID

		for (int i = 0; i < sizes.length; i++) 
		{
			byte[] individual_data = new byte[sizes[i]];
			for (int j = 0; j < sizes[i]; j++) 
			{
				// Frame i takes the packet bytes from offset 20*i, so the frames cover the packet
				// in order.
				individual_data[j] = dataFrame[maxFrameSize * i + j];   //maxFrameSize = 20 byte
			}

			PacketFrame frame = new PacketFrame();
			frame.commandId = commandId;
			frame.data = individual_data;

			frameQueue.offer(frame);
		}

		if (!isSending()) 
		{
			sendNextFrame();
		}

		stopResendTimer();

		startResendTimer(commandId);
	}

	private void sendNextFrame() 
	{

		setSending(true);
		PacketFrame frame = frameQueue.poll();

		byte[] dataFrame = frame.data;
		// 保存指令;判断是否重发;
		sentFrames.put(frame.commandId & 0xff, frame);
		Log.e("BleCommProtocol2",
				"流协议底层向设备发送数据  " + "指令ID:0x"
						+ Integer.toHexString(frame.commandId & 0xff)
								.toLowerCase());
		Log.e("BleCommProtocol2",
				"指令内容： " + ByteBufferUtil.Bytes2HexString(frame.data));

		comm.sendData(mac, dataFrame);
	}

	private int[] splitSizes(int length) 
	{
		int size = this.maxFrameSize - 4;   //首包数据区长度
		
		// One 20-byte first frame, then full frames, then a last frame holding the remainder plus
		// the checksum. For a 30-byte payload: size 16, a = 1 + 14/20 + 1 = 2, b = 14, giving
		// sizes [20, 15], which cover the 35-byte packet.
		int a = 1 + (length - size) / this.maxFrameSize + 1;  //分包个数
		int b = (length - size) % this.maxFrameSize;          //最后一个包的大小
		
		int[] ret = new int[a];
		ret[0] = this.maxFrameSize;
		for (int i = 1; i < a - 1; i++) 
		{
			ret[i] = this.maxFrameSize;
		}
		ret[a - 1] = b + 1;

		return ret;
	}

	private byte computeChecksum(byte[] bytes) 
	{
		int ret = 0;
		// Sums every byte from the id byte up to the one before the checksum and keeps the low 8
		// bits. The header byte and the length are left out.
		for (int i = 2; i < bytes.length - 1; i++) 
		{
			ret += bytes[i];
		}
		return (byte) ret;
	}

	@Override
	public synchronized void unPackageData(byte[] characteristicChangedValue) {
		unpacker.unPackageData(characteristicChangedValue);
	}

	@Override
	public void setInsSet(NewDataCallback dataCallback) {
		this.unpacker.addBleCommCallback(dataCallback);
	}

	@Override
	public void destroy() 
	{
		// Unregisters from the link, drops references, clears the queues and cancels the timer
		// with all its tasks.
		if (comm != null)
			comm.removeCommNotify(mac);

		comm = null;
		unpacker = null;
		context = null;
		
		if(sentFrames!=null){
			sentFrames.clear();
		}
		
		sentFrames = null;
		
		if(frameQueue!=null){
			frameQueue.clear();
		}
		
		frameQueue = null;
		
		if(timer!=null){
			timer.cancel();
		}
		
		timer = null;
		// 指令重发定时器 清空
		stopResendTimer();
		resendTimes = resendNum;
	}

	@Override
	public void packageData(byte[] ins) {
	}

	@Override
	public boolean isIdentified() {
		return false;
	}

	@Override
	public void unPackageDataUuid(String uuid, byte[] data) {

	}

	@Override
	public void packageDataAsk(byte[] returnCommand) {

	}

	class PacketFrame 
	{
		byte[] data;		
		byte commandId;
	}
	

	private void setSending(boolean sign) {
		this.sending = sign;
	}

	private boolean isSending() {
		return sending;
	}

	@Override
	public synchronized void packageDataFinish() {
		// 超过一包发送 采用send方法;
		Log.e("BleCommProtocol2",
				"当前包发包成功 packageDataFinish 指令队列中缓存的 commandQueue.size():"
						+ frameQueue.size());
		// Each completed write pulls the next frame, so the frames of a split packet go out one
		// after another.
		if (frameQueue.size() > 0) {
			sendNextFrame();
		} else {
			setSending(false);
		}
	}

	/* ---------------指令重发机制 start--------------- */
	/**
	 * 发送完指令,开启定时器(1秒后每500毫秒)判断是否收到指令回执
	 */
	private void startResendTimer(final int commandId) {
		// The resend budget is reset for each new command. The first check comes 1000 ms later,
		// then every 500 ms.
		resendTimes = resendNum;
		repeatTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				repeatSend(commandId);
			}
		};
		timer.schedule(repeatTask, 1000, 500);
	}

	/**
	 * 停止定时器
	 */
	private void stopResendTimer() {
		if (repeatTask != null) {
			repeatTask.cancel();
			repeatTask = null;
		}
	}

	/**
	 * 设备未回执或回执指令超时,在剩余重发次数内重发
	 */
	synchronized void repeatSend(final int commandId) 
	{

		Log.e("BleCommProtocol2", "命令重发 repeatSend ");
		try {
			// Every recorded frame is queued again while the budget lasts, and the budget is
			// shared across all frames.
			for (Object key : sentFrames.keySet()) 
			{
				PacketFrame entry = sentFrames.get(key);
				if (entry != null && resendTimes>0) 
				{
					resendTimes--;
					frameQueue.offer(entry);
				}
			}

			// When something was queued and the link is idle, a frame is written. Otherwise the
			// timer stops and the command is dropped, including when a write is still in progress.
			if (!isSending() && frameQueue.size() > 0) {
				sendNextFrame();
			} else {
				stopResendTimer();
				// 移除指令
				removeTimeoutCommand(commandId);
			}
		} catch (Exception e) {
			// Any exception during resend drops every recorded frame.
			sentFrames.clear();
		}
	}

	private void removeTimeoutCommand(int commandId) {
		// Masks with 0xff, so a negative byte id matches the unsigned key that sendNextFrame
		// stored.
		if (sentFrames.containsKey(commandId & 0xff)) {
			sentFrames.remove(commandId & 0xff);
			Log.e("BleCommProtocol2",
					"移除超时指令  " + "指令ID: 0x"
							+ Integer.toHexString(commandId & 0xff));
		}
	}
}
