/*
 * Builds the command packets for a body-composition scale, sends them over BLE, and turns the
 * scale's replies into JSON notifications. Every public request method except identify builds a
 * byte array that starts with the device type byte and a command id. It calls startTimeout with
 * that id and 4000 ms, then hands the array to btcm, which was built with this object as its data
 * callback. Replies return through haveNewData, which first stops the matching timeout and then
 * dispatches on the reply id to a parser that reports through mInsCallback.onNotify; some pushed
 * messages are acknowledged with ack. History and anonymous downloads are paged through the shared
 * dataCurrentIndex, array and currentId fields, so running two downloads at once would mix their
 * pages.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.Intent;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.manager.BodyFitManager;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NewDataCallback so that the protocol object built in the constructor can deliver
 * decoded replies to haveNewData.
 */
public class Hs2sInsSet extends IdentifyIns2 implements NewDataCallback {
	private static final String TAG = "Hs2sInsSet";
	/*---------------------- 常量 ------------------*/
	
	/** The device type. Hs2s */
	private static final byte deviceType = (byte) 0xA9;
	
	/*---------------------- 变量 ------------------*/
	private Context mContext;
	
	/** The mac address. 通信对象的MAC地址 */
	private String mAddress = "";
	
	/** The m type. 通信对象的TYPE */
	private String mType = "";
	
	/** The btcm. 通信协议构造器对象 */
	private BaseCommProtocol btcm;
	
	/** 通信对象 */
	private BaseComm mComm;
	
	/** 指令回调 */
	private InsCallback mInsCallback;
	
	/** The m user name. */
	private String mUserName = "";
	
	/**
	 * Hardware version string read from the "hardwareversion" key of the device's IDPS JSON in
	 * specifyOnlineUsers, specifyOnlineUsersHR and getOfflineData. The body-fat parsers pass it to
	 * checkHardware to decide whether to adjust the water rate. It stays null until one of those
	 * methods parses it successfully, and a JSON failure leaves the earlier value in place.
	 */
	private String mHardVersion;
	
	/*---------------------- 构造函数 --------------*/
	
	/**
	 * Instantiates a new hs2s ins set.
	 * 
	 * @param userName
	 *            the user name
	 * @param comm
	 *            the comm
	 * @param context
	 *            the context
	 * @param mac
	 *            the mac address
	 * @param type
	 *            the device type
	 * @param baseCommCallback
	 *            the connection callback
	 * @param insCallback
	 *            the instruction callback
	 */
	public Hs2sInsSet(String userName, BaseComm comm, Context context, String mac, String type,
			BaseCommCallback baseCommCallback, InsCallback insCallback) {
		super();
		
		// 初始化参数
		mUserName = userName;
		mComm = comm;
		mContext = context;
		mAddress = mac;
		mType = type;
		mInsCallback = insCallback;
		// Stored only here and used only on the 0xFD reply, where it is told that the connection
		// is established.
		mBaseCommCallback = baseCommCallback;
		
		// 初始化通信协议构造器对象
		btcm = new BleCommProtocol2(context, comm, mac, deviceType, this);
		// Gives the base class the same callback, address, type, comm and protocol objects that
		// this class keeps in its own fields. The inherited helpers used later (identify,
		// deciphering, startTimeout, stopTimeout, haveNewDataForUpgrade) are therefore bound to
		// this device.
		setInsSetCallback(insCallback, mac, type, comm, btcm, context);
	}
	
	/*---------------------- 对外接口 --------------*/
	/**
	 * 认证指令
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * 需要SDK调用
	 */
	public void identify() {
		// Unlike the other requests, the timeout is keyed on 0xFA and lists the ids 0xFB, 0xFD and
		// 0xFE. haveNewData handles those three ids as the next handshake step, success and
		// failure.
		startTimeout(0xFA, 4000L, 0xFB, 0xFD, 0xFE);
		// The packet bytes come from the base class's identify(byte) overload, not from a local
		// array, so this is the only request here whose layout is not visible in this class.
		btcm.packageData(mAddress, this.identify(deviceType));
	}
	
	
	/**
	 * 手机使用该指令从硬件上获取必要的设备信息。
	 * 
	 * CMD: 0x10
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机->硬件
	 */
	public void getDeviceInfo() {
		Log.p(TAG, Log.Level.INFO, "getDeviceInfo");
		// Six-byte packet: device type, 0x10, then the current Unix time in seconds as four
		// big-endian bytes.
		byte[] returnCommand = new byte[6];
		byte commandID = 0x10;
		Long timeCurrentTimeMillis = System.currentTimeMillis() / 1000;
		byte[] byteNum = new byte[4];
		// Each pass shifts the seconds right by 24, 16, 8 and then 0 bits and keeps the low byte.
		// For example, 0x12345678 seconds yields the bytes 12 34 56 78. Only the low 32 bits of
		// the seconds value are sent.
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((timeCurrentTimeMillis >> offset) & 0xff);
		}
		
		if (byteNum.length < 4) return;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		returnCommand[2] = byteNum[0];
		returnCommand[3] = byteNum[1];
		returnCommand[4] = byteNum[2];
		returnCommand[5] = byteNum[3];
		
		// The reply to 0x10 is parsed by analyzeDeviceInfo, and haveNewData's default branch stops
		// this same timeout id when that reply comes back.
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 手机使用该指令查询获取电量。
	 * 
	 * CMD: 0x11
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机->硬件
	 */
	public void getBattery() {
		Log.p(TAG, Log.Level.INFO, "getBattery");
		byte[] returnCommand = new byte[2];
		byte commandID = 0x11;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		// The reply 0x11 is passed to analyzeBattery, which reports under "battery_hs".
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 设置单位
	 * 
	 * CMD: 0x12
	 * <ul>
	 * <li>入参：单位
	 * </ul>
	 * Direction ：手机->硬件
	 */
	public void setUnit(int unit) {
		Log.p(TAG, Log.Level.INFO, "setUnit");
		byte[] returnCommand = new byte[3];
		byte commandID = 0x12;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		// Unit codes 1, 2 and 3 are copied into the third byte. Any other value leaves that byte
		// at its initial 0, and the packet is still sent.
		switch (unit) {
		case 0x01:
			returnCommand[2] = 0x01;
			break;
		case 0x02:
			returnCommand[2] = 0x02;
			break;
		case 0x03:
			returnCommand[2] = 0x03;
			break;
		
		default:
			break;
		}
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 设置开关蓝牙广播的命令
	 * <ul>
	 * <li>入参：broadcast
	 * </ul>
	 * 
	 * Direction ：手机 -> 秤
	 */
	public void setBroadcast(int broadcast) {
		Log.p(TAG, Log.Level.INFO, "setBroadcast");
		byte[] returnCommand = new byte[3];
		byte commandID = 0x13;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		// Only the low 8 bits of broadcast go into the packet; for example, 256 would be sent as
		// 0.
		returnCommand[2] = (byte) broadcast;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 开启关闭ble的指示灯
	 * <ul>
	 * <li>入参：null
	 * </ul>
	 * Direction ：手机 -> 设备
	 */
	public void setBleLight() {
		Log.p(TAG, Log.Level.INFO, "setBleLight");
		byte[] returnCommand = new byte[2];
		byte commandID = 0x16;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		startTimeout(commandID, 4000L, commandID);
		// This request carries no on/off argument. The 0x16 reply is reported as
		// "action_set_ble_light" with a null payload.
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 获取用户列表
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void getUserInfo() {
		Log.p(TAG, Log.Level.INFO, "getUserInfo");
		byte[] returnCommand = new byte[2];
		byte commandID = 0x20;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		// The scale may answer with 0x20 or with 0xA0. haveNewData maps 0xA0 back to this 0x20
		// timeout and parses it with the variant that has one more byte per user.
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 创建/更新用户列表
	 * <ul>
	 * <li>入参：String userID,
	 * float weight,
	 * int gender,
	 * int age,
	 * int height,
	 * int impedance,
	 * int bodybuilding
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void createOrUpdateUserInfo(String userID, float weight, int gender,
			int age, int height, int impedance, int bodybuilding) {
		// 29-byte layout: type, 0x21, user ID in bytes 2 to 17, creation time in seconds in bytes
		// 18 to 21, weight times 100 in bytes 22 and 23, then one byte each for gender, age,
		// height, impedance flag and bodybuilding flag.
		byte[] returnCommand = new byte[29];
		byte commandID = 0x21;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		// The ID's bytes in the platform default charset are copied from byte 2. The ID must fit
		// in 16 bytes: shorter IDs leave zero padding, and longer ones spill into the time bytes
		// that are written next. Past 27 bytes the copy runs off the array.
		byte[] byteId = userID.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 2] = byteId[x];
		}
		
		// The current time in seconds, encoded big-endian in the same way as in getDeviceInfo.
		Long timeCurrentTimeMillis = System.currentTimeMillis() / 1000;
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((timeCurrentTimeMillis >> offset) & 0xff);
		}
		if (byteNum.length < 4) return;
		returnCommand[18] = byteNum[0];
		returnCommand[19] = byteNum[1];
		returnCommand[20] = byteNum[2];
		returnCommand[21] = byteNum[3];
		
		// Weight is sent in hundredths. For example, 65.5f becomes 6550 before
		// ByteBufferUtil.intToBytes2 splits it into two bytes. The cast truncates, so 65.555f also
		// gives 6555.
		int weightInt = (int) (weight * 100);
		byte[] byteNum2 = ByteBufferUtil.intToBytes2(weightInt);
		if (byteNum2.length < 2) return;
		returnCommand[22] = byteNum2[0];
		returnCommand[23] = byteNum2[1];
		
		// Gender, impedance and bodybuilding are reduced to flags: 0 stays 0, and any other value,
		// including negatives, becomes 1.
		returnCommand[24] = gender == 0 ? (byte) 0x00 : (byte) 0x01;
		
		// byteValue keeps only the low 8 bits. Heights above 127, such as 175 (0xAF), therefore go
		// out as negative signed bytes, and the scale reads the same bit pattern.
		Integer ageInteger = new Integer(age);
		returnCommand[25] = ageInteger.byteValue();
		
		Integer heightInteger = new Integer(height);
		returnCommand[26] = heightInteger.byteValue();
		
		returnCommand[27] = impedance == 0 ? (byte) 0x00 : (byte) 0x01;
		
		returnCommand[28] = bodybuilding == 0 ? (byte) 0x00 : (byte) 0x01;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 创建/更新用户列表
	 * <ul>
	 * <li>入参：String userID,
	 * float weight,
	 * int gender,
	 * int age,
	 * int height,
	 * int impedance,
	 * int bodybuilding,
	 * int bodyForm
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void createOrUpdateUserInfoHR(String userID, float weight, int gender,
			int age, int height, int impedance, int bodybuilding, int bodyForm) {
		// Same layout as createOrUpdateUserInfo with one more flag byte at the end for bodyForm,
		// giving 30 bytes under the same command id 0x21.
		byte[] returnCommand = new byte[30];
		byte commandID = 0x21;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		byte[] byteId = userID.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 2] = byteId[x];
		}
		
		long timeCurrentTimeMillis = System.currentTimeMillis() / 1000;
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((timeCurrentTimeMillis >> offset) & 0xff);
		}
		if (byteNum.length < 4) return;
		returnCommand[18] = byteNum[0];
		returnCommand[19] = byteNum[1];
		returnCommand[20] = byteNum[2];
		returnCommand[21] = byteNum[3];
		
		int weightInt = (int) (weight * 100);
		byte[] byteNum2 = ByteBufferUtil.intToBytes2(weightInt);
		if (byteNum2.length < 2) return;
		returnCommand[22] = byteNum2[0];
		returnCommand[23] = byteNum2[1];
		
		returnCommand[24] = gender == 0 ? (byte) 0x00 : (byte) 0x01;
		
		Integer ageInteger = new Integer(age);
		returnCommand[25] = ageInteger.byteValue();
		
		Integer heightInteger = new Integer(height);
		returnCommand[26] = heightInteger.byteValue();
		
		returnCommand[27] = impedance == 0 ? (byte) 0x00 : (byte) 0x01;
		
		returnCommand[28] = bodybuilding == 0 ? (byte) 0x00 : (byte) 0x01;
		
		// bodyForm follows the same rule as the other flags: 0 stays 0 and anything else is sent
		// as 1.
		returnCommand[29] = bodyForm == 0 ? (byte) 0x00 : (byte) 0x01;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 删除用户
	 * <ul>
	 * <li>入参：String userID
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void deleteUserInfo(String id) {
		// 18 bytes: type, 0x22, and the 16-byte zero-padded user ID. The reply 0x22 is reported by
		// analyzeUserInfoDelete.
		byte[] returnCommand = new byte[18];
		byte commandID = 0x22;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		byte[] byteId = id.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 2] = byteId[x];
		}
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 指令作用：将游客指定为测量用户
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void specifyTouristUsers() {
		// Command 0x23 with selector byte 0 picks the guest user. specifyOnlineUsers sends
		// selector 1 followed by a user's profile under the same command id.
		byte[] returnCommand = new byte[3];
		byte commandID = 0x23;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		returnCommand[2] = 0x00;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 指令作用：将某个用户指定为测量用户
	 * <ul>
	 * <li>入参：String userID,
	 * float weight,
	 * int gender,
	 * int age,
	 * int height,
	 * int impedance,
	 * int bodybuilding
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void specifyOnlineUsers(String userID, float weight, int gender,
			int age, int height, int impedance, int bodybuilding) {
		
		
		// The hardware version is refreshed here because the live results 0x42 and 0xC2 that
		// follow this request pass it to checkHardware. If the IDPS string is not valid JSON, the
		// exception is printed and the old value is kept.
		String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(
				mAddress);
		try {
			JSONObject obj = new JSONObject(idps);
			mHardVersion = obj.getString("hardwareversion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Because of the selector byte at index 2, the profile is one byte later than in
		// createOrUpdateUserInfo: ID at 3 to 18, time at 19 to 22, weight at 23 and 24, and flags
		// and values at 25 to 29.
		byte[] returnCommand = new byte[30];
		byte commandID = 0x23;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		returnCommand[2] = 0x01;
		
		byte[] byteId = userID.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 3] = byteId[x];
		}
		
		Long timeCurrentTimeMillis = System.currentTimeMillis() / 1000;
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((timeCurrentTimeMillis >> offset) & 0xff);
		}
		if (byteNum.length < 4) return;
		returnCommand[19] = byteNum[0];
		returnCommand[20] = byteNum[1];
		returnCommand[21] = byteNum[2];
		returnCommand[22] = byteNum[3];
		
		int weightInt = (int) (weight * 100);
		// Encodes the weight big-endian inline rather than through ByteBufferUtil: 6550 (0x1996)
		// becomes 0x19 followed by 0x96.
		byte[] byteNum2 = new byte[2]; // 体重转为两字节
		for (int ix = 0; ix < 2; ++ix) {
			int offset = 16 - (ix + 1) * 8;
			byteNum2[ix] = (byte) ((weightInt >> offset) & 0xff);
		}
		if (byteNum2.length < 2) return;
		returnCommand[23] = byteNum2[0];
		returnCommand[24] = byteNum2[1];
		
		returnCommand[25] = gender == 0 ? (byte) 0x00 : (byte) 0x01;
		
		Integer ageInteger = new Integer(age);
		returnCommand[26] = ageInteger.byteValue();
		
		Integer heightInteger = new Integer(height);
		returnCommand[27] = heightInteger.byteValue();
		
		returnCommand[28] = impedance == 0 ? (byte) 0x00 : (byte) 0x01;
		
		returnCommand[29] = bodybuilding == 0 ? (byte) 0x00 : (byte) 0x01;
		
		// Besides 0x23, the timeout lists 0x40 and 0x41. haveNewData reports those ids as the
		// real-time weight and the final online result of the measurement that this request
		// starts.
		startTimeout(commandID, 4000L, commandID, 0x40,
				0x41);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 指令作用：将某个用户指定为测量用户
	 * <ul>
	 * <li>入参：String userID,
	 * float weight,
	 * int gender,
	 * int age,
	 * int height,
	 * int impedance,
	 * int bodybuilding,
	 * int bodyForm
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void specifyOnlineUsersHR(String userID, float weight, int gender,
			int age, int height, int impedance, int bodybuilding, int bodyForm) {
		
		String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(
				mAddress);
		try {
			JSONObject obj = new JSONObject(idps);
			mHardVersion = obj.getString("hardwareversion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// 31-byte variant of specifyOnlineUsers with the bodyForm flag added at index 30; the
		// other offsets are unchanged.
		byte[] returnCommand = new byte[31];
		byte commandID = 0x23;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		returnCommand[2] = 0x01;
		
		byte[] byteId = userID.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 3] = byteId[x];
		}
		
		Long timeCurrentTimeMillis = System.currentTimeMillis() / 1000;
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((timeCurrentTimeMillis >> offset) & 0xff);
		}
		if (byteNum.length < 4) return;
		returnCommand[19] = byteNum[0];
		returnCommand[20] = byteNum[1];
		returnCommand[21] = byteNum[2];
		returnCommand[22] = byteNum[3];
		
		int weightInt = (int) (weight * 100);
		byte[] byteNum2 = new byte[2]; // 体重转为两字节
		for (int ix = 0; ix < 2; ++ix) {
			int offset = 16 - (ix + 1) * 8;
			byteNum2[ix] = (byte) ((weightInt >> offset) & 0xff);
		}
		if (byteNum2.length < 2) return;
		returnCommand[23] = byteNum2[0];
		returnCommand[24] = byteNum2[1];
		
		returnCommand[25] = gender == 0 ? (byte) 0x00 : (byte) 0x01;
		
		Integer ageInteger = new Integer(age);
		returnCommand[26] = ageInteger.byteValue();
		
		Integer heightInteger = new Integer(height);
		returnCommand[27] = heightInteger.byteValue();
		
		returnCommand[28] = impedance == 0 ? (byte) 0x00 : (byte) 0x01;
		
		returnCommand[29] = bodybuilding == 0 ? (byte) 0x00 : (byte) 0x01;
		
		returnCommand[30] = bodyForm == 0 ? (byte) 0x00 : (byte) 0x01;
		
		startTimeout(commandID, 4000L, commandID, 0x40,
				0x41);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 获取离线历史记录条数
	 * <ul>
	 * <li>入参：String... IDArray
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void getOfflineDataCount(String... IDArray) {
		// Packet length is 3 plus 16 per ID. For example, two IDs give 35 bytes: type, 0x30, the
		// count 2, then two zero-padded 16-byte IDs.
		int count = IDArray.length;
		byte[] returnCommand = new byte[3 + count * 16];
		byte commandID = 0x30;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		// The count goes into one byte, so only the low 8 bits of the number of IDs are sent,
		// while the loop below writes all of them.
		returnCommand[2] = (byte) count;
		for (int x = 0; x < count; x++) {
			byte[] byteId = IDArray[x].getBytes();
			for (int y = 0; y < byteId.length; y++) {
				returnCommand[3 + x * 16 + y] = byteId[y];
			}
		}
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * Number of records received so far in the current paged download. It is sent as the start
	 * offset of each page request, advanced by each parsed page, and reset to 0 when the download
	 * ends or fails. Offline and anonymous downloads share it.
	 */
	private int dataCurrentIndex = 0;
	
	/**
	 * 获取离线历史记录
	 * <ul>
	 * <li>入参：String userID
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void getOfflineData(String id) {
		// The hardware version is refreshed before the download so that analyzeData and
		// analyzeDataHR can apply the water-rate adjustment to the records in these pages.
		String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(
				mAddress);
		try {
			JSONObject obj = new JSONObject(idps);
			mHardVersion = obj.getString("hardwareversion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// 数据接收数组 创建
		if (dataCurrentIndex == 0) {
			// A fresh result array is started only on the first page, when the offset is 0. Later
			// pages, requested from analyzeOffLineData with a nonzero offset, add their records to
			// the same array.
			array = new JSONArray();
		}
		
		Log.p(TAG, Log.Level.INFO, "getOfflineData");
		// 20 bytes: type, 0x31, the 16-byte user ID at 2 to 17, and the two-byte record offset at
		// 18 and 19.
		byte[] returnCommand = new byte[20];
		byte commandID = 0x31;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		byte[] byteId = id.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 2] = byteId[x];
		}
		
		// On the first call the offset is 0. If the scale then reports 5 records in the page, the
		// follow-up request asks from offset 5.
		byte[] byteNum2 = ByteBufferUtil.intToBytes2(dataCurrentIndex);
		if (byteNum2.length < 2) return;
		returnCommand[18] = byteNum2[0];
		returnCommand[19] = byteNum2[1];
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
		
		// The ID is kept so that analyzeOffLineData can ask for the next page of the same user; it
		// is cleared when the download ends.
		currentId = id;
	}
	
	/**
	 * 删除历史记录
	 * <ul>
	 * <li>入参：String userID
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void deleteOfflineData(String id) {
		Log.p(TAG, Log.Level.INFO, "getOfflineData");
		// Same 18-byte ID layout as deleteUserInfo under command 0x32. The reply's status byte is
		// turned into a description inside haveNewData.
		byte[] returnCommand = new byte[18];
		byte commandID = 0x32;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		byte[] byteId = id.getBytes();
		for (int x = 0; x < byteId.length; x++) {
			returnCommand[x + 2] = byteId[x];
		}
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 获得未绑定用户测量记录的条数
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void getAnonymousDataCount() {
		// The reply 0x33 carries a two-byte big-endian count, parsed by analyzeAnonymousDataCount.
		byte[] returnCommand = new byte[2];
		byte commandID = 0x33;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 获取未绑定用户历史记录
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void getAnonymousData() {
		
		// 数据接收数组 创建
		if (dataCurrentIndex == 0) {
			// As in getOfflineData, the array is reset only when starting from offset 0, so pages
			// fetched from analyzeAnonymousData keep adding to it.
			array = new JSONArray();
		}
		
		Log.p(TAG, Log.Level.INFO, "getAnonymousData", dataCurrentIndex);
		// Only the first four bytes carry data: type, 0x34 and the two-byte offset at 2 and 3. The
		// remaining 16 bytes stay zero.
		byte[] returnCommand = new byte[20];
		byte commandID = 0x34;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		byte[] byteNum2 = ByteBufferUtil.intToBytes2(dataCurrentIndex);
		if (byteNum2.length < 2) return;
		returnCommand[2] = byteNum2[0];
		returnCommand[3] = byteNum2[1];
		
		startTimeout(commandID, 4000L, commandID, -76);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 删除未绑定用户测量记录
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 秤
	 */
	public void deleteAnonymousData() {
		byte[] returnCommand = new byte[2];
		byte commandID = 0x35;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 恢复出厂设置
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 设备
	 */
	public void restoreFactorySettings() {
		byte[] returnCommand = new byte[2];
		byte commandID = 0x60;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		startTimeout(commandID, 4000L, commandID);
		// The scale confirms with a 0x60 reply, which is reported as
		// "action_restore_factory_settings" with no payload.
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 开始心率测量
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 设备
	 */
	public void startHeartRateMode() {
		byte[] returnCommand = new byte[2];
		byte commandID = 0x43;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * 结束心率测量
	 * <ul>
	 * <li>入参：无
	 * </ul>
	 * Direction ：手机 -> 设备
	 */
	public void stopHeartRateMode() {
		byte[] returnCommand = new byte[2];
		byte commandID = 0x44;
		returnCommand[0] = (byte) deviceType;
		returnCommand[1] = commandID;
		
		startTimeout(commandID, 4000L, commandID);
		btcm.packageData(mAddress, returnCommand);
	}
	
	/*---------------------- 内部逻辑 --------------*/
	
	private BaseCommCallback mBaseCommCallback;
	
	
	/**
	 * UUID-tagged data is ignored; all handling here goes through haveNewData.
	 */
	@Override
	public void haveNewDataUuid(String uuid, byte[] command) {
		
	}
	
	/**
	 * Have new data.
	 * 
	 * @param what
	 *            the command id
	 * @param stateId
	 *            the state id
	 * @param data
	 *            the return data
	 */
	@Override
	public void haveNewData(int what, int stateId, byte[] data) {
		// Logs the reply id as two hex digits together with the payload in hex, before any
		// parsing.
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId,
				ByteBufferUtil.Bytes2HexString(data));
		
		/* 指令应答 需先停止commandID超时 */
		switch (what) {
		// The first switch only stops timeouts. A reply whose id differs from the command that
		// started its timeout is mapped back: 0x34 to 0xB4, 0xA0 to 0x20, 0xB1 to 0x31. Every
		// other id stops the timeout with its own value.
		case 0x34:
			stopTimeout(0xB4);
			break;
		case 0xA0:
			stopTimeout(0x20);
			break;
		case 0xB1:
			stopTimeout(0x31);
			break;
		
		default:
			stopTimeout(what);
			break;
		}
		
		switch (what) {
		// Handshake step: the challenge payload is processed by the base class's deciphering with
		// the name "HS2S", and the answer is sent back. A new timeout keyed on 0xFC waits for 0xFD
		// or 0xFE.
		case 0xFB: {
			byte[] req = this.deciphering(data, "HS2S", deviceType);
			startTimeout(0xFC, 4000L, 0xFD, 0xFE);
			btcm.packageData(mAddress, req);
			break;
		}
		case 0xFD:
			// The only place in this class that reports the connection as up to the connection
			// callback; the later arguments are the state values it expects.
			mBaseCommCallback.onConnectionStateChange(mAddress, "HS2S", 1, 0, null);
			break;
		
		case 0xFE: // 认证异常(超时)
			// On a failed handshake the link is dropped and error 1011 with message "FE" and key
			// path "certification" is uploaded through uploadErrorInfo.
			mComm.disconnect();
			// 认证超时上传
			uploadErrorInfo(1011,"FE","certification");
			break;
		
		case 0x10:
			analyzeDeviceInfo(data);
			break;
		
		case 0x11:
			analyzeBattery(data);
			break;
		
		case 0x12:
			mInsCallback.onNotify(mAddress, mType, "action_set_unit_success", null);
			break;
		
		case 0x13:
			mInsCallback.onNotify(mAddress, mType, "action_set_broadcast", null);
			break;
		case 0x16:
			// The JSON object built here is not passed on; the notification carries a null
			// payload.
			JSONObject object = new JSONObject();
			try {
				object.put("status", 1);
				mInsCallback.onNotify(mAddress, mType, "action_set_ble_light", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x20:
			analyzeUserInfo(data);
			break;
		// 0xA0 is the user-list reply whose records have the extra body-form byte. It goes to
		// analyzeUserInfoHR but is reported under the same action as 0x20.
		case 0xA0:
			analyzeUserInfoHR(data);
			break;
		case 0x21:
			analyzeUserInfoCreateOrUpdate(data);
			break;
		case 0x22:
			analyzeUserInfoDelete(data);
			break;
		case 0x23:
			analyzeUserSpecify(data);
			break;
		case 0x30:
			analyzeUserDataCount(data);
			break;
		// 0x31 pages carry records in the layout with six impedances, and 0xB1 pages carry the
		// layout with four impedances, parsed by analyzeDataHR. Both share the same paging state.
		case 0x31:
			analyzeOffLineData(data, false);
			break;
		case 0xB1:
			analyzeOffLineData(data, true);
			break;
		case 0x32:
			// Status 0, 1 and 2 get a description. Any other status is still reported, with
			// "status" only.
			JSONObject obj = new JSONObject();
			int status = data[0] & 0xff;
			try {
				obj.put("status", status);
				switch (status) {
				case 0:
					obj.put("describe", "Successful");
					break;
				case 1:
					obj.put("describe", "Fail");
					break;
				case 2:
					obj.put("describe", "Fail,User does not exist");
					break;
				}
				mInsCallback.onNotify(mAddress, mType, "action_delete_history_data", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x33:
			analyzeAnonymousDataCount(data);
			break;
		case 0x34:
			analyzeAnonymousData(data, false);
			break;
		case 0xB4:
			analyzeAnonymousData(data, true);
			break;
		case 0x35:
			// Delete-anonymous confirmation. Only status 0 and 1 get a description; other values
			// carry "status" alone.
			JSONObject obj1 = new JSONObject();
			int status1 = data[0] & 0xff;
			try {
				obj1.put("status", status1);
				switch (status1) {
				case 0:
					obj1.put("describe", "Successful");
					break;
				case 1:
					obj1.put("describe", "Fail");
					break;
				}
				mInsCallback.onNotify(mAddress, mType, "action_delete_anonymous_data", obj1.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Pushed by the scale rather than asked for. It is reported, then acknowledged with the
		// same id so the scale sees it was received.
		case 0x24:
			mInsCallback.onNotify(mAddress, mType, "action_measure_finish_at_critical", null);
			// ack
			this.ack(0x24);
			break;
		// The ack is sent before parsing here. The first payload byte becomes "error_num".
		case 0x50:
			// ack
			this.ack(0x50);
			JSONObject errObj = new JSONObject();
			int errId = data[0] & 0xff;
			try {
				errObj.put("error_num", errId);
				mInsCallback.onNotify(mAddress, mType, "action_error", errObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x43:
			mInsCallback.onNotify(mAddress, mType, "action_start_heartrate_measure", null);
			break;
		case 0x44:
			mInsCallback.onNotify(mAddress, mType, "action_stop_heartrate_measure", null);
			break;
		// Final heart-rate result: the status and heart-rate bytes are reported before the ack.
		// 0x46 real-time packets are not acknowledged.
		case 0x45:
			analyzeHRData(data);
			// ack
			this.ack(0x45);
			break;
		case 0x46:
			analyzeHRRealTime(data);
			break;
		case 0x47:
			analyzeHRStatus(data);
			// ack
			this.ack(0x47);
			break;
		// 0x48 is only acknowledged; nothing is reported to the callback.
		case 0x48:
			// ack
			this.ack(0x48);
			break;
		case 0x60:
			mInsCallback.onNotify(mAddress, mType, "action_restore_factory_settings", null);
			break;
		// Weight in hundredths, big-endian: bytes 0x19 0x96 give 6550, reported as 65.5.
		case 0x40:
			JSONObject jw = new JSONObject();
			int w = (data[0] & 0xff) * 256 + (data[1] & 0xff);
			try {
				jw.put("weight", w / 100.0);
				mInsCallback.onNotify(mAddress, mType, "action_online_real_time_weight", jw.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Final online result: byte 0 is the status, and bytes 1 and 2 are the weight in
		// hundredths. The dataID comes from the address, the raw hundredths value and the current
		// timestamp from ByteBufferUtil.getTs, not from a time sent by the scale.
		case 0x41:
			JSONObject jobj = new JSONObject();
			int result = data[0] & 0xff;
			int weightInt = (data[1] & 0xff) * 256 + (data[2] & 0xff);
			try {
				String dataId = ByteBufferUtil.getDataID(mAddress, weightInt + "",
						ByteBufferUtil.getTs());
				jobj.put("dataID", dataId);
				jobj.put("status", result);
				jobj.put("weight", weightInt / 100.0);
				mInsCallback.onNotify(mAddress, mType, "action_online_result", jobj.toString());
				// A statistics point of kind 1 is recorded after the notification, together with
				// the device type and address.
				StatisticalManager.getInstance().statisticalPoint(1, null, mType, mAddress);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// ack
			this.ack(0x41);
			break;
		// Body-fat result for the six-impedance layout. It is parsed and reported first, then
		// acknowledged.
		case 0x42:
			// 解析数据
			analyzeBodyFatData(data);
			// ack
			this.ack(0x42);
			break;
		// Same as 0x42 but for the four-impedance layout parsed by analyzeBodyFatDataHR.
		case 0xC2:
			analyzeBodyFatDataHR(data);
			// ack
			this.ack(0xC2);
			break;
		// Any id not handled above goes to haveNewDataForUpgrade, which is not defined in this
		// class.
		default:
			haveNewDataForUpgrade(what, stateId, data);
			break;
		}
	}
	
	/**
	 * 解析设备信息
	 * 
	 * @param returnData
	 */
	private void analyzeDeviceInfo(byte[] returnData) {
		// The layout ends with three single bytes at 86, 87 and 88, so anything shorter than 89
		// bytes is dropped without any notification.
		if (returnData.length < 89) {
			return;
		}
		
		// Each text field sits in a 16-byte slot (at 0, 16, 38, 54 and 70). getLength measures the
		// text up to the first zero byte, so the zero padding is not copied into the strings.
		int length = 0;
		length = getLength(returnData, 0);
		byte[] protocolString = new byte[length];
		
		length = getLength(returnData, 16);
		byte[] accessoryname = new byte[length];
		
		// Firmware and hardware versions are fixed three-byte fields at 32 and 35 and are not
		// trimmed at zero bytes.
		byte[] fwVer = new byte[3];
		byte[] hwVer = new byte[3];
		
		length = getLength(returnData, 38);
		byte[] manufacture = new byte[length];
		
		length = getLength(returnData, 54);
		byte[] modeNumber = new byte[length];
		
		length = getLength(returnData, 70);
		byte[] serialnumber = new byte[length];
		
		try {
			System.arraycopy(returnData, 0, protocolString, 0, protocolString.length);
			System.arraycopy(returnData, 16, accessoryname, 0, accessoryname.length);
			System.arraycopy(returnData, 32, fwVer, 0, fwVer.length);
			System.arraycopy(returnData, 35, hwVer, 0, hwVer.length);
			System.arraycopy(returnData, 38, manufacture, 0, manufacture.length);
			System.arraycopy(returnData, 54, modeNumber, 0, modeNumber.length);
			System.arraycopy(returnData, 70, serialnumber, 0, serialnumber.length);
			
			String strProtocol = new String(protocolString, "UTF-8");
			String strAccessoryName = new String(accessoryname, "UTF-8");
			// Each version byte is formatted as a character. The bytes '1', '0', '2' give "1.0.2",
			// the dotted form that checkHardware later parses from the IDPS "hardwareversion"
			// value.
			String strFwVer = String.format("%c.%c.%c", fwVer[0], fwVer[1], fwVer[2]);
			String strHwVer = String.format("%c.%c.%c", hwVer[0], hwVer[1], hwVer[2]);
			String strManufacture = new String(manufacture, "UTF-8");
			String strModeNumber = new String(modeNumber, "UTF-8");
			String strSerialnumber = new String(serialnumber, "UTF-8");
			
			
			// The IDPS fields are broadcast in an Intent with the action "msg.idps." and one extra
			// per field, plus the device type.
			Intent intent = new Intent("msg.idps.");
			intent.putExtra("protocolstring", strProtocol);
			intent.putExtra("accessoryname", strAccessoryName);
			intent.putExtra("firmwareversion", strFwVer);
			intent.putExtra("hardwareversion", strHwVer);
			intent.putExtra("manufacture", strManufacture);
			intent.putExtra("modenumber", strModeNumber);
			intent.putExtra("serialnumber", strSerialnumber);
			intent.putExtra("type", mType);
			
			// Limiting the broadcast to this app's package keeps other apps from receiving the
			// device details.
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
			
			// User count, current unit and battery are read as unsigned bytes and sent as a
			// separate "action_get_device_info" notification after the broadcast.
			int userCount = returnData[86] & 0xff;
			int unit = returnData[87] & 0xff;
			int bettery = returnData[88] & 0xff;
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("user_count", userCount);// 用户数量
				jsonObject.put("unit_current", unit);// 当前单位
				jsonObject.put("battery", bettery);// 电池电量
				mInsCallback.onNotify(mAddress, mType, "action_get_device_info", jsonObject.toString());
				Log.p(TAG, Log.Level.INFO, "message", jsonObject.toString());
				
			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
			}
			
		} catch (Exception e) {
			// Any failure while copying or decoding is logged, and no broadcast or notification
			// follows if it happens before them.
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
		
	}
	
	/**
	 * 解析电量信息
	 * 
	 * @param returnData
	 */
	private void analyzeBattery(byte[] returnData) {
		// 0, or anything above 100 (such as 0xFF read as 255), is reported as 100, so the callback
		// only ever sees 1 to 100.
		int battery = returnData[0] & 0xff;
		if (battery <= 0 || battery > 100) {
			battery = 100;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("battery", battery);
			mInsCallback.onNotify(mAddress, mType, "battery_hs", jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}
	
	/**
	 * 解析HS用户信息
	 * 
	 * @param returnData
	 */
	private void analyzeUserInfo(byte[] returnData) {
		// Byte 0 is the user count, followed by one 27-byte record per user: 16-byte ID, 4-byte
		// creation time, 2-byte weight in hundredths, then gender, age, height, impedance and
		// bodybuilding.
		int userCount = returnData[0] & 0xff;
		JSONObject jsonObject = new JSONObject();
		JSONArray dataArray = new JSONArray();
		// 9 + 18 = 27 bytes per user. Two users must arrive as exactly 1 + 2 × 27 = 55 bytes, or
		// the empty result is sent.
		int packlength = 9 + 18;
		// 数据长度与用户数不符时返回空列表
		if (returnData.length != packlength * userCount + 1) {
			try {
				jsonObject.put("user_info_count", 0);
				// With org.json, putting a null value removes the key, so the fallback message
				// carries only "user_info_count": 0.
				jsonObject.put("user_info_array", null);
				mInsCallback.onNotify(mAddress, mType, "action_get_user_info", jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		
		// Record i starts at 1 + 27 × i; each offset below adds that base to the field position
		// inside the record.
		for (int i = 0; i < userCount; i++) {
			byte[] userID = new byte[16];
			for (int y = 0; y < 16; y++) {
				userID[y] = returnData[packlength * i + y + 1];
			}
			String strUserID = "";
			try {
				// All 16 bytes are decoded, so an ID shorter than 16 bytes keeps its zero padding
				// as trailing NUL characters in the string.
				strUserID = new String(userID, "UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			long time1 = (returnData[packlength * i + 16 + 1] & 0xFF);
			long time2 = (returnData[packlength * i + 16 + 2] & 0xFF);
			long time3 = (returnData[packlength * i + 16 + 3] & 0xFF);
			long time4 = (returnData[packlength * i + 16 + 4] & 0xFF);
			time1 = time1 < 0 ? (~time1 | 0xffffffff80000000L) + 1 : time1;
			time2 = time2 < 0 ? (~time2 | 0xffffffff80000000L) + 1 : time2;
			time3 = time3 < 0 ? (~time3 | 0xffffffff80000000L) + 1 : time3;
			time4 = time4 < 0 ? (~time4 | 0xffffffff80000000L) + 1 : time4;

			// The four unsigned bytes form a big-endian seconds value: 00 00 01 00 gives 256.
			long time = time1 * 256 * 256 * 256 + time2 * 256 * 256 + time3 * 256 + time4;
			// Two big-endian bytes in hundredths. The value is later stored as a string, so 65.5f
			// goes out as "65.5".
			float weigth = ((returnData[packlength * i + 21] & 0xff) * 256 + (returnData[packlength * i + 22] & 0xff)) / 100f;
			int gender = returnData[packlength * i + 23] & 0xff;
			// Age is taken as a signed byte, unlike the neighbouring masked fields, so values
			// above 127 come out negative.
			int age = returnData[packlength * i + 24];
			int height = returnData[packlength * i + 25] & 0xff;
			int impedance = returnData[packlength * i + 26] & 0xff;
			int bodybuilding = returnData[packlength * i + 27] & 0xff;
			
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("user_id", strUserID);
				jsonObj.put("create_time", time);
				jsonObj.put("weight", weigth + "");
				jsonObj.put("gender", gender);
				jsonObj.put("age", age);
				jsonObj.put("height", height);
				jsonObj.put("impedance", impedance);
				jsonObj.put("body_building", bodybuilding);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataArray.put(jsonObj);
		}
		
		try {
			jsonObject.put("user_info_count", userCount);
			jsonObject.put("user_info_array", dataArray);
			mInsCallback.onNotify(mAddress, mType, "action_get_user_info", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析HS用户信息
	 * 
	 * @param returnData
	 */
	private void analyzeUserInfoHR(byte[] returnData) {
		// Same parsing as analyzeUserInfo, with one more byte per record for body form.
		int userCount = returnData[0] & 0xff;
		JSONArray dataArray = new JSONArray();
		// 28 bytes per user: for example, three users need exactly 1 + 3 × 28 = 85 bytes.
		int packlength=9+18+1;
		// 数据长度与用户数不符时返回空列表
		if (returnData.length != packlength * userCount + 1) {
			try {
				JSONObject emptyObject = new JSONObject();
				emptyObject.put("user_info_count", 0);
				emptyObject.put("user_info_array", null);
				mInsCallback.onNotify(mAddress, mType, "action_get_user_info", emptyObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		for (int i = 0; i < userCount; i++) {
			byte[] userID = new byte[16];
			for (int y = 0; y < 16; y++) {
				userID[y] = returnData[packlength * i + y + 1];
			}
			String strUserID = "";
			try {
				strUserID = new String(userID, "UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			long time1 = (returnData[packlength * i + 16 + 1] & 0xFF);
			long time2 = (returnData[packlength * i + 16 + 2] & 0xFF);
			long time3 = (returnData[packlength * i + 16 + 3] & 0xFF);
			long time4 = (returnData[packlength * i + 16 + 4] & 0xFF);
			time1 = time1 < 0 ? (~time1 | 0xffffffff80000000L) + 1 : time1;
			time2 = time2 < 0 ? (~time2 | 0xffffffff80000000L) + 1 : time2;
			time3 = time3 < 0 ? (~time3 | 0xffffffff80000000L) + 1 : time3;
			time4 = time4 < 0 ? (~time4 | 0xffffffff80000000L) + 1 : time4;
			
			long time = time1 * 256 * 256 * 256 + time2 * 256 * 256 + time3 * 256 + time4;
			float weigth = ((returnData[packlength * i + 21] & 0xff) * 256 + (returnData[packlength * i + 22] & 0xff)) / 100f;
			int gender = returnData[packlength * i + 23] & 0xff;
			int age = returnData[packlength * i + 24];
			int height = returnData[packlength * i + 25] & 0xff;
			int impedance = returnData[packlength * i + 26] & 0xff;
			int bodybuilding = returnData[packlength * i + 27] & 0xff;
			// Body form is the last byte of each 28-byte record and is reported as "body_form".
			int bodyform = returnData[packlength * i + 28] & 0xff;
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("user_id", strUserID);
				jsonObject.put("create_time", time);
				jsonObject.put("weight", weigth + "");
				jsonObject.put("gender", gender);
				jsonObject.put("age", age);
				jsonObject.put("height", height);
				jsonObject.put("impedance", impedance);
				jsonObject.put("body_building", bodybuilding);
				jsonObject.put("body_form", bodyform);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataArray.put(jsonObject);
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_info_count", userCount);
			jsonObject.put("user_info_array", dataArray);
			mInsCallback.onNotify(mAddress, mType, "action_get_user_info", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析创建/更新用户信息
	 * 
	 * @param returnData
	 */
	private void analyzeUserInfoCreateOrUpdate(byte[] returnData) {
		// Status 2 means the scale refused a new user because it already holds eight, going by the
		// description sent for that case.
		JSONObject jsonObject = new JSONObject();
		int status = returnData[0] & 0xff;
		try {
			jsonObject.put("status", status);
			switch (status) {
			case 0:
				jsonObject.put("describe", "Successful");
				break;
			case 1:
				jsonObject.put("describe", "Fail");
				break;
			case 2:
				jsonObject.put("describe", "Fail,more than 8 users");
				break;
			}
			mInsCallback.onNotify(mAddress, mType, "action_create_or_update_user_info", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析删除HS用户信息
	 * 
	 * @param returnData
	 */
	private void analyzeUserInfoDelete(byte[] returnData) {
		JSONObject jsonObject = new JSONObject();
		int status = returnData[0] & 0xff;
		try {
			jsonObject.put("status", status);
			switch (status) {
			case 0:
				jsonObject.put("describe", "Successful");
				break;
			case 1:
				jsonObject.put("describe", "Fail");
				break;
			case 2:
				jsonObject.put("describe", "Fail,User does not exist");
				break;
			}
			mInsCallback.onNotify(mAddress, mType, "action_delete_user_info", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析指定用户是否成功
	 * 
	 * @param returnData
	 */
	private void analyzeUserSpecify(byte[] returnData) {
		// Only 0 and 1 have descriptions; any other status is still reported with its number
		// alone.
		JSONObject jsonObject = new JSONObject();
		int status = returnData[0] & 0xff;
		try {
			jsonObject.put("status", status);
			switch (status) {
			case 0:
				jsonObject.put("describe", "Successful");
				break;
			case 1:
				jsonObject.put("describe", "Fail");
				break;
			}
			mInsCallback.onNotify(mAddress, mType, "action_specify_users", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析不同用户历史记录条数
	 * 
	 * @param returnData
	 */
	private void analyzeUserDataCount(byte[] returnData) {
		// Byte 0 is echoed as the user count, but the number of entries comes from the payload
		// length. Each following byte pair is one big-endian record count, listed in request
		// order.
		JSONObject jsonObject = new JSONObject();
		int userCount = returnData[0] & 0xff;
		// A 5-byte reply gives (5 − 1) / 2 = 2 counts; an odd trailing byte is ignored.
		int length = (returnData.length - 1) / 2;
		try {
			JSONArray dataArray = new JSONArray();
			for (int x = 0; x < length; x++) {
				int count = (returnData[2 * x + 1] & 0xff) * 256 + (returnData[2 * x + 2] & 0xff);
				
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("history_data_count", count);
				dataArray.put(jsonObject2);
			}
			
			jsonObject.put("history_data_user_count", userCount);
			jsonObject.put("history_data_count_array", dataArray);
			mInsCallback.onNotify(mAddress, mType, "action_history_data_num", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Record sizes for the six-impedance layout: 25 bytes for a weight-and-impedance record (type
	 * 0) and 56 for a record with body-fat values (type 1).
	 */
	private int packlengthShort = 25;
	private int packlengthLong = 56;
	
	/**
	 * Collects the records of a paged download across pages. It is created by getOfflineData or
	 * getAnonymousData at offset 0 and sent whole when the last page arrives.
	 */
	private JSONArray array = null;
	private String currentId = "";
	
	/**
	 * One page: bytes 0 to 1 are read as num, byte 2 is the record count, the records start at
	 * byte 3, and the last byte says whether more pages follow.
	 */
	private void analyzeOffLineData(byte[] returnData, boolean isHR) {
		try {
			
			int num = (returnData[0] & 0xFF) * 256 + returnData[1] & 0xFF;
			int count = returnData[2] & 0xFF;
			int index = 3;
			if (isHR) {
				analyzeDataHR(returnData, index);
			} else {
				analyzeData(returnData, index);
			}
			
			// The offset is advanced by the count the scale states, not by the number of records
			// actually parsed, so the next request starts where the scale says this page ended.
			dataCurrentIndex += count;
			
			// 1 asks for the next page of the same user, 0 ends the download and sends the whole
			// array, and any other value abandons it with "action_error". Both ending branches
			// reset the paging state.
			int hasMore = returnData[returnData.length - 1] & 0xff;
			if (hasMore == 1) {
				// Requesting the next page from inside the reply handler chains the pages. The
				// array is not reset because dataCurrentIndex is nonzero at this point.
				getOfflineData(currentId);
			} else if (hasMore == 0) {
				currentId = "";
				dataCurrentIndex = 0;
				mInsCallback.onNotify(mAddress, mType, "action_history_data", array.toString());
			} else {
				currentId = "";
				dataCurrentIndex = 0;
				mInsCallback.onNotify(mAddress, mType, "action_error", null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the records of a six-impedance page from index up to, but not including, the final
	 * has-more byte, adding one JSON object per record to array.
	 */
	private void analyzeData(byte[] returnData, int index) throws JSONException {
		while (index < returnData.length - 1) {
			JSONObject jsonObject = new JSONObject();
			int type = returnData[index] & 0xff;
			
			// Byte 0 of a record is its type: 1 means 56 bytes with body-fat values, and any other
			// value means 25 bytes.
			int recordLength = type == 1 ? packlengthLong : packlengthShort;
			// A record that would reach the has-more byte ends the loop. For example, a 29-byte
			// page (3 header bytes, one 25-byte record, 1 flag) parses the record at 3, since 3 +
			// 25 = 28 is not past 28, then stops.
			if (index + recordLength > returnData.length - 1) {
				break;
			}
			
			JSONArray impedanceArray = new JSONArray();
			float weight = ((returnData[index + 1] & 0xff) * 256 + (returnData[index + 2] & 0xff)) / 100f;
			
			// 阻抗
			for (int n = 0; n < 6; n++) {
				// Six big-endian impedance pairs at offsets 3 to 14 of the record, each reported
				// as an object with one "impedance" key.
				int impedance = (returnData[index + 3 + n * 2] & 0xff) * 256 + (returnData[index + 4 + n * 2] & 0xff);
				JSONObject object = new JSONObject();
				object.put("impedance", impedance);
				impedanceArray.put(object);
			}
			
			// Offsets 15 to 24 hold user number, gender, age, height, a four-byte measure time,
			// the time-calibrated flag and the bodybuilding flag.
			int userNum = returnData[index + 15] & 0xff;// 用户编号
			int gender = returnData[index + 16] & 0xff;// 性别
			int age = returnData[index + 17] & 0xff;// 年龄
			int height = returnData[index + 18] & 0xff;// 身高
			long time1 = (returnData[index + 19] & 0xFF);
			long time2 = (returnData[index + 20] & 0xFF);
			long time3 = (returnData[index + 21] & 0xFF);
			long time4 = (returnData[index + 22] & 0xFF);
			time1 = time1 < 0 ? (~time1 | 0xffffffff80000000L) + 1 : time1;
			time2 = time2 < 0 ? (~time2 | 0xffffffff80000000L) + 1 : time2;
			time3 = time3 < 0 ? (~time3 | 0xffffffff80000000L) + 1 : time3;
			time4 = time4 < 0 ? (~time4 | 0xffffffff80000000L) + 1 : time4;

			long time = time1 * 256 * 256 * 256 + time2 * 256 * 256 + time3 * 256 + time4;// 测量时间
			int correctTime = returnData[index + 23] & 0xff;// 时间是否校准
			int bodyBuilding = returnData[index + 24] & 0xff;// 运动员模式
			
			// The dataID is derived from the address, the weight string and the measure time, so
			// the same record downloaded twice gets the same ID.
			String dataId = ByteBufferUtil.getDataID(mAddress, weight + "", time);
			jsonObject.put("dataID", dataId);
			jsonObject.put("weight", weight + "");
			jsonObject.put("impedance", impedanceArray);
			jsonObject.put("user_num", userNum);
			jsonObject.put("gender", gender);
			jsonObject.put("age", age);
			jsonObject.put("height", height);
			jsonObject.put("measure_time", time);
			jsonObject.put("right_time", correctTime);
			jsonObject.put("body_building", bodyBuilding);
			jsonObject.put("instruction_type", type);
			
			// A statistics point of kind 2 is recorded for each parsed record, with the measure
			// time as text.
			StatisticalManager.getInstance().statisticalPoint(2, ByteBufferUtil.TS2String(time),
					mType, mAddress);
			// 指令类型0：只返回体重阻抗数据，1：返回运算的体脂数据
			if (type == 1) {
				// Body-fat values follow at offsets 25 to 55 as big-endian pairs in tenths, except
				// bone salt, which is one byte. Basal metabolic rate, BMI and fat-free weight are
				// read but not reported.
				int bodyFitPercentage = (returnData[index + 25] & 0xff) * 256
						+ (returnData[index + 26] & 0xff);
				int muscleMas = (returnData[index + 27] & 0xff) * 256 + (returnData[index + 28] & 0xff);
				int boneSaltContent = returnData[index + 29] & 0xff;
				int bodyWaterRate = (returnData[index + 30] & 0xff) * 256 + (returnData[index + 31] & 0xff);
				int proteinRate = (returnData[index + 32] & 0xff) * 256 + (returnData[index + 33] & 0xff);
				int skeletalMuscleMass = (returnData[index + 34] & 0xff) * 256
						+ (returnData[index + 35] & 0xff);
				
				int basalMetabolicRate = (returnData[index + 36] & 0xff) * 256
						+ (returnData[index + 37] & 0xff);
				int visceralFatGrade = (returnData[index + 38] & 0xff) * 256
						+ (returnData[index + 39] & 0xff);
				int physicalAge = (returnData[index + 40] & 0xff) * 256 + (returnData[index + 41] & 0xff);
				
				int bodyMassIndex = (returnData[index + 42] & 0xff) * 256
						+ (returnData[index + 43] & 0xff);
				
				// 当前硬件是5.0.0版本时，按BMI修正水分率
				float bmi = bodyMassIndex / 10f;
				// Only when checkHardware accepts the version is the water rate shifted, using the
				// BMI the scale sent in tenths. For example, BMI bytes for 220 give 22.0, so 550
				// becomes 750 and is reported as "75.0".
				if (checkHardware(mHardVersion)) {
					if (bmi <= 18.4) {
						// 偏瘦
						bodyWaterRate += 280;
					} else if (bmi > 18.4 && bmi <= 24.9) {
						// 正常
						bodyWaterRate += 200;
					} else if (bmi >= 25.0 && bmi <= 29.9) {
						// 超重
						bodyWaterRate += 50;
					} else {
						// 肥胖
						bodyWaterRate -= 50;
					}
					
				}
				// 计算 水分结束 ==========================
				
				int standardWeight = (returnData[index + 44] & 0xff) * 256
						+ (returnData[index + 45] & 0xff);
				int weightControl = (returnData[index + 46] & 0xff) * 256
						+ (returnData[index + 47] & 0xff);
				int muscleControl = (returnData[index + 48] & 0xff) * 256
						+ (returnData[index + 49] & 0xff);
				int fatControl = (returnData[index + 50] & 0xff) * 256 + (returnData[index + 51] & 0xff);
				int fatWeight = (returnData[index + 52] & 0xff) * 256 + (returnData[index + 53] & 0xff);
				int deFatWeight = (returnData[index + 54] & 0xff) * 256
						+ (returnData[index + 55] & 0xff);
				// Values are stored as strings of tenths divided by 10, so 235 becomes "23.5".
				jsonObject.put("body_fit_percentage", bodyFitPercentage / 10f + "");
				jsonObject.put("muscle_mas", muscleMas / 10f + "");
				jsonObject.put("bone_salt_content", boneSaltContent / 10f + "");
				jsonObject.put("body_water_rate", bodyWaterRate / 10f + "");
				jsonObject.put("protein_rate", proteinRate / 10f + "");
				jsonObject.put("skeletal_muscle_mass", skeletalMuscleMass / 10f + "");
				jsonObject.put("visceral_fat_grade", visceralFatGrade / 10f + "");
				jsonObject.put("physical_age", physicalAge / 10f + "");
				jsonObject.put("standard_weight", standardWeight / 10f + "");
				jsonObject.put("weight_control", weightControl / 10f + "");
				jsonObject.put("muscle_control", muscleControl / 10f + "");
				jsonObject.put("fat_control", fatControl / 10f + "");
				jsonObject.put("fat_weight", fatWeight / 10f + "");
				// Type-1 records skip the full 56 bytes; type-0 records below skip 25.
				array.put(jsonObject);
				index = index + packlengthLong;
			} else {
				array.put(jsonObject);
				index = index + packlengthShort;
				
			}
		}
	}
	
	/**
	 * The four-impedance version of analyzeData. Records are 22 bytes, or 35 when type is 1, and
	 * two of the body-fat values come from BodyFitManager instead of the payload.
	 */
	private void analyzeDataHR(byte[] returnData, int index) throws JSONException {
		while (index < returnData.length - 1) {
			JSONObject jsonObject = new JSONObject();
			int type = returnData[index] & 0xff;
			
			// 22 + 13 = 35 bytes for a type-1 record. The same bounds rule as analyzeData keeps a
			// record from reaching the has-more byte.
			int recordLength = type == 1 ? 22 + 13 : 22;
			if (index + recordLength > returnData.length - 1) {
				break;
			}
			
			JSONArray impedanceArray = new JSONArray();
			float weight = ((returnData[index + 1] & 0xff) * 256 + (returnData[index + 2] & 0xff)) / 100f;
			
			// 阻抗
			for (int n = 0; n < 4; n++) {
				// Four impedance pairs at offsets 3 to 10; the profile fields therefore start at
				// 11 instead of 15.
				int impedance = (returnData[index + 3 + n * 2] & 0xff) * 256 + (returnData[index + 4 + n * 2] & 0xff);
				JSONObject object = new JSONObject();
				object.put("impedance", impedance);
				impedanceArray.put(object);
			}
			
			// Offsets 11 to 20 hold user number, gender, age, height, the four-byte measure time,
			// the calibration flag and the bodybuilding flag. Byte 21 is not read, and body-fat
			// data begins at 22.
			int userNum = returnData[index + 11] & 0xff;// 用户编号
			int gender = returnData[index + 12] & 0xff;// 性别
			int age = returnData[index + 13] & 0xff;// 年龄
			int height = returnData[index + 14] & 0xff;// 身高
			long time1 = (returnData[index + 15] & 0xFF);
			long time2 = (returnData[index + 16] & 0xFF);
			long time3 = (returnData[index + 17] & 0xFF);
			long time4 = (returnData[index + 18] & 0xFF);
			time1 = time1 < 0 ? (~time1 | 0xffffffff80000000L) + 1 : time1;
			time2 = time2 < 0 ? (~time2 | 0xffffffff80000000L) + 1 : time2;
			time3 = time3 < 0 ? (~time3 | 0xffffffff80000000L) + 1 : time3;
			time4 = time4 < 0 ? (~time4 | 0xffffffff80000000L) + 1 : time4;

			long time = time1 * 256 * 256 * 256 + time2 * 256 * 256 + time3 * 256 + time4;// 测量时间
			int correctTime = returnData[index + 19] & 0xff;// 时间是否校准
			int bodyBuilding = returnData[index + 20] & 0xff;// 运动员模式
			
			String dataId = ByteBufferUtil.getDataID(mAddress, weight + "", time);
			jsonObject.put("dataID", dataId);
			jsonObject.put("weight", weight + "");
			jsonObject.put("impedance", impedanceArray);
			jsonObject.put("user_num", userNum);
			jsonObject.put("gender", gender);
			jsonObject.put("age", age);
			jsonObject.put("height", height);
			jsonObject.put("measure_time", time);
			jsonObject.put("right_time", correctTime);
			jsonObject.put("body_building", bodyBuilding);
			jsonObject.put("instruction_type", type);
			
			StatisticalManager.getInstance().statisticalPoint(2, ByteBufferUtil.TS2String(time),
					mType, mAddress);
			// 指令类型0：只返回体重阻抗数据，1：返回运算的体脂数据
			if (type == 1) {
				// Offsets 22 to 30 give body fat, muscle mass, one-byte bone salt, water rate and
				// protein in tenths. Offsets 31 to 34 give a four-byte impedance value.
				int bodyFitPercentage = (returnData[index + 22] & 0xff) * 256
						+ (returnData[index + 23] & 0xff);
				int muscleMas = (returnData[index + 24] & 0xff) * 256 + (returnData[index + 25] & 0xff);
				int boneSaltContent = returnData[index + 26] & 0xff;
				int bodyWaterRate = (returnData[index + 27] & 0xff) * 256 + (returnData[index + 28] & 0xff);
				int proteinRate = (returnData[index + 29] & 0xff) * 256 + (returnData[index + 30] & 0xff);
				// The four bytes are combined big-endian into an int; a high byte of 0x80 or more
				// gives a negative value.
				int twoLegsImpedance = (returnData[index + 31] & 0xff) * 256 * 256 * 256
						+ (returnData[index + 32] & 0xff) * 256 * 256
						+ (returnData[index + 33] & 0xff) * 256 + (returnData[index + 34] & 0xff);
				// The shared BodyFitManager instance is loaded with this record's profile, weight
				// and impedance before both getters run, so visceral fat grade and body age
				// reflect this record.
				BodyFitManager.instance().setBasicInfo(gender, age, height, weight, twoLegsImpedance);
				String visceralFatGrade = BodyFitManager.instance().getHtVFAL();
				String physicalAge = BodyFitManager.instance().getHtBodyAge();
				// BMI is computed here from weight and height rather than read from the payload:
				// 70 kg at 175 cm gives 70 / 3.0625 ≈ 22.9, which falls in the +200 band.
				float bmi = weight / ((height / 100f) * (height / 100f));
				if (checkHardware(mHardVersion)) {
					if (bmi <= 18.4) {
						// 偏瘦
						bodyWaterRate += 280;
					} else if (bmi > 18.4 && bmi <= 24.9) {
						// 正常
						bodyWaterRate += 200;
					} else if (bmi >= 25.0 && bmi <= 29.9) {
						// 超重
						bodyWaterRate += 50;
					} else {
						// 肥胖
						bodyWaterRate -= 50;
					}
					
				}
				// 计算 水分结束 ==========================
				
				jsonObject.put("body_fit_percentage", bodyFitPercentage / 10f + "");
				jsonObject.put("muscle_mas", muscleMas / 10f + "");
				jsonObject.put("bone_salt_content", boneSaltContent / 10f + "");
				jsonObject.put("body_water_rate", bodyWaterRate / 10f + "");
				jsonObject.put("protein_rate", proteinRate / 10f + "");
				// Unlike the six-impedance path, these two fields hold BodyFitManager's strings as
				// returned, not tenths divided by 10.
				jsonObject.put("visceral_fat_grade", visceralFatGrade);
				jsonObject.put("physical_age", physicalAge);
				array.put(jsonObject);
				index = index + 22 + 13;
			} else {
				array.put(jsonObject);
				// Records that are not type 1 stop after the 22-byte base part.
				index = index + 22;
			}
		}
	}
	
	/**
	 * 解析0x33
	 * 
	 * @param returnData
	 */
	private void analyzeAnonymousDataCount(byte[] returnData) {
		JSONObject jsonObject = new JSONObject();
		// Two-byte big-endian count: 0x01 0x02 gives 258.
		int count = (returnData[0] & 0xff) * 256 + (returnData[1] & 0xff);
		try {
			jsonObject.put("anonymous_data_count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInsCallback.onNotify(mAddress, mType, "action_anonymous_data_num", jsonObject.toString());
	}
	
	/**
	 * 解析0x34
	 * 
	 * @param returnData
	 */
	private void analyzeAnonymousData(byte[] returnData, boolean isHR) {
		// Same page format and paging as analyzeOffLineData, but the next page is requested
		// through getAnonymousData, and currentId is neither used nor cleared.
		try {
			
			int num = (returnData[0] & 0xFF) * 256 + returnData[1] & 0xFF;
			int count = returnData[2] & 0xFF;
			int index = 3;
			if (isHR) {
				analyzeDataHR(returnData, index);
			} else {
				analyzeData(returnData, index);
			}
			
			dataCurrentIndex += count;
			
			int hasMore = returnData[returnData.length - 1] & 0xff;
			if (hasMore == 1) {
				// At this point dataCurrentIndex is nonzero, so getAnonymousData keeps the array
				// and asks for the next offset. That method does not refresh mHardVersion, so the
				// last value read elsewhere applies.
				getAnonymousData();
			} else if (hasMore == 0) {
				dataCurrentIndex = 0;
				mInsCallback.onNotify(mAddress, mType, "action_anonymous_data", array.toString());
			} else {
				dataCurrentIndex = 0;
				mInsCallback.onNotify(mAddress, mType, "action_error", null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析0x42数据
	 * 
	 * @param returnData
	 */
	private void analyzeBodyFatData(byte[] returnData) {
		// A single live result: byte 0 is the measurement status, and the record in the
		// six-impedance layout starts at byte 1. Its offsets match analyzeData shifted by one.
		try {
			
			JSONObject jsonObjectAll = new JSONObject();
			int status = returnData[0] & 0xff;
			jsonObjectAll.put("status", status);
			switch (status) {
			case 0:
				jsonObjectAll.put("describe", "Measure Successful");
				break;
			case 1:
				jsonObjectAll.put("describe", "Measure Fail");
				break;
			case 2:
				jsonObjectAll.put("describe", "Can't measure body fat");
				break;
			}
			JSONObject jsonObject = new JSONObject();
			// The record starts after the status byte. There is no has-more byte and no length
			// check, so the layout follows the type byte alone.
			int index = 1;
			int type = returnData[index] & 0xff;
			
			JSONArray impedanceArray = new JSONArray();
			float weight = ((returnData[index + 1] & 0xff) * 256 + (returnData[index + 2] & 0xff)) / 100f;
			
			// 阻抗
			for (int n = 0; n < 6; n++) {
				int impedance = (returnData[index + 3 + n * 2] & 0xff) * 256 + (returnData[index + 4 + n * 2] & 0xff);
				JSONObject object3 = new JSONObject();
				object3.put("impedance", impedance);
				impedanceArray.put(object3);
			}
			
			int userNum = returnData[index + 15] & 0xff;// 用户编号
			int gender = returnData[index + 16] & 0xff;// 性别
			int age = returnData[index + 17] & 0xff;// 年龄
			int height = returnData[index + 18] & 0xff;// 身高
			long time1 = (returnData[index + 19] & 0xFF);
			long time2 = (returnData[index + 20] & 0xFF);
			long time3 = (returnData[index + 21] & 0xFF);
			long time4 = (returnData[index + 22] & 0xFF);
			time1 = time1 < 0 ? (~time1 | 0xffffffff80000000L) + 1 : time1;
			time2 = time2 < 0 ? (~time2 | 0xffffffff80000000L) + 1 : time2;
			time3 = time3 < 0 ? (~time3 | 0xffffffff80000000L) + 1 : time3;
			time4 = time4 < 0 ? (~time4 | 0xffffffff80000000L) + 1 : time4;

			long time = time1 * 256 * 256 * 256 + time2 * 256 * 256 + time3 * 256 + time4;// 测量时间
			int correctTime = returnData[index + 23] & 0xff;// 时间是否校准
			int bodyBuilding = returnData[index + 24] & 0xff;// 运动员模式
			
			String dataId = ByteBufferUtil.getDataID(mAddress, weight + "", time);
			jsonObject.put("dataID", dataId);
			// Here weight is stored as a number, while the history parsers store it as a string.
			jsonObject.put("weight", weight);
			jsonObject.put("impedance", impedanceArray);
			jsonObject.put("user_num", userNum);
			jsonObject.put("gender", gender);
			jsonObject.put("age", age);
			jsonObject.put("height", height);
			jsonObject.put("measure_time", time);
			jsonObject.put("right_time", correctTime);
			jsonObject.put("body_building", bodyBuilding);
			jsonObject.put("instruction_type", type);
			
			// 指令类型0：只返回体重阻抗数据，1：返回运算的体脂数据
			if (type == 1) {
				int bodyFitPercentage = (returnData[index + 25] & 0xff) * 256
						+ (returnData[index + 26] & 0xff);
				int muscleMas = (returnData[index + 27] & 0xff) * 256 + (returnData[index + 28] & 0xff);
				int boneSaltContent = returnData[index + 29] & 0xff;
				int bodyWaterRate = (returnData[index + 30] & 0xff) * 256 + (returnData[index + 31] & 0xff);
				int proteinRate = (returnData[index + 32] & 0xff) * 256 + (returnData[index + 33] & 0xff);
				int skeletalMuscleMass = (returnData[index + 34] & 0xff) * 256
						+ (returnData[index + 35] & 0xff);
				// 基础代谢 暂不显示
				int basalMetabolicRate = (returnData[index + 36] & 0xff) * 256
						+ (returnData[index + 37] & 0xff);
				
				int visceralFatGrade = (returnData[index + 38] & 0xff) * 256
						+ (returnData[index + 39] & 0xff);
				
				int physicalAge = (returnData[index + 40] & 0xff) * 256 + (returnData[index + 41] & 0xff);
				
				int bodyMassIndex = (returnData[index + 42] & 0xff) * 256
						+ (returnData[index + 43] & 0xff);
				
				// 当前硬件是5.0.0版本时，按BMI修正水分率
				float bmi = bodyMassIndex / 10f;
				if (checkHardware(mHardVersion)) {
					if (bmi <= 18.4) {
						// 偏瘦
						bodyWaterRate += 280;
					} else if (bmi > 18.4 && bmi <= 24.9) {
						// 正常
						bodyWaterRate += 200;
					} else if (bmi >= 25.0 && bmi <= 29.9) {
						// 超重
						bodyWaterRate += 50;
					} else {
						// 肥胖
						bodyWaterRate -= 50;
					}
					
				}
				// 计算 水分结束 ==========================
				
				int standardWeight = (returnData[index + 44] & 0xff) * 256
						+ (returnData[index + 45] & 0xff);
				int weightControl = (returnData[index + 46] & 0xff) * 256
						+ (returnData[index + 47] & 0xff);
				int muscleControl = (returnData[index + 48] & 0xff) * 256
						+ (returnData[index + 49] & 0xff);
				int fatControl = (returnData[index + 50] & 0xff) * 256 + (returnData[index + 51] & 0xff);
				int fatWeight = (returnData[index + 52] & 0xff) * 256 + (returnData[index + 53] & 0xff);
				// 去脂体重=体重-脂肪重量
				int dateFatWeight = (returnData[index + 54] & 0xff) * 256
						+ (returnData[index + 55] & 0xff);
				jsonObject.put("body_fit_percentage", bodyFitPercentage / 10f + "");
				jsonObject.put("muscle_mas", muscleMas / 10f + "");// 肌肉量 Kg
				jsonObject.put("bone_salt_content", boneSaltContent / 10f + "");// 骨盐量
				jsonObject.put("body_water_rate", bodyWaterRate / 10f + "");// 水分率
				jsonObject.put("protein_rate", proteinRate / 10f + "");// 蛋白质
				jsonObject.put("skeletal_muscle_mass", skeletalMuscleMass / 10f + "");// 骨骼肌率
				jsonObject.put("visceral_fat_grade", visceralFatGrade / 10f + "");// 内脏脂肪指数
				jsonObject.put("physical_age", physicalAge / 10f + "");// 身体年龄
				jsonObject.put("standard_weight", standardWeight / 10f + "");// 标准体重
				jsonObject.put("weight_control", weightControl / 10f + "");// 体重控制
				jsonObject.put("muscle_control", muscleControl / 10f + "");// 肌肉控制
				jsonObject.put("fat_control", fatControl / 10f + "");// 脂肪控制
				jsonObject.put("fat_weight", fatWeight / 10f + "");// 脂肪重量
				
			}
			// The record goes into "data_body_fat_result", next to the status and description. For
			// type 0 it holds only the base fields.
			jsonObjectAll.put("data_body_fat_result", jsonObject);
			mInsCallback.onNotify(mAddress, mType, "action_body_fat_result", jsonObjectAll.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Byte 0 is the status and byte 1 the heart rate, both unsigned. Any exception, including a
	 * short payload, is only printed.
	 */
	private void analyzeHRData(byte[] returnData) {
		try {
			int status = returnData[0] & 0xff;
			int result = returnData[1] & 0xff;
			JSONObject obj = new JSONObject();
			obj.put("status", status);
			obj.put("heartrate", result);
			mInsCallback.onNotify(mAddress, mType, "action_stop_heartrate_result", obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports the one-byte measuring status that the scale pushes during heart-rate mode.
	 */
	private void analyzeHRStatus(byte[] returnData) {
		try {
			int status = returnData[0] & 0xff;
			JSONObject obj = new JSONObject();
			obj.put("status", status);
			mInsCallback.onNotify(mAddress, mType, "action_heartrate_measure_status", obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Byte 0 is a package number, followed by three-byte big-endian sample points.
	 */
	private void analyzeHRRealTime(byte[] returnData) {
		int packageId = returnData[0] & 0xff;
		
		JSONObject obj = new JSONObject();
		try {
			// A 25-byte payload holds 1 + 8 × 3 bytes, so 8 points. Any other length is read as 16
			// points, which needs 49 bytes.
			int num = returnData.length == 25 ? 8 : 16;
			
			JSONArray arr = new JSONArray();
			for (int i = 0; i < num; i++) {
				// Each point is 24 bits: 0x01 0x02 0x03 gives 65536 + 512 + 3 = 66051.
				int point = (returnData[i * 3 + 1] & 0xff) * 256 * 256 + (returnData[i * 3 + 2] & 0xff)
						* 256 + (returnData[i * 3 + 3] & 0xff);
				arr.put(point);
			}
			obj.put("package_id", packageId);
			obj.put("heartrate_points", arr);
			mInsCallback.onNotify(mAddress, mType, "action_heartrate_realtime_measure", obj.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The live-result form of the four-impedance layout: a status byte, then one record at byte 1,
	 * read with the same offsets as analyzeDataHR shifted by one.
	 */
	private void analyzeBodyFatDataHR(byte[] returnData) {
		try {
			
			JSONObject jsonObjectAll = new JSONObject();
			int status = returnData[0] & 0xff;
			jsonObjectAll.put("status", status);
			switch (status) {
			case 0:
				jsonObjectAll.put("describe", "Measure Successful");
				break;
			case 1:
				jsonObjectAll.put("describe", "Measure Fail");
				break;
			case 2:
				jsonObjectAll.put("describe", "Can't measure body fat");
				break;
			}
			JSONObject jsonObject = new JSONObject();
			int index = 1;
			int type = returnData[index] & 0xff;
			
			JSONArray impedanceArray = new JSONArray();
			float weight = ((returnData[index + 1] & 0xff) * 256 + (returnData[index + 2] & 0xff)) / 100f;
			
			// 阻抗
			for (int n = 0; n < 4; n++) {
				int impedance = (returnData[index + 3 + n * 2] & 0xff) * 256 + (returnData[index + 4 + n * 2] & 0xff);
				JSONObject object3 = new JSONObject();
				object3.put("impedance", impedance);
				impedanceArray.put(object3);
			}
			
			int userNum = returnData[index + 11] & 0xff;// 用户编号
			int gender = returnData[index + 12] & 0xff;// 性别
			int age = returnData[index + 13] & 0xff;// 年龄
			int height = returnData[index + 14] & 0xff;// 身高
			long time1 = (returnData[index + 15] & 0xFF);
			long time2 = (returnData[index + 16] & 0xFF);
			long time3 = (returnData[index + 17] & 0xFF);
			long time4 = (returnData[index + 18] & 0xFF);
			time1 = time1 < 0 ? (~time1 | 0xffffffff80000000L) + 1 : time1;
			time2 = time2 < 0 ? (~time2 | 0xffffffff80000000L) + 1 : time2;
			time3 = time3 < 0 ? (~time3 | 0xffffffff80000000L) + 1 : time3;
			time4 = time4 < 0 ? (~time4 | 0xffffffff80000000L) + 1 : time4;

			long time = time1 * 256 * 256 * 256 + time2 * 256 * 256 + time3 * 256 + time4;// 测量时间
			int correctTime = returnData[index + 19] & 0xff;// 时间是否校准
			int bodyBuilding = returnData[index + 20] & 0xff;// 运动员模式
			
			String dataId = ByteBufferUtil.getDataID(mAddress, weight + "", time);
			jsonObject.put("dataID", dataId);
			jsonObject.put("weight", weight);
			jsonObject.put("impedance", impedanceArray);
			jsonObject.put("user_num", userNum);
			jsonObject.put("gender", gender);
			jsonObject.put("age", age);
			jsonObject.put("height", height);
			jsonObject.put("measure_time", time);
			jsonObject.put("right_time", correctTime);
			jsonObject.put("body_building", bodyBuilding);
			jsonObject.put("instruction_type", type);
			
			// 指令类型0：只返回体重阻抗数据，1：返回运算的体脂数据
			if (type == 1) {
				int bodyFitPercentage = (returnData[index + 22] & 0xff) * 256
						+ (returnData[index + 23] & 0xff);
				int muscleMas = (returnData[index + 24] & 0xff) * 256 + (returnData[index + 25] & 0xff);
				int boneSaltContent = returnData[index + 26] & 0xff;
				
				int bodyWaterRate = (returnData[index + 27] & 0xff) * 256 + (returnData[index + 28] & 0xff);
				int proteinRate = (returnData[index + 29] & 0xff) * 256 + (returnData[index + 30] & 0xff);
				int twoLegsImpedance = (returnData[index + 31] & 0xff) * 256 * 256 * 256
						+ (returnData[index + 32] & 0xff) * 256 * 256
						+ (returnData[index + 33] & 0xff) * 256 + (returnData[index + 34] & 0xff);
				
				// The profile and impedance from this result are set into BodyFitManager before
				// its two getters are read, as in analyzeDataHR.
				BodyFitManager.instance().setBasicInfo(gender, age, height, weight, twoLegsImpedance);
				String visceralFatGrade = BodyFitManager.instance().getHtVFAL();
				String physicalAge = BodyFitManager.instance().getHtBodyAge();
				float bmi = weight / ((height / 100f) * (height / 100f));
				if (checkHardware(mHardVersion)) {
					if (bmi <= 18.4) {
						// 偏瘦
						bodyWaterRate += 280;
					} else if (bmi > 18.4 && bmi <= 24.9) {
						// 正常
						bodyWaterRate += 200;
					} else if (bmi >= 25.0 && bmi <= 29.9) {
						// 超重
						bodyWaterRate += 50;
					} else {
						// 肥胖
						bodyWaterRate -= 50;
					}
					
				}
				// 计算 水分结束 ==========================
				
				jsonObject.put("body_fit_percentage", bodyFitPercentage / 10f + "");
				jsonObject.put("muscle_mas", muscleMas / 10f + "");// 肌肉量 Kg
				jsonObject.put("bone_salt_content", boneSaltContent / 10f + "");// 骨盐量
				jsonObject.put("body_water_rate", bodyWaterRate / 10f + "");// 水分率
				jsonObject.put("protein_rate", proteinRate / 10f + "");// 蛋白质
				jsonObject.put("visceral_fat_grade", visceralFatGrade);// 内脏脂肪指数
				jsonObject.put("physical_age", physicalAge);// 身体年龄
				
			}
			jsonObjectAll.put("data_body_fat_result", jsonObject);
			mInsCallback.onNotify(mAddress, mType, "action_body_fat_result", jsonObjectAll.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 遇到0字节即结束,计算字段长度
	 * 
	 * @param buffer
	 * @param index
	 * @return 字段长度
	 */
	private int getLength(byte[] buffer, int index) {
		// Counts the non-zero bytes from index and stops at the first zero or the buffer end. The
		// check after each increment caps the result at 16, the slot width used by
		// analyzeDeviceInfo.
		int length = 0;
		for (int i = index; i < buffer.length; i++) {
			if (buffer[i] != 0) {
				length++;
				// For a slot with 20 non-zero bytes in a row, the count stops at 16 and does not
				// run into the next field's slot.
				if (length > 15) break;
			} else {
				break;
			}
		}
		return length;
	}
	
	/**
	 * 上传错误信息
	 * 
	 * @param error_id
	 * @param error_msg
	 * @param error_key_path
	 */
	private void uploadErrorInfo(final int error_id, final String error_msg,
			final String error_key_path) {
		// Any exception from the upload is printed and swallowed, so a failed upload does not
		// interrupt the disconnect path that calls it.
		try {
			SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, error_id + "", error_msg,
					error_key_path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ack.
	 * 
	 * @param commandID
	 *            the command id
	 * @param status
	 *            the status
	 */
	private void ack(int commandID, int status) {
		// Four bytes: type, the id being acknowledged, a status byte, and a trailing zero.
		Log.p(TAG, Log.Level.INFO, "ack");
		byte[] returnCommand = new byte[4];
		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) commandID;
		returnCommand[2] = (byte) status;
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * Ack.
	 * 
	 * @param commandID
	 *            the command id
	 */
	private void ack(int commandID) {
		Log.p(TAG, Log.Level.INFO, "ack");
		// Same layout with the status byte left at 0; every ack sent in haveNewData uses this
		// form.
		byte[] returnCommand = new byte[4];
		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) commandID;
		btcm.packageData(mAddress, returnCommand);
	}
	
	/**
	 * Returns true only for a version whose first three dot-separated numbers give 500, as "5.0.0"
	 * does. A null version, or one without a digit.digit.digit sequence, returns false.
	 */
	private boolean checkHardware(String hw) {
		if (hw == null) {
			return false;
		}
		String pattern = "\\d\\.\\d\\.\\d";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(hw);
		// find looks for the pattern anywhere in the string, but the split below reads the whole
		// string. The first three pieces must therefore parse as integers, or parseInt throws.
		if (m.find()) {
			String[] hws = hw.split("\\.");
			// Digits are weighted 100, 10 and 1: "5.0.0" gives 500 and returns true, while "5.0.1"
			// gives 501 and returns false.
			int hwInt = Integer.parseInt(hws[0]) * 100 + Integer.parseInt(hws[1]) * 10
					+ Integer.parseInt(hws[2]);
			if (hwInt == 500) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
}
