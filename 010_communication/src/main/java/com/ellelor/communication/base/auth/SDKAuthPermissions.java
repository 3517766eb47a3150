/*
 * Decides whether the host app may use the SDK and which devices it may use, based on a license.
 * The license comes either from encrypted license bytes or from a stored record looked up by app
 * ID. The first isAuthenticated overload decrypts and caches the license, checks it and stores the
 * result. The device-level overload then reads that cached model and result for each device type,
 * and falls back to a ten-day trial window once sdkAuthWithAppId has run. Both entry points start
 * a background request that refreshes the license from the server, updates the upload settings and
 * may trigger a statistics upload.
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

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKAuthPermissions {

    private final static String TAG = "SDKAuthPermissions";
    private final static String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
    private final static String LICENSE_TYPE_APP_SECRET = "2";
    private final static String LICENSE_TYPE_THIRD = "3";
    private final static String PLATFORM = "android";
    /**
     * Result of the last license check in the first isAuthenticated overload. The device overload
     * returns it for license types other than "3", so it reads false until that overload has run.
     */
    private static boolean isAuthenticated = false;
    /**
     * Set only by sdkAuthWithAppId and never cleared. While it is true, the device overload falls
     * back to the trial window instead of refusing outright when no valid license is cached.
     */
    private static boolean isLibraryOrLayered = false;
    /**
     * Cached license shared by both overloads. It is filled once from the decrypted bytes and can
     * later be replaced on a background thread by the server response in updateLicense.
     */
    public static LicenseModel mLicenseModel;

    /**
     * 通过pem文件内容认证
     */
    public static boolean isAuthenticated(final Context context, byte[] bytes) {
        // Decryption happens only while no model is cached, so later calls ignore the bytes they
        // are given and reuse the first parsed license.
        if (mLicenseModel == null) {
            // 按128字节分块解密license
            StringBuilder stringBuilder = new StringBuilder();
            int count = bytes.length;
            // The input is decrypted in blocks of at most 128 bytes, and the pieces are joined in
            // order. For example, 300 bytes give blocks of 128, 128 and 44, and the loop stops at
            // i=3 because 300-384 is not positive. An empty array runs no iterations.
            for (int i = 0; count - i * 128 > 0; i++) {
                byte[] pem;
                if (count - i * 128 > 128)
                    pem = new byte[128];
                else
                    pem = new byte[count - i * 128];
                System.arraycopy(bytes, i * 128, pem, 0, pem.length);
                stringBuilder.append(GenerateKap.decrypt(pem));
            }
            try {
                // If parsing fails, the model stays null, and the check just below returns false
                // without touching any other state.
                mLicenseModel = new Gson().fromJson(stringBuilder.toString(),LicenseModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mLicenseModel == null || mLicenseModel.getLicenseId().isEmpty()) {
            return false;
        }

        // The upload flags are set only when the platform, package and expiry checks pass. If they
        // fail, b.a keeps whatever value it already had.
        try {
            // 根据license的上传数据设置更新第三方标志
            if (mLicenseModel.isEnableUploadData() == false
                    && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                b.a = false;
            } else if (mLicenseModel.isEnableUploadData() == true
                    && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                b.a = true;
            }
            h.a().a(mLicenseModel.isEnableUploadLog());
            StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
            Log.i("StatisticalData", "-----SDKAuthPermissions-----经过本地.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----"
                    + b.a + "-----mLicenseModel.isEnableUploadLog()----"
                    + mLicenseModel.isEnableUploadLog());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The license type picks the rule. Type "1" needs only the base info, type "2" also needs
        // the app-secret check, and type "3" also needs a non-empty device list. Any other type
        // leaves isAuthenticated at its previous value.
        switch (mLicenseModel.getLicenseType()) {
            case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName());
                break;
            case LICENSE_TYPE_APP_SECRET:
                // Because of short-circuit evaluation, the app-secret check runs only after the
                // base info has passed.
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName()) && iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(context,
                        mLicenseModel.getAppSecret());
                break;
            case LICENSE_TYPE_THIRD:
                List<Device> lstDevices = mLicenseModel.getDevices();
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName()) &&
                        lstDevices != null && lstDevices.size() != 0;
                break;
        }
        // The refresh runs on its own thread, so the value returned here never reflects the server
        // response.
        updateLicense(context);
        return isAuthenticated;
    }

    /**
     * Compares the license with the running app. The platform must be "android", the package name
     * must match exactly, and the expiry, in milliseconds, must not be earlier than now. For
     * example, an expiry of 1,000 with a current time of 999 passes, while a current time of 1,001
     * fails.
     */
    private static boolean checkBaseInfo(LicenseModel licenseModel, String packageName) {
        Log.i(TAG, "checkBaseInfo()   licenseModel.getPlatform()： " + licenseModel.getPlatform() + "  PLATFORM：  "
                + PLATFORM);
        Log.i(TAG,
                "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： " + licenseModel.getBundleIdOrPackageName()
                        + "  packageName：  " + packageName);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： " + licenseModel.getExpireTime()
                + "  getExpireTime：  " + System.currentTimeMillis());
        // TextUtils.equals treats two nulls as equal and a null against a non-null value as
        // unequal.
        return TextUtils.equals(licenseModel.getPlatform(), PLATFORM) &&
                TextUtils.equals(licenseModel.getBundleIdOrPackageName(), packageName) &&
                licenseModel.getExpireTime() >= System.currentTimeMillis();
    }

    /**
     * 从服务器更新license
     */
    private static void updateLicense(final Context context) {
        // No refresh is attempted without a cached license or when log upload is disabled.
        if (mLicenseModel == null) {
            return;
        }
        if (!mLicenseModel.isEnableUploadLog()) {
            return;
        }
        // The request is sent from a new thread, and its callback replaces the shared cached model
        // when the server answers.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject outerobj = new JSONObject();
                    try {
                        outerobj.put("licenseId", mLicenseModel.getLicenseId());
                        outerobj.put("platform", PLATFORM);
                        outerobj.put("sdkversion", "2.9.4.4");
                        outerobj.put("country", Locale.getDefault().getCountry());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String url = "https://vendor-api.example/api/license";
                    OkHttpClientManager.getInstance().postJson(url, outerobj.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onSuccess(String data) {
                            if (!TextUtils.isEmpty(data)) {
                                // An empty response, or a model with an empty license ID, leaves
                                // the cached license unchanged.
                                LicenseModel model = new Gson().fromJson(data, LicenseModel.class);
                                if (model != null && !model.getLicenseId().isEmpty()) {
                                    // Later device checks read this new model, but isAuthenticated
                                    // is not recomputed from it.
                                    mLicenseModel = model;
                                    Log.i("SDKAuthPermissions", "UpdateLicense() model package:"
                                            + model.getBundleIdOrPackageName() + " isUploadLog: "
                                            + model.isEnableUploadData() + " ");
                                    // 根据license的上传数据设置更新第三方标志
                                    if (mLicenseModel.isEnableUploadData() == false
                                            && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                        b.a = false;
                                    } else if (mLicenseModel.isEnableUploadData() == true
                                            && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                        b.a = true;
                                    }
                                    h.a().a(mLicenseModel.isEnableUploadLog());
                                    StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
                                    Log.i("StatisticalData",
                                            "-----SDKAuthPermissions-----经过本地服务器最新.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----"
                                                    + b.a
                                                    + "-------mLicenseModel.isEnableUploadLog()-----"
                                                    + mLicenseModel.isEnableUploadLog());
                                    // Stored statistics are uploaded only when there is at least
                                    // one record and checkUploadTime allows it. The record count
                                    // is checked first.
                                    if (mLicenseModel.isEnableUploadLog()) {
                                        int num = StatisticalManager.getInstance().checkDataSize();
                                        if (num > 0) {
                                            if (StatisticalManager.getInstance().checkUploadTime()) {
                                                StatisticalManager.getInstance().integrationData();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String desc) {
                            Log.e("SDKAuthPermissions", "更新license 出错：" + desc);
                            super.onError(desc);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Decides whether one device type may be used. The result depends on the fixed list below,
     * then on the cached license, then on the trial window.
     */
    public static boolean isAuthenticated(Context context, String deviceType, String mac) {
        // These device types are allowed without any license or trial check.
        if ("FDIR-V3".equals(deviceType) || "TS28B".equals(deviceType) ||
                "NT13B".equals(deviceType) || "CBG".equals(deviceType) ||
                "CBP".equals(deviceType) || "CBS".equals(deviceType) ||
                "CHS".equals(deviceType) || "CPO".equals(deviceType) ||
                "KD-723".equals(deviceType) || "KD-926".equals(deviceType)) {
            return true;
        }
        if (TextUtils.isEmpty(deviceType))
            return false;

        // Without a cached license, only apps that have called sdkAuthWithAppId get the trial
        // fallback; all others are refused.
        if (mLicenseModel == null) {
            if (isLibraryOrLayered)
                return inTrialPeriod(context);
            return false;
        }

        if (!checkBaseInfo(mLicenseModel, context.getPackageName())) {
            if (isLibraryOrLayered)
                return inTrialPeriod(context);
            return false;
        }

        // For type "3" licenses, the device type must exactly equal the model of one listed
        // device, case included. For other types, the cached result of the pem check is returned.
        if (TextUtils.equals(mLicenseModel.getLicenseType(), LICENSE_TYPE_THIRD)) {
            List<Device> lstDevices = mLicenseModel.getDevices();
            if (lstDevices == null)
                return false;
            boolean isAvaliable = false;
            for (int i = 0; i < lstDevices.size(); i++) {
                Device device = lstDevices.get(i);
                if (TextUtils.equals(deviceType, device.getModel())) {
                    isAvaliable = true;
                    Log.i(TAG, "device.getModel(): " + device.getModel());
                    break;
                }
            }
            return isAvaliable;
        }else
            return isAuthenticated;
    }


    /**
     * Result of sdkAuthWithAppId. VALID means a matching stored license was found, FREE_PERIOD
     * means the ten-day trial is still running, and INVALID means neither applies.
     */
    public static enum STATUS {
        FREE_PERIOD, INVALID, VALID
    }

    /**
     * <p>认证用户。</p>
     * @param context 上下文
     * @param apptId 应用标识
     * @param isLayeredApp 是否是分层app
     */
    @Deprecated
    public static STATUS sdkAuthWithAppId(Context context, String apptId, boolean isLayeredApp) {
        // This is set before any check, so even an INVALID return turns on the trial fallback for
        // device checks.
        isLibraryOrLayered = true;
        if (isLayeredApp) {
            String displayPackageName = AppUtils.getOurPackageName(context.getPackageName());
            // A layered app must produce exactly this fixed value from AppUtils.getOurPackageName;
            // any other value returns INVALID at once, without a refresh.
            if (!displayPackageName.equals("3f413582ed1ed563dfdb3022920a907141")) {
                Log.w("SDKAuthPermissions", "Invalid call");
                STATUS status = STATUS.INVALID;
                Log.i("SDKAuthPermissions", "Current package is not layeredApp :" + "Invalid call");
                return status;
            }
        }
        STATUS status;
        LicenseModel licenseModel = DaoManager.queryLicenseModelByAppId(apptId);
        if (licenseModel == null) {
            Log.i(TAG, "sdkAuthWithAppId.queryLicenseModelByAppId is null");
        }
        // The app ID is passed where checkBaseInfo expects a package name, so the stored license's
        // bundle ID or package name has to equal the app ID.
        if (licenseModel != null && checkBaseInfo(licenseModel, apptId)) {
            Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
            status = STATUS.VALID;
        } else {
            if (inTrialPeriod(context)) {
                Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
                status = STATUS.FREE_PERIOD;
            } else {
                Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
                status = STATUS.INVALID;
            }
        }
        // The refresh starts after the status has been chosen, so it only affects later calls.
        updateLicenseById(context, apptId);
        return status;
    }

    /**
     * Uses a first-use timestamp in seconds, kept in app-private preferences. The first call saves
     * the current time, which makes the window start at that moment.
     */
    private static boolean inTrialPeriod(Context context) {
        SharedPreferences sp = context.getSharedPreferences("authenticationWithLicense", Context.MODE_PRIVATE);
        long TS_InstallIn = sp.getLong("installTS", 0);
        if (TS_InstallIn == 0) {
            TS_InstallIn = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor sharedata = sp.edit();
            sharedata.putLong("installTS", TS_InstallIn);
            sharedata.apply();
        }

        long TS_CurrentTime = System.currentTimeMillis() / 1000;
        // The window is 864,000 seconds (ten days). For example, with an install time of
        // 1,000,000, a current time of 1,500,000 is inside the window and 1,864,000 is outside it.
        // A clock set earlier than the install time also fails.
        return TS_CurrentTime >= TS_InstallIn && TS_CurrentTime - TS_InstallIn < 60 * 60 * 24 * 10;
    }

    /**
     * 通过app标识 更新license
     */
    private static void updateLicenseById(final Context context, final String licenseid) {
        // Unlike updateLicense, this refresh is not gated on the log-upload setting, and it does
        // not change the cached model.
        Log.i("SDKAuthPermissions", "UpdateLicenseById： " + licenseid);
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject outerobj = new JSONObject();
                    try {
                        outerobj.put("licenseId", licenseid);
                        outerobj.put("platform", PLATFORM);
                        outerobj.put("sdkversion", "2.9.4.4");
                        outerobj.put("country", Locale.getDefault().getCountry());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String url = "https://vendor-api.example/api/license";
                    OkHttpClientManager.getInstance().postJson(url, outerobj.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onSuccess(String data) {
                            if (!TextUtils.isEmpty(data)) {
                                LicenseModel model = new Gson().fromJson(data, LicenseModel.class);
                                // A missing or empty license ID in the response ends the callback
                                // without any change.
                                if (model == null || model.getLicenseId().isEmpty()) {
                                    return;
                                }
                                // This local variable shadows the static field, so the cached
                                // model is untouched. The lookup only decides whether the stored
                                // record is updated or a new one is inserted.
                                LicenseModel mLicenseModel = DaoManager.queryLicenseModel(model.getLicenseId());
                                if (mLicenseModel != null) {
                                    Log.i(TAG, "DaoManager.UpdateLicense(model) model package:"
                                            + model.getBundleIdOrPackageName() + " isUploadLog: "
                                            + model.isEnableUploadData());
                                    DaoManager.UpdateLicense(model);
                                } else {
                                    Log.i(TAG, "DaoManager.InsertLicense(model) model package:"
                                            + model.getBundleIdOrPackageName() + " isUploadLog: "
                                            + model.isEnableUploadData());
                                    DaoManager.insertLicense(model);
                                }
                                // The response's upload setting and package are applied here
                                // without checking platform, package or expiry.
                                h.a().a(model.isEnableUploadLog());
                                StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
                                h.a().a(model.getBundleIdOrPackageName());
                                StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());

                                StatisticalDao.isUpdateInfo(context);

                                // Here the upload time is checked before the record count, the
                                // reverse of the order in updateLicense.
                                if (model.isEnableUploadLog()) {
                                    if (StatisticalManager.getInstance().checkUploadTime()) {
                                        int num = StatisticalManager.getInstance().checkDataSize();
                                        if (num > 0) {
                                            StatisticalManager.getInstance().integrationData();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String desc) {
                            Log.e("SDKAuthPermissions", "通过id 更新licnese 出错：" + desc);
                            super.onError(desc);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

}
