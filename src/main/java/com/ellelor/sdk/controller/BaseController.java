/*
 * Root of all controllers: subclasses must supply init, and onReceive does nothing unless
 * overridden.
 */
package com.ellelor.sdk.controller;

/**
 * 设备控制基类
 *
 */
public abstract class BaseController {

    public abstract void init();

    public void onReceive() {

    }

}
