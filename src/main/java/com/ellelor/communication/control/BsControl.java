/*
 * Wraps one device's instruction set and reports outcomes through the given callbacks. The
 * constructor builds a BsInsSet from the same context, links, user and device identity, and each
 * request method forwards to it. Once destroy clears that set, requests send an error 101
 * notification instead.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BsInsSet;
import com.ellelor.communication.ins.InsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BsControl implements DeviceControl{
	private BaseComm comm;
	private BsInsSet insSet;
	private String mac;
	private String deviceType;
	private InsCallback insCallback;
	private BaseCommCallback commCallback;
	
	public BsControl(Context mContext,BaseComm mComm,BleComm mBleComm,String userName,String mac,String deviceType,InsCallback insCallback,BaseCommCallback baseCommCallback){
		this.comm = mComm;
		this.mac = mac;
		this.deviceType = deviceType;
		this.commCallback = baseCommCallback;
		this.insCallback = insCallback;
		insSet = new BsInsSet(mContext,mComm, mBleComm,userName,mac, deviceType,insCallback,baseCommCallback);
	}
	
	/**
	 * Sends error 101 as a JSON string through onNotify under "action_error_cbs", tagged with this
	 * device's mac and type.
	 */
	private void reportInvalidState() {
		JSONObject callbackJson = new JSONObject();
		try {
			callbackJson.put("error_num", 101);
			callbackJson.put("description", "Invalid state.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(mac, deviceType,"action_error_cbs", callbackJson.toString());
	}
	
	@Override
	public void init() {
		// Reports state 1 straight to commCallback without touching comm; the last two arguments
		// are 0 and null.
		commCallback.onConnectionStateChange(mac, deviceType, 1,0, null);
	}

	@Override
	public void disconnect() {
		// Goes through the shared comm keyed by mac, not insSet, so it still runs after destroy.
		comm.disconnect(mac);
	}
	
	@Deprecated
	@Override
	public void destroy() {
		if (insSet != null)
		{
			insSet.destroy();
			// Clearing the field sends later requests to reportInvalidState and makes a repeat
			// destroy do nothing.
			insSet = null;
		}
	}

	/**
	 * 获取设备电量
	 */
	public void getBattery(){
		if (insSet!=null)
		{
			insSet.getBattery();
		} else {
			reportInvalidState();
		}
	}
	
	/**
	 * 获取设备特征
	 */
	public void getFeature(){
		if (insSet!=null)
		{
			insSet.getFeature();
		} else {
			reportInvalidState();
		}
		
	}
	
	/**
	 * 开启测量，获取测量结果
	 */
	public void getMeasurement(){
		if (insSet!=null)
		{
			insSet.getMeasurement();
		} else {
			reportInvalidState();
		}
				
	}
	
	
}
