package com.ellelor.sdk.command.callback;

/**
 * 命令解析结果回调
 * @ClassName:CommandParseCallback
 */
public interface CommandParseCallback {

	/**
	 * 命令解析回调接口
	 * @param commandKey 命令字
	 * @param receiveData 命令数据
	 */
	void onCommandParse(int commandKey, byte[] receiveData);
}
