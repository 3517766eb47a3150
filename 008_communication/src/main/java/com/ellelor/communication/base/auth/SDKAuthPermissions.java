/*
 * Decides whether the host app may use the SDK and individual device models, from a license file
 * decrypted in 128-byte blocks and parsed into one shared static LicenseModel. The byte-array
 * isAuthenticated parses that license once, sets the cloud-upload and log-upload switches,
 * computes the static isAuthenticated flag by license type and starts a background refresh from
 * the server. The per-device isAuthenticated then reads the cached model and flag, and falls back
 * to a ten-day trial only after sdkAuthWithAppId has set isLibraryOrLayered. All state is static
 * and shared between these calls, so the byte-array check must run before per-device checks can
 * see a model.
 */
package com.ellelor.communication.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.gson.Gson;
import com.ellelor.communication.cloud.data.AppsDeviceParameters;
import com.ellelor.communication.cloud.data.LogUploadManager;
import com.ellelor.communication.ins.GenerateKap;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.OkHttpClientManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKAuthPermissions {

    /**
     * Result of the last license-file check; the per-device check returns it unchanged for license
     * types other than "3".
     */
    private static boolean isAuthenticated;
    /**
     * Set only by sdkAuthWithAppId; once true, a missing or mismatching license falls back to the
     * trial period instead of plain false.
     */
    private static boolean isLibraryOrLayered;
    private static final String TAG = "SDKAuthPermissions";
    private static final String PLATFORM = "android";

    /**
     * Codes compared against getLicenseType in the switch below.
     */
    private static final String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
    private static final String LICENSE_TYPE_APP_SECRET = "2";
    private static final String LICENSE_TYPE_THIRD = "3";

    public enum STATUS {
        FREE_PERIOD, INVALID, VALID
    }

    /**
     * Once non-null it is never decrypted again, and the background refresh may replace it from
     * another thread.
     */
    public static LicenseModel mLicenseModel;

    public static boolean isAuthenticated(Context mContext, byte[] LicenseFile) {

        if (mLicenseModel == null) {
            //解密公钥加密过的
            StringBuilder stringBuilder = new StringBuilder();
            // Splits the file into 128-byte blocks, each decrypted on its own and appended in
            // order; for example 300 bytes become blocks of 128, 128 and 44.
            int dataLength=LicenseFile.length;
            byte[] deValue;
            for (int i=0; dataLength-i*128>0;i++) {
                if (dataLength-i*128>128) {
                    deValue=new byte[128];
                } else {
                    deValue=new byte[dataLength-i*128];
                }
                System.arraycopy(LicenseFile, i*128, deValue, 0, deValue.length);
                stringBuilder.append(GenerateKap.decrypt(deValue));
            }
            // A parse failure leaves the model null, so this call returns false and the next call
            // decrypts the file again.
            try {
                mLicenseModel = new Gson().fromJson(stringBuilder.toString(), LicenseModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // An unusable model returns false before any upload switch is touched or any refresh is
        // started.
        if (mLicenseModel == null || mLicenseModel.getLicenseId().isEmpty()) {
            if (mLicenseModel == null) {
                Log.i(TAG, "-------mLicenseModel----null--");
            }
            if (mLicenseModel != null && mLicenseModel.getLicenseId().isEmpty()) {
                Log.i(TAG, "-------mLicenseModel.getLicenseId.isEmpty------");
            }

            return false;
        }
        // Both branches also need checkBaseInfo to pass; if it fails, isThirdApp keeps whatever
        // value it already had.
        try {
            //                         如果后台isEnableUploadData返回false，数据是不会上传云端  ///
            if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, mContext.getPackageName())) {
                //从本地读取缓存到本地.pem 后台设置不上传云端
                AppsDeviceParameters.isThirdApp = false;

            } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, mContext.getPackageName())) {
                //从本地读取缓存到本地.pem 后台设置 上传云端
                AppsDeviceParameters.isThirdApp = true;
            }
            //                         如果后台isEnableUploadLog返回false，数据是不会上传log  ///
            LogUploadManager.getInstance().setEnabled(mLicenseModel.isEnableUploadLog());
            // Statistics follow the same log-upload flag as the log uploader.
            StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
            Log.i("StatisticalData", "-----SDKAuthPermissions-----经过本地.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----" + AppsDeviceParameters.isThirdApp + "-----mLicenseModel.isEnableUploadLog()----" + mLicenseModel.isEnableUploadLog());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A type other than the three codes matches no case and leaves isAuthenticated at its
        // previous value, which starts as false.
        switch (mLicenseModel.getLicenseType()) {
            case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
                isAuthenticated = checkBaseInfo(mLicenseModel, mContext.getPackageName());
                break;
            // The app-secret check runs only when base info passes, because && stops at the first
            // false.
            case LICENSE_TYPE_APP_SECRET:
                isAuthenticated = checkBaseInfo(mLicenseModel, mContext.getPackageName())
                        && iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(mContext, mLicenseModel.getAppSecret());
                break;
            case LICENSE_TYPE_THIRD:
                List<Device> devices = mLicenseModel.getDevices();
                Log.i(TAG, "-------List<Device> devices------" + (devices == null ? null : devices.size()));
                // Type "3" also needs at least one device entry; the per-device check later
                // matches models against this list.
                isAuthenticated = checkBaseInfo(mLicenseModel, mContext.getPackageName())
                        && (devices != null && devices.size() != 0);
                break;
        }
        //去更新本地的.pem 文件
        updateLicense(mContext);


        // Returned before the refresh finishes; the refresh never changes isAuthenticated.
        return isAuthenticated;
    }

    /**
     * All three must hold: same platform, package name equal to the given name (TextUtils.equals
     * treats two nulls as equal), and an expire time in epoch milliseconds not earlier than now,
     * so an expire time equal to the current millisecond still passes.
     */
    private static boolean checkBaseInfo(LicenseModel licenseModel, String packageName) {
        Log.i(TAG, "-------licenseModel.getPlatform()------" + licenseModel.getPlatform() + "-----PLATFORM-----" + PLATFORM);
        Log.i(TAG, "-------licenseModel.getBundleIdOrPackageName()------" + licenseModel.getBundleIdOrPackageName() + "---packageName-----" + packageName);
        Log.i(TAG, "-------licenseModel.getExpireTime()------" + licenseModel.getExpireTime() + "-----System.currentTimeMillis()------" + System.currentTimeMillis());
        return TextUtils.equals(licenseModel.getPlatform(), PLATFORM)
                && TextUtils.equals(licenseModel.getBundleIdOrPackageName(), packageName)
                && licenseModel.getExpireTime() >= System.currentTimeMillis();
    }

    /**
     * 用于去向后台取最新的.pem文件数据
     */
    private static void updateLicense(final Context mContext) {
        //判断当前上传云端服务是否被调用，false 的话没有继续取最新.pem
        if (mLicenseModel != null && !mLicenseModel.isEnableUploadLog()) {
            // Refresh is skipped only when a model exists with log upload off; with no model at
            // all the thread is still started.
            return;
        }
        // Each call starts a new thread, so repeated calls each send their own request.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    // A JSONException only drops the failing field; the request is still sent.
                    try {
                        params.put("licenseId", mLicenseModel.getLicenseId());
                        params.put("platform", PLATFORM);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Posts licenseId and platform as JSON; onSuccess parses the reply body as a
                    // LicenseModel.
                    OkHttpClientManager.getInstance().postJson("https://api.example/api/license", params.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onSuccess(String data) {
                            if (!TextUtils.isEmpty(data)) {
                                LicenseModel mLicenseModelTemp = new Gson().fromJson(data, LicenseModel.class);
                                // Only a reply with a non-empty licenseId replaces the cached
                                // model; an empty body or empty id keeps the old one.
                                if (mLicenseModelTemp != null && !mLicenseModelTemp.getLicenseId().isEmpty()) {
                                    mLicenseModel = mLicenseModelTemp;
                                    Log.i(TAG, "更新了model文件");
                                    //                         如果后台isEnableUploadData返回false，数据是不会上传云端  ///
                                    if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, mContext.getPackageName())) {
                                        //后台设置不上传云端
                                        AppsDeviceParameters.isThirdApp = false;
                                    } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, mContext.getPackageName())) {
                                        //后台设置 上传云端
                                        AppsDeviceParameters.isThirdApp = true;
                                    }
                                    //                         如果后台isEnableUploadLog返回false，数据是不会上传log  ///
                                    LogUploadManager.getInstance().setEnabled(mLicenseModel.isEnableUploadLog());
                                    StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog() );
                                    Log.i("StatisticalData", "-----SDKAuthPermissions-----经过本地服务器最新.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----" + AppsDeviceParameters.isThirdApp + "-------mLicenseModel.isEnableUploadLog()-----" + mLicenseModel.isEnableUploadLog());
                                    // Statistics integration is started only when the refreshed
                                    // model enables log upload.
                                    if(mLicenseModel.isEnableUploadLog()) {
                                        StatisticalManager.getInstance().integrationData();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String data) {
                            Log.w("WARN", data);
                            super.onError(data);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }.start();


    }


    /**
     * Checks one device model: the fixed list of model strings below passes even with no license,
     * and an empty type fails. With a model whose base info passes, type "3" needs the model in
     * the device list and other types return the stored flag; otherwise the trial decides, but
     * only when isLibraryOrLayered is set.
     */
    public static boolean isAuthenticated(Context mContext, String type, String mac) {
        if ("FDIR-V3".equals(type) || "TS28B".equals(type) || "CBG".equals(type)
                || "CBP".equals(type) || "CBS".equals(type) || "CHS".equals(type) || "CPO".equals(type) ||
                "KD-723".equals(type) || "KD-926".equals(type)) {
            return true;
        }
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        if (mLicenseModel != null) {
            if (checkBaseInfo(mLicenseModel, mContext.getPackageName())) {
                if (TextUtils.equals(mLicenseModel.getLicenseType(), LICENSE_TYPE_THIRD)) {
                    List<Device> devices = mLicenseModel.getDevices();
                    if (devices == null) {
                        return false;
                    }
                    boolean isHaveDevice = false;
                    // Linear scan with an exact, case-sensitive match on the model string.
                    for (int i = 0; i < devices.size(); i++) {
                        if (TextUtils.equals(type, devices.get(i).getModel())) {
                            isHaveDevice = true;
                            break;
                        }
                    }
                    return isHaveDevice;
                } else {
                    return isAuthenticated;
                }
            } else {
                if (isLibraryOrLayered) {
                    return inTrialPeriod(mContext);
                }
                return false;
            }
        } else {
            if (isLibraryOrLayered) {
                return inTrialPeriod(mContext);
            }
            return false;
        }
    }

    /**
     * Sets isLibraryOrLayered for the rest of the process. A layered app must match the fixed name
     * from AppUtils or gets INVALID. If the cached model matches appId as its package name, the
     * trial window picks FREE_PERIOD or INVALID; otherwise VALID is returned. A refresh is started
     * in either case.
     */
    @Deprecated
    public static STATUS sdkAuthWithAppId(Context context, String appId, boolean isLayeredApp) {
        isLibraryOrLayered = true;
        if (isLayeredApp && !AppUtils.getOurPackageName(context.getPackageName()).equals("3f413582ed1ed563dfdb3022920a907141")) {
            Log.w(TAG, "Invalid calll");
            return STATUS.INVALID;
        }
        STATUS status;
        if (checkBaseInfo(mLicenseModel, appId)) {
            status = inTrialPeriod(context) ? STATUS.FREE_PERIOD : STATUS.INVALID;
        } else {
            status = STATUS.VALID;
        }
        updateLicense(context);

        return status;
    }

    /**
     * The first call stores the install time in seconds, and later calls measure from it.
     * TRIAL_DAY is 864000 seconds, ten days: with installTS 1000000, now 1863999 gives true and
     * 1864000 gives false. A clock set before installTS also gives false.
     */
    private static boolean inTrialPeriod(Context context) {
        long trialEndTime;
        final long TRIAL_DAY = 86400 * 10;
        SharedPreferences settings = context.getSharedPreferences("authenticationWithLicense", Context.MODE_PRIVATE);
        long installTS = settings.getLong("installTS", 0);
        if (installTS == 0) {
            installTS = System.currentTimeMillis() / 1000;
            settings.edit().putLong("installTS", installTS).apply();
        }

        trialEndTime = System.currentTimeMillis() / 1000;
        return trialEndTime >= installTS && (trialEndTime - installTS) < TRIAL_DAY;
    }
}
