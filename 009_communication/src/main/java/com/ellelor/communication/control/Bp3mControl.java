package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BpInsSet;
import com.ellelor.communication.ins.BpResultListener;

/**
 * Like the BP3L control but starts with initBp3m and keeps neither the comm nor the mac.
 */
public class Bp3mControl implements DeviceControl{
	
	private BpInsSet instruction;
	
	public Bp3mControl(Context context,BaseComm baseComm,String clientId,String mac,String protocol,BpResultListener callback,BaseCommCallback bcCallback){
		instruction = new BpInsSet(context, baseComm, clientId, mac, protocol,callback,bcCallback);
	}

	public void getBattery(){
		instruction.requestBattery();
	}
	public void startMeasure(){
		instruction.startMeasure();
	}
	public void interruptMeasure(){
		instruction.interruptMeasure();
	}
	
	@Override
	public void init() {
		instruction.initBp3m();
	}

	/**
	 * Does nothing, because no comm or mac is kept here to close the link with.
	 */
	@Override
	public void disconnect() {
		
	}
}
