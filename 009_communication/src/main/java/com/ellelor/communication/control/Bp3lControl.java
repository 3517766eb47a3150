package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BpInsSet;
import com.ellelor.communication.ins.BpResultListener;

/**
 * Drives a BP3L cuff through a BpInsSet built once in the constructor; every call here only
 * forwards to it.
 */
public class Bp3lControl implements DeviceControl{
	
	private BpInsSet instruction;
	private BaseComm comm;
	private String mac;
	
	public Bp3lControl(Context context,BaseComm baseComm,String clienID,String mac,String protocol,BaseCommCallback bcCallback,BpResultListener callback){
		comm = baseComm;
		this.mac = mac;
		instruction = new BpInsSet(context, baseComm, clienID, mac, protocol,callback,bcCallback);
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
		instruction.initBp3l();
	}

	/**
	 * Closes the link through the comm passed in, keyed by the mac given at construction.
	 */
	@Override
	public void disconnect() {
		comm.disconnect(mac);
	}
}
