/*
 * Decides whether the host app may use the SDK, based on an encrypted license blob, on device
 * model names, or on a ten-day trial window. The blob path decrypts and parses the license once
 * into the shared static mLicenseModel. It then checks platform, package name and expiry, sets the
 * third-app and upload flags, and starts a background refresh from a server. The server reply
 * replaces mLicenseModel and is stored through DaoManager. The per-model check reads mLicenseModel
 * and the cached isAuthenticated, so the blob overload has to run first. sdkAuthWithAppId sets
 * isLibraryOrLayered, which lets failed checks fall back to the trial window.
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
import com.ellelor.communication.cloud.tools.SemaTextReporter;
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
    private static final String PLATFORM = "android";
    /**
     * License type codes, compared as strings. Type 1 needs only the base check, type 2 also needs
     * app-secret authentication, and type 3 also needs a non-empty device list.
     */
    private static final String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
    private static final String LICENSE_TYPE_APP_SECRET = "2";
    private static final String LICENSE_TYPE_THIRD = "3";
    /**
     * Cached result of the last blob check. getAuthStatus returns it, and the per-model check
     * returns it for license types other than 3.
     */
    private static boolean isAuthenticated = false;
    /**
     * Only sdkAuthWithAppId sets this. While it is true, failed or missing licenses fall back to
     * the trial window instead of simply failing.
     */
    private static boolean isLibraryOrLayered = false; //是否以分层方式初始化SDK

    /**
     * Filled once from the decrypted blob, then replaced from the background network callback by
     * each accepted server reply.
     */
    public static LicenseModel mLicenseModel = null;

    private static final String TAG = "SDKAuthPermissions";

    public static boolean getAuthStatus() {
        return isAuthenticated;
    }

    /**
     * Parsing happens only while mLicenseModel is null. Later calls skip decryption, ignore the
     * license argument and reuse whatever model is current, including one set by a server refresh.
     */
    public static boolean isAuthenticated(Context context, byte[] license) {


        if (mLicenseModel == null) {
            StringBuilder sb = new StringBuilder();
            int length = license.length;
            int length2 = 0;
            int index = 0;
            int count = 0;
            // license 按 128 字节分块解密
            while ((length - length2) > 0) {

                // Example: a 300-byte license gives chunks of 128, 128 and 44 bytes. length2 moves
                // to 128, 256 and then 384, and the loop ends.
                if ((length - length2) > 128) {
                    count = 128;
                } else {
                    count = length - length2;
                }
                byte[] temp = new byte[count];
                System.arraycopy(license, length2, temp, 0, temp.length);
                length2 = (++index) * 128;
                // Each chunk is decrypted on its own, and the results are appended in order to
                // build a single JSON string.
                sb.append(GenerateKap.decrypt(temp));
            }
            Log.v(TAG, "license:   " + sb.toString());
            try {
                // Gson fills whatever fields it can map, and then each listed key is read
                // explicitly with JSONObject. A missing key or a bad number throws and is caught
                // below. mLicenseModel then keeps whatever had been set up to that point.
                mLicenseModel = new Gson().fromJson(sb.toString(), LicenseModel.class);
                JSONObject jsonObject = new JSONObject(sb.toString());
                mLicenseModel.setLicenseId(jsonObject.getString("licenseId"));
                mLicenseModel.setLicenseType(jsonObject.getString("licenseType"));
                mLicenseModel.setBundleIdOrPackageName(jsonObject.getString("bundleIdOrPackageName"));
                mLicenseModel.setAppSecret(jsonObject.getString("appSecret"));
                // expireTime arrives as a string and is parsed to a long. checkBaseInfo compares
                // it with System.currentTimeMillis, so it is treated as milliseconds.
                mLicenseModel.setExpireTime(Long.parseLong(jsonObject.getString("expireTime")));
                //devices start
                JSONArray devices = new JSONArray(jsonObject.getJSONArray("devices").toString());
                List<Device> deviceList = new ArrayList<>();
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject object = devices.getJSONObject(i);
                    Device device = new Device();
                    device.setModel(object.getString("model"));
                    device.setTotalNumber(object.getInt("totalNumber"));
                    deviceList.add(device);
                }
                mLicenseModel.setDevices(deviceList); //devices end
                mLicenseModel.setPlatform(jsonObject.getString("platform"));
                mLicenseModel.setCodeType(jsonObject.getInt("codeType"));
                mLicenseModel.setEnableUploadLog(jsonObject.getBoolean("enableUploadLog"));
                mLicenseModel.setEnableUploadData(jsonObject.getBoolean("enableUploadData"));

                Log.v(TAG, "licenseId:   " + mLicenseModel.getLicenseId());
                Log.v(TAG, "licenseType:   " + mLicenseModel.getLicenseType());
                Log.v(TAG, "bundleIdOrPackageName:   " + mLicenseModel.getBundleIdOrPackageName());
                // The app secret is masked in the log, so only whether it is empty shows.
                Log.v(TAG, "appSecret:   " + (TextUtils.isEmpty(mLicenseModel.getAppSecret()) ? "" : "***"));
                Log.v(TAG, "platform:   " + mLicenseModel.getPlatform());
                Log.v(TAG, "expireTime:   " + mLicenseModel.getExpireTime());
                Log.v(TAG, "enableUploadLog:   " + mLicenseModel.isEnableUploadLog());
                Log.v(TAG, "enableUploadData:   " + mLicenseModel.isEnableUploadData());
                Log.v(TAG, "scheme:   " + mLicenseModel.getScheme());
                Log.v(TAG, "codeType:   " + mLicenseModel.getCodeType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(TAG, "license:   " + String.valueOf(mLicenseModel));
        }

        // Null means parsing never produced a model, and an empty licenseId means the JSON had no
        // usable one. Both cases fail before any flag below is touched.
        if (mLicenseModel == null) {
            return false;
        }
        if (mLicenseModel.getLicenseId() == null || mLicenseModel.getLicenseId().isEmpty()) {
            return false;
        }

        try {
            // isThirdApp follows enableUploadData only when platform, package and expiry all pass.
            // Otherwise it keeps its previous value.
            if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                AppsDeviceParameters.isThirdApp = false;
            } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                AppsDeviceParameters.isThirdApp = true;
            }
            // Both the log reporter and the statistics manager are switched by enableUploadLog.
            SemaTextReporter.getInstance().setEnabled(mLicenseModel.isEnableUploadLog());
            StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
            Log.i("StatisticalData", "-----SDKAuthPermissions-----经过本地.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----" + AppsDeviceParameters.isThirdApp + "-----mLicenseModel.isEnableUploadLog()----" + mLicenseModel.isEnableUploadLog());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String licenseType = mLicenseModel.getLicenseType();
        // A licenseType outside 1 to 3 matches no case and leaves isAuthenticated at its previous
        // value.
        switch (licenseType) {
            case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName());
                break;
            case LICENSE_TYPE_APP_SECRET:
                // sdkAuthWithAppSecret runs only when the base check passes, because &&
                // short-circuits.
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName()) &&
                        iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(context, mLicenseModel.getAppSecret());
                break;
            case LICENSE_TYPE_THIRD:
                List<Device> devices = mLicenseModel.getDevices();
                // Type 3 also needs at least one licensed device model. Which model is in use is
                // checked later, in the per-model overload.
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName()) && !(devices == null || devices.size() == 0);
                break;
        }
        //更新license
        Log.v(TAG, "isAuthenticated:   " + "isAuthenticated");
        // The refresh starts whatever the local result was, so a license that fails here can still
        // be replaced by the server's copy.
        updateLicense(context);

        return isAuthenticated;
    }

    /**
     * True only when the platform equals PLATFORM, the stored package or bundle name equals
     * packageName, and expireTime is not earlier than now. TextUtils.equals treats two nulls as
     * equal and one null as different. Example: expireTime 1000 passes at now 999 and fails at now
     * 1001.
     */
    private static boolean checkBaseInfo(LicenseModel licenseModel, String packageName) {
        Log.i(TAG, "checkBaseInfo()   licenseModel.getPlatform()： " + licenseModel.getPlatform() + "  PLATFORM：  " + PLATFORM);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： " + licenseModel.getBundleIdOrPackageName() + "  packageName：  " + packageName);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： " + licenseModel.getExpireTime() + "  getExpireTime：  " + System.currentTimeMillis());

        return    !(
                !TextUtils.equals(licenseModel.getPlatform(), PLATFORM) ||
                        !TextUtils.equals(licenseModel.getBundleIdOrPackageName(), packageName) ||
                        !(licenseModel.getExpireTime() >= System.currentTimeMillis())
        );
    }


    /**
     * 更新license
     *
     * @param context
     */
    private static void updateLicense(final Context context) {

        // Only a model whose enableUploadLog is false skips the refresh. A null model does not
        // skip it.
        if (mLicenseModel != null && !mLicenseModel.isEnableUploadLog()) {
            return;
        }

            // The request is posted from a new thread so the caller returns at once. The result
            // arrives later in the callback.
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // A JSON error only leaves that key out of the body. The request is still
                        // sent with the keys that were added.
                        try {
                            jsonObject.put("licenseId", mLicenseModel.getLicenseId());
                            jsonObject.put("platform", PLATFORM);
                            jsonObject.put("sdkversion", "2.14.1");
                            jsonObject.put("country", Locale.getDefault().getCountry());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        OkHttpClientManager.getInstance().postJson("https://license-server.example/api/license", jsonObject.toString(), new OkHttpClientManager.HttpCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // An empty body is ignored. A reply with an empty licenseId is
                                // rejected before it can replace the current license.
                                if (!TextUtils.isEmpty(response)) {
                                    LicenseModel model = new Gson().fromJson(response, LicenseModel.class);
                                    if (model == null) {
                                        return;
                                    }
                                    if (model.getLicenseId().isEmpty()) {
                                        return;
                                    }
                                    // Replacing the shared model changes what later per-model
                                    // checks see. isAuthenticated keeps the value computed from
                                    // the blob.
                                    mLicenseModel = model;

                                    Log.i(TAG, "UpdateLicense() model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData() + " ");
                                    if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                        AppsDeviceParameters.isThirdApp = false;
                                    } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                        AppsDeviceParameters.isThirdApp = true;
                                    }

                                    // Upsert by licenseId: an existing row has its fields and
                                    // devices rewritten, and otherwise a new row is inserted.
                                    if (DaoManager.queryLicenseModel(model.getLicenseId()) != null) {
                                        Log.i(TAG, "DaoManager.UpdateLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                        DaoManager.updateLicense(model);
                                    } else {
                                        Log.i(TAG, "DaoManager.InsertLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                        DaoManager.insertLicense(model);
                                    }
                                    SemaTextReporter.getInstance().setEnabled(mLicenseModel.isEnableUploadLog());

                                    StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());

                                    Log.i("StatisticalData", "-----SDKAuthPermissions-----经过本地服务器最新.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----" + AppsDeviceParameters.isThirdApp + "-------mLicenseModel.isEnableUploadLog()-----" + mLicenseModel.isEnableUploadLog());
                                    // Buffered statistics are sent only when log upload is on,
                                    // some data is stored, and checkUploadTime allows it.
                                    if (mLicenseModel.isEnableUploadLog() && StatisticalManager.getInstance().checkDataSize() > 0 && StatisticalManager.getInstance().checkUploadTime()) {
                                        StatisticalManager.getInstance().integrationData();
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                Log.e(TAG, "Update license error: " + errorMsg);
                                super.onError(errorMsg);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();


    }


    /**
     * 向开发者提供的验证接口
     *
     * @param context
     * @param type    产品名
     * @return
     */
    public static boolean isAuthenticated(Context context, String type) {
        // These listed model names pass without any license check, even before the empty-type
        // test.
        if ("FDIR-V3".equals(type) || "TS28B".equals(type) || "NT13B".equals(type) || "CBG".equals(type) || "CBP".equals(type) || "CBS".equals(type) || "CHS".equals(type) || "CPO".equals(type) || "KD-926".equals(type) || "KD-5811BT".equals(type)) {
            return true;
        }
        if (TextUtils.isEmpty(type)) return false;

        // With a license loaded, the base check is evaluated against the current model, which may
        // be a server reply rather than the blob.
        if (mLicenseModel != null) {
            if (checkBaseInfo(mLicenseModel, context.getPackageName())) {
                String licenseType = mLicenseModel.getLicenseType();
                // Only type 3 checks the model against the license's device list. Other types
                // return the cached isAuthenticated from the blob check.
                if (TextUtils.equals(licenseType, LICENSE_TYPE_THIRD)) {
                    List<Device> devices = mLicenseModel.getDevices();
                    // A null list fails here. An empty list falls through the loop and reports the
                    // missing-permission status below.
                    if (devices == null) {
                        return false;
                    }

                    boolean isContain = false;
                    // Model names must match exactly, including case, and the first match ends the
                    // search.
                    for (int i = 0; i < devices.size(); i++) {
                        Device device = devices.get(i);
                        if (TextUtils.equals(type, device.getModel())) {
                            Log.i(TAG, "device.getModel(): " + device.getModel());
                            isContain = true;
                            break;
                        }
                    }
                    if (!isContain) {
                        // A missing model passes status 506 and a message to mSDKStatusThread,
                        // then calls its run() directly on this thread before returning false.
                        iHealthDevicesManager.getInstance().mSDKStatusThread.a(506, "License need device permission!");
                        iHealthDevicesManager.getInstance().mSDKStatusThread.run();
                    }
                    return isContain;
                }
                return isAuthenticated;
            } else {
                // A license that fails platform, package or expiry falls back to the trial window
                // only after sdkAuthWithAppId has run. Otherwise status 505 is passed on and the
                // check fails.
                if (isLibraryOrLayered) {
                    return inTrialPeriod(context);
                } else {
                    iHealthDevicesManager.getInstance().mSDKStatusThread.a(505, "License is wrong or expired!");
                    iHealthDevicesManager.getInstance().mSDKStatusThread.run();
                    return false;
                }
            }
        } else {
            // With no license loaded at all, only the trial window can grant access, and only in
            // the layered mode.
            if (isLibraryOrLayered) {
                return inTrialPeriod(context);
            } else {
                return false;
            }

        }


    }


    /********************************************************************************************************
     * 对于需要为不同appid做分层来说，SDK需要返回调用结果
     */
    public enum STATUS {
        FREE_PERIOD, // 在免费期内白名单
        INVALID,     // 不能对当前应用服务
        VALID        // 正常的auth校验
    }

    /**
     * 初始化时按appid校验license
     *
     * @param context
     * @param appId         分层后所判断的appid，即修改后的bundleid值
     * @param isLayeredApp  是否分层了
     * @return
     */
    @Deprecated
    public static STATUS sdkAuthWithAppId(Context context, String appId, boolean isLayeredApp) {
        // Nothing in this class resets the flag, so once this runs, every later per-model failure
        // falls back to the trial window.
        isLibraryOrLayered = true;

        // Inside a layered app, the call is refused unless AppUtils.getOurPackageName maps the
        // package name to the fixed value compared here.
        if (isLayeredApp && !AppUtils.getOurPackageName(context.getPackageName()).equals("3f413582ed1ed563dfdb3022920a907141")) // 分层之中,应用重新认证
        {
            Log.w(TAG, "Invalid call");
            Log.i(TAG, "Current package is not layeredApp :" + "Invalid call");
            return STATUS.INVALID;
        }

        /*从数据库查询该appid是否存在*/
        LicenseModel model = DaoManager.queryLicenseModelByAppId(appId);
        if (model == null) {
            Log.i(TAG, "sdkAuthWithAppId.queryLicenseModelByAppId is null");
        }
        STATUS status;  //返回的状态
        // checkBaseInfo compares the stored package name with appId rather than the real package
        // name, so the stored license must name that appId. A valid stored license is tried before
        // the trial window.
        if (model != null && checkBaseInfo(model, appId)) {
            Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
            status = STATUS.VALID; //正常的auth校验
        } else if (inTrialPeriod(context)) {
            Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
            status = STATUS.FREE_PERIOD;//在免费期内白名单
        } else {
            Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
            status = STATUS.INVALID; //不能对当前应用服务
        }

        // appId is sent as the licenseId. The refresh starts whatever the status was, and it
        // changes only the database and upload settings, so its result shows up on the next call.
        updateLicenseById(context, appId);//通过网络更新本地license
        return status;
    }

    /**
     * 判断SDK的使用是否在免费期内
     *
     * @param context
     * @return boolean
     */
    private static boolean inTrialPeriod(Context context) {
        // The first call records the current time in seconds as the install time, and every later
        // call measures from it.
        SharedPreferences sp2 = context.getSharedPreferences("authenticationWithLicense", Context.MODE_PRIVATE);
        long timeStamp = sp2.getLong("installTS", 0);
        if (timeStamp == 0) {
            timeStamp = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = sp2.edit();
            editor.putLong("installTS", timeStamp);
            editor.apply();
        }
        long now = System.currentTimeMillis() / 1000;
        long offsetTime = now - timeStamp; //距首次记录安装时间的秒数
        long free_period_max = 10L * 24 * 60 * 60; //免费期：10天(秒)
        // Example: installed at 1,000,000 s, a check at 1,863,999 s is 863,999 s in and passes. At
        // 1,864,000 s it reaches the 864,000 s limit and fails. A clock set before the install
        // time also fails.
        if ((now >= timeStamp) && (offsetTime < free_period_max)) {
            return true;
        }
        return false;

    }


    /**
     * Unlike updateLicense, this refresh always runs and never replaces mLicenseModel. It upserts
     * the reply and points the log reporter and statistics at the reply's package name.
     */
    private static void updateLicenseById(final Context context, final String licenseid) {
        Log.i(TAG, "UpdateLicenseById： " + licenseid);
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("licenseId", licenseid);
                            jsonObject.put("platform", PLATFORM);
                            jsonObject.put("sdkversion", "2.14.1");
                            jsonObject.put("country", Locale.getDefault().getCountry());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        OkHttpClientManager.getInstance().postJson("https://license-server.example/api/license", jsonObject.toString(), new OkHttpClientManager.HttpCallback() {
                            @Override
                            public void onSuccess(String response) {
                                if (!TextUtils.isEmpty(response)) {
                                    LicenseModel model = new Gson().fromJson(response, LicenseModel.class);
                                    if (model == null) {
                                        return;
                                    }
                                    // As in updateLicense, a reply without a licenseId is dropped
                                    // before anything is written.
                                    if (model.getLicenseId().isEmpty()) {
                                        return;
                                    }
                                    //Update 数据库
                                    if (DaoManager.queryLicenseModel(model.getLicenseId()) != null) {
                                        Log.i(TAG, "DaoManager.UpdateLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                        DaoManager.updateLicense(model);
                                    } else {
                                        Log.i(TAG, "DaoManager.InsertLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                        DaoManager.insertLicense(model);
                                    }

                                    SemaTextReporter.getInstance().setEnabled(model.isEnableUploadLog());
                                    StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
                                    // The package name from the reply is set on the reporter and
                                    // the statistics manager before StatisticalDao.isUpdateInfo
                                    // runs with the context.
                                    SemaTextReporter.getInstance().setPackage2(model.getBundleIdOrPackageName());
                                    StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
                                    StatisticalDao.isUpdateInfo(context);
                                    // The upload condition here uses the reply's own flag, because
                                    // mLicenseModel is not updated on this path.
                                    if (model.isEnableUploadLog() && StatisticalManager.getInstance().checkUploadTime() && StatisticalManager.getInstance().checkDataSize() > 0) {
                                        StatisticalManager.getInstance().integrationData();
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                Log.e(TAG, "通过id 更新licnese 出错："+errorMsg);
                                super.onError(errorMsg);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }.start();
    }

}
