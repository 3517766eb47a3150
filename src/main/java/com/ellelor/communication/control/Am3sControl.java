package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.ins.AaInsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.F0InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;

import java.math.BigDecimal;
import java.util.List;

/**
 * 作为AM3s设备具有的功能
 * 
 * 
 */
public class Am3sControl implements DeviceControl, UpDeviceControl {
	/**
	 * Both instruction sets share one protocol object; borrowComm and returnComm decide which one
	 * receives incoming frames.
	 */
	private AaInsSet aaInsSet;
	private F0InsSet f0InsSet;
	private BaseComm comm;
	private String mac;

	private float weight;
	private float height;
	private int age;
	private int sex;
	private int activityLevel;
	private int goal;
	private int calories;

	public Am3sControl(BaseComm comm, Context context, String mac,
			String userName, String password, BaseCommCallback commCallback,
			InsCallback insCallback) {
		this.comm = comm;
		this.mac = mac;
		this.aaInsSet = new AaInsSet(comm, context, mac, "AM3S", userName,
				commCallback, insCallback);
		// The upgrade instruction set is built on the protocol of the measurement set, so it must
		// be created after aaInsSet.
		BaseCommProtocol protocol = this.aaInsSet.getBaseCommProtocol();
		this.f0InsSet = new F0InsSet(protocol, context, mac, "AM3S",
				insCallback, comm);
	}

	public String getIdps() {
		return iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
	}

	/**
	 * 恢复出厂设置
	 */
	public void reset(int userNum) {
		aaInsSet.a1Ins(userNum);
	}

	/**
	 * 查询闪存里面所有的用户id
	 */
	public void getUserId() {
		aaInsSet.a2Ins();
	}

	/**
	 * 获得闹钟个数
	 */
	public void getAlarmClockNum() {
		aaInsSet.a6Ins();
	}

	/**
	 * 查询某个闹钟状态
	 * 
	 * @param clockNo
	 *            闹钟编号
	 */
	public void checkAlarmClock(int clockNo) {
		aaInsSet.a7Ins(clockNo);
	}

	/**
	 * 设置闹钟
	 * 
	 * @param clockNo
	 *            闹钟编号
	 * @param hour
	 *            区间范围[0,23]
	 * @param minute
	 *            区间范围[0,59]
	 * @param isOpenClock
	 *            是否打开闹钟
	 * @param repeatFeq
	 *            重复频率(repeatFeq[0]-repeatFeq[6],每一项对应一位)
	 * @param isCleanOpen
	 *            是否清除该闹钟的位置
	 */
	public void setAlarmClock(int clockNo, int hour, int minute,
			boolean isOpenClock, int[] repeatFeq, boolean isCleanOpen) {
		// Day flags pack into bits 0 to 6, index i into bit i; the array needs at least seven
		// entries, each 0 or 1. Example: {0,1,0,0,0,0,1} gives 0x42.
		byte flag = (byte) (repeatFeq[6] << 6 | repeatFeq[5] << 5
				| repeatFeq[4] << 4 | repeatFeq[3] << 3 | repeatFeq[2] << 2
				| repeatFeq[1] << 1 | repeatFeq[0]);
		aaInsSet.a8Ins(clockNo, hour, minute, isOpenClock, flag, isCleanOpen);
	}

	/**
	 * 删除闹钟
	 * */
	public void deleteAlarmClock(int clockNo) {
		aaInsSet.a9Ins(clockNo);
	}

	/**
	 * 读取 am3s 的 运动提醒时间
	 */
	public void getActivityRemind() {
		aaInsSet.b3Ins();
	}

	/**
	 * 设置 am3s 的 运动提醒时间
	 * 
	 * @param hour
	 *            区间范围[0,23]
	 * @param minute
	 *            区间范围[0,59]
	 * @param onOff
	 *            开关
	 */

	public void setActivityRemind(int hour, int minute, boolean onOff) {
		// The reminder time is sent as minutes since midnight, for example 22:05 gives 1325.
		aaInsSet.aaIns(60 * hour + minute, onOff);
	}

	/**
	 * 查询状态
	 */
	public void queryAMState() {
		aaInsSet.b4Ins();
	}

	/**
	 * 设置设备当前用户
	 * 
	 * @param userId
	 *            用户id
	 */
	public void setUserId(int userId) {
		aaInsSet.a3Ins(userId);
	}

	/**
	 * 读取用户信息
	 * */
	public void getUserInfo() {
		aaInsSet.b6Ins();
	}

	/**
	 * 
	 * @param userAge
	 *            年龄
	 * @param userHeight
	 *            身高
	 * @param userWeight
	 *            体重
	 * @param userSex
	 *            0：男 1：女
	 * @param unit
	 *            单位
	 * @param goal
	 *            基茴目标值
	 * @param activityLevel
	 *            1：少运动 2：中等运动 3：大量运动
	 */

	public void setUserInfo(int userAge, int userHeight, float userWeight,
			int userSex, int unit, int goal, int activityLevel) {

		// These fields are stored first because checkParameter reads the fields, not its own
		// arguments.
		this.activityLevel = activityLevel;
		this.height = userHeight;
		this.weight = userWeight;
		this.age = userAge;
		this.sex = userSex;
		this.goal = goal;

		// Stride is (height - height*2/21) / 2, truncated toward zero; for height 160 it gives 72.
		int strideLength = (int) ((userHeight - 0.6666666666666666 * userHeight
				/ 7.0) / 2.0);
		checkParameter(userAge, strideLength, userHeight, userSex,
				userWeight, unit);
	}

	private void checkParameter(int userAge, int strideLength,
			int userHeight, int userSex, float userWeight, int unit) {

		double Caliries = 0;

		// Any sex value other than 0 or 1 leaves the estimate at 0, so calories sent is 0.
		if (sex == 0) {
			// 男
			Caliries = (weight * 13.397
					+ height * 4.799 - age
					* 5.677 + 88.362);
		} else if (sex == 1) {
			// 女
			Caliries = (weight * 9.247
					+ height * 3.098 - age
					* 4.33 + 447.593);
		}

		// Level 1 and any unknown level keep the base value; 2 adds 5 percent and 3 adds 10
		// percent.
		switch (activityLevel) {
		case 1:

			break;
		case 2:
			Caliries *= 1.05;
			break;
		case 3:
			Caliries *= 1.1;
			break;
		}
		// The negative branch keeps the value sent as a magnitude.
		if (Caliries < 0) {
			Caliries = -Caliries;
		}
		BigDecimal BC = new BigDecimal(Caliries);
		// Rounds half up to a whole number before sending.
		calories = BC.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		// Half and quarter goals use integer division, so a goal of 10 gives 5 and 2.
		aaInsSet.setUserInfo(userAge, strideLength, userHeight, userSex,
				userWeight, unit, goal, goal / 2, goal
						/ 4, calories);
	}

	/**
	 * 设置切换
	 * 
	 * @param modelNum
	 *            模式
	 */
	public void setMode(int modelNum) {
		aaInsSet.b5Ins(modelNum);
	}

	/**
	 * 同步活动数据
	 */
	public void syncActivityData() {
		aaInsSet.acIns();
	}

	/**
	 * 同步实时
	 */
	public void syncRealData() {
		aaInsSet.bfIns();
	}

	/**
	 * 查询睡眠数据
	 */
	public void syncSleepData() {
		aaInsSet.b0Ins();
	}

	/**
	 * 设置时校时间
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param day
	 *            日
	 * @param hour
	 *            时
	 * @param minute
	 *            分
	 * @param second
	 *            秒
	 * @param serverTime
	 *            星期
	 */

	public void syncRealTime(int year, int month, int day, int hour,
			int minute, int second, int serverTime) {
		aaInsSet.a4Ins(year, month, day, hour, minute, second, serverTime);
	}

	/**
	 * 设置时制
	 * 
	 * @param hourNum
	 *            时制
	 */
	public void setHourMode(int hourNum) {
		aaInsSet.x02Ins(hourNum);
	}

	/**
	 * 执行 测量阶段上报
	 */
	public void syncStageReprotData() {
		aaInsSet.x0aIns();
	}

	/**
	 * 发送6位随机数字
	 */
	public void sendRandom() {
		// Six digits, each 0 to 9, from Math.random, which is not a cryptographic source.
		Integer[] s = new Integer[6];
		for (int i = 0; i < 6; i++) {
			s[i] = (int) (Math.random() * 10);
		}
		aaInsSet.x09Ins(s);
	}

	/**
	 * 初始化
	 */
	@Override
	public void init() {
		aaInsSet.identify();
	}

	/**
	 * 断开设备
	 */
	@Override
	public void disconnect() {
		comm.disconnect(mac);
	}

	/**
	 * 批量设置AM3s产品的升级信息
	 * 
	 * @param infos
	 *            批量的升级信息
	 */
	@Override
	public void setInformation(List infos) {
		f0InsSet.setInfo(infos);

	}

	/**
	 * 设置AM3s升级的帧数据
	 * 
	 * @param firmWare
	 *            帧数据
	 * @param span
	 *            间隔
	 */
	@Override
	public void setData(FirmWare firmWare, List span) {
		f0InsSet.setFirmWare(firmWare, span);
	}

	/**
	 * 开始升级
	 */
	@Override
	public void startUpgrade() {
		f0InsSet.startUpdate();
	}

	/**
	 * 终止升级
	 */
	@Override
	public void stopUpgrade() {
		f0InsSet.stopUpdate();
	}

	/**
	 * 进入升级模式
	 */
	public void borrowComm() {
		// Routes incoming frames to the upgrade instruction set; returnComm must be called
		// afterwards to restore measurement handling.
		aaInsSet.getBaseCommProtocol().setInsSet(f0InsSet);
	}

	/**
	 * 返回测量模式
	 */
	public void returnComm() {
		f0InsSet.getBaseCommProtocol().setInsSet(aaInsSet);
	}

	public UpDeviceControl getUpDeviceControl() {
		return this;
	}

	/**
	 * 升级状态: while upgrading, the device's frames go to the upgrade instruction set.
	 */
	@Override
	public void setCurrentState(boolean isUpgrade) {
		if (isUpgrade) {
			borrowComm();
		} else {
			returnComm();
		}
		f0InsSet.setCurrentState(mac, isUpgrade);
	}

	@Override
	public void judgeUpgrade(DeviceInfoCallback callback) {
		f0InsSet.queryInformation(callback);
	}

	@Override
	public boolean isUpgradeState() {
		return f0InsSet.getCurrentState(mac);
	}

	@Override
	public void setCurrentMac(String mac) {
		this.mac = mac;
	}

	@Override
	public String getCurrentMac() {
		return mac;
	}

	@Override
	public void destroy() {
		aaInsSet.getBaseCommProtocol().destroy();
	}

}
