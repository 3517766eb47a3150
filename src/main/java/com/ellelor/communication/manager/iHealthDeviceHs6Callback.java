package com.ellelor.communication.manager;

/**
 * SDK注册回调基类接口，需要用户自己实现子类
 */
public abstract class iHealthDeviceHs6Callback {

	/**
	 * 返回异步信息
	 * @param mac 设备的mac地址
	 * @param Type 设备的类型
	 * @param action 通知类型
	 * @param message 通知的具体内容
	 */
	public void onNotify(String mac, String Type, String action, String message) {
	}

	/**
	 * Wifi相关的通知
	 * @param Type 设备的类型
	 * @param action 通知类型
	 * @param message 通知的具体内容
	 */
	public void setWifiNotify(String Type, String action, String message) {
	}

	/**
	 * 用户状态的回调
	 * @param username 用户名
	 * @param userStatus 用户状态
	 */
	public void onUserStatus(String username, int userStatus) {
	}

}
