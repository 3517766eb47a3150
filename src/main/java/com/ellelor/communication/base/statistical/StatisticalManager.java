/*
 * Collects measurement events into a local queue and uploads them in batches of up to 50 over
 * Wi-Fi. A single shared instance is set up by init, which stores the context, makes sure the
 * statistics record exists and uploads at once if rows are waiting and a day has passed since the
 * last successful upload. While enabled through setStatus, statisticalPoint queues one row per
 * event and starts an upload when 50 rows are waiting. An upload attaches the batch to the stored
 * record, posts it as JSON on a background thread, and on an accepted answer records the time and
 * deletes the sent rows.
 */
package com.ellelor.communication.base.statistical;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ellelor.communication.base.statistical.dao.StatisticalDao;
import com.ellelor.communication.base.statistical.model.ResponseModel;
import com.ellelor.communication.base.statistical.model.StatisticalModel;
import com.ellelor.communication.base.statistical.model.UploadData;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.OkHttpClientManager;
import com.ellelor.communication.utils.WifiAdmin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 *
 * 功能：统计管理类
 */

public class StatisticalManager {

    private static final String TAG                 = "StatisticalManager";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long UPLOAD_TIME  = 1000 * 60 * 60 * 24;

    private static StatisticalManager mInstance;

    private Context mContext;

    /**
     * Starts false, so no events are queued and no uploads run until setStatus(true) is called.
     */
    private boolean isNeeded                        = false;

    /**
     * Read by the DAO as the app id, with the context's package name used when it is null; a value
     * set after init is only stored at the next init.
     */
    private String mCurrentPackage;

    /**
     * The second null check inside the lock keeps two threads from both creating an instance.
     */
    public static StatisticalManager getInstance() {
        if (mInstance == null) {
            synchronized(StatisticalManager.class) {
                if (mInstance == null) {
                    mInstance = new StatisticalManager();
                }
            }
        }
        return mInstance;
    }

    private WifiAdmin mWifiAdmin;

    private boolean isUploading = false;

    /**
     * Must run before integrationData or checkUploadTime, which use the Wi-Fi helper and context
     * set here; the record is created or refreshed before rows are counted, since the row queries
     * return nothing without it.
     */
    public void init(Context context){

        mContext = context;

        mWifiAdmin = new WifiAdmin(context);

        StatisticalDao.isUpdateInfo(context);

        if (checkDataSize() > 0){

            if (checkUploadTime()){
                integrationData();
            }

        }

    }

    public void setStatus(boolean isNeeded){
        this.isNeeded = isNeeded;
        Log.i(TAG, "StatisticalManager  setStatus() " + this.isNeeded);
    }

    public String getCurrentPackage(){
        return mCurrentPackage;
    }

    public void setCurrentPackage(String packageName){
        this.mCurrentPackage = packageName;
        Log.i(TAG, "StatisticalManager setPackage() " + this.mCurrentPackage);
    }

    public synchronized void statisticalPoint(int measureType, String measureTime, String type,String mac){

        if (this.isNeeded){
            try {
                long time = System.currentTimeMillis();
                // measureTime is read as yyyy-MM-dd HH:mm:ss in the default time zone, and the
                // current time is used when it is empty or null; a string that fails to parse
                // throws ParseException, which is printed, and the event is dropped.
                if (!TextUtils.isEmpty(measureTime)) {
                    Calendar cd = Calendar.getInstance();
                    cd.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(measureTime));
                    time = cd.getTimeInMillis();
                }

                StatisticalDao.insertUploadData(measureType, time, type,mac);

                // checkDataSize returns at most 50, so this fires exactly when a full batch is
                // waiting, without waiting for the daily timer.
                if (checkDataSize() >= 50) {
                    integrationData();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Skips while an upload is in flight or Wi-Fi is not connected, and otherwise sends up to 50
     * queued rows; the rows stay queued until a successful answer deletes them.
     */
    public void integrationData() {

        if (!isUploading & mWifiAdmin.isWifiConnected()) {
            List<UploadData> dataList = StatisticalDao.queryFiftyUploadData();
            uploadData(dataList);
        }


    }

    /**
     *
     * @description 上传数据
     * @param dataList
     */
    private void uploadData(final List<UploadData> dataList) {
        // isUploading is set before the request and cleared when its answer or its failure comes
        // back, so a failed request does not keep later uploads from starting.
        if (this.isNeeded){
            isUploading = true;
            final StatisticalModel model = StatisticalDao.queryStatisticalModel();

            model.setUploadData(dataList);

            // The JSON is built on the calling thread before the request starts, so later queue
            // changes do not alter this batch.
            final Gson gson = new Gson();
            final String info = gson.toJson(model);


            new Thread() {
                @Override
                public void run() {

            // The network call runs on its own thread so callers are not blocked.
            // The server is the setting com.ellelor.statistics.host when set (tests: loopback).
            OkHttpClientManager.getInstance().postJson(System.getProperty("com.ellelor.statistics.host",
                    "https://stats.example") + "/api/sdkusage/create", info, new OkHttpClientManager.HttpCallback(){

                /**
                 *
                 * @description 成功回调
                 * @param data
                 */
                @Override
                public void onSuccess(String data){

                            // A response that fails to parse, or any other exception in this
                            // block, is dropped without a log and leaves the rows queued.
                            try {
                                ResponseModel responseModel = gson.fromJson(data, ResponseModel.class);
                                // The upload time is stored, and the sent rows deleted, only when the
                                // response has code 100 and message "success"; that is what resets
                                // the daily timer.
                                if (responseModel.getCode() == 100) {
                                    if (TextUtils.equals(responseModel.getMessage(), "success")) {
                                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("statistical_data",
                                                Context.MODE_PRIVATE);
                                        sharedPreferences.edit().putLong("upload_time", System.currentTimeMillis()).apply();
                                        // The sent rows leave the queue, so the next upload takes the next ones.
                                        StatisticalDao.deleteUploadData(dataList);
                                    }
                                }
                            } catch (Exception e) {

                            }
                            isUploading = false;
                        }

                @Override
                public void onError(String errorMsg) {
                    isUploading = false;
                }

                    });

                }
            }.start();

        }

    }

    /**
     * True when at least one day has passed since the stored upload time; with nothing stored the
     * time reads as 0, so the first check is true.
     */
    public boolean checkUploadTime() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("statistical_data",
                Context.MODE_PRIVATE);
        long uploadTime = sharedPreferences.getLong("upload_time", 0);
        long temp = System.currentTimeMillis() - uploadTime;
        return temp >= UPLOAD_TIME;
    }

    public int checkDataSize() {
        List<UploadData> dataList = StatisticalDao.queryFiftyUploadData();
        return dataList.size();
    }

}
