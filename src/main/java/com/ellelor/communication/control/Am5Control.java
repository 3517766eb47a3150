package com.ellelor.communication.control;

import android.content.Context;

import com.ido.ble.BLEManager;
import com.ido.ble.protocol.model.HandWearMode;
import com.ido.ble.protocol.model.QuickSportMode;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.InsSet_AM5;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.model.AM5Alarm;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for one AM5 device: each public command is queued through a per-MAC
 * CommandCacheControl, which runs the InsSet_AM5 call and waits for one of the listed actions or a
 * 4500 ms timeout.
 */
public class Am5Control implements DeviceControl {
	private InsCallback insCallback;
	private InsSet_AM5 insSet = null;
	private CommandCacheControl commandCacheControl;
	private Context context;
	private String deviceType;
	private String macAddress;

	/**
	 * Construction method<br>
	 * 构造方法
	 *
	 * @param mClient
	 *            Client<br>
	 *            主体
	 * @param mac
	 *            Device's MAC address<br>
	 *            设备的MAC地址
	 * @param deviceType
	 *            Device type<br>
	 *            设备类型
	 * @param insCallback
	 *            InsCallback<br>
	 *            设备回调
	 */
	public Am5Control(Context mClient, String mac, String deviceType,
			InsCallback insCallback) {
		this.macAddress = mac;
		this.deviceType = deviceType;
		this.insCallback = insCallback;
		this.context = mClient;
		insSet = new InsSet_AM5(mClient, mac, deviceType, insCallback);
		// "action_error" is given as this cache's error action; every command list below also
		// includes it, so any device error ends the pending command.
		commandCacheControl = new CommandCacheControl(mac,deviceType, "action_error");
		// Registering under the MAC replaces any cache a previous controller for the same MAC left
		// in the shared map; the manager looks it up by MAC.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
	}

	/**
	 * Notify invalid state.<br>
	 * 提示设备状态无效
	 */
	private void notifyInvalidState() {
		JSONObject jobj = new JSONObject();
		try {
			// Error code 101 is the single code used for every rejected call in this class, both
			// bad arguments and a missing insSet.
			jobj.put("error",101);
			jobj.put("description", "Invalid state.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reported under "action_error", the error action of this controller's command cache.
		this.insCallback.onNotify(macAddress, deviceType, "action_error",jobj.toString());
	}

	@Override
	public void init() {
	}

	/**
	 * Disconnect the bluetooth with iHealth device.<br>
	 * 断开蓝牙与IHealth设备的连接
	 */
	@Override
	public void disconnect() {
		// Disconnects through the static BLEManager, not through this controller's MAC, so it acts
		// on whatever device that manager holds.
		BLEManager.disConnect();

	}


	/**
	 * Get connect status.<br>
	 * 获取连接状态
	 *
	 * @return boolean true is connected, false is disconnect<br>
	 *         boolean true：已连接 false：未连接
	 */
	public boolean getConnectStatus() {
		// Reads BLEManager's global state; the result does not depend on this instance's MAC.
		return BLEManager.isConnected();
	}

	/**
	 * Destroy handle.<br>
	 * 销毁
	 */
	@Override
	public void destroy() {
		// Unlike most methods here, insSet is used without a null check.
		insSet.onDestory();
	}

	/**
	 * Bind device.<br>
	 * 绑定设备
	 */
	public void bindDevice() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_user_bind","action_error","action_communication_timeout");
			// The first action in each list is the reply that completes the command; the 4500L
			// timeout is in milliseconds, so a silent device frees the queue after 4.5 s.
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// Runs only when the cache dequeues this command, not at the time bindDevice()
					// is called.
					insSet.bindDevice();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Unbind device.<br>
	 * 解绑定设备
	 */
	public void unBindDevice() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_user_unbind","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.unBindDevice();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Judging whether the client was bound with the device.<br>
	 * 判断客户端是否与设备绑定
	 *
	 * @return boolean true is bound, false is not bound<br>
	 *         boolean true：已绑定 false：未绑定
	 */
	public boolean isBind() {
		// Answers directly from insSet without queueing, so it returns the current local state
		// even while commands are pending.
		return insSet.isBind();
	}

	/**
	 * Get basic information.<br>
	 * 获取基本信息
	 */
	public void getBasicInfo() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_basic_info","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getBasicInfo();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get function support information.<br>
	 * 获取功能支持信息
	 */
	public void getFunctionInfo() {
		Log.i("Am5HealthDataParser","getFunctionInfo");
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_function_support","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getFunctionInfo();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get mac address.<br>
	 * 获取Mac地址
	 */
	public void getMacAddress() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_mac_address","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getMacAddress();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get live data
	 */
	public void getLiveData() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_live_data","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getLiveData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Get activity count number of device
	 */
	public void getActivityCount() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_activity_count","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getActivityCount();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set time to device
	 *
	 * @param year Year<br>
	 *             年
	 * @param month Format:1~12<br>
	 *             格式:1~12
	 * @param day Format:1~31<br>
	 *             格式:1~31
	 * @param week Range 1~7<br>
	 *             范围:1~7
	 * @param hour Format:0~23<br>
	 *             格式:0~23
	 * @param minute Format:0~59<br>
	 *             格式:0~59
	 * @param second Format:0~59<br>
	 *               格式:0~59
	 */
	public void setTime(int year, int month, int day,int hour, int minute, int second, int week) {
		// week outside 1..7 is rejected with error 101 before anything is queued; the other fields
		// are passed on unchecked.
		if (week<1 || week>7){
			notifyInvalidState();
		}else {
			if (insSet != null) {
				List<String> actionList = Arrays.asList("action_set_time","action_error","action_communication_timeout");
				commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
					@Override
					public void commandListener() {
						// The captured parameters are effectively final, which lets the anonymous
						// listener use them when it runs later.
						insSet.setTime(year, month, day, hour, minute, second, week);
					}
				});
			} else {
				notifyInvalidState();
			}
		}
	}
	/**
	 * Set current time to device
	 */
	public void setTime() {
		if (insSet != null) {
			// Shares "action_set_time" with the explicit setTime, so both variants complete on the
			// same reply.
			List<String> actionList = Arrays.asList("action_set_time","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setTime();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set alarm
	 * @param alarmList alarm bean list
	 */
	public void setAlarm(List<AM5Alarm> alarmList){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_alarm","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// The list is captured by reference; changes made to it before the command is
					// dequeued reach the device.
					insSet.setAlarm(alarmList);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set the target step number.<br>
	 * 设置目标步数
	 *
	 * @param goal
	 *            Daily step goal<br>
	 *            日步数目标
	 */
	public void setGoal(String goal) {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_goal","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setGoal(goal);
				}
			});
		} else {
			notifyInvalidState();
		}
	}
	/**
	 * Set Sedentary reminder
	 */
	public void setLongSit(int startHour,int startMinute,int endHour,int endMinute,int interval,boolean isOn,boolean[] repeat){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_long_sit","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// repeat is passed as the same array the caller supplied; no length check is
					// done here.
					insSet.setLongSit(startHour, startMinute, endHour, endMinute, interval, isOn, repeat);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set user's basic information.<br>
	 * 设置用户的基本信息
	 *
	 * @param birthYear - birth year<br>
	 *                  出生年
	 * @param birthMonth - Range:1~12<br>
	 *                   范围:1~12
	 * @param birthDay - Range:1~31<br>
	 *                   范围:1~31
	 * @param weight - weight<br>
	 *               体重
	 * @param height - height<br>
	 *               身高
	 * @param sex - sex<br>
	 *            性别
	 */
	public void setUserInfo(int birthYear, int birthMonth, int birthDay,int weight, int height, int sex) {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_user_info","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setUserInfo(birthYear, birthMonth, birthDay, weight, height, sex);
				}
			});
		} else {
			notifyInvalidState();
		}
	}
	/**
	 * Sets the reference unit.<br>
	 * 设置参考关系(单位)
	 *
	 * @param type - Range:0~7<br>
	 *             范围:0~7
	 * @param unit - unit for the given type<br>
	 *             对应类型的单位
	 */
	public void setUnit(int type, int unit) {
		// Only type is range-checked (0..7); unit is sent as given.
		if(type<0 || type>7){
			notifyInvalidState();
		}else {
			if (insSet != null) {
				List<String> actionList = Arrays.asList("action_set_unit","action_error","action_communication_timeout");
				commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
					@Override
					public void commandListener() {
						insSet.setUnit(type, unit);
					}
				});
			} else {
				notifyInvalidState();
			}
		}
	}
	/**
	 *	Device reset.<br>
	 */
	public void reboot(){
		// Sent immediately, bypassing the command cache, so it is not serialized with queued
		// commands and gets no timeout.
		insSet.reboot();
	}

	/**
	 * Set The Hand To Wear Mode
	 * @param mode
	 * {@link com.ido.ble.protocol.model.HandWearMode#HAND_MODE_LEFT}
	 * {@link HandWearMode#HAND_MODE_RIGHT}
	 */
	public void setHandWearMode(int mode){
		// Any value other than the two HandWearMode constants fails with error 101 and queues
		// nothing.
		if(mode!=HandWearMode.HAND_MODE_LEFT && mode!=HandWearMode.HAND_MODE_RIGHT){
			notifyInvalidState();
			return;
		}
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_hand_wear_mode","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setHandWearMode(mode);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * No argument checks are made here; values go to the device as given.
	 */
	public void setHeartRateInterval(int burn, int aerobic, int limit, int userMaxHR){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_heart_rate_interval","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setHeartRateInterval(burn, aerobic, limit, userMaxHR);
				}
			});
		} else {
			notifyInvalidState();
		}
	}


	public void setHeartRateMeasureMode(int hasTimeRange, int measureMode, int startHour, int startMin, int endHour, int endMin){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_heart_rate_measure_mode","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					// Delegates to setHeartRateMode; the method name differs from this public one.
					insSet.setHeartRateMode(hasTimeRange,measureMode,startHour,startMin,endHour,endMin);
				}
			});
		} else {
			notifyInvalidState();
		}
	}
	public void setNotDisturb(boolean isOpen,int startHour,int startMin,int endHour,int endMin){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_not_disturb","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {

				@Override
				public void commandListener() {
					// Delegates to setNotDisturbPara with the same argument order.
					insSet.setNotDisturbPara(isOpen,startHour,startMin,endHour,endMin);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * start sport mode or stop sport mode
	 * @param quickSportMode mode {@link com.ido.ble.protocol.model.QuickSportMode}
	 */
	public void setSportMode(QuickSportMode quickSportMode){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_set_sport_mode","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {

				@Override
				public void commandListener() {
					insSet.setQuickSportMode(quickSportMode);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set incoming call information
	 * @param name calling name
	 * @param phoneNumber phone number
	 */
	public void setIncomingCallInfo(String name, String phoneNumber){
		if (insSet != null) {
			// The action name keeps the spelling "comming" and must match it exactly to be
			// completed.
			List<String> actionList = Arrays.asList("action_notice_comming_call","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {

				@Override
				public void commandListener() {
					insSet.setIncomingCallInfo(name,phoneNumber);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Hang up the phone
	 */
	public void setStopInComingCall(){
		if (insSet != null) {
			// Completed by its own "_stop" action, separate from the incoming-call command.
			List<String> actionList = Arrays.asList("action_notice_comming_call_stop","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.setStopInComingCall();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Send message reminder to the device
	 * @param type Message type<br>
	 *             消息类型
	 * @param name  name<br>
	 *              姓名
	 * @param phone phone number<br>
	 *              电话号码
	 * @param msg  message content<br>
	 *             消息内容
	 */
	public void setNewMessageDetailInfo(int type, String name, String phone, String msg){
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_notice_new_message","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {

				@Override
				public void commandListener() {
					// type is not validated here.
					insSet.setNewMessageDetailInfo(type,name,phone,msg);
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Set user information to device
	 * @param year Year<br>
	 *             年
	 * @param mouth Format:1~12<br>
	 *             格式:1~12
	 * @param day Format:1~31<br>
	 *             格式:1~31
	 * @param weight weight<br>
	 *               体重
	 * @param height height<br>
	 *               身高
	 * @param gender gender<br>
	 *               性别
	 */
	public void setUserInfoPending(int year, int mouth, int day, int weight, int height, int gender) {
		// Called directly without queueing or a null check, unlike setUserInfo, which goes through
		// the cache.
		insSet.setUserInfoPending(year, mouth, day, weight, height, gender);
	}

	/**
	 * Sync configuration data.<br>
	 * 同步配置项
	 */
	public void syncConfigData() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_sync_config","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.syncConfigData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Stop syncing configuration data.<br>
	 * 停止同步配置数据
	 */
	public void stopSyncConfigData() {
		if (insSet != null) {
			// Waits on the same "action_sync_config" action as syncConfigData, so a stop and a
			// running sync complete on the same reply.
			List<String> actionList = Arrays.asList("action_sync_config","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.stopSyncConfigData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Synchronize basic health data.<br>
	 * 同步基本健康数据
	 */
	public void syncHealthData() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_sync_health_data","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.syncHealthData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Stop to sync basic health data.<br>
	 * 停止同步基本健康数据
	 */
	public void stopSyncHealthData() {
		if (insSet != null) {
			// Uses the same completion action as syncHealthData.
			List<String> actionList = Arrays.asList("action_sync_health_data","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.stopSyncHealthData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Sync activity data.<br>
	 * 同步活动数据
	 */
	public void syncActivityData() {
		if (insSet != null) {
			List<String> actionList = Arrays.asList("action_sync_activity","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.syncActivityData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}

	/**
	 * Stop syncing activity data.<br>
	 * 停止同步活动数据
	 */
	public void stopSyncActivityData() {
		if (insSet != null) {
			// Uses the same completion action as syncActivityData.
			List<String> actionList = Arrays.asList("action_sync_activity","action_error","action_communication_timeout");
			commandCacheControl.commandExecuteInsSet(actionList, 4500L, new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.stopSyncActivityData();
				}
			});
		} else {
			notifyInvalidState();
		}
	}





}
