/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): its entry point,
 * with the members this project calls. Scanning and the link go over Android's Bluetooth LE; the
 * band's own protocol can't be had, so the settings the phone gives are kept here, in this state,
 * and each request is answered through the registered callbacks, on the main thread, after the
 * call returns. Requests that need the band fail while no band is connected.
 */
package com.ido.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ido.ble.bluetooth.device.BLEDevice;
import com.ido.ble.callback.AppControlDeviceCallBack;
import com.ido.ble.callback.BindCallBack;
import com.ido.ble.callback.ConnectCallBack;
import com.ido.ble.callback.GetDeviceInfoCallBack;
import com.ido.ble.callback.PhoneMsgNoticeCallBack;
import com.ido.ble.callback.ScanCallBack;
import com.ido.ble.callback.SettingCallBack;
import com.ido.ble.callback.SyncCallBack;
import com.ido.ble.callback.UnbindCallBack;
import com.ido.ble.protocol.model.ActivityDataCount;
import com.ido.ble.protocol.model.Alarm;
import com.ido.ble.protocol.model.BasicInfo;
import com.ido.ble.protocol.model.Goal;
import com.ido.ble.protocol.model.HandWearMode;
import com.ido.ble.protocol.model.HeartRateInterval;
import com.ido.ble.protocol.model.HeartRateMeasureMode;
import com.ido.ble.protocol.model.IncomingCallInfo;
import com.ido.ble.protocol.model.LiveData;
import com.ido.ble.protocol.model.LongSit;
import com.ido.ble.protocol.model.NewMessageInfo;
import com.ido.ble.protocol.model.NotDisturbPara;
import com.ido.ble.protocol.model.QuickSportMode;
import com.ido.ble.protocol.model.SupportFunctionInfo;
import com.ido.ble.protocol.model.SystemTime;
import com.ido.ble.protocol.model.Units;
import com.ido.ble.protocol.model.UpHandGesture;
import com.ido.ble.protocol.model.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BLEManager {

    private static final List<ScanCallBack.ICallBack> scanCallBacks = new CopyOnWriteArrayList<>();
    private static final List<ConnectCallBack.ICallBack> connectCallBacks = new CopyOnWriteArrayList<>();
    private static final List<BindCallBack.ICallBack> bindCallBacks = new CopyOnWriteArrayList<>();
    private static final List<UnbindCallBack.ICallBack> unbindCallBacks = new CopyOnWriteArrayList<>();
    private static final List<GetDeviceInfoCallBack.ICallBack> deviceInfoCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SettingCallBack.ICallBack> settingCallBacks = new CopyOnWriteArrayList<>();
    private static final List<PhoneMsgNoticeCallBack.ICallBack> phoneMsgNoticeCallBacks = new CopyOnWriteArrayList<>();
    private static final List<AppControlDeviceCallBack.ICallBack> appControlCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncCallBack.IConfigCallBack> syncConfigCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncCallBack.IHealthCallBack> syncHealthCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncCallBack.IActivityCallBack> syncActivityCallBacks = new CopyOnWriteArrayList<>();

    private static Context context;
    private static BluetoothGatt gatt;
    private static BLEDevice device;
    private static boolean connected;
    private static boolean bound;

    // What the phone has set on the band.
    static SystemTime time;
    static List<Alarm> alarms = new ArrayList<>();
    static Goal goal;
    static LongSit longSit;
    static UserInfo userInfo;
    static UserInfo pendingUserInfo;
    static Units units;
    static HandWearMode handWearMode;
    static HeartRateInterval heartRateInterval;
    static HeartRateMeasureMode heartRateMeasureMode;
    static UpHandGesture upHandGesture;
    static NotDisturbPara notDisturbPara;
    static QuickSportMode quickSportMode;
    static IncomingCallInfo incomingCallInfo;
    static NewMessageInfo newMessageInfo;

    private BLEManager() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ------------------------------------------------------------------ scan and link

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice found = result.getDevice();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            BLEDevice bleDevice = new BLEDevice(found.getAddress(), name != null ? name : found.getName(), result.getRssi());
            for (ScanCallBack.ICallBack callBack : scanCallBacks) {
                callBack.onFindDevice(bleDevice);
            }
        }
    };

    private static BluetoothAdapter getAdapter() {
        BluetoothManager manager = context != null ? context.getSystemService(BluetoothManager.class) : null;
        return manager != null ? manager.getAdapter() : null;
    }

    public static void startScanDevices() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            post(() -> {
                for (ScanCallBack.ICallBack callBack : scanCallBacks) {
                    callBack.onScanFinished();
                }
            });
            return;
        }
        scanner.startScan(scanCallback);
    }

    public static void stopScanDevices() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        post(() -> {
            for (ScanCallBack.ICallBack callBack : scanCallBacks) {
                callBack.onScanFinished();
            }
        });
    }

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            final BLEDevice band = device;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                if (pendingUserInfo != null) {
                    userInfo = pendingUserInfo;
                    pendingUserInfo = null;
                }
                post(() -> {
                    for (ConnectCallBack.ICallBack callBack : connectCallBacks) {
                        callBack.onConnectSuccess(band);
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                final boolean wasConnected = connected;
                connected = false;
                bluetoothGatt.close();
                gatt = null;
                post(() -> {
                    for (ConnectCallBack.ICallBack callBack : connectCallBacks) {
                        if (wasConnected) {
                            callBack.onConnectBreak(band);
                        } else {
                            callBack.onConnectFailed(band);
                        }
                    }
                });
            }
        }
    };

    public static void connect(BLEDevice bleDevice) {
        BluetoothAdapter adapter = getAdapter();
        device = bleDevice;
        if (adapter == null || gatt != null) {
            post(() -> {
                for (ConnectCallBack.ICallBack callBack : connectCallBacks) {
                    callBack.onConnectFailed(bleDevice);
                }
            });
            return;
        }
        gatt = adapter.getRemoteDevice(bleDevice.mDeviceAddress)
                .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        post(() -> {
            for (ConnectCallBack.ICallBack callBack : connectCallBacks) {
                callBack.onConnecting(bleDevice);
            }
        });
    }

    public static void disConnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void reBoot() {
        disConnect();
    }

    // ------------------------------------------------------------------ binding

    public static void bind() {
        post(() -> {
            for (BindCallBack.ICallBack callBack : bindCallBacks) {
                if (connected) {
                    bound = true;
                    callBack.onSuccess();
                } else {
                    callBack.onFailed(BindCallBack.BindFailedError.NOT_CONNECTED);
                }
            }
        });
    }

    public static void unbind() {
        post(() -> {
            for (UnbindCallBack.ICallBack callBack : unbindCallBacks) {
                if (connected) {
                    bound = false;
                    callBack.onSuccess();
                } else {
                    callBack.onFailed();
                }
            }
        });
    }

    public static boolean isBind() {
        return bound;
    }

    // ------------------------------------------------------------------ reads

    public static void getBasicInfo() {
        if (!connected) {
            return;
        }
        BasicInfo info = new BasicInfo();
        info.macAddress = device.mDeviceAddress;
        info.deviceName = device.mDeviceName;
        info.bind = bound;
        post(() -> {
            for (GetDeviceInfoCallBack.ICallBack callBack : deviceInfoCallBacks) {
                callBack.onGetBasicInfo(info);
            }
        });
    }

    /** The functions this SDK takes from the phone: each setting it keeps. */
    public static void getFunctionTables() {
        if (!connected) {
            return;
        }
        SupportFunctionInfo info = new SupportFunctionInfo();
        info.alarm = info.longSit = info.notDisturb = info.heartRate = true;
        info.quickSport = info.upHandGesture = info.callNotice = info.messageNotice = true;
        post(() -> {
            for (GetDeviceInfoCallBack.ICallBack callBack : deviceInfoCallBacks) {
                callBack.onGetFunctionTable(info);
            }
        });
    }

    public static void getMacAddress() {
        if (!connected) {
            return;
        }
        String mac = device.mDeviceAddress;
        post(() -> {
            for (GetDeviceInfoCallBack.ICallBack callBack : deviceInfoCallBacks) {
                callBack.onGetMacAddress(mac);
            }
        });
    }

    /** No activity is recorded here: the live values are empty. */
    public static void getLiveData() {
        if (!connected) {
            return;
        }
        post(() -> {
            for (GetDeviceInfoCallBack.ICallBack callBack : deviceInfoCallBacks) {
                callBack.onGetLiveData(new LiveData());
            }
        });
    }

    /** No activity is recorded here: the count is 0. */
    public static void getActivityCount() {
        if (!connected) {
            return;
        }
        post(() -> {
            for (GetDeviceInfoCallBack.ICallBack callBack : deviceInfoCallBacks) {
                callBack.onGetActivityCount(new ActivityDataCount());
            }
        });
    }

    // ------------------------------------------------------------------ settings

    private static void answerSetting(SettingCallBack.SettingType type) {
        final boolean success = connected;
        post(() -> {
            for (SettingCallBack.ICallBack callBack : settingCallBacks) {
                if (success) {
                    callBack.onSuccess(type);
                } else {
                    callBack.onFailed(type);
                }
            }
        });
    }

    /** Sets the band to the phone's clock. */
    public static void setTime() {
        Calendar calendar = Calendar.getInstance();
        SystemTime systemTime = new SystemTime();
        systemTime.year = calendar.get(Calendar.YEAR);
        systemTime.monuth = calendar.get(Calendar.MONTH) + 1;
        systemTime.day = calendar.get(Calendar.DAY_OF_MONTH);
        systemTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
        systemTime.minute = calendar.get(Calendar.MINUTE);
        systemTime.second = calendar.get(Calendar.SECOND);
        systemTime.week = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        setTime(systemTime);
    }

    public static void setTime(SystemTime systemTime) {
        if (connected) {
            time = systemTime;
        }
        answerSetting(SettingCallBack.SettingType.TIME);
    }

    public static void setAlarm(List<Alarm> alarmList) {
        if (connected) {
            alarms = new ArrayList<>(alarmList);
        }
        answerSetting(SettingCallBack.SettingType.ALARM);
    }

    public static void setGoal(Goal value) {
        if (connected) {
            goal = value;
        }
        answerSetting(SettingCallBack.SettingType.GOAL);
    }

    public static void setLongSit(LongSit value) {
        if (connected) {
            longSit = value;
        }
        answerSetting(SettingCallBack.SettingType.LONG_SIT);
    }

    public static void setUserInfo(UserInfo value) {
        if (connected) {
            userInfo = value;
        }
        answerSetting(SettingCallBack.SettingType.USER_INFO);
    }

    /** Kept until the band is connected next; no answer. */
    public static void setUserInfoPending(UserInfo value) {
        pendingUserInfo = value;
    }

    public static void setUnit(Units value) {
        if (connected) {
            units = value;
        }
        answerSetting(SettingCallBack.SettingType.UNIT);
    }

    public static void setHandWearMode(HandWearMode value) {
        if (connected) {
            handWearMode = value;
        }
        answerSetting(SettingCallBack.SettingType.HAND_MODE);
    }

    public static void setHeartRateInterval(HeartRateInterval value) {
        if (connected) {
            heartRateInterval = value;
        }
        answerSetting(SettingCallBack.SettingType.HEART_RATE_INTERVAL);
    }

    public static void setHeartRateMeasureMode(HeartRateMeasureMode value) {
        if (connected) {
            heartRateMeasureMode = value;
        }
        answerSetting(SettingCallBack.SettingType.HEART_RATE_MEASURE_MODE);
    }

    public static void setUpHandGesture(UpHandGesture value) {
        if (connected) {
            upHandGesture = value;
        }
        answerSetting(SettingCallBack.SettingType.UP_HAND_GESTURE);
    }

    public static void setNotDisturbPara(NotDisturbPara value) {
        if (connected) {
            notDisturbPara = value;
        }
        answerSetting(SettingCallBack.SettingType.NOT_DISTURB);
    }

    public static void setQuickSportMode(QuickSportMode value) {
        if (connected) {
            quickSportMode = value;
        }
        answerSetting(SettingCallBack.SettingType.QUICK_SPORT_MODE);
    }

    // ------------------------------------------------------------------ notices

    public static void setIncomingCallInfo(IncomingCallInfo info) {
        if (!connected) {
            return;
        }
        incomingCallInfo = info;
        post(() -> {
            for (PhoneMsgNoticeCallBack.ICallBack callBack : phoneMsgNoticeCallBacks) {
                callBack.onCalling();
            }
        });
    }

    public static void setStopInComingCall() {
        if (!connected) {
            return;
        }
        incomingCallInfo = null;
        post(() -> {
            for (PhoneMsgNoticeCallBack.ICallBack callBack : phoneMsgNoticeCallBacks) {
                callBack.onStopCall();
            }
        });
    }

    public static void setNewMessageDetailInfo(NewMessageInfo info) {
        if (!connected) {
            return;
        }
        newMessageInfo = info;
        post(() -> {
            for (PhoneMsgNoticeCallBack.ICallBack callBack : phoneMsgNoticeCallBacks) {
                callBack.onNewMessage();
            }
        });
    }

    // ------------------------------------------------------------------ sync: nothing is stored
    // on this side, so a sync of a connected band starts and ends at once.

    public static void startSyncConfigInfo() {
        final boolean success = connected;
        post(() -> {
            for (SyncCallBack.IConfigCallBack callBack : syncConfigCallBacks) {
                if (success) {
                    callBack.onStart();
                    callBack.onSuccess();
                } else {
                    callBack.onFailed();
                }
            }
        });
    }

    public static void stopSyncConfigInfo() {
        post(() -> {
            for (SyncCallBack.IConfigCallBack callBack : syncConfigCallBacks) {
                callBack.onStop();
            }
        });
    }

    public static void startSyncHealthData() {
        final boolean success = connected;
        post(() -> {
            for (SyncCallBack.IHealthCallBack callBack : syncHealthCallBacks) {
                if (success) {
                    callBack.onStart();
                    callBack.onProgress(100);
                    callBack.onSuccess();
                } else {
                    callBack.onFailed();
                }
            }
        });
    }

    public static void stopSyncHealthData() {
        post(() -> {
            for (SyncCallBack.IHealthCallBack callBack : syncHealthCallBacks) {
                callBack.onStop();
            }
        });
    }

    public static void startSyncActivityData() {
        final boolean success = connected;
        post(() -> {
            for (SyncCallBack.IActivityCallBack callBack : syncActivityCallBacks) {
                if (success) {
                    callBack.onStart();
                    callBack.onSuccess();
                } else {
                    callBack.onFailed();
                }
            }
        });
    }

    public static void stopSyncActivityData() {
        post(() -> {
            for (SyncCallBack.IActivityCallBack callBack : syncActivityCallBacks) {
                callBack.onStop();
            }
        });
    }

    // ------------------------------------------------------------------ callbacks

    public static void registerScanCallBack(ScanCallBack.ICallBack callBack) { scanCallBacks.add(callBack); }
    public static void unregisterScanCallBack(ScanCallBack.ICallBack callBack) { scanCallBacks.remove(callBack); }
    public static void registerConnectCallBack(ConnectCallBack.ICallBack callBack) { connectCallBacks.add(callBack); }
    public static void unregisterConnectCallBack(ConnectCallBack.ICallBack callBack) { connectCallBacks.remove(callBack); }
    public static void registerBindCallBack(BindCallBack.ICallBack callBack) { bindCallBacks.add(callBack); }
    public static void unregisterBindCallBack(BindCallBack.ICallBack callBack) { bindCallBacks.remove(callBack); }
    public static void registerUnbindCallBack(UnbindCallBack.ICallBack callBack) { unbindCallBacks.add(callBack); }
    public static void unregisterUnbindCallBack(UnbindCallBack.ICallBack callBack) { unbindCallBacks.remove(callBack); }
    public static void registerGetDeviceInfoCallBack(GetDeviceInfoCallBack.ICallBack callBack) { deviceInfoCallBacks.add(callBack); }
    public static void unregisterGetDeviceInfoCallBack(GetDeviceInfoCallBack.ICallBack callBack) { deviceInfoCallBacks.remove(callBack); }
    public static void registerSettingCallBack(SettingCallBack.ICallBack callBack) { settingCallBacks.add(callBack); }
    public static void unregisterSettingCallBack(SettingCallBack.ICallBack callBack) { settingCallBacks.remove(callBack); }
    public static void registerPhoneMsgNoticeCallBack(PhoneMsgNoticeCallBack.ICallBack callBack) { phoneMsgNoticeCallBacks.add(callBack); }
    public static void unregisterPhoneMsgNoticeCallBack(PhoneMsgNoticeCallBack.ICallBack callBack) { phoneMsgNoticeCallBacks.remove(callBack); }
    public static void registerAppControlDeviceCallBack(AppControlDeviceCallBack.ICallBack callBack) { appControlCallBacks.add(callBack); }
    public static void unregisterAppControlDeviceCallBack(AppControlDeviceCallBack.ICallBack callBack) { appControlCallBacks.remove(callBack); }
    public static void registerSyncConfigCallBack(SyncCallBack.IConfigCallBack callBack) { syncConfigCallBacks.add(callBack); }
    public static void unregisterSyncConfigCallBack(SyncCallBack.IConfigCallBack callBack) { syncConfigCallBacks.remove(callBack); }
    public static void registerSyncHealthCallBack(SyncCallBack.IHealthCallBack callBack) { syncHealthCallBacks.add(callBack); }
    public static void unregisterSyncHealthCallBack(SyncCallBack.IHealthCallBack callBack) { syncHealthCallBacks.remove(callBack); }
    public static void registerSyncActivityCallBack(SyncCallBack.IActivityCallBack callBack) { syncActivityCallBacks.add(callBack); }
    public static void unregisterSyncActivityCallBack(SyncCallBack.IActivityCallBack callBack) { syncActivityCallBacks.remove(callBack); }
}
