/*
 * Forwards a blood pressure monitor's commands to one A1InSet_KN550BT built in the constructor
 * from the shared BaseComm and mac, with an IdentifyIns2 instance passed in. init sends identify,
 * disconnect goes through the BaseComm, and destroy is handed to the instruction set.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.A1InSet_KN550BT;
import com.ellelor.communication.ins.IdentifyIns2;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

/**
 * 作为血压计BP550BT具有的功能
 * 
 * 
 */
public class Bp550BTControl implements DeviceControl {
	private BaseComm comm;
	private String mac;
	private A1InSet_KN550BT bp7sInsSet;

	public Bp550BTControl(Context context, BaseComm comm, String userName,
			String mac, String hardVersion, InsCallback insCallback,
			BaseCommCallback hardCallback) {
		this.comm = comm;
		this.mac = mac;
		this.bp7sInsSet = new A1InSet_KN550BT(context, comm, userName, mac,
				hardVersion, insCallback, hardCallback, false, new IdentifyIns2());
	}

	public String getIdps() {
		return iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
	}

	public void getBattery() {
		bp7sInsSet.getBattery();
	}

	public void getOfflineNum() {
		// getOfflineNum and getOfflineData make the same getOfflineDataNum call, so the
		// getOfflineData flag, set before the call (false here, true there), is the only
		// difference between them.
		bp7sInsSet.getOfflineData = false;
		bp7sInsSet.getOfflineDataNum();
	}

	public void getOfflineData() {
		bp7sInsSet.getOfflineData = true;
		bp7sInsSet.getOfflineDataNum();
	}

	public void getFunctionInfo() {
		bp7sInsSet.getFunctionInfo();
	}

	/**
	 * 初始化
	 */
	@Override
	public void init() {
		bp7sInsSet.identify();
	}

	/**
	 * 断开设备
	 */
	@Override
	public void disconnect() {
		// Uses the mac stored at construction to pick this device's link on the shared comm.
		comm.disconnect(mac);
	}

	@Override
	public void destroy() {
		bp7sInsSet.destroy();
	}

}
