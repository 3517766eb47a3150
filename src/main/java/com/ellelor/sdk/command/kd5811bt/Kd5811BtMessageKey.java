package com.ellelor.sdk.command.kd5811bt;

/**
 * @ClassName		Kd5811BtMessageKey
 * @Description		kd5811的关键字
 */
public class Kd5811BtMessageKey {

}
