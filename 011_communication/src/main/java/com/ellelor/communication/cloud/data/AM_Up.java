/*
 * Uploads locally stored wearable data for one account to a cloud service, then deletes the rows
 * the server accepted. The constructor reads the account email, access token and host from shared
 * preferences once. Start_timer then runs a background pass after one second and every 30 seconds
 * after that. Each pass covers seven tables in a fixed order, and each table goes through the same
 * cycle: a load method reads up to 51 rows into data objects, one batch call goes through
 * AM_CommCloud, and on a success code each uploaded row is deleted by its per-row ID. Rows that
 * fail stay in place and are picked up again on a later pass.
 */
package com.ellelor.communication.cloud.data;

import android.content.Context;
import android.database.Cursor;

import com.ellelor.communication.cloud.UserCheckSDK;
import com.ellelor.communication.cloud.config.CloudConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uploads AM activity, sleep, workout and swim data
 *
 */
public class AM_Up {
	/**
	 * Read inside the timer task, on the Timer thread, for the network check; set once in the
	 * constructor.
	 */
	public Context context;
	/**
	 * These credential fields are copied from the "jiuan.sdk.author" preferences only at
	 * construction, so a new login saved later is not seen by an existing instance. An empty
	 * stored value stays empty, and email is both the filter in every load query and part of every
	 * delete clause.
	 */
	private String email;
	private String accessToken;
	private String refreshToken;
	private String host;

	/**
	 * Shared by all load and delete calls; every call happens on the single Timer thread, so the
	 * calls never overlap within one instance.
	 */
	private DataBaseTools database;
	/**
	 * Scratch cursor that each load method reassigns and closes before returning; it holds no
	 * state between methods.
	 */
	private Cursor cursor;
	/**
	 * Sends each batch; its result is the only signal used to decide whether local rows may be
	 * deleted.
	 */
	private AM_CommCloud commCloud;

	/**
	 * One Timer per instance, final, so once Stop_timer cancels it this instance cannot schedule
	 * again.
	 */
	public final Timer timer = new Timer();
	/**
	 * Replaced by a new anonymous task on each Start_timer call.
	 */
	public TimerTask task;

	/**
	 * Reads the stored account values from preferences before storing the context and building the
	 * helpers, so the fields are ready before any timer runs.
	 */
	public AM_Up(Context context) {
		email = context.getSharedPreferences("jiuan.sdk.author", 0).getString(
				"email", "");
		accessToken = context
				.getSharedPreferences("jiuan.sdk.author", 0).getString(
						"accessToken", "");
		refreshToken = context
				.getSharedPreferences("jiuan.sdk.author", 0).getString(
						"refreshToken", "");
		host = context
				.getSharedPreferences("jiuan.sdk.author", 0).getString(
						"Host", "");
		// An empty stored "Host" means none was saved, so the configured default host is used
		// instead.
		if ("".equals(host)) {
			host = CloudConfig.DEFAULT_HOST;
		}
		this.context = context;
		this.database = new DataBaseTools(context);
		this.commCloud = new AM_CommCloud(context);
	}

	/**
	 * Builds the periodic upload task and schedules it, with a first run after 1000 ms and later
	 * runs 30000 ms apart.
	 */
	public void Start_timer() {
		task = (TimerTask) new TimerTask() {
			@Override
			public void run() {
				// Without a network the whole pass is skipped and nothing is read or deleted; the
				// next tick tries again.
				if (UserCheckSDK.isNetworkAvailable(context)) {
					// Null means the table has no rows for this email, so the upload and delete
					// steps below are skipped.
					ArrayList<Data_AM_Activity> activities = loadActivities();
					if (activities != null) {
						if (activities != null && activities.size() > 0) {
							boolean flag = false;
							try {
								// Success is taken to be a result message equal to the string
								// "100". Any other message, or an exception from the call, leaves
								// flag false, so the rows stay for the next pass.
								if ("100".equals(commCloud.am_activity_upload(
										email, accessToken, activities, host)
										.getResultMessage()))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Only rows in this batch are deleted, matched on the email plus each
							// row's PhoneDataID. For example, if the table holds 80 rows, 51 are
							// uploaded and removed, and the remaining 29 go up on the next tick.
							if (flag) {
								int i =0;
								for (Data_AM_Activity activity : activities) {

									// The where clause is built by string concatenation, so the
									// email and ID values are placed directly between quotes.
									database.deleteData(
											"TB_AM_Activity",
											"iHealthID = '" + email + "'"
													+ " and "
													+ "PhoneDataID"
													+ " = '"
													+ activity.getPhoneDataID()
													+ "'");
								}
							}
						}
					}

					// The daily activity reports use the same load, upload, check and delete cycle
					// as the activities, and failures in the previous block do not stop this one.
					ArrayList<Data_AM_ActivityDayReport> activityReports = loadActivityReports();
					if (activityReports != null) {
						if (activityReports != null
								&& activityReports.size() > 0) {
							boolean flag = false;
							try {
								// Same success rule as above: only the message "100" counts.
								if ("100".equals(commCloud.am_report_upload(
										email, accessToken, activityReports,
										host).getResultMessage()))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (flag) {
								int i =0;
								for (Data_AM_ActivityDayReport activityReport : activityReports) {

									// Deletes from the report table using the IDs read in
									// loadActivityReports, so only rows that were actually sent
									// are removed.
									database.deleteData(
											"TB_AM_ActivityReport",
											"iHealthID = '" + email + "'"
													+ " and "
													+ "PhoneDataID"
													+ " = '"
													+ activityReport
															.getPhoneDataID()
													+ "'");
								}
							}
						}
					}

					// The sleep records come next; each block is independent, so a server failure
					// here still lets the later tables upload.
					ArrayList<Data_AM_Sleep> sleeps = loadSleeps();
					if (sleeps != null) {
						if (sleeps != null && sleeps.size() > 0) {
							boolean flag = false;
							try {
								if ("100".equals(commCloud.am_sleep_upload(
										email, accessToken, sleeps, host)
										.getResultMessage()))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (flag) {
								int i = 0;
								for (Data_AM_Sleep sleep: sleeps) {

									// Each uploaded sleep row is removed by email and PhoneDataID
									// once the batch is accepted.
									database.deleteData(
											"TB_AM_Sleep",
											"iHealthID = '" + email + "'"
													+ " and "
													+ "PhoneDataID"
													+ " = '"
													+ sleep
															.getPhoneDataID()
													+ "'");
								}
							}
						}
					}

					// Sleep section reports are uploaded through am_section_upload and deleted
					// from TB_AM_SleepReport.
					ArrayList<Data_AM_SleepSectionReport> sleepReports = loadSleepReports();
					if (sleepReports != null) {
						if (sleepReports != null && sleepReports.size() > 0) {
							boolean flag = false;
							try {
								if ("100".equals(commCloud.am_section_upload(
										email, accessToken, sleepReports, host)
										.getResultMessage()))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (flag) {
								int i = 0;
								for (Data_AM_SleepSectionReport sleepReport : sleepReports) {

									// Uses the same key pair as the other AM tables: the email
									// plus the row's PhoneDataID.
									database.deleteData(
											"TB_AM_SleepReport",
											"iHealthID = '" + email + "'"
													+ " and "
													+ "PhoneDataID"
													+ " = '"
													+ sleepReport
															.getPhoneDataID()
													+ "'");
								}
							}
						}
					}
					// The workout table uses prefixed column names, so both the load filter and
					// the delete clause use workout_iHealthCloud and workout_PhoneDataID.
					ArrayList<Data_TB_Workout> WorkOut = null;
					WorkOut = loadWorkouts();
					if (WorkOut != null) {
						if (WorkOut != null && WorkOut.size() > 0) {
							boolean flag = false;
							try {
								// The result is checked the same way, by the message string equal
								// to "100".
								if ("100".equals(commCloud.am_workout_upload(
										email, accessToken, WorkOut, host)
										.getResultMessage()))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (flag) {
								int i = 0;
								for (Data_TB_Workout wokoutone:WorkOut) {
									// Rows are matched on the workout_ prefixed account and
									// phone-ID columns, with values taken from the loaded objects.
									database.deleteData(
											"TB_WorkOut",
											"workout_iHealthCloud = '" + email + "'"
													+ " and "
													+ "workout_PhoneDataID"
													+ " = '"
													+ wokoutone
															.getWorkout_PhoneDataID()
													+ "'");
								}
							}
						}
					}
					// The swim upload returns a numeric code rather than a result object, so it is
					// compared with the int 100.
					ArrayList<Data_TB_Swim> Swim = null;
					Swim=loadSwims();
					if (Swim != null) {
						if (Swim != null && Swim.size() > 0) {
							boolean flag = false;
							try {
								// An exception here is printed and leaves flag false, so no swim
								// rows are deleted.
								if (100 == commCloud.swimActivity_upload(
										email,accessToken,Swim,host))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (flag) {
								int i = 0;
								for (Data_TB_Swim swimone:Swim) {
									// Each swim row is deleted by swim_iHealthCloud and
									// swim_PhoneDataID once the server accepts the batch.
									database.deleteData(
											"TB_Swim",
											"swim_iHealthCloud = '" + email + "'"
													+ " and "
													+ "swim_PhoneDataID"
													+ " = '"
													+ swimone
															.getSwim_PhoneDataID()
													+ "'");
								}

							}
						}
					}
					// Swim sections are the last block of each pass and also use an int result
					// code.
					ArrayList<Data_TB_SwimSection> SwimReport= null;
					SwimReport=loadSwimSections();
					if (SwimReport != null) {
						if (SwimReport != null && SwimReport.size() > 0) {
							boolean flag = false;
							try {
								// Success means the returned code equals 100.
								if (100==commCloud.swimReport_upload(
										email,accessToken,SwimReport,host))
									flag = true;
								else
									flag = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (flag) {
								int i = 0;
								for (Data_TB_SwimSection swimReportone:SwimReport) {
									// Unlike the other tables, swim sections are matched on
									// swimSection_DataID, which is the ID that loadSwimSections
									// reads into each object.
									database.deleteData(
											"TB_SwimSection",
											"swimSection_iHealthCloud = '" + email + "'"
													+ " and "
													+ "swimSection_DataID"
													+ " = '"
													+ swimReportone
															.getSwimSection_DataID()
													+ "'");
								}

							}
						}
					}
				}

			}
		};
		// Timer.schedule throws IllegalStateException if the timer was cancelled or the task was
		// already scheduled. Both exceptions are only printed, so a failed schedule leaves no task
		// running and raises no error to the caller.
		try {
			// This is a fixed-delay schedule: each run starts 30 s after the previous run began,
			// and runs wait if one pass takes longer.
			timer.schedule((TimerTask) task, 1000L, 30000L);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the Timer and with it every task scheduled on it. A pass already in progress
	 * finishes, but no further passes start, and a later Start_timer on this instance hits the
	 * IllegalStateException handled above.
	 */
	public void Stop_timer() {
		timer.cancel();
	}


	/**
	 * Reads rows from TB_AM_Activity whose account column equals the stored email and turns each
	 * one into a Data_AM_Activity. It returns null when there are no rows, so callers test for
	 * null rather than for an empty list.
	 */
	private ArrayList<Data_AM_Activity> loadActivities() {

		// Passing null for the columns argument leaves the column choice to selectData; every
		// field is then looked up by name with getColumnIndex.
		cursor = database.selectData("TB_AM_Activity", null, "iHealthID='"
				+ email + "'");

		// The cursor is positioned on the first row before reading. For an empty result,
		// moveToFirst just returns false and the count check below takes the null branch.
		cursor.moveToFirst();
		// The batch cap is checked after each add and moveToNext, so the loop stops once the size
		// passes 50. With 51 or more matching rows, exactly 51 are returned; with 30 rows, the
		// loop ends at the count and all 30 are returned.
		if (cursor.getCount() > 0) {
			ArrayList<Data_AM_Activity> activities = new ArrayList<Data_AM_Activity>();
			for (int i = 0; i < cursor.getCount(); i++) {
				Data_AM_Activity activity = new Data_AM_Activity();
				activity.setChangeType(cursor.getInt(cursor
						.getColumnIndex("ChangeType")));// 状态值
				activity.setLastChangeTime(cursor.getLong(cursor
						.getColumnIndex("LastChangeTime")));// 最后改变时间

				activity.setPhoneDataID(cursor.getString(cursor
						.getColumnIndex("PhoneDataID"))); // 在手机上唯一标识ID

				activity.setPhoneCreateTime(cursor.getLong(cursor
						.getColumnIndex("PhoneCreateTime"))); // 手机创建时间

				activity.setLat(cursor.getFloat(cursor
						.getColumnIndex("Lat"))); // 纬度

				activity.setLon(cursor.getFloat(cursor
						.getColumnIndex("Lon"))); // 经度

				activity.setTimeZone(cursor.getFloat(cursor
						.getColumnIndex("TimeZone"))); // 时区

				activity.setCalorie(cursor.getFloat(cursor
						.getColumnIndex("Calorie")));// 运动消耗卡路里

				activity.setStepLength(cursor.getInt(cursor
						.getColumnIndex("StepLength")));// 步幅
				activity.setSteps(cursor.getInt(cursor
						.getColumnIndex("Steps"))); // 行进步数
				activity.setSumCalorie(cursor.getInt(cursor
						.getColumnIndex("SumCalorie")));// 全部消耗的卡路里
				activity.setSumSteps(cursor.getInt(cursor
						.getColumnIndex("SumSteps"))); // 全部行进的步数
				activity.setMeasureTime(cursor.getLong(cursor
						.getColumnIndex("MeasureTime")));// 本次数据采集时间
				activity.setMechineType(cursor.getString(cursor
						.getColumnIndex("MechineType")));// 设备型号
				activity.setMechineDeviceID(cursor.getString(cursor
						.getColumnIndex("MechineDeviceID")));// 设备ID
				activity.setiHealthID(cursor.getString(cursor
						.getColumnIndex("iHealthID"))); // 用户帐号

				activities.add(activity);
				cursor.moveToNext();
				// 超过50条即停止读取
				if (activities.size() > 50) {
					break;
				}
			}
			// The cursor is closed on both branches before returning, so the shared field never
			// holds an open cursor between methods.
			cursor.close();
			return activities;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Works like loadActivities on TB_AM_ActivityReport, with the same 51-row cap and the same
	 * null result for no rows. It also reads the plan targets, city, weather and comment columns.
	 */
	private ArrayList<Data_AM_ActivityDayReport> loadActivityReports() {

		cursor = database.selectData("TB_AM_ActivityReport", null,
				"iHealthID='" + email + "'");

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			ArrayList<Data_AM_ActivityDayReport> activityDayReports = new ArrayList<Data_AM_ActivityDayReport>();
			for (int i = 0; i < cursor.getCount(); i++) {
				Data_AM_ActivityDayReport activityDayReport = new Data_AM_ActivityDayReport();
				activityDayReport.setChangeType(cursor.getInt(cursor
						.getColumnIndex("ChangeType")));// 状态值
				activityDayReport.setLastChangeTime(cursor.getLong(cursor
						.getColumnIndex("LastChangeTime")));// 最后改变时间

				activityDayReport.setPhoneDataID(cursor.getString(cursor
						.getColumnIndex("PhoneDataID"))); // 在手机上唯一标识ID

				activityDayReport.setPhoneCreateTime(cursor.getLong(cursor
						.getColumnIndex("PhoneCreateTime"))); // 手机创建时间

				activityDayReport.setLat(cursor.getFloat(cursor
						.getColumnIndex("Lat"))); // 纬度

				activityDayReport.setLon(cursor.getFloat(cursor
						.getColumnIndex("Lon"))); // 经度

				activityDayReport.setTimeZone(cursor.getFloat(cursor
						.getColumnIndex("TimeZone"))); // 时区

				activityDayReport.setCalorie(cursor.getFloat(cursor
						.getColumnIndex("Calorie")));// 运动消耗卡路里

				activityDayReport.setStepLength(cursor.getInt(cursor
						.getColumnIndex("StepLength")));// 步幅
				activityDayReport.setSteps(cursor.getInt(cursor
						.getColumnIndex("Steps"))); // 行进步数

				activityDayReport.setPlanSteps(cursor.getInt(cursor
						.getColumnIndex("PlanSteps")));// 步行目标步数
				activityDayReport.setPlanCalorie(cursor.getFloat(cursor
						.getColumnIndex("PlanCalorie")));// 目标卡路里消耗

				activityDayReport.setCity(cursor.getString(cursor
						.getColumnIndex("City")));// 城市
				activityDayReport.setWeather(cursor.getString(cursor
						.getColumnIndex("Weather")));// 天气
				activityDayReport.setComment(cursor.getString(cursor
						.getColumnIndex("Comment")));// 评论

				activityDayReport.setMeasureTime(cursor.getLong(cursor
						.getColumnIndex("MeasureTime")));// 本次数据采集时间
				activityDayReport.setMechineType(cursor.getString(cursor
						.getColumnIndex("MechineType")));// 设备型号
				activityDayReport.setMechineDeviceID(cursor.getString(cursor
						.getColumnIndex("MechineDeviceID")));// 设备ID
				activityDayReport.setiHealthID(cursor.getString(cursor
						.getColumnIndex("iHealthID"))); // 用户帐号

				activityDayReports.add(activityDayReport);
				cursor.moveToNext();
				// 超过50条即停止读取
				if (activityDayReports.size() > 50) {
					break;
				}
			}
			cursor.close();
			return activityDayReports;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Loads up to 51 rows from TB_AM_Sleep for the stored email, including the sleep level and the
	 * section ID each sample belongs to. It returns null when the query finds nothing.
	 */
	private ArrayList<Data_AM_Sleep> loadSleeps() {

		cursor = database
				.selectData("TB_AM_Sleep", null, "iHealthID='" + email + "'");

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			ArrayList<Data_AM_Sleep> sleeps = new ArrayList<Data_AM_Sleep>();
			for (int i = 0; i < cursor.getCount(); i++) {
				Data_AM_Sleep sleep = new Data_AM_Sleep();
				sleep.setChangeType(cursor.getInt(cursor
						.getColumnIndex("ChangeType")));// 状态值
				sleep.setLastChangeTime(cursor.getLong(cursor
						.getColumnIndex("LastChangeTime")));// 最后改变时间

				sleep.setPhoneDataID(cursor.getString(cursor
						.getColumnIndex("PhoneDataID"))); // 在手机上唯一标识ID

				sleep.setPhoneCreateTime(cursor.getLong(cursor
						.getColumnIndex("PhoneCreateTime"))); // 手机创建时间

				sleep.setLat(cursor.getFloat(cursor.getColumnIndex("Lat"))); // 纬度

				sleep.setLon(cursor.getFloat(cursor.getColumnIndex("Lon"))); // 经度

				sleep.setTimeZone(cursor.getFloat(cursor
						.getColumnIndex("TimeZone"))); // 时区

				sleep.setSleepLevel(cursor.getInt(cursor
						.getColumnIndex("SleepLevel")));// 睡眠级别
				sleep.setTimeSectionId(cursor.getString(cursor
						.getColumnIndex("TimeSectionId")));// 所属的睡眠周期ID

				sleep.setMeasureTime(cursor.getLong(cursor
						.getColumnIndex("MeasureTime")));// 本次数据采集时间
				sleep.setMechineType(cursor.getString(cursor
						.getColumnIndex("MechineType")));// 设备型号
				sleep.setMechineDeviceID(cursor.getString(cursor
						.getColumnIndex("MechineDeviceID")));// 设备ID
				sleep.setiHealthID(cursor.getString(cursor
						.getColumnIndex("iHealthID"))); // 用户帐号

				sleeps.add(sleep);
				cursor.moveToNext();
				// 超过50条即停止读取
				if (sleeps.size() > 50) {
					break;
				}
			}
			cursor.close();
			return sleeps;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Loads up to 51 rows from TB_AM_SleepReport into Data_AM_SleepSectionReport objects. These
	 * carry durations, wake counts, start and end times and note fields, and the method returns
	 * null when there are no rows.
	 */
	private ArrayList<Data_AM_SleepSectionReport> loadSleepReports() {

		cursor = database.selectData("TB_AM_SleepReport", null, "iHealthID='"
				+ email + "'");

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			ArrayList<Data_AM_SleepSectionReport> sleepSectionReports = new ArrayList<Data_AM_SleepSectionReport>();
			for (int i = 0; i < cursor.getCount(); i++) {
				Data_AM_SleepSectionReport sleepSectionReport = new Data_AM_SleepSectionReport();
				sleepSectionReport.setChangeType(cursor.getInt(cursor
						.getColumnIndex("ChangeType")));// 状态值
				sleepSectionReport.setLastChangeTime(cursor.getLong(cursor
						.getColumnIndex("LastChangeTime")));// 最后改变时间

				sleepSectionReport.setPhoneDataID(cursor.getString(cursor
						.getColumnIndex("PhoneDataID"))); // 在手机上唯一标识ID

				sleepSectionReport.setPhoneCreateTime(cursor.getLong(cursor
						.getColumnIndex("PhoneCreateTime"))); // 手机创建时间

				sleepSectionReport.setLat(cursor.getFloat(cursor
						.getColumnIndex("Lat"))); // 纬度

				sleepSectionReport.setLon(cursor.getFloat(cursor
						.getColumnIndex("Lon"))); // 经度

				sleepSectionReport.setTimeZone(cursor.getFloat(cursor
						.getColumnIndex("TimeZone"))); // 时区

				sleepSectionReport.setAwake(cursor.getInt(cursor
						.getColumnIndex("Awake")));// 清醒时间
				sleepSectionReport.setDeepSleep(cursor.getInt(cursor
						.getColumnIndex("DeepSleep")));// 深度睡眠时间
				sleepSectionReport.setFallSleep(cursor.getInt(cursor
						.getColumnIndex("FallSleep")));// 浅睡时间

				sleepSectionReport.setSleep(cursor.getInt(cursor
						.getColumnIndex("Sleep"))); // 睡眠总时间
				sleepSectionReport.setAwakenTimes(cursor.getInt(cursor
						.getColumnIndex("AwakenTimes")));// 醒来次数

				sleepSectionReport.setSleepStartTime(cursor.getLong(cursor
						.getColumnIndex("SleepStartTime")));// 睡眠开始时间
				sleepSectionReport.setSleepEndTime(cursor.getLong(cursor
						.getColumnIndex("SleepEndTime")));// 睡眠结束时间
				sleepSectionReport.setTimeSectionId(cursor.getString(cursor
						.getColumnIndex("TimeSectionId")));// 所属的睡眠周期ID

				sleepSectionReport.setCity(cursor.getString(cursor
						.getColumnIndex("City")));// 城市
				sleepSectionReport.setWeather(cursor.getString(cursor
						.getColumnIndex("Weather")));// 天气
				sleepSectionReport.setComment(cursor.getString(cursor
						.getColumnIndex("Comment")));// 评论

				sleepSectionReport.setNap(cursor.getInt(cursor
						.getColumnIndex("Nap")));// 午睡

				sleepSectionReport.setMood(cursor.getInt(cursor
						.getColumnIndex("Mood")));// 心情

				sleepSectionReport.setActivity(cursor.getInt(cursor
						.getColumnIndex("Activity")));// 活动

				sleepSectionReport.setMeasureTime(cursor.getLong(cursor
						.getColumnIndex("MeasureTime")));// 本次数据采集时间
				sleepSectionReport.setMechineType(cursor.getString(cursor
						.getColumnIndex("MechineType")));// 设备型号
				sleepSectionReport.setMechineDeviceID(cursor.getString(cursor
						.getColumnIndex("MechineDeviceID")));// 设备ID
				sleepSectionReport.setiHealthID(cursor.getString(cursor
						.getColumnIndex("iHealthID"))); // 用户帐号

				sleepSectionReports.add(sleepSectionReport);
				cursor.moveToNext();
				// 超过50条即停止读取
				if (sleepSectionReports.size() > 50) {
					break;
				}
			}
			cursor.close();
			return sleepSectionReports;
		} else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Loads up to 51 workout rows using the workout_ prefixed columns, under the same cap and
	 * null-on-empty rule as the other loaders.
	 */
	private ArrayList<Data_TB_Workout> loadWorkouts() {
		cursor = database.selectData("TB_WorkOut",null,"workout_iHealthCloud='"
				+email+"'");
		cursor.moveToFirst();
		if(cursor.getCount()>0){
			ArrayList<Data_TB_Workout> listworkout=new ArrayList< Data_TB_Workout>();
			for(int i=0;i<cursor.getCount();i++){
				Data_TB_Workout workout=new Data_TB_Workout();
				// The account is set from the stored email rather than read from the row; the
				// query filter guarantees they are equal.
				workout.setWorkout_iHealthCloud(email);
				workout.setWorkout_ChangeType(cursor.getInt(cursor.getColumnIndex("workout_ChangeType")));
				workout.setWorkout_LastChangeTime(cursor.getLong(cursor.getColumnIndex("workout_LastChangeTime")));
				workout.setWorkout_PhoneCreateTime(cursor.getLong(cursor.getColumnIndex("workout_PhoneCreateTime")));
				workout.setWorkout_PhoneDataID(cursor.getString(cursor.getColumnIndex("workout_PhoneDataID")));
				// The latitude and longitude are read as doubles here, while the AM tables above
				// read them as floats.
				workout.setWorkout_Lat(cursor.getDouble(cursor.getColumnIndex("workout_Lat")));
				workout.setWorkout_Lon(cursor.getDouble(cursor.getColumnIndex("workout_Lon")));
				workout.setWorkout_TimeZone(cursor.getFloat(cursor.getColumnIndex("workout_TimeZone")));
				workout.setWorkout_SpendMinutes(cursor.getInt(cursor.getColumnIndex("workout_SpendMinutes")));
				workout.setWorkout_Steps(cursor.getInt(cursor.getColumnIndex("workout_Steps")));
				workout.setWorkout_Distance(cursor.getInt(cursor.getColumnIndex("workout_Distance")));
				workout.setWorkout_Calories(cursor.getFloat(cursor.getColumnIndex("workout_Calories")));
				workout.setWorkout_City(cursor.getString(cursor.getColumnIndex("workout_City")));
				workout.setWorkout_Temperature(cursor.getString(cursor.getColumnIndex("workout_Temperature")));
				workout.setWorkout_Humidity(cursor.getString(cursor.getColumnIndex("workout_Humidity")));
				workout.setWorkout_Atmosphere(cursor.getString(cursor.getColumnIndex("workout_Atmosphere")));
				workout.setWorkout_WeatherCode(cursor.getString(cursor.getColumnIndex("workout_WeatherCode")));
				workout.setWorkout_CommentNote(cursor.getString(cursor.getColumnIndex("workout_CommentNote")));
				workout.setWorkout_CommentTS(cursor.getLong(cursor.getColumnIndex("workout_CommentTS")));
				workout.setWorkout_CommentPic(cursor.getString(cursor.getColumnIndex("workout_CommentPic")));
				workout.setWorkout_MechineType(cursor.getString(cursor.getColumnIndex("workout_MechineType")));
				workout.setWorkout_MechineDeviceID(cursor.getString(cursor.getColumnIndex("workout_MechineDeviceID")));
				listworkout.add(workout);
				cursor.moveToNext();
				if (listworkout.size()>50){
					break;
				}
			}
			cursor.close();
			return listworkout;
		}else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Loads up to 51 swim rows for the stored email and returns null when there are none. The
	 * loaded swim_PhoneDataID is what the upload pass later deletes by.
	 */
	private ArrayList<Data_TB_Swim> loadSwims() {
		cursor = database.selectData("TB_Swim",null,"swim_iHealthCloud='"
				+email+"'");
		cursor.moveToFirst();
		if(cursor.getCount()>0){
			ArrayList<Data_TB_Swim>listswim= new ArrayList<Data_TB_Swim>();
			for (int i=0;i<cursor.getCount();i++){
				Data_TB_Swim swim=new Data_TB_Swim();
				// As with workouts, the account comes from the email field, matching the query
				// filter.
				swim.setSwim_iHealthCloud(email);
				swim.setSwim_ChangeType(cursor.getInt(cursor.getColumnIndex("swim_ChangeType")));
				swim.setSwim_LastChangeTime(cursor.getLong(cursor.getColumnIndex("swim_LastChangeTime")));
				swim.setSwim_PhoneCreateTime(cursor.getLong(cursor.getColumnIndex("swim_PhoneCreateTime")));
				swim.setSwim_PhoneDataID(cursor.getString(cursor.getColumnIndex("swim_PhoneDataID")));
				swim.setSwim_Lat(cursor.getDouble(cursor.getColumnIndex("swim_Lat")));
				swim.setSwim_Lon(cursor.getDouble(cursor.getColumnIndex("swim_Lon")));
				swim.setSwim_TimeZone(cursor.getFloat(cursor.getColumnIndex("swim_TimeZone")));
				swim.setSwim_SpendMinutes(cursor.getInt(cursor.getColumnIndex("swim_SpendMinutes")));
				swim.setSwim_PullTimes(cursor.getInt(cursor.getColumnIndex("swim_PullTimes")));
				// Column names and setter names differ in a few places here, so the quoted column
				// strings must follow the table schema, not the setter names.
				swim.setSwim_Storke(cursor.getInt(cursor.getColumnIndex("swim_Stroke")));
				swim.setSwim_Cycles(cursor.getInt(cursor.getColumnIndex("swim_Cycles")));
				swim.setSwim_Distance(cursor.getInt(cursor.getColumnIndex("swim_Distance")));
				swim.setSwim_Calories(cursor.getFloat(cursor.getColumnIndex("swim_Calories")));
				swim.setSwim_City(cursor.getString(cursor.getColumnIndex("swim_City")));
				swim.setSwim_Temperature(cursor.getString(cursor.getColumnIndex("swim_Temperature")));
				swim.setSwim_WeatherCode(cursor.getString(cursor.getColumnIndex("swim_WeatherCode")));
				swim.setSwim_Humidity(cursor.getString(cursor.getColumnIndex("swim_Humidity")));
				swim.setSwim_Atmosphere(cursor.getString(cursor.getColumnIndex("swim_Atmosphere")));
				swim.setSwim_CommentPic(cursor.getString(cursor.getColumnIndex("swim_CommentPic")));
				swim.setSwim_CommentTS(cursor.getLong(cursor.getColumnIndex("swim_CommentTS")));
				swim.setSwim_endtime(cursor.getLong(cursor.getColumnIndex("swim_Endtime")));
				swim.setSwim_MechineType(cursor.getString(cursor.getColumnIndex("swim_MechineType")));
				swim.setSwim_MechineDeviceID(cursor.getString(cursor.getColumnIndex("swim_MechineDeviceID")));
				swim.setSwim_CommentNote(cursor.getString(cursor.getColumnIndex("swim_CommentNote")));
				// The two time-difference values come from the swim_CutInDif and swim_CutOutDif
				// columns.
				swim.setSwim_CutInTimeDif(cursor.getInt(cursor.getColumnIndex("swim_CutInDif")));
				swim.setSwim_CutOutTimeDif(cursor.getInt(cursor.getColumnIndex("swim_CutOutDif")));
				swim.setSwim_ProcessFlag(cursor.getInt(cursor.getColumnIndex("swim_ProcessFlag")));
				// The swim_StartTime column fills the start timestamp.
				swim.setSwim_StartTimeStamp(cursor.getLong(cursor.getColumnIndex("swim_StartTime")));
				listswim.add(swim);
				cursor.moveToNext();
				if (listswim.size()>50){
					break;
				}
			}
			cursor.close();
			return listswim;
		}else {
			cursor.close();
			return null;
		}
	}

	/**
	 * Loads up to 51 swim section rows for the stored email and returns null when there are none.
	 * Each object carries the swimSection_DataID used as the delete key after a successful upload.
	 */
	private ArrayList<Data_TB_SwimSection> loadSwimSections() {
		cursor = database.selectData("TB_SwimSection",null,"swimSection_iHealthCloud='"
				+email+"'");
		cursor.moveToFirst();
		if(cursor.getCount()>0){
			ArrayList<Data_TB_SwimSection> listsection=new ArrayList<Data_TB_SwimSection>();
			for(int i=0;i<cursor.getCount();i++){
				Data_TB_SwimSection section=new Data_TB_SwimSection();
				// The account is set from the email field; the other values are read column by
				// column by name.
				section.setSwimSection_iHealthCloud(email);
				section.setSwimSection_City(cursor.getString(cursor.getColumnIndex("swimSection_City")));
				section.setSwimSection_DeviceID(cursor.getString(cursor.getColumnIndex("swimSection_DeviceID")));
				section.setSwimSection_DeviceSource(cursor.getString(cursor.getColumnIndex("swimSection_DeviceSource")));
				section.setSwimSection_Lat(cursor.getDouble(cursor.getColumnIndex("swimSection_Lat")));
				section.setSwimSection_Lon(cursor.getDouble(cursor.getColumnIndex("swimSection_Lon")));
				section.setSwimSection_LastChangeTime(cursor.getLong(cursor.getColumnIndex("swimSection_LastChangeTime")));
				section.setSwimSection_Note(cursor.getString(cursor.getColumnIndex("swimSection_Note")));
				section.setSwimSection_NoteTS(cursor.getLong(cursor.getColumnIndex("swimSection_NoteTS")));
				section.setSwimSection_SwimCoastTime(cursor.getInt(cursor.getColumnIndex("swimSection_SwimCoastTime")));
				section.setSwimSection_Endtime(cursor.getLong(cursor.getColumnIndex("swimSection_Endtime")));
				section.setSwimSection_StartTime(cursor.getLong(cursor.getColumnIndex("swimSection_StartTime")));
				section.setSwimSection_PoolLength(cursor.getInt(cursor.getColumnIndex("swimSection_PoolLength")));
				// This ID must be read for the delete in the upload pass to match the right row,
				// because that delete keys on swimSection_DataID.
				section.setSwimSection_DataID(cursor.getString(cursor.getColumnIndex("swimSection_DataID")));
				section.setSwimSection_SpendTimeBackStroke(cursor.getInt(cursor.getColumnIndex("swimSection_SpendTimeBackStroke")));
				section.setSwimSection_SpendTimeBreastStroke(cursor.getInt(cursor.getColumnIndex("swimSection_SpendTimeBreastStroke")));
				section.setSwimSection_SpendTimeFreeStroke(cursor.getInt(cursor.getColumnIndex("swimSection_SpendTimeFreeStroke")));
				section.setSwimSection_SpendTimeUnrecognized(cursor.getInt(cursor.getColumnIndex("swimSection_SpendTimeUnrecognized")));
				section.setSwimSection_SumCalories(cursor.getFloat(cursor.getColumnIndex("swimSection_SumCalories")));
				section.setSwimSection_SumThrashTimes(cursor.getInt(cursor.getColumnIndex("swimSection_SumThrashTimes")));
				section.setSwimSection_SumTripCount(cursor.getInt(cursor.getColumnIndex("swimSection_SumTripCount")));
				section.setSwimSection_TimeZone(cursor.getFloat(cursor.getColumnIndex("swimSection_TimeZone")));
				section.setSwimSection_Weather(cursor.getString(cursor.getColumnIndex("swimSection_Weather")));
				listsection.add(section);
				cursor.moveToNext();
				// Uses the same cap as the other loaders: at most 51 sections go into one upload.
				if (listsection.size()>50){
					break;
				}
			}
			// Closed before returning, as in every loader, so each pass leaves no cursor open.
			cursor.close();
			return listsection;
		}else {
			cursor.close();
			return null;
		}
	}
}
