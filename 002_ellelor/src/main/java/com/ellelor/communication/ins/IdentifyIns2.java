/*
 * Runs a device's side of a challenge-response handshake and drives a firmware-upgrade exchange
 * over a framed Bluetooth link. In the handshake, buildChallengePacket sends a random R1 and
 * handleChallengeReply checks the device's encrypted echo before answering with an encrypted
 * reply. The upgrade runs in order: queryInformation (0xD0), startUpdate (0xD1), a ready packet
 * (0xD2), one 0xD3 block per device request, then a finish (0xD5) or stop (0xD6). Replies come in
 * through handleNewData, which cancels the pending timeout, sends the next packet and notifies the
 * callback. A single Timer task, guarded by expectedCommands and currentCommand, reports a timeout
 * when no expected reply arrives in time.
 */
package com.ellelor.communication.ins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.cloud.report.ErrorReporter;
import com.ellelor.communication.control.UpDeviceControl;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-connection state: handshake buffers, the callback, the link objects, one pending
 * timeout and the firmware being sent.
 */
class IdentifyIns2 {
	private static final String TAG = "IdentifyIns2";

	/**
	 * Logs at INFO under this class's tag, passing the extra values through to the logger.
	 */
	private static void logInfo(String message, Object... variable) {
		Log.p(TAG, Log.Level.INFO, message, variable);
	}

	/**
	 * 构造发送随机数两次握手的包
	 */
	protected byte[] buildChallengePacket(byte header) {
		// Also stores R1 in the randomR1 field, so handleChallengeReply can compare the device's
		// echo against it.
		byte[] a = generateRandomR1();
		// -6 is 0xFA as an unsigned byte.
		byte w1 = -6;// 发送随机数指令码
		// Layout: header byte, command byte, then the 16 R1 bytes, 18 bytes in total.
		byte[] data = new byte[a.length + 2];
		data[0] = header;
		data[1] = (byte) w1;
		for (int i = 2; i < data.length; i++) {
			data[i] = a[i - 2];
		}
		return data;
	}

	/**
	 * 生成随机数 R1
	 */
	private byte[] randomR1 = new byte[16];

	/**
	 * Fills the shared randomR1 buffer in place and returns that same array, so each call
	 * overwrites the previous challenge.
	 */
	private byte[] generateRandomR1() {
		SecureRandom r = new SecureRandom();
		r.nextBytes(randomR1);
		// Negative bytes are negated, so for example -5 becomes 5 and the challenge bytes lean
		// toward the non-negative range.
		for (int i = 0; i < 16; i++) {
			if (randomR1[i] < 0) {
				randomR1[i] = (byte) (0 - randomR1[i]);
			}
		}
		Log.v(TAG, "发送给下位机的  R1: " + ByteBufferUtil.Bytes2HexString(randomR1));
		return randomR1;
	}

	/**
	 * Reply buffers are reused across calls; each one is filled only when a reply has the expected
	 * 52-byte length.
	 */
	private byte[] responseBody = new byte[20];
	private byte[] decryptedR1 = new byte[16];
	private byte[] deviceIdBytes = new byte[16];
	private byte[] encryptedR2 = new byte[16];
	private byte[] keySeed = new byte[16];

	/**
	 * Returns a 0xFC packet only when the decrypted 20-byte response equals the R1 that was sent,
	 * and returns null otherwise.
	 */
	byte[] handleChallengeReply(byte[] data, String type, byte header) {
		// A 52-byte reply is split as 16 device-id bytes, 20 encrypted response bytes and 16
		// key-seed bytes. For any other length the buffers keep their contents from the last call.
		if (data.length == 52) {
			for (int i = 0; i < 52; i++) {
				if (i < 16) {
					deviceIdBytes[i] = data[i];
				} else if (i < 36) {
					responseBody[i - 16] = data[i];
				} else if (i < 52) {
					keySeed[i - 36] = data[i];
				}
			}
		}
		// The key comes from the seed bytes, not the device id, encrypted under the per-type key.
		// An unrecognised type yields null.
		byte[] K = getKa(keySeed, type);
		decryptedR1 = XXTEA2.decrypt(responseBody, K);

		Log.v(TAG, "      R1:" + ByteBufferUtil.Bytes2HexString(randomR1));
		Log.v(TAG, "      R1_back:" + ByteBufferUtil.Bytes2HexString(decryptedR1));
		byte[] data2 = null;
		// Arrays.equals also compares lengths, so the decrypted response must come out exactly 16
		// bytes to match.
		if (Arrays.equals(decryptedR1, randomR1)) {
			// The device-id bytes, encrypted with the same derived key, form R2, which goes back
			// to the device.
			encryptedR2 = XXTEA2.encrypt(deviceIdBytes, K);
			Log.v(TAG, "      R2_stroke:" + ByteBufferUtil.Bytes2HexString(encryptedR2));
			data2 = buildFramedPacket(encryptedR2, header);
		}
		return data2;
	}

	// 占位密钥
	private byte[] keyHs2s = new byte[16];
	/**
	 * One key per device type, selected by the type string in getKa.
	 */
	private byte[] keyBg1s = new byte[16];
	private byte[] keyPt3sbt = new byte[16];
	private byte[] keyPo1 = new byte[16];

	/**
	 * 根据设备类型计算密钥 Ka
	 */
	public byte[] getKa(byte[] deviceID, String type) {
		// The type must match one of the four strings exactly; any other value, including null,
		// returns null.
		if ("HS2S".equals(type)) {
			return XXTEA2.encrypt(deviceID, keyHs2s);
		} else if ("BG1S".equals(type)) {
			return XXTEA2.encrypt(deviceID, keyBg1s);
		} else if ("PT3SBT".equals(type)) {
			return XXTEA2.encrypt(deviceID, keyPt3sbt);
		} else if ("PO1".equals(type)) {
			return XXTEA2.encrypt(deviceID, keyPo1);
		} else {
			return null;
		}
	}

	/**
	 * 构造发送随机数加密数据的包
	 */
	private byte[] buildFramedPacket(byte[] q, byte header) {
		// -4 is 0xFC as an unsigned byte. The packet is header, command, then the payload.
		byte w2 = -4;// 发送加密随机数指令码
		byte[] data = new byte[q.length + 2];
		data[0] = header;
		data[1] = (byte) w2;
		for (int i = 2; i < data.length; i++) {
			data[i] = q[i - 2];
		}
		return data;
	}

	/**
	 * 设备的回调接口
	 */
	private InsCallback insCallback;

	/**
	 * 设备 mac 地址
	 */
	private String mac;

	/**
	 * 设备类型
	 */
	private String deviceType;

	/**
	 * 底层蓝牙通讯
	 */
	private BaseComm comm;

	/**
	 * 底层蓝牙通讯协议 用于进行 帧头帧尾数据约定
	 */
	private BaseCommProtocol protocol;
	private Context context;
	/**
	 * All timeout tasks run on this one Timer's thread, so run() executes off the caller's thread.
	 */
	private final Timer timer = new Timer();
	private TimerTask timeoutTask;
	/**
	 * 等待回复的命令码
	 */
	private int[] expectedCommands;

	/**
	 * Command the pending timeout belongs to, used to classify a timeout when it fires.
	 */
	private int currentCommand;

	/**
	 * 开始一个超时监测
	 * 
	 * @param timeoutAfter
	 *            超时时间,单位毫秒
	 * @param expectCommands
	 *            期望接收到的回复命令码. {@link #cancelTimeoutFor(int)} 将根据下位机返回的命令码取消超时
	 */
	protected synchronized void scheduleTimeout(final int command, long timeoutAfter, int... expectCommands) {
		// Replacing expectedCommands at once means replies expected only by the previous request
		// can no longer cancel anything.
		this.expectedCommands = expectCommands;
		this.currentCommand = command;
		// 如果以前有定时任务,取消它,继续添加计时
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		// Only one timeout is active at a time; scheduling a new one cancels the last.
		timeoutTask = new TimerTask() {
			@Override
			public void run() {
				// Nothing is reported when no callback is set.
				if (insCallback != null) {
					if (timeoutTask != null) {
						timeoutTask.cancel();
					}
					timeoutTask = null;
					boolean isFailed = false;
					// Codes at or above 0xF0 are treated as handshake steps: the link is dropped
					// and a certification error is reported, with no callback notification.
					if (currentCommand >= 0xF0) {
						isFailed = true;
						if (comm != null) {
							comm.disconnect(mac);
						}
						try {
							ErrorReporter.getInstance().reportError(mac, deviceType, "1011",
									"failed commandId = " + currentCommand, "certification");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (currentCommand >= 0xD0 && currentCommand <= 0xD6) {
						isFailed = true;
						// 升级进行中的error code = 301
						setCurrentState(mac, false);
						JSONObject json = new JSONObject();
						try {
							json.put("device.up.error", 301);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						insCallback.onNotify(mac, deviceType, "action.device.error", json.toString());
						try {
							ErrorReporter.getInstance().reportError(mac, deviceType, "1012",
									String.format("%1$s's %2$s method is timeout.", deviceType,
											getCommandDescription(currentCommand)),
									"upgrade");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Any other code gets a generic communication-timeout notification plus a
					// product error report.
					if (!isFailed) {
						if (insCallback != null) {
							JSONObject json = new JSONObject();
							try {
								String description = String.format("%1$s's %2$s method is timeout.", deviceType,
										getCommandDescription(currentCommand));
								json.put("communication_timeout_description", description);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							insCallback.onNotify(mac, deviceType, "action_communication_timeout", json.toString());
						}
						try {
							ErrorReporter.getInstance().reportError(mac, deviceType, "1012",
									String.format("%1$s's %2$s method is timeout.", deviceType,
											getCommandDescription(currentCommand)),
									"product");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		};
		timer.schedule(timeoutTask, timeoutAfter);
	}

	/**
	 * 返回命令码的字符串描述
	 */
	public String getCommandDescription(int communicationCommandCode) {
		// Only four codes have method names. For example, 0xD3 falls through to the default and
		// prints as "0xD3".
		Command c = Command.fromCode(communicationCommandCode);
		String result;
		switch (c) {
		case GetUpgradeInfo:
			result = "queryUpgradeInfoFromDeviceAndCloud()";
			break;
		case FirmwareTransmission_Start:
			result = "startUpdate()";
			break;
		case Upgrade_Ready:
			result = "readyUpdate()";
			break;
		case Upgrade_Stop:
			result = "stopUpgrade()";
			break;
		default:
			result = String.format("0x%02X", communicationCommandCode);
			break;
		}
		return result;
	}

	/**
	 * 取消与接收到的命令相关的超时. 只有当新接收到的命令是期望之内的,
	 * 并且通过 {@link #scheduleTimeout(int, long, int...)}
	 * 进行注册的情况下才可以取消超时
	 * 
	 * @param commandCode
	 *            接收到的命令码
	 */
	protected void cancelTimeoutFor(int commandCode) {
		// Before any timeout has been scheduled, nothing can be cancelled.
		if (expectedCommands == null) {
			return;
		}
		// Code 500 cancels the pending timeout whatever it was waiting for.
		if (commandCode == 500) {
			if (timeoutTask != null) {
				timeoutTask.cancel();
			}
			timeoutTask = null;
			return;
		}
		for (int i = 0; i < expectedCommands.length; i++) {
			// Masking lets negative byte values in the list match unsigned codes, so 0xD3 passed
			// as -45 still matches 211.
			if ((expectedCommands[i] & 0xFF) == commandCode) {
				if (timeoutTask != null) {
					timeoutTask.cancel();
				}
				timeoutTask = null;
				return;
			}
		}

	}

	/**
	 * Upgrade type per mac, stored by parseDeviceInfo and read by sendFirmwareBlock to choose
	 * block timeouts.
	 */
	private Map<String, String> versionByMac = new HashMap<String, String>();// 不同的mac对应不同的版本（原来的版本、100、101）

	/**
	 * 初始化回调与通讯对象, 并注册断开连接的广播
	 */
	protected void init(InsCallback insCallback, String mac, String deviceType, BaseComm comm, BaseCommProtocol protocol,
			Context context) {
		this.insCallback = insCallback;
		this.mac = mac;
		this.deviceType = deviceType;
		this.comm = comm;
		this.protocol = protocol;
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("ihealth_disconnect");
		// Registered on the application context, so unregisterReceiver2 has to use that same
		// context; isRegister records that this has been done.
		context.getApplicationContext().registerReceiver(receiver, filter);
		isRegister = true;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ihealth_disconnect".equals(action)) {

				// 214 is 0xD6, and every expected list set in this file includes 0xD6, so a
				// disconnect cancels whichever timeout these methods left pending.
				cancelTimeoutFor(214);// 断开时取消超时
				unregisterReceiver2(context);

			}
		}
	};

	private boolean isRegister = false;

	synchronized void unregisterReceiver2(Context context) {

		// The flag stops a second unregister, which Android rejects with IllegalArgumentException.
		if (receiver != null && isRegister) {
			isRegister = false;
			context.getApplicationContext().unregisterReceiver(receiver);
		}

	}

	/**
	 * First byte of every upgrade packet built here; the handshake packets take their header as a
	 * parameter instead.
	 */
	private byte header = (byte) 0xF0;// Command 标志

	public void queryInformation(DeviceInfoCallback callback) {
		logInfo("queryInformation");
		// Stored before sending so parseDeviceInfo can hand the parsed JSON to it once the reply
		// arrives.
		deviceInfoCallback = callback;
		byte w3 = -48;// 获取设备信息的发送码
		byte[] data = new byte[2];
		data[0] = header;
		data[1] = (byte) w3;
		// Waits 4 s for 0xD0 (the info reply) or 0xD6 (a stop).
		scheduleTimeout(0xD0, 1000 * 4, 0xD0, 0xD6);
		protocol.packageData(mac, data);
		insCallback.prepareAction("action.up.device.up.info");
	}

	private DeviceInfoCallback deviceInfoCallback;

	public void startUpdate() {
		logInfo("startUpdate");
		// Clears the stop flag so block requests and stop replies from the device are acted on
		// again.
		stopped = false;
		byte funcByte = -47; // 升级
		byte[] data = new byte[2];
		data[0] = header;
		data[1] = (byte) funcByte;
		// Waits 8 s for the start reply or a stop; handleNewData then sets the timeout for 0xD2.
		scheduleTimeout(0xD1, 1000 * 8, 0xD1, 0xD2, 0xD6);
		protocol.packageData(mac, data);
	}

	/**
	 * setInfo must have been called first, since infoBytes is appended unchanged after the two
	 * header bytes.
	 */
	private void sendReadyUpdate() {
		logInfo("readyUpdate");
		byte funcByte = -46; // 准备更新
		byte[] data = new byte[2 + infoBytes.size()];
		data[0] = header;
		data[1] = (byte) funcByte;
		for (int i = 0; i < infoBytes.size(); i++) {
			data[i + 2] = infoBytes.get(i);
		}
		// The ready packet waits 8 s for the device's first 0xD3 block request.
		scheduleTimeout(0xD2, 1000 * 8, 0xD3, 0xD6);
		protocol.packageData(mac, data);
	}

	/**
	 * 设置 设备，是否支持断点续传信息。 必须在 readyUpdate() 之前被调用
	 */
	private List<Byte> infoBytes;

	public void setInfo(List<Byte> infoBytes) {
		logInfo("setInfo", infoBytes);
		this.infoBytes = infoBytes;
	}

	private List<byte[]> firmwareBlocks;
	private FirmWare firmware;

	public void setFirmWare(FirmWare firmWare, List<byte[]> firmwareBlocks) {
		logInfo("setFirmWare", firmWare.toString(), firmwareBlocks.toString());
		this.firmware = firmWare;
		this.firmwareBlocks = firmwareBlocks;
	}

	/**
	 * Sends block index with its two CRC bytes, taking both from the same index.
	 */
	private void sendFirmwareBlock(int index, String mac, int progress) {
		logInfo("queryData", index, mac, progress);
		try {
			byte funcByte = -45; // 写入固件段
			byte[] datas = firmwareBlocks.get(index);
			byte[] crcs = (byte[]) firmware.getCrcList().get(index);
			byte[] data = new byte[datas.length + 6];
			data[0] = header;
			data[1] = (byte) funcByte;
			// Index is sent little-endian. For example, 300 becomes 0x2C, 0x01.
			data[2] = (byte) (index & 0xFF);
			data[3] = (byte) ((index >> 8) & 0xFF);
			data[4] = crcs[0];
			data[5] = crcs[1];
			System.arraycopy(datas, 0, data, 6, datas.length);

			String version = versionByMac.get(mac);
			// Near the end of the transfer (over 90%), type "100" waits 16 s and "101" waits 8 s;
			// every other case waits 10 s.
			if (version != null && version.equals("100") && progress > 90) {
				scheduleTimeout(0xD3, 1000 * 16, 0xD3, 0xD5, 0xD6);
			} else if (version != null && version.equals("101") && progress > 90) {
				scheduleTimeout(0xD3, 1000 * 8, 0xD3, 0xD5, 0xD6);
			} else {
				scheduleTimeout(0xD3, 1000 * 10, 0xD3, 0xD5, 0xD6);
			}

			protocol.packageData(mac, data);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// 升级错误
				JSONObject json = new JSONObject();
				json.put("device.up.error", 406);
				insCallback.onNotify(mac, deviceType, "action.device.error", json.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

	}

	private boolean stopped = false;

	public void stopUpdate() {
		logInfo("stopUpdate");
		// Set before sending, so 0xD3 requests that arrive afterwards are ignored and a 0xD6 reply
		// is not echoed back.
		stopped = true;
		byte funcByte = -42; // 停止升级
		byte[] data = new byte[2];
		data[0] = header;
		data[1] = (byte) funcByte;
		scheduleTimeout(0xD6, 1000 * 4, 0xD6);
		protocol.packageData(mac, data);
		// expectedCommands is now just 0xD6, so this call leaves the new stop timeout running. The
		// earlier block timeout was already cancelled by scheduleTimeout.
		cancelTimeoutFor(0xD3);
	}

	/**
	 * 用户发送提交一个指令
	 * 
	 */
	private void sendCommand(byte command) {
		// Sends a bare two-byte command and sets no timeout.
		byte[] data = new byte[2];
		data[0] = header;
		data[1] = command;
		protocol.packageData(mac, data);
	}

	/**
	 * Maps mac to a Boolean upgrade-in-progress flag. ConcurrentHashMap rejects null keys, so mac
	 * must not be null.
	 */
	private Map stateByMac = new ConcurrentHashMap();

	public void setCurrentState(String mac, boolean stateTemp) {
		logInfo("setCurrentState", mac, stateTemp);
		stateByMac.put(mac, stateTemp);
	}

	public boolean getCurrentState(String mac) {
		logInfo("getCurrentState", mac);
		// Returns false for a mac that was never set.
		if (!stateByMac.isEmpty() && stateByMac.get(mac) != null) {
			return (Boolean) stateByMac.get(mac);
		} else {
			return false;
		}
	}

	/**
	 * 内部定义这些命令码
	 */
	private enum Command {
		Unknown(0), GetUpgradeInfo(0xD0), FirmwareTransmission_Start(0xD1), Upgrade_Ready(0xD2),
		FirmwareTransmission_InProgress(0xD3), FirmwareTransmission_Finish(0xD5), Upgrade_Stop(0xD6),
		Communicate_Timeout(500);
		int code;

		private Command(int commandCode) {
			this.code = commandCode;
		}

		/**
		 * Linear scan of the values; any unmatched code gives Unknown.
		 */
		static Command fromCode(int commandCode) {
			for (Command cmd : Command.values()) {
				if (cmd.code == commandCode) {
					return cmd;
				}
			}
			return Unknown;
		}

		public String toString() {
			return String.format("%s(0x%02X)", this.name(), code);
		}
	}

	/**
	 * 下位机完成上位机下发的求助,返回了数据
	 * 
	 * @param commandCode
	 * @param packageCount
	 * @param data
	 */
	void handleNewData(int commandCode, int packageCount, byte[] data) {
		Command command = Command.fromCode(commandCode);
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", command, packageCount, ByteBufferUtil.Bytes2HexString(data));
		// Cancels first, so that a reply handler which schedules the next step does not have that
		// new timeout cancelled.
		cancelTimeoutFor(commandCode);
		JSONObject json = new JSONObject();
		switch (command) {
		case GetUpgradeInfo:
			if (data != null) {
				parseDeviceInfo(data, json);
			}
			break;
		case FirmwareTransmission_Start: {
			// Status 0 means the device accepted the start, and the code then waits 8 s for 0xD2.
			// Any other status sends a stop, except for one device type that always waits 10 s.
			int s = (int) (data[0] & 0xFF);
			if (deviceType.equals("BG5S")) {
				scheduleTimeout(0xD2, 10000, 0xD2, 0xD6);
			} else if (s == 0) {
				scheduleTimeout(0xD2, 8000, 0xD2, 0xD6);
			} else {
				stopUpdate();
			}
			try {
				json.put("status", s);
				insCallback.onNotify(mac, deviceType, "action.device.start.up", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		case Upgrade_Ready: {
			// The device's 0xD2 triggers the ready packet that carries infoBytes.
			sendReadyUpdate();
			break;
		}
		case Upgrade_Stop: {
			// When the device starts the stop, the 0xD6 is echoed back to acknowledge it.
			if (!stopped) {
				sendCommand((byte) -42);
			}
			if (insCallback != null) {
				insCallback.onNotify(mac, deviceType, "action.up.device.stop.up", null);
			}
			clearDeviceState();
			break;
		}
		case FirmwareTransmission_InProgress: {
			if (stopped) {
				return;
			}
			// data[0] 为低位, data[1] 为高位
			int index = (data[1] & 0xFF) * 256 + (data[0] & 0xFF);
			// 换算成 进度
			int progress = (int) ((index * 100) / firmwareBlocks.size());
			if (progress > 100) {
				progress = 100;
			}
			sendFirmwareBlock(index, mac, progress);
			try {
				json.put("progress", progress);
				insCallback.onNotify(mac, deviceType, "com.device.up.progress", json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case FirmwareTransmission_Finish: {
			// 升级结束，发送结束确认命令码
			sendCommand((byte) -43);
			int resultByte = data[0] & 0xFF;
			Log.i(TAG, "固件升级结束，升级结果结果： " + resultByte);
			try {
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("device.finish.up.flag", resultByte);
				// For types outside the listed six, a zero result carries a 24-bit little-endian
				// burning rate. For example, bytes 0x10, 0x00, 0x01 give 16 + 65536 = 65552.
				if (!deviceType.equals("BG5S") && !deviceType.equals("ECGUSB") && !deviceType.equals("HS2S")
						&& !deviceType.equals("BG1S") && !deviceType.equals("PT3SBT") && !deviceType.equals("BP5S")) {
					if (resultByte == 0) {
						// 更新结果成功
						int burningRate = (data[1] & 0xFF)
								+ ((data[2] & 0xFF) * 256)
								+ ((data[3] & 0xFF) * 256 * 256);
						jsonobj.put("device.burning.rate", burningRate);
					}
				}
				// For these two types, result 1 carries a pause reason byte and a pause time byte.
				if ((deviceType.equals("BG5S")||deviceType.equals("BP5S")) && resultByte == 1) {
					jsonobj.put("pause.reason", data[1] & 0xFF);
					jsonobj.put("pause.time", data[2] & 0xFF);
				}
				insCallback.onNotify(mac, deviceType, "action.up.device.finish.up", jsonobj.toString());
			} catch (Exception e) {
				// If the payload is too short or building fails, the callback still gets the
				// finish notification with just the result flag.
				e.printStackTrace();
				try {
					JSONObject jsonobj = new JSONObject();
					jsonobj.put("device.finish.up.flag", resultByte);
					insCallback.onNotify(mac, deviceType, "action.up.device.finish.up", jsonobj.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			clearDeviceState();
			// HS4S 与 ECGUSB 升级完成之后不刷新蓝牙
			if (!deviceType.equals("HS4S") && !deviceType.equals("ECGUSB")) {
				((AndroidBle) comm).refresh(mac);
			}
			break;
		}
		case Communicate_Timeout:
			// 通信超时的回调
			if (insCallback != null) {
				JSONObject json1 = new JSONObject();
				try {
					// For this code, packageCount carries the command that timed out, which is
					// used for the description.
					String description = String.format("%1$s's %2$s method is timeout.", deviceType,
							getCommandDescription(packageCount));
					json1.put("communication_timeout_description", description);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				insCallback.onNotify(mac, deviceType, "action_communication_timeout", json1.toString());
			}
			break;
		default:
			break;
		}
	}

	private byte[] blockNum;

	/**
	 * 解析 设备 升级信息
	 * 
	 * @param data
	 * @param json
	 */
	private void parseDeviceInfo(byte[] data, JSONObject json) {
		// Offsets 0–1 hold the block number, little-endian, which is where the device stands in
		// the transfer.
		blockNum = new byte[2];
		blockNum[0] = data[0];
		blockNum[1] = data[1];
		int blockNumInt = (blockNum[0] & 0xff) + ((blockNum[1] & 0xff) << 8);

		byte[] bleVersionByte = new byte[1];
		bleVersionByte[0] = (byte) (data[2]);
		String bleVersionHex = ByteBufferUtil.Bytes2HexString(bleVersionByte);
		String bleVersion;
		if (bleVersionHex.length() < 2) {
			bleVersion = "0x" + "0" + bleVersionHex;
		} else {
			bleVersion = "0x" + bleVersionHex;
		}

		byte[] modelName = new byte[16];
		// Offsets 3–18 hold the model name, cut at the first zero byte and decoded as UTF-8.
		System.arraycopy(data, 3, modelName, 0, 16);
		int size = 0;
		for (byte b : modelName) {
			if (b == 0) {
				break;
			} else {
				size++;
			}
		}
		String mode = "";
		try {
			mode = new String(ByteBufferUtil.bufferCut(modelName, 0, size), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		}

		byte[] hardVersionByte = new byte[3];
		System.arraycopy(data, 19, hardVersionByte, 0, 3);
		String hardVersion0 = new String(hardVersionByte);

		byte[] firmVersionByte = new byte[3];
		System.arraycopy(data, 22, firmVersionByte, 0, 3);
		String firmVersion0 = new String(firmVersionByte);

		// Each of the three characters becomes one dotted part. For example, "123" becomes
		// "1.2.3".
		String hardVersion = hardVersion0.substring(0, 1) + "." + hardVersion0.substring(1, 2) + "."
				+ hardVersion0.substring(2, 3);
		String firmVersion = firmVersion0.substring(0, 1) + "." + firmVersion0.substring(1, 2) + "."
				+ firmVersion0.substring(2, 3);
		int statuscode = (int) (data[28] & 0xFF);
		String upgradeType;
		// A payload shorter than 32 bytes has no type field and defaults to "100"; otherwise
		// offsets 29–31 hold the type as text.
		if (data.length < 32) {
			upgradeType = "100";
		} else {
			byte[] UpgradeType = new byte[3];
			System.arraycopy(data, 29, UpgradeType, 0, 3);
			upgradeType = new String(UpgradeType);
		}
		versionByMac.put(mac, upgradeType);
		// 硬件版本号首字节为 0 时的修正
		if (data[19] == (byte) 0x00 && data[20] == (byte) 0x31 && data[21] == (byte) 0x30) {
			hardVersion = "5.0.1";
		}
		if (data[19] == (byte) 0x00 && data[20] == (byte) 0x35 && data[21] == (byte) 0x30) {
			hardVersion = "5.0.3";
		}

		int upgradeFlag = 1;
		if ("100".equals(upgradeType) || "101".equals(upgradeType)) {
			// Offsets 25–27 hold the body length. Blocks of 128 are rounded up: 1000 bytes gives 7
			// full blocks with 104 left over, so 8 blocks. A block number of 0, or of at least 8,
			// sets the flag to 0.
			int bodyLength = (data[25] & 0xff) + (data[26] & 0xff) * 256 + (data[27] & 0xff) * 256 * 256;
			int blockSize = 128;
			int block = bodyLength % blockSize != 0 ? bodyLength / blockSize + 1 : bodyLength / blockSize;
			if (blockNumInt == 0 || blockNumInt >= block) {
				upgradeFlag = 0;
			}
		} else {
			// 第33个字节为升级标识
			upgradeFlag = (int) (data[32] & 0xFF);
		}
		try {
			json.put("up.device.up.type", deviceType);
			json.put("up.device.up.mac.address", mac);
			json.put("up.device.mode", mode);
			json.put("up.device.hardware.version", hardVersion);
			json.put("up.device.firmware.version", firmVersion);
			json.put("status", statuscode);
			json.put("up.device.up.mode", upgradeType);
			json.put("up.device.upgrade.flag", upgradeFlag);
			insCallback.onNotify(mac, deviceType, "action.up.device.up.info", json.toString());
			// Added after the notification, so only deviceInfoCallback sees the block number.
			json.put("up.device.block.num", blockNumInt);
			clearDeviceState();
			if (deviceInfoCallback != null) {
				deviceInfoCallback.setData(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void clearDeviceState() {
		// Clears the in-progress flag on the upgrade controller's entry for this mac and type, if
		// one exists.
		UpDeviceControl c = UpgradeControl.getInstance().getUpDeviceControl(mac, deviceType);
		if (c != null) {
			c.setCurrentState(false);
		}
	}
}
