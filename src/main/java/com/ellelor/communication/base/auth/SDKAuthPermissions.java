/*
 * Decides whether the SDK may run and which devices it may drive, based on a license. The
 * byte-array isAuthenticated decrypts the license in 128-byte blocks and caches it in the static
 * mLicenseModel. It then sets upload flags on AppsDeviceParameters, SemaTextHttpsPost and
 * StatisticalManager, and records a verdict by license type. It also starts a background POST
 * whose response can replace mLicenseModel and is stored through DaoManager. Per-device checks
 * read that shared model, the verdict flag and isLibraryOrLayered. The verdict flag is set only
 * after the byte overload has run, and isLibraryOrLayered only after sdkAuthWithAppId.
 * sdkAuthWithAppId checks a stored license by app id and falls back to a 10-day trial.
 */
package com.ellelor.communication.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.dao.StatisticalDao;
import com.ellelor.communication.cloud.tools.AppsDeviceParameters;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.ins.GenerateKap;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.OkHttpClientManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKAuthPermissions {

	private static final String TAG = "SDKAuthPermissions";

	/**
	 * service端 授权方式字段
	 */
	private static final String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
	/**
	 * These values are matched against licenseType in the switch below. "1" checks the package
	 * only, "2" also verifies the app secret, and "3" also requires a device list that later gates
	 * individual models.
	 */
	private static final String LICENSE_TYPE_APP_SECRET = "2";
	private static final String LICENSE_TYPE_THIRD = "3";

	/**
	 * 本地授权状态
	 */
	public static LicenseModel mLicenseModel;
	/**
	 * Written only by the switch in the byte-array isAuthenticated. It is returned by
	 * getAuthStatus and by the device check for license types other than "3".
	 */
	private static boolean isAuthenticated;
	/**
	 * Must equal the license's platform exactly for checkBaseInfo to pass.
	 */
	private static final String PLATFORM = "android";

	/**
	 * 创建托管或框架应用
	 */
	private static boolean isLibraryOrLayered;

	/**
	 * 获取当前授权状态
	 * 
	 * @return boolean
	 */
	public static boolean getAuthStatus() {
		// Stays false until the byte overload has run and a switch case has set it.
		return isAuthenticated;
	}

	/**
	 * Authentication with license
	 * 
	 * @param context
	 *            Context
	 * @param bytes
	 *            byte[] license
	 * @return result
	 */
	public static boolean isAuthenticated(Context context, byte[] bytes) {
		// Parsing happens only while no model is cached. Once a model exists, whether from here or
		// from the background refresh, later bytes are ignored.
		if (mLicenseModel == null) {
			StringBuilder json = new StringBuilder();
			int alllength = bytes.length;
			int num = 0;
			// For example, 300 bytes give blocks of 128, 128 and 44 (300 - 256). The loop stops at
			// num = 3 because 300 - 384 is not positive.
			while (alllength - num * 128 > 0) {
				byte[] content;
				if (alllength - num * 128 > 128) {
					content = new byte[128];
				} else {
					content = new byte[alllength - num * 128];
				}
				System.arraycopy(bytes, num * 128, content, 0, content.length);
				// Each block is decrypted on its own, and the plaintexts are concatenated into one
				// JSON string.
				json.append(GenerateKap.decrypt(content));
				num++;
			}
			Log.v(TAG, "license length:   " + json.length());

			try {
				// Gson fills the model first, then the explicit reads overwrite the key fields. If
				// a required key is missing, the JSONException is caught and the model keeps
				// whatever had already been set. If Gson itself fails, mLicenseModel stays null
				// and the method returns false below.
				mLicenseModel = new Gson().fromJson(json.toString(),
						LicenseModel.class);
				JSONObject jsonObject = new JSONObject(json.toString());
				mLicenseModel.setLicenseId(jsonObject.getString("licenseId"));
				mLicenseModel.setLicenseType(jsonObject.getString("licenseType"));
				mLicenseModel.setBundleIdOrPackageName(jsonObject.getString("bundleIdOrPackageName"));
				mLicenseModel.setAppSecret(jsonObject.getString("appSecret"));
				// expireTime arrives as a string. checkBaseInfo compares it against milliseconds
				// since the epoch.
				mLicenseModel.setExpireTime(
						Long.parseLong(jsonObject.getString("expireTime")));
				// Only model and totalNumber are kept for each device.
				JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray("devices").toString());
				List<Device> devices = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject1 = jsonArray.getJSONObject(i);
					Device device = new Device();
					device.setModel(jsonObject1.getString("model"));
					device.setTotalNumber(jsonObject1.getInt("totalNumber"));
					devices.add(device);
				}
				mLicenseModel.setDevices(devices);
				mLicenseModel.setPlatform(jsonObject.getString("platform"));
				mLicenseModel.setCodeType(jsonObject.getInt("codeType"));
				mLicenseModel.setEnableUploadLog(jsonObject.getBoolean("enableUploadLog"));
				mLicenseModel.setEnableUploadData(jsonObject.getBoolean("enableUploadData"));
				Log.v(TAG, "licenseId:   " + mLicenseModel.getLicenseId());
				Log.v(TAG, "licenseType:   " + mLicenseModel.getLicenseType());
				Log.v(TAG, "bundleIdOrPackageName:   "
						+ mLicenseModel.getBundleIdOrPackageName());
				Log.v(TAG, "appSecret:   "
						+ (TextUtils.isEmpty(mLicenseModel.getAppSecret()) ? "" : "******"));
				Log.v(TAG, "platform:   " + mLicenseModel.getPlatform());
				Log.v(TAG, "expireTime:   " + mLicenseModel.getExpireTime());
				Log.v(TAG, "enableUploadLog:   "
						+ mLicenseModel.isEnableUploadLog());
				Log.v(TAG, "enableUploadData:   "
						+ mLicenseModel.isEnableUploadData());
				Log.v(TAG, "scheme:   " + mLicenseModel.getScheme());
				Log.v(TAG, "codeType:   " + mLicenseModel.getCodeType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.v(TAG, "license:   " + mLicenseModel);
		}

		if (mLicenseModel == null) {
			return false;
		}

		String licenseId = mLicenseModel.getLicenseId();

		// A model without a license id is rejected before any flags or the verdict are set.
		if (licenseId == null || licenseId.isEmpty()) {
			return false;
		}

		try {
			// isThirdApp follows enableUploadData, but only when base info passes. Otherwise the
			// flag is left as it was.
			if ((!mLicenseModel.isEnableUploadData())
					&& checkBaseInfo(mLicenseModel, context.getPackageName())) {
				// isThirdApp = true, 可以上传服务端
				AppsDeviceParameters.isThirdApp = false;
			} else if (mLicenseModel.isEnableUploadData()
					&& checkBaseInfo(mLicenseModel, context.getPackageName())) {
				AppsDeviceParameters.isThirdApp = true;
			}
			// Both uploaders are switched on or off by the license's enableUploadLog.
			SemaTextHttpsPost.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
			StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
			Log.i("StatisticalData","-----SDKAuthPermissions-----经过本地.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----"
					+ AppsDeviceParameters.isThirdApp + "-----mLicenseModel.isEnableUploadLog()----"+mLicenseModel.isEnableUploadLog());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String licenseType = mLicenseModel.getLicenseType();

		// A licenseType matching none of the cases leaves isAuthenticated at its previous value,
		// which is false on first use.
		switch (licenseType) {
		case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
			isAuthenticated = checkBaseInfo(mLicenseModel,
					context.getPackageName());
			break;
		case LICENSE_TYPE_APP_SECRET:
			// Because && short-circuits, the secret check against the device manager runs only
			// when platform, package and expiry pass.
			isAuthenticated = checkBaseInfo(mLicenseModel,
					context.getPackageName())
					&& iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(
							context, mLicenseModel.getAppSecret());
			break;
		case LICENSE_TYPE_THIRD:
			List<Device> devices = mLicenseModel.getDevices();
			// Type "3" only needs a non-empty device list here. The specific model is checked in
			// the device overload.
			isAuthenticated = checkBaseInfo(mLicenseModel,
					context.getPackageName())
					&& devices != null && devices.size() != 0;
			break;
		}

		Log.v(TAG, "isAuthenticated:   " + "isAuthenticated");

		// The refresh is started whatever the verdict, and it does not change the value returned
		// now.
		updateLicense(context);
		return isAuthenticated;
	}

	/**
	 * Requires three things: the platform equals "android", the license package equals the given
	 * package, and expireTime is not earlier than now in milliseconds. For example, an expireTime
	 * of 1000 fails any current clock.
	 */
	private static boolean checkBaseInfo(LicenseModel licenseModel,
			String packageName) {
		Log.i(TAG,
				"checkBaseInfo()   licenseModel.getPlatform()： "
						+ licenseModel.getPlatform() + "  PLATFORM：  "
						+ PLATFORM);
		Log.i(TAG, "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： "
				+ licenseModel.getBundleIdOrPackageName()
				+ "  packageName：  " + packageName);
		Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： "
				+ licenseModel.getExpireTime()
				+ "  getExpireTime：  " + System.currentTimeMillis());
		return TextUtils.equals(licenseModel.getPlatform(), PLATFORM)
				&& TextUtils.equals(licenseModel.getBundleIdOrPackageName(),
						packageName)
				&& licenseModel.getExpireTime() >= System.currentTimeMillis();
	}

	private static void updateLicense(final Context context) {
		// The refresh is skipped only when a model exists and log upload is disabled. With no
		// model, getLicenseId throws inside the thread and the outer catch prints it.
		if (mLicenseModel != null && !mLicenseModel.isEnableUploadLog()) {
			return;
		}
		new Thread() {
			public void run() {
				try {

					// The request body carries the license id, platform, SDK version and the
					// default locale's country.
					JSONObject jsObj = new JSONObject();
					try {
						jsObj.put("licenseId",mLicenseModel.getLicenseId());
						
						jsObj.put("platform", "android");
						jsObj.put("sdkversion", "2.15.0");
						jsObj.put("country", Locale.getDefault().getCountry());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					OkHttpClientManager
							.getInstance()
							.postJson(
									"https://dev.license-service.example/api/license",
									jsObj.toString(),
									new OkHttpClientManager.HttpCallback() {
										@Override
										public void onSuccess(String data) {
											if (!TextUtils.isEmpty(data)) {
												LicenseModel model = new Gson()
														.fromJson(
																data,
																LicenseModel.class);
												// The whole response is parsed with Gson and
												// accepted only if it has a non-empty licenseId. It
												// then replaces the shared model that device checks
												// read. isAuthenticated is not recomputed.
												if (model != null
														&& !model.getLicenseId()
																.isEmpty()) {
													SDKAuthPermissions.mLicenseModel = model;
													Log.i(TAG,
															"UpdateLicense() model package:"
																	+ model.getBundleIdOrPackageName()
																	+ " isUploadLog: "
																	+ model.isEnableUploadData()
																	+ " ");
													
													// isThirdApp is re-derived from the new model under
													// the same rule as the initial check.
													if ((!mLicenseModel.isEnableUploadData())
															&& checkBaseInfo(mLicenseModel, context.getPackageName())) {
														// isThirdApp = true, 可以上传服务端
														AppsDeviceParameters.isThirdApp = false;
													} else if (mLicenseModel.isEnableUploadData()
															&& checkBaseInfo(mLicenseModel, context.getPackageName())) {
														AppsDeviceParameters.isThirdApp = true;
													}
                                         
													// The license is upserted: an existing licenseId
													// updates the stored row, otherwise a new row is
													// inserted.
													if (DaoManager
															.queryLicenseModel(model
																	.getLicenseId()) != null) {
														Log.i(TAG,
																"DaoManager.UpdateLicense(model) model package:"
																		+ model.getBundleIdOrPackageName()
																		+ " isUploadLog: "
																		+ model.isEnableUploadData());
														DaoManager
																.updateLicense(model);
													} else {
														Log.i(TAG,
																"DaoManager.InsertLicense(model) model package:"
																		+ model.getBundleIdOrPackageName()
																		+ " isUploadLog: "
																		+ model.isEnableUploadData());
														DaoManager
																.insertLicense(model);
													}
													SemaTextHttpsPost.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
													StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
													Log.i("StatisticalData","-----SDKAuthPermissions-----经过本地服务器最新.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----"
															+ AppsDeviceParameters.isThirdApp + "-------mLicenseModel.isEnableUploadLog()-----"+mLicenseModel.isEnableUploadLog());
													 // Gathered statistics are uploaded only when log
													 // upload is enabled, data is pending, and the
													 // upload-time check allows it.
													 if (mLicenseModel.isEnableUploadLog() && StatisticalManager.getInstance().checkDataSize() > 0
															&& StatisticalManager.getInstance().checkUploadTime()) {
														 StatisticalManager.getInstance().integrationData();			
													 }
												}
											}
										}

										@Override
										public void onError(String msg) {
											Log.e(TAG,
													"Update license error: "
															+ msg);
											// The error is logged before the base callback's
											// handling runs.
											super.onError(msg);
										}
									});
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * 判断指定设备是否授权
	 *
	 * @param context
	 *            上下文
	 * @param deviceName
	 *            设备名
	 * @return 是否授权
	 */
	public static boolean isAuthenticated(Context context, String deviceName) {
		// These names are accepted without consulting any license.
		if ("FDIR-V3".equals(deviceName) || "TS28B".equals(deviceName)
				|| "NT13B".equals(deviceName)) {
			return true;

		} else if ("CBG".equals(deviceName) || "CBP".equals(deviceName)
				|| "CBS".equals(deviceName) || "CHS".equals(deviceName)
				|| "CPO".equals(deviceName)) {
			return true;

		} else if ("KD-926".equals(deviceName) || "KD-5811BT".equals(deviceName)) {
			return true;
		} else if (TextUtils.isEmpty(deviceName)) {
			return false;
		}

		if (mLicenseModel != null) {
			boolean isValid = checkBaseInfo(mLicenseModel, context.getPackageName());
			if (!isValid) {
				// In library or layered mode, an invalid license falls back to the install-based
				// trial instead of reporting an error.
				if (isLibraryOrLayered) {
					return inTrialPeriod(context);
				} else {
                    // 源码授权不符合条件时的处理
                    iHealthDevicesManager.getInstance().mSDKStatusThread.setMessage(505,"License is wrong or expired!");
                    // Status 505 is reported through the manager's status thread before the method
                    // returns false.
                    iHealthDevicesManager.getInstance().mSDKStatusThread.run();
					return false;
				}
			}
			// For type "3", the device must appear in the license's list. Other types fall through
			// to the stored verdict.
			if (TextUtils.equals(mLicenseModel.getLicenseType(),
					LICENSE_TYPE_THIRD)) {
				List<Device> devices = mLicenseModel.getDevices();
				if (devices == null) {
					return false;
				}
				boolean isAuthenticatedTemp = false;
				for (int i = 0; i < devices.size(); i++) {
					Device device = devices.get(i);
					// The match is exact and case-sensitive. The first hit ends the search.
					if (TextUtils.equals(deviceName, device.getModel())) {
						Log.i(TAG, "device.getModel(): " + device.getModel());
						isAuthenticatedTemp = true;
						break;
					}
				}
				if (!isAuthenticatedTemp) {
				    // 没有该设备权限时返回
                    iHealthDevicesManager.getInstance().mSDKStatusThread.setMessage(506,"License need device permission!");
                    // When the model is not listed, status 506 is reported and the method returns
                    // false.
                    iHealthDevicesManager.getInstance().mSDKStatusThread.run();
				}
				return isAuthenticatedTemp;
			} else {
				return isAuthenticated;
			}
		} else {
			// With no license parsed, only library or layered mode can authorize, and only through
			// the trial.
			if (isLibraryOrLayered) {
				return inTrialPeriod(context);
			}
			return false;
		}
	}

	/**
	 * 通过applicationID （Android中为包名，IOS中为 bundleID）指定更新
	 * 
	 * @param context
	 * @param licenseid
	 */

	private static void updateLicenseById(final Context context,
			final String licenseid) {

		 // Unlike updateLicense, this does not replace mLicenseModel. The app id is sent under the
		 // licenseId key.
		 Log.i(TAG, "UpdateLicenseById： " + licenseid);
		
		new Thread() {
			public void run() {
				try {

					JSONObject jsObj = new JSONObject();
					try {
						jsObj.put("licenseId", licenseid);
						jsObj.put("platform", "android");
						jsObj.put("sdkversion", "2.15.0");
						jsObj.put("country", Locale.getDefault().getCountry());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					OkHttpClientManager
							.getInstance()
							// license get
							.postJson(
									"https://dev.license-service.example/api/license",
									jsObj.toString(),
									new OkHttpClientManager.HttpCallback() {
										@Override
										public void onSuccess(String data) {
											// An empty response or an empty licenseId leaves both
											// storage and the upload settings untouched.
											if (!TextUtils.isEmpty(data)) {
												LicenseModel model = new Gson()
														.fromJson(
																data,
																LicenseModel.class);
												if (model != null
														&& !model.getLicenseId()
																.isEmpty()) {
													if (DaoManager
															.queryLicenseModel(model
																	.getLicenseId()) != null) {
														Log.i(TAG,
																"DaoManager.UpdateLicense(model) model package:"
																		+ model.getBundleIdOrPackageName()
																		+ " isUploadLog: "
																		+ model.isEnableUploadData());
														DaoManager
																.updateLicense(model);
													} else {
														Log.i(TAG,
																"DaoManager.InsertLicense(model) model package:"
																		+ model.getBundleIdOrPackageName()
																		+ " isUploadLog: "
																		+ model.isEnableUploadData());
														DaoManager
																.insertLicense(model);
													}
													SemaTextHttpsPost.getInstance().setStatus(model.isEnableUploadLog());
													StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
													// The uploaders are pointed at the license's package
													// before StatisticalDao refreshes its info.
													SemaTextHttpsPost.getInstance().setPackage(model.getBundleIdOrPackageName());
													StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
													StatisticalDao.isUpdateInfo(context);
													 // The upload-time check runs before the pending-data
													 // count here. The order matters only if those calls
													 // have side effects.
													 if (model.isEnableUploadLog() 
															 && StatisticalManager.getInstance().checkUploadTime() 
															 && StatisticalManager.getInstance().checkDataSize() > 0) {
															 StatisticalManager.getInstance().integrationData();			
													 }
												}
											}
										}

										@Override
										public void onError(String msg) {
											Log.e(TAG, "通过id 更新licnese 出错："
													+ msg);
											super.onError(msg);
										}
									});

				} catch (Exception e) {
				}

			};

		}.start();

	}

	/**
	 * Returned only by sdkAuthWithAppId.
	 */
	public enum STATUS {
		/**
		 * 免费试用期
		 */
		FREE_PERIOD,
		/**
		 * 授权无效
		 */
		INVALID,
		/**
		 * 有效 授权
		 */
		VALID
	}

	/**
	 * 授权（源码版、框架版、 托管版）
	 * 
	 * @param context
	 *            上下文
	 * @param appId
	 *            用户app的包名
	 * @param isLayeredApp
	 *            是否为框架或托管的应用
	 * @return SDKAuthPermissions.STATUS
	 * @deprecated
	 */
	@Deprecated
	public static STATUS sdkAuthWithAppId(Context context, String appId,
			boolean isLayeredApp) {
		STATUS status;

		// Set before any check, even on calls that return INVALID. From then on, failing device
		// checks fall back to the trial.
		isLibraryOrLayered = true;

		// Layered apps are accepted only when the transformed package name equals a fixed value.
		// Otherwise INVALID is returned and no lookup or refresh happens.
		if (isLayeredApp
				&& !AppUtils.getOurPackageName(context.getPackageName())
						.equals("3f413582ed1ed563dfdb3022920a907141")) {
			Log.w("SDKAuthPermissions", "Invalid call");
			status = STATUS.INVALID;
			Log.i(TAG, "Current package is not layeredApp :Invalid call");
			return status;
		}

		LicenseModel authenticationModel = DaoManager
				.queryLicenseModelByAppId(appId);

		if (authenticationModel == null) {
			Log.i(TAG, "sdkAuthWithAppId.queryLicenseModelByAppId is null");
		}

		// The stored license is validated against appId, not against the context's package.
		if (authenticationModel != null
				&& checkBaseInfo(authenticationModel, appId)) {
			Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
			status = STATUS.VALID;
		} else if (inTrialPeriod(context)) {
			Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
			status = STATUS.FREE_PERIOD;
		} else {
			Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
			status = STATUS.INVALID;
		}
		// The refresh runs in the background after the status is decided, so its result affects
		// only storage and later calls.
		updateLicenseById(context, appId);

		return status;
	}

	private static boolean inTrialPeriod(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"authenticationWithLicense", Context.MODE_PRIVATE);
		// installTS is in seconds. Zero means it has not been recorded yet, so the trial starts at
		// the first check rather than at install.
		long installTS = mSharedPreferences.getLong("installTS", 0);
		if (installTS == 0) {
			installTS = System.currentTimeMillis() / 1000;
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putLong("installTS", installTS);
			editor.apply();
		}
		long currentTS = System.currentTimeMillis() / 1000;
		// 10 天
		long trialPeriod = 10 * 24 * 60 * 60;
		// 10 × 24 × 60 × 60 = 864000 seconds. With installTS = 1000, the trial holds until 864999.
		// A clock earlier than installTS fails.
		if (currentTS >= installTS && currentTS - installTS < trialPeriod) {
			return true;
		} else {
			return false;
		}
	}
}
