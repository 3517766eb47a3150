/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the answers to the information reads.
 */
package com.ido.ble.callback;

import com.ido.ble.protocol.model.ActivityDataCount;
import com.ido.ble.protocol.model.BasicInfo;
import com.ido.ble.protocol.model.BatteryInfo;
import com.ido.ble.protocol.model.DeviceSummarySoftVersionInfo;
import com.ido.ble.protocol.model.HIDInfo;
import com.ido.ble.protocol.model.LiveData;
import com.ido.ble.protocol.model.NoticeSwitchInfo;
import com.ido.ble.protocol.model.SNInfo;
import com.ido.ble.protocol.model.SupportFunctionInfo;
import com.ido.ble.protocol.model.SystemTime;

public class GetDeviceInfoCallBack {

    public interface ICallBack {
        void onGetBasicInfo(BasicInfo basicInfo);

        void onGetFunctionTable(SupportFunctionInfo supportFunctionInfo);

        void onGetTime(SystemTime systemTime);

        void onGetMacAddress(String mac);

        void onGetBatteryInfo(BatteryInfo batteryInfo);

        void onGetSNInfo(SNInfo snInfo);

        void onGetNoticeCenterSwitchStatus(NoticeSwitchInfo noticeSwitchInfo);

        void onGetLiveData(LiveData liveData);

        void onGetHIDInfo(HIDInfo hidInfo);

        void onGetActivityCount(ActivityDataCount activityDataCount);

        void onGetDeviceSummarySoftVersionInfo(DeviceSummarySoftVersionInfo info);
    }
}
