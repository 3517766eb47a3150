/*
 * Decides whether the hosting app may use the SDK by checking a license against the app's package
 * name, the platform and the clock. The byte-array isAuthenticated decrypts and parses the license
 * once into the shared static mLicenseModel, sets isAuthenticated from the license type and then
 * starts a background refresh from the license server. The device-type isAuthenticated later reads
 * that cached model and flag to gate single device models. sdkAuthWithAppId instead reads a stored
 * license by app id and switches the class into library mode, where failed checks fall back to a
 * ten-day trial counted in shared preferences.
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
import com.ellelor.communication.cloud.a.b;
import com.ellelor.communication.cloud.a.h;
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
	private static final String PLATFORM = "android";
	private static final String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
	private static final String LICENSE_TYPE_APP_SECRET = "2";
	private static final String LICENSE_TYPE_THIRD = "3";

	/**
	 * Result of the last license-type check in the byte-array isAuthenticated; it stays false
	 * until that method runs, and the server refresh does not recompute it.
	 */
	private static boolean isAuthenticated = false;
	/**
	 * Shared, lazily built license; once non-null the license bytes are never parsed again, and
	 * the refresh callback in updateLicense may replace it from a background thread.
	 */
	public static LicenseModel mLicenseModel = null;
	/**
	 * Set only by sdkAuthWithAppId; once true, the device-type check answers a license failure
	 * with the trial-period result instead of reporting an error.
	 */
	private static boolean isLibraryOrLayered = false;

	public enum STATUS {
		FREE_PERIOD, INVALID, VALID
	}

	/**
	 * Returns the cached flag without re-checking expiry, package or platform.
	 */
	public static boolean getAuthStatus() {
		return isAuthenticated;
	}

	public static boolean isAuthenticated(Context context, byte[] license) {
		if (mLicenseModel == null) {
			StringBuilder stringBuilder = new StringBuilder();
			int length = license.length;
			int i = 0;
			// The license is decrypted in blocks of 128 bytes
			while (length - i * 128 > 0) {
				byte[] tempArray;
				// Blocks are cut at 128-byte offsets and the last one keeps the remainder, e.g. a
				// 300-byte license is decrypted as 128, 128 and 44 bytes and the plain-text pieces
				// are concatenated in order.
				if (length - i * 128 > 128) {
					tempArray = new byte[128];
				} else {
					tempArray = new byte[length - i * 128];
				}
				System.arraycopy(license, i * 128, tempArray, 0,
						tempArray.length);
				stringBuilder.append(GenerateKap.decrypt(tempArray));
				i++;
			}

			// Gson fills the model first and the explicit JSONObject reads then overwrite the
			// named fields; any exception is only printed, so a failure part-way leaves whatever
			// was already set in mLicenseModel.
			try {
				Gson gson = new Gson();
				mLicenseModel = gson.fromJson(stringBuilder.toString(),
						LicenseModel.class);
				JSONObject jsonObject = new JSONObject(stringBuilder.toString());
				// getString throws if a key is absent, ending the explicit reads for the remaining
				// fields.
				mLicenseModel.setLicenseId(jsonObject.getString("licenseId"));
				mLicenseModel.setLicenseType(jsonObject
						.getString("licenseType"));
				mLicenseModel.setBundleIdOrPackageName(jsonObject
						.getString("bundleIdOrPackageName"));
				mLicenseModel.setAppSecret(jsonObject.getString("appSecret"));
				mLicenseModel.setExpireTime(Long.parseLong(jsonObject
						.getString("expireTime")));

				// Each device entry needs both model and totalNumber or parsing stops at that
				// entry.
				JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray(
						"devices").toString());
				List<Device> list = new ArrayList<Device>();
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject json = jsonArray.getJSONObject(j);
					Device device = new Device();
					device.setModel(json.getString("model"));
					device.setTotalNumber(json.getInt("totalNumber"));

					list.add(device);
				}
				mLicenseModel.setDevices(list);
				mLicenseModel.setPlatform(jsonObject.getString("platform"));
				mLicenseModel.setCodeType(jsonObject.getInt("codeType"));
				mLicenseModel.setEnableUploadLog(jsonObject
						.getBoolean("enableUploadLog"));
				mLicenseModel.setEnableUploadData(jsonObject
						.getBoolean("enableUploadData"));

				Log.v(TAG, "licenseId:   " + mLicenseModel.getLicenseId());
				Log.v(TAG, "licenseType:   " + mLicenseModel.getLicenseType());
				Log.v(TAG,
						"bundleIdOrPackageName:   "
								+ mLicenseModel.getBundleIdOrPackageName());
				Log.v(TAG, "platform:   " + mLicenseModel.getPlatform());
				Log.v(TAG, "expireTime:   " + mLicenseModel.getExpireTime());
				Log.v(TAG,
						"enableUploadLog:   "
								+ mLicenseModel.isEnableUploadLog());
				Log.v(TAG,
						"enableUploadData:   "
								+ mLicenseModel.isEnableUploadData());
				Log.v(TAG, "scheme:   " + mLicenseModel.getScheme());
				Log.v(TAG, "codeType:   " + mLicenseModel.getCodeType());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.v(TAG, "license:   " + mLicenseModel);
		}

		// Reached when decryption produced text Gson could not turn into a model.
		if (mLicenseModel == null) {
			return false;
		}
		// An empty or missing license id fails outright and skips both the background refresh and
		// the type check.
		if (mLicenseModel.getLicenseId() != null
				&& !mLicenseModel.getLicenseId().isEmpty()) {
			try {
				// b.a is only written when the base info matches; if the package, platform or
				// expiry check fails it keeps its previous value.
				if (!mLicenseModel.isEnableUploadData()
						&& checkBaseInfo(mLicenseModel, context.getPackageName())) {
					b.a = false;

				} else if (mLicenseModel.isEnableUploadData()
						&& checkBaseInfo(mLicenseModel, context.getPackageName())) {
					b.a = true;
				}

				h.a().a(mLicenseModel.isEnableUploadLog());
				StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
				Log.i("StatisticalData","-----SDKAuthPermissions-----经过本地.pem文件认证后" + "    当前-AppsDeviceParameters.isThirdApp-----" + b.a + "-----mLicenseModel.isEnableUploadLog()----" + mLicenseModel.isEnableUploadLog());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Type "1" needs only the base info, "2" also needs the app secret accepted by the
			// devices manager, and "3" also needs at least one licensed device model.
			switch (mLicenseModel.getLicenseType()) {
			case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
				isAuthenticated = checkBaseInfo(mLicenseModel,
						context.getPackageName());
				break;
			case LICENSE_TYPE_APP_SECRET:
				isAuthenticated = checkBaseInfo(mLicenseModel,
						context.getPackageName())
						&& iHealthDevicesManager.getInstance()
								.sdkAuthWithAppSecret(context,
										mLicenseModel.getAppSecret());
				break;
			case LICENSE_TYPE_THIRD:
				List<Device> list = mLicenseModel.getDevices();
				isAuthenticated = checkBaseInfo(mLicenseModel,
						context.getPackageName()) && list != null
						&& list.size() != 0;
				break;
			// An unknown type leaves isAuthenticated at whatever it held before this call.
			default:
				break;
			}

			Log.v(TAG, "isAuthenticated:   isAuthenticated");

			// Started even when authentication failed, so the server copy can still be stored.
			updateLicense(context);
			return isAuthenticated;
		} else {
			return false;
		}
	}

	/**
	 * The license matches only when its platform is exactly "android", its package name equals the
	 * given string and its expire time, in milliseconds, is not yet past; sdkAuthWithAppId passes
	 * an app id in place of a package name.
	 */
	private static boolean checkBaseInfo(LicenseModel licenseModel,
			String packageName) {
		Log.i(TAG, "checkBaseInfo()   licenseModel.getPlatform()： " + licenseModel.getPlatform() + "  PLATFORM： " + PLATFORM);
		Log.i(TAG, "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： " + licenseModel.getBundleIdOrPackageName() + "  packageName： " + packageName);
		Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： " + licenseModel.getExpireTime() + "  getExpireTime： " + System.currentTimeMillis());
		return TextUtils.equals(licenseModel.getPlatform(), PLATFORM)
				&& TextUtils.equals(licenseModel.getBundleIdOrPackageName(),
						packageName)
				&& licenseModel.getExpireTime() >= System.currentTimeMillis();
	}

	/**
	 * Runs only while log upload is enabled in the current model; the server call happens on a new
	 * thread so the caller returns at once.
	 */
	private static void updateLicense(final Context context) {
		if (mLicenseModel != null && !mLicenseModel.isEnableUploadLog()) {
			return;
		}
		new Thread() {

			@SuppressWarnings("deprecation")
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();

					try {
						jsonObject.put("licenseId",
								mLicenseModel.getLicenseId());
						// The request carries the license id, platform, SDK version and the device
						// locale's country code.
						jsonObject.put("platform", PLATFORM);
						jsonObject.put("sdkversion", "2.11.0.106");
						jsonObject.put("country", Locale.getDefault()
								.getCountry());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					OkHttpClientManager.getInstance().postJson("https://license-server.example/api/license",
							jsonObject.toString(),
							new OkHttpClientManager.HttpCallback() {

								// Runs whenever the HTTP client delivers the response; an empty
								// body or a model without a license id is ignored.
								public void onSuccess(String json) {
									if (!TextUtils.isEmpty(json)) {
										Gson gson = new Gson();
										LicenseModel model = gson.fromJson(
												json, LicenseModel.class);
										if (model != null
												&& !model.getLicenseId()
														.isEmpty()) {
											// Replacing the shared model here changes what the
											// device-type check reads from then on, but
											// isAuthenticated keeps its earlier value.
											mLicenseModel = model;
											Log.i(TAG, "UpdateLicense() model package:"
													+ model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData() + " ");
											if(!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel,
															context.getPackageName())){
												b.a = false;
											}else if(mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel,
													context.getPackageName())){
												b.a = true;
											}

											// Upserts by license id: an existing row is updated,
											// otherwise a new one is inserted.
											if (DaoManager
													.queryLicenseModel(model
															.getLicenseId()) != null) {
												Log.i(TAG, "DaoManager.UpdateLicense(model) model package:"
														+ model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
												DaoManager.updateLicense(model);
											} else {
												Log.i(TAG, "DaoManager.InsertLicense(model) model package:"
														+ model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
												DaoManager.insertLicense(model);
											}

											h.a().a(mLicenseModel.isEnableUploadLog());
											StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
											Log.i("StatisticalData","-----SDKAuthPermissions-----经过本地服务器最新.pem文件认证后" + "    当前-AppsDeviceParameters.isThirdApp-----" + b.a + "-------mLicenseModel.isEnableUploadLog()-----" + mLicenseModel.isEnableUploadLog());
											// Pending statistics are only sent when upload is
											// enabled, at least one record is stored and the
											// upload-time check passes.
											if(mLicenseModel.isEnableUploadLog()){
												if (StatisticalManager.getInstance().checkDataSize() > 0 && StatisticalManager.getInstance().checkUploadTime()) {
													StatisticalManager.getInstance().integrationData();
												}
											}

										}
									}
								}

								@Override
								public void onError(String error) {
									Log.e(TAG, "Update license error: " + error);
									super.onError(error);
								}
							});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Validate the license stored for the given app id
	 *
	 * @param context
	 *            : context
	 * @param appId
	 *            : app id
	 * @param isLayeredApp
	 *            : layered network application
	 * @return authentication result(result is STATUS)#VALID valid authorization
	 *         status#INVALID invalid authorization status#FREE_PERIOD The
	 *         authorization status is in the free period.(like trial period)
	 */
	@Deprecated
	public static STATUS sdkAuthWithAppId(Context context, String appId,
			boolean isLayeredApp) {
		// Set before any check, so even an INVALID result switches the device-type check into
		// trial fallback.
		isLibraryOrLayered = true;
		// A layered call is refused unless the mapped package name equals one fixed value;
		// non-layered calls skip this check.
		if (isLayeredApp
				&& !AppUtils.getOurPackageName(context.getPackageName())
						.equals("3f413582ed1ed563dfdb3022920a907141")) {
			Log.w(TAG, "Invalid call");
			Log.i(TAG, "Current package is not layeredApp :Invalid call");
			return STATUS.INVALID;
		}

		// Reads the license stored locally by an earlier refresh, so the first call on a new
		// install usually finds nothing and falls to the trial check.
		LicenseModel licenseModel = DaoManager
				.queryLicenseModelByAppId(appId);
		if (licenseModel == null) {
			Log.i(TAG, "sdkAuthWithAppId.queryLicenseModelByAppId is null");
		}

		STATUS result = STATUS.INVALID;

		if (licenseModel != null
				&& checkBaseInfo(licenseModel, appId)) {
			Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
			result = STATUS.VALID;
		} else {
			// inTrialPeriod starts the ten-day window on its first call, so the first failed check
			// here also begins the trial.
			if (inTrialPeriod(context)) {
				Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
				result = STATUS.FREE_PERIOD;
			} else {
				Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
				result = STATUS.INVALID;
			}
		}

		// Always requested, whatever the result, so a later call can find the license stored under
		// this id.
		updateLicenseById(context, appId);

		return result;
	}

	/**
	 * Validate the license for a device type
	 *
	 * @param context
	 *            : context
	 * @param deviceType
	 *            : deviceType
	 * @return authentication result(result is boolean)#VALID valid authorization
	 *         #INVALID invalid authorization
	 */
	@SuppressWarnings("static-access")
	public static boolean isAuthenticated(Context context, String deviceType) {
		// These ten device types are accepted before any license or empty check, even when no
		// license has been parsed.
		if ("FDIR-V3".equals(deviceType) || "TS28B".equals(deviceType)
				|| "NT13B".equals(deviceType) || "CBG".equals(deviceType)
				|| "CBP".equals(deviceType) || "CBS".equals(deviceType)
				|| "CHS".equals(deviceType) || "CPO".equals(deviceType)
				|| "KD-926".equals(deviceType) || "SmartCockpit".equals(deviceType)) {
			return true;
		}
		if (TextUtils.isEmpty(deviceType)) {
			return false;
		}
		// With no parsed license, only library mode can still allow access, through the trial
		// period.
		if (mLicenseModel != null) {
			if (!checkBaseInfo(mLicenseModel, context.getPackageName())) {
				// In library mode a wrong or expired license falls back to the trial; otherwise
				// error 505 is passed to the status thread, whose run() is called directly and so
				// executes on the calling thread.
				if (isLibraryOrLayered) {
					return inTrialPeriod(context);
				} else {
					iHealthDevicesManager.getInstance().mSDKStatusThread.a(505,
							"License is wrong or expired!");
					iHealthDevicesManager.getInstance().mSDKStatusThread.run();
					return false;
				}
			}
			// Only type "3" licenses restrict access per device model; the comparison is exact and
			// totalNumber is not consulted.
			if (TextUtils.equals(mLicenseModel.getLicenseType(), "3")) {
				List<Device> list = mLicenseModel.getDevices();
				if (list == null) {
					return false;
				}

				for (int i = 0; i < list.size(); i++) {
					Device device = list.get(i);
					if (TextUtils.equals(deviceType, device.getModel())) {
						Log.i(TAG, "device.getModel(): " + device.getModel());
						return true;
					}
				}
				// No listed model matched, so error 506 is reported synchronously the same way as
				// 505.
				iHealthDevicesManager.getInstance().mSDKStatusThread.a(506,
						"License need device permission!");
				iHealthDevicesManager.getInstance().mSDKStatusThread.run();
				return false;
			}
			// Types other than "3" rely on the flag set by the byte-array isAuthenticated, which
			// is false if that method never ran.
			return isAuthenticated;
		} else {
			if (isLibraryOrLayered) {
				return inTrialPeriod(context);
			} else {
				return false;
			}
		}
	}

	/**
	 * Fetch the license by id from the server and store it locally
	 *
	 * @param context
	 *            : context
	 * @param licenseId
	 *            : license id
	 */
	private static void updateLicenseById(final Context context,
			final String licenseId) {
		// Unlike updateLicense, this refresh runs regardless of the log-upload flag and never
		// replaces mLicenseModel; it only stores the server copy and updates the statistics
		// settings.
		Log.i(TAG, "UpdateLicenseById： " + licenseId);
		new Thread() {
			@SuppressWarnings("deprecation")
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();

					try {
						jsonObject.put("licenseId", licenseId);
						jsonObject.put("platform", PLATFORM);
						jsonObject.put("sdkversion", "2.11.0.106");
						jsonObject.put("country", Locale.getDefault()
								.getCountry());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					OkHttpClientManager.getInstance().postJson("https://license-server.example/api/license",
							jsonObject.toString(),
							new OkHttpClientManager.HttpCallback() {

								public void onSuccess(String json) {
									if (!TextUtils.isEmpty(json)) {
										Gson gson = new Gson();
										LicenseModel model = gson.fromJson(
												json, LicenseModel.class);
										if (model != null
												&& !model.getLicenseId()
														.isEmpty()) {
											// Upserts by the license id returned by the server,
											// which can differ from the id that was sent.
											if (DaoManager
													.queryLicenseModel(model
															.getLicenseId()) != null) {
												Log.i(TAG, "DaoManager.UpdateLicense(model) model package:"
														+ model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
												DaoManager.updateLicense(model);
											} else {
												Log.i(TAG, "DaoManager.InsertLicense(model) model package:"
														+ model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
												DaoManager.insertLicense(model);
											}
											h.a().a(model.isEnableUploadLog());
											StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
											// The statistics side also takes its current package
											// from the downloaded license.
											h.a().a(model.getBundleIdOrPackageName());
											StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
											StatisticalDao.isUpdateInfo(context);
											if (model.isEnableUploadLog()) {
												// The upload-time check runs before the data-size
												// check here, the reverse of the order in
												// updateLicense.
												if (StatisticalManager.getInstance().checkUploadTime()) {
													if (StatisticalManager.getInstance().checkDataSize() > 0) {
														StatisticalManager.getInstance().integrationData();
													}
												}
											}
										}
									}
								}

								@Override
								public void onError(String error) {
									// Failures are only logged; nothing is retried and no stored
									// license changes.
									Log.e(TAG, "通过id 更新licnese 出错：" + error);
									super.onError(error);
								}
							});

				} catch (Exception e) {

				}

			}
		}.start();
	}

	/**
	 * Whether the app is still within the trial period of ten days,
	 * counted from the first check
	 *
	 * @param context
	 *            : context
	 */
	private static boolean inTrialPeriod(Context context) {
		// Mode 0 opens private preferences; the first-check timestamp is kept there in seconds,
		// not milliseconds.
		SharedPreferences sp = context.getSharedPreferences(
				"authenticationWithLicense", 0);
		long installT = sp.getLong("installTS", 0);
		// Zero means no stored start, so the current time is saved and this call counts as day
		// zero of the trial.
		if (installT == 0) {
			installT = System.currentTimeMillis() / 1000;
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("installTS", installT);
			editor.apply();
		}

		long nowT = System.currentTimeMillis() / 1000;
		// The window is 10 × 24 × 60 × 60 = 864000 seconds: with a stored start S, S + 863999 is
		// inside and S + 864000 is outside; a clock set before S also ends the trial.
		if (nowT < installT || nowT - installT >= 10 * 24 * 60 * 60) {
			return false;
		} else {
			return true;
		}
	}

}
