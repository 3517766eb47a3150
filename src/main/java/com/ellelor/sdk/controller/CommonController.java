package com.ellelor.sdk.controller;

/**
 * 设备通用接口
 */
public interface CommonController {

}
