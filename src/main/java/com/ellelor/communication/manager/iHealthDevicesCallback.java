package com.ellelor.communication.manager;

import java.util.Map;

/**
 * SDK注册回调基类接口，需要用户自己实现子类
 * 
 */
public abstract class iHealthDevicesCallback {

	/**
	 * 扫描过程中发现设备的返回
	 * 
	 * @param mac
	 *            设备的mac地址
	 * @param deviceType
	 *            设备的类型
	 * @param rssi 信号强度
	 */
	public void onScanDevice(String mac, String deviceType, int rssi) {

	}

	/**
	 * 扫描过程中发现设备的返回，附带设备数据
	 * @param mac 设备的mac地址
	 * @param deviceType 设备的类型 
	 * @param rssi 信号强度
	 * @param manufacturerData 设备附带的数据
	 */
	public void onScanDevice(String mac, String deviceType, int rssi, Map<String, Object> manufacturerData) {

	}

	/**
	 * 扫描结束的返回
	 */
	public void onScanFinish() {

	}

	/**
	 * 扫描失败的时候返回
	 * @param reason 失败原因
	 * @param latency 延迟
	 */
	public void onScanError(String reason, long latency) {

	}

	/**
	 * 这里通知当前的设备的连接状态
	 * @param mac 设备的mac地址
	 * @param deviceType 设备的类型
	 * @param status 连接状态
	 * @param errorID 错误ID
	 */
	public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {

	}

	/**
	 * 这里通知当前的设备的连接状态
	 * @param mac 设备的mac地址
	 * @param deviceType 设备的类型
	 * @param status 连接状态
	 * @param errorID 错误ID
	 * @param manufacturerData 设备附带的数据
	 */
	public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID, Map manufacturerData) {

	}

	/**
	 * 当前用户操作的回调
	 * @param username 用户名
	 * @param userStatus 用户状态
	 */
	public void onUserStatus(String username, int userStatus) {

	}

	/**
	 * 这里通知SDK的状态的改变
	 * @param statusId 状态ID
	 * @param statusMessage 当前状态的具体信息
	 */
	public void onSDKStatus(int statusId, String statusMessage) {

	}

	/**
	 * 设备的回调值
	 * @param mac 设备的mac地址
	 * @param deviceType 设备的类型
	 * @param action 通知类型
	 * @param message 通知的具体内容
	 */
	public void onDeviceNotify(String mac, String deviceType, String action, String message) {

	}

}
