/*
 * Controls a BP device by forwarding each request to a Bp7sInsSet built once in the constructor;
 * answers return through the BpResultListener and BaseCommCallback handed to it, not as return
 * values. The stored mac chooses which link the shared BaseComm closes.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BpResultListener;
import com.ellelor.communication.ins.Bp7sInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;

public class Bp550BTControl implements DeviceControl {
	private Bp7sInsSet instruction;
	private BaseComm comm;
	private String mac;
	
	
	public Bp550BTControl(Context context,BaseComm baseComm,String clientId,String mac,String protocol,BpResultListener callback,BaseCommCallback bcCallback){
		this.comm = baseComm;
		this.mac = mac;
		instruction = new Bp7sInsSet(context, baseComm, clientId, mac, protocol,callback,bcCallback);
	}
	
	/**
	 * Looked up by mac in the iHealthDevicesManager singleton rather than requested from the
	 * device.
	 */
	public String getIdps(){
		return iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
	}
	
	public void getBattery(){
		instruction.requestBattery();
	}
	
	public void getOfflineNum(){
		// Both offline calls send the same history-count request; the pending flag, set just
		// before it, is what lets the instruction set tell them apart: false here, true in
		// getOfflineData.
		instruction.pending = false;
		instruction.requestHistoryCount();
	}
	
	public void getOfflineData(){
		instruction.pending = true;
		instruction.requestHistoryCount();
	}
	
	public void getFunctionInfo(){
		// Function info is fetched through the time-sync request; no separate query is sent.
		instruction.syncTime();
	}
	
	@Override
	public void init() {
		instruction.requestStatus();
	}

	@Override
	public void disconnect() {
		comm.disconnect(mac);
	}

}
