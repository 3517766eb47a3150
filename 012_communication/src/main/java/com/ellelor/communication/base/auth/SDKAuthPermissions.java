/*
 * Decides whether the host app may use the SDK, from an encrypted license blob or a stored
 * license, and keeps the current license in the static field mLicenseModel that later checks read.
 * The byte-array isAuthenticated decrypts the blob in 128-byte chunks, parses the JSON into a
 * LicenseModel once, sets the upload switches, records a result by license type in the static
 * isAuthenticated flag, then asks the license server for a newer copy on a background thread. The
 * per-device isAuthenticated reads that shared state; sdkAuthWithAppId marks the app as layered,
 * checks a license stored through DaoManager or a ten-day trial window, and refreshes the stored
 * licenses. For device types outside the fixed list, a per-device check can only see a license
 * after the blob check has loaded one.
 */
package com.ellelor.communication.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.dao.StatisticalDao;
import com.ellelor.communication.base.statistical.gson.Gson;
import com.ellelor.communication.cloud.upload.LogUploadManager;
import com.ellelor.communication.cloud.upload.UploadConfig;
import com.ellelor.communication.ins.GenerateKap;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.OkHttpClientManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 权限授权类
 *
 */
public class SDKAuthPermissions {

    /**
     * Result of sdkAuthWithAppId: VALID when the stored license passes checkBaseInfo, FREE_PERIOD
     * when only the trial window holds, INVALID otherwise or when a layered call is rejected.
     */
    public enum STATUS {
        FREE_PERIOD, INVALID, VALID
    }

    private static final String PLATFORM = "android";
    /**
     * License type codes, compared as strings with getLicenseType in the blob check's switch and
     * in the per-device check.
     */
    private static final String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
    private static final String LICENSE_TYPE_APP_SECRET = "2";
    private static final String LICENSE_TYPE_THIRD = "3";
    private static final String TAG = "SDKAuthPermissions";
    /**
     * Shared license for every check. It is set by the first blob that parses and replaced from a
     * background thread when the server returns a license with an id.
     */
    public static LicenseModel mLicenseModel;
    /**
     * Last result of the blob check. The per-device check returns it when the license is valid and
     * its type is not 3.
     */
    private static boolean isAuthenticated;
    /**
     * Set only by sdkAuthWithAppId and never cleared in this class. Once set, a missing or failing
     * license falls back to the trial window in the per-device check.
     */
    private static boolean isLibraryOrLayered;

    /**
     * 根据文件返回的byte[]判断是否满足权限
     *
     * @param context
     * @param licenseByteArr byte[] 格式的文件数据（读取license文件）
     * @return
     */
	public static boolean isAuthenticated(Context context, byte[] licenseByteArr) {
        // The blob is decrypted and parsed only while no license is cached; later calls ignore
        // licenseByteArr and check the cached model again.
        if (mLicenseModel == null) {
            StringBuilder sBuilder = new StringBuilder();

            //分段解密数据,128长度算法结束;
            int min = 128;
            int i = 0;
            byte[] tmp;
            // Cuts the blob into 128-byte pieces, the last one holding the remainder. A 300-byte
            // blob gives pieces of 128, 128 and 44 bytes at offsets 0, 128 and 256, each decrypted
            // on its own and appended in order.
            while (licenseByteArr.length - i * min > 0) {
                if (licenseByteArr.length - i * min > min) {
                    tmp = new byte[min];
                } else {
                    tmp = new byte[licenseByteArr.length - i * min];
                }

                System.arraycopy(licenseByteArr, i * min, tmp, 0, tmp.length);
                sBuilder.append(GenerateKap.decrypt(tmp));
                i++;
            }

            //将String解析成mLicenseModel类
            try {
                // A parse failure is only printed. mLicenseModel stays null, so the check below
                // returns false and the next call tries the blob again.
                mLicenseModel = new Gson().fromJson(sBuilder.toString(), LicenseModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //判断是否是授权过的包名、appkey等是否匹配
        //mLicenseModel == null (空)或 license id为空 返回false;
        if (mLicenseModel == null || mLicenseModel.getLicenseId().isEmpty()) {
            return false;
        }

        try {
            // The data-upload switch changes only when the base info holds. A license for another
            // package, platform or an expired one leaves UploadConfig.enableUploadData at its
            // earlier value, while the log and statistics switches follow the license either way.
            if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                UploadConfig.enableUploadData = false;
            } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                UploadConfig.enableUploadData = true;
            }
            LogUploadManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
            StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 非法包名偷换，isAuthenticated = false
        // 匹配新license
        // license type = 1、2、3
        switch (mLicenseModel.getLicenseType()) {
            // Type 1 needs only the base info. Any type that matches no case leaves
            // isAuthenticated at its earlier value, which is false on first use.
            case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName());
                break;
            case LICENSE_TYPE_APP_SECRET:
                // Type 2 also needs the device manager to accept the license's app secret; because
                // of the short-circuit, that call is made only when the base info passes.
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName())
                        && iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(context, mLicenseModel.getAppSecret());
                break;
            // Type 3 needs a non-empty device list here. Which device models are allowed is
            // checked later, on each per-device call.
            case LICENSE_TYPE_THIRD:
                List<Device> devices = mLicenseModel.getDevices();
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName())
                        && devices != null
                        && devices.size() != 0;
                break;
        }

        // Starts the server refresh without waiting for it, so the value returned below comes from
        // the current license, not the refreshed one.
        updateLicense(context);

        return isAuthenticated;
    }

    //基本配置信息检查: 平台, 包名, 过期时间
    private static boolean checkBaseInfo(LicenseModel licenseModel, String packageName) {
        // True only when the platform is "android", the given name equals the license's bundle or
        // package name, and the expiry is not before now. TextUtils.equals treats two nulls as
        // equal. Expiry is compared with System.currentTimeMillis, so it must be in epoch
        // milliseconds. sdkAuthWithAppId passes an app id as the name.
        Log.i(TAG, "checkBaseInfo()   licenseModel.getPlatform()： " + licenseModel.getPlatform() + "  PLATFORM：  " + PLATFORM);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： " + licenseModel.getBundleIdOrPackageName() + "  packageName：  " + packageName);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： " + licenseModel.getExpireTime() + "  getExpireTime：  " + System.currentTimeMillis());
        //若 平台 相等[不为空] && 包名 相等 && 过期时间 >= 系统当前时间
        return TextUtils.equals(licenseModel.getPlatform(), PLATFORM)
                && TextUtils.equals(licenseModel.getBundleIdOrPackageName(), packageName)
                && licenseModel.getExpireTime() >= System.currentTimeMillis();
    }

    //更新licnces
    private static void updateLicense(final Context context) {
        // No refresh is made while the license turns log upload off.
        if (mLicenseModel != null && !mLicenseModel.isEnableUploadLog()) {
            return;
        }
        // Each call starts a new thread that posts the license id, platform, SDK version string
        // and the default locale's country as JSON.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("licenseId", mLicenseModel.getLicenseId());
                        jsonObject.put("platform", PLATFORM);
                        jsonObject.put("sdkversion", "2.8.0");
                        jsonObject.put("country", Locale.getDefault().getCountry());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    OkHttpClientManager.getInstance().postJson("https://license.example/api/license", jsonObject.toString(),
                            new OkHttpClientManager.HttpCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    // An empty body, or a model without a license id, leaves the
                                    // current license as it is.
                                    if (!TextUtils.isEmpty(data)) {
                                        LicenseModel model = new Gson().fromJson(data, LicenseModel.class);
                                        if (model == null || model.getLicenseId().isEmpty()) {
                                            return;
                                        }

                                        // The server's model replaces the shared license for all
                                        // later checks, and the upload switches are derived again
                                        // with the same rules as the blob check.
                                        mLicenseModel = model;
                                        Log.i(TAG, "UpdateLicense() " + "model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData() + " ");

                                        if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                            UploadConfig.enableUploadData = false;
                                        } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                            UploadConfig.enableUploadData = true;
                                        }
                                        LogUploadManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
                                        StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());

                                        // Pending statistics are sent only when log upload is on,
                                        // stored records exist and StatisticalManager reports that
                                        // upload time has come.
                                        if (mLicenseModel.isEnableUploadLog()
                                                && StatisticalManager.getInstance().checkDataSize() > 0
                                                && StatisticalManager.getInstance().checkUploadTime()
                                                ) {
                                            StatisticalManager.getInstance().integrationData();
                                        }
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    Log.e(TAG, "更新license 出错：" + msg);
                                    super.onError(msg);
                                }
                            });
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * 走缓存的方法
     */
    public static boolean isAuthenticated(Context context, String deviceType, String mac) {
        // Device types in this fixed list pass without any license, even before the blob check has
        // run.
        if ("FDIR-V3".equals(deviceType)
                || "TS28B".equals(deviceType)
                || "NT13B".equals(deviceType)
                || "CBG".equals(deviceType)
                || "CBP".equals(deviceType)
                || "CBS".equals(deviceType)
                || "CHS".equals(deviceType)
                || "CPO".equals(deviceType)
                || "KD-723".equals(deviceType)
                || "KD-926".equals(deviceType)
                ) {
            return true;
        }

        // Reached only for types outside the list, so a null or empty type fails here.
        if (TextUtils.isEmpty(deviceType)) {
            return false;
        }

        if (mLicenseModel != null) {

            //如果过期,分层应用走免费试用机制
            if (!checkBaseInfo(mLicenseModel, context.getPackageName())) {
                if (isLibraryOrLayered) {
                    return inTrialPeriod(context);
                }
                return false;
            }

            // For type 3, the device type must equal the model of one licensed device, and the
            // stored isAuthenticated flag is not consulted. Devices with models A and B allow "B"
            // and reject "C".
            if (TextUtils.equals(mLicenseModel.getLicenseType(), LICENSE_TYPE_THIRD)) {
                boolean bool = false;
                List<Device> devices = mLicenseModel.getDevices();
                if (devices == null) {
                    return false;
                }
                for (int i = 0; i < devices.size(); i++) {
                    if (TextUtils.equals(deviceType, devices.get(i).getModel())) {
                        bool = true;
                        break;
                    }
                }
                return bool;
            }
        } else {
            // With no license loaded yet, only layered apps can pass, and only through the trial.
            if (isLibraryOrLayered) {
                return inTrialPeriod(context);
            }
            return false;
        }
        // Types 1 and 2 return the flag from the last blob check. It stays false if only
        // sdkAuthWithAppId has run.
        return isAuthenticated;
    }

    //通过license id更新license
    private static void updateLicenseById(final Context context, final String licenseid) {
        // Unlike updateLicense, this saves the server license through DaoManager and leaves
        // mLicenseModel alone. It updates the row when one with that license id exists and inserts
        // one otherwise. sdkAuthWithAppId calls it with the app id as the license id.
        Log.i(TAG, "UpdateLicenseById： " + licenseid);
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("licenseId", licenseid);
                        jsonObject.put("platform", PLATFORM);
                        jsonObject.put("sdkversion", "2.8.0");
                        jsonObject.put("country", Locale.getDefault().getCountry());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //client post方式
                    OkHttpClientManager.getInstance().postJson("https://license.example/api/license", jsonObject.toString(),
                            new OkHttpClientManager.HttpCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    if (!TextUtils.isEmpty(data)) {
                                        LicenseModel model = new Gson().fromJson(data, LicenseModel.class);
                                        if (model == null || model.getLicenseId().isEmpty()) {
                                            return;
                                        }
                                        if (DaoManager.queryLicenseModel(model.getLicenseId()) != null) {
                                            Log.i(TAG, "DaoManager.UpdateLicense(model) " + "model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                            DaoManager.UpdateLicense(model);
                                        } else {
                                            Log.i(TAG, "DaoManager.InsertLicense(model) " + "model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                            DaoManager.insertLicense(model);
                                        }
                                        LogUploadManager.getInstance().setStatus(model.isEnableUploadLog());
                                        StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
                                        // Both upload managers are told which package the new
                                        // license belongs to before the statistics upload check
                                        // below.
                                        LogUploadManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
                                        StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
                                        StatisticalDao.isUpdateInfo(context);
                                        // Same conditions as in updateLicense but in another
                                        // order. Because of the short-circuit, checkUploadTime
                                        // runs before checkDataSize here.
                                        if (model.isEnableUploadLog()
                                                && StatisticalManager.getInstance().checkUploadTime()
                                                && StatisticalManager.getInstance().checkDataSize() > 0) {
                                            StatisticalManager.getInstance().integrationData();
                                        }
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    Log.e(TAG, "通过id 更新licnese 出错：" + msg);
                                    super.onError(msg);
                                }
                            });
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * 通过applicationID注册
     *
     * @param context
     * @param appId
     * @param isLayeredApp
     * @return
     */
    @Deprecated
    public static STATUS sdkAuthWithAppId(Context context, String appId, boolean isLayeredApp) {
        // Set before any check, so even a call that returns INVALID turns on the trial fallback in
        // the per-device check.
        SDKAuthPermissions.isLibraryOrLayered = true;
        // A caller that claims to be layered must have a package whose AppUtils.getOurPackageName
        // value equals the fixed string. Otherwise INVALID is returned and no refresh starts.
        if (isLayeredApp && !AppUtils.getOurPackageName(context.getPackageName()).equals("3f413582ed1ed563dfdb3022920a907141")) {
            Log.w(TAG, "Invalid call");
            Log.i(TAG, "Current package is not layeredApp :Invalid call");
            return STATUS.INVALID;
        }
        LicenseModel licenseModel = DaoManager.queryLicenseModelByAppId(appId);
        if (licenseModel == null) {
            Log.i(TAG, "sdkAuthWithAppId.queryLicenseModelByAppId is null");
        }
        //检查缓存的license 是否 在有效期; 本地存储的license信息, app id信息匹配 true false
        STATUS status;
        // The stored license is checked with the app id in place of the package name. A missing or
        // failing license falls to the trial, which also records the first-use time.
        if (licenseModel != null && checkBaseInfo(licenseModel, appId)) {
            Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
            status=STATUS.VALID;
        } else if (inTrialPeriod(context)) {
            Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
            status=STATUS.FREE_PERIOD;
        } else {
            Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
            status=STATUS.INVALID;
        }
        //通过license id从远端更新全部licnese数据表
        updateLicenseById(context, appId);

        return status;
    }

    private static boolean inTrialPeriod(Context context) {
        // The first call stores the current time in seconds as the install time in this private
        // preferences file, so the trial starts at the first check.
        SharedPreferences licenceInfo = context.getSharedPreferences("authenticationWithLicense", Context.MODE_PRIVATE);
        long installTS = licenceInfo.getLong("installTS", 0);
        if (installTS == 0) {
            installTS = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = licenceInfo.edit();
            editor.putLong("installTS", installTS);
            editor.apply();
        }
        long curTS = System.currentTimeMillis() / 1000;
        //缓存信息和当前信息是否满足条件
        if (curTS < installTS || curTS - installTS >= 864000) {//10天
            return false;
        } else {
            return true;
        }
    }
}
