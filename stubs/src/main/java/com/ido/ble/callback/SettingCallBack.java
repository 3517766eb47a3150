/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the answer to a setting.
 */
package com.ido.ble.callback;

public class SettingCallBack {

    public enum SettingType {
        TIME, ALARM, GOAL, USER_INFO, HAND_MODE, UNIT, LONG_SIT, HEART_RATE_INTERVAL,
        HEART_RATE_MEASURE_MODE, UP_HAND_GESTURE, NOT_DISTURB, QUICK_SPORT_MODE, ONE_KEY_RESET
    }

    public interface ICallBack {
        void onSuccess(SettingType type);

        void onFailed(SettingType type);
    }
}
