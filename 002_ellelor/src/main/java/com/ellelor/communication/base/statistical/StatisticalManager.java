/*
 * Stores usage records for measurements locally through StatisticalDao and uploads them as JSON
 * over HTTP. init must run on the shared instance before uploads or time checks, because it sets
 * the Context and WifiAdmin they use. statisticalPoint stores a record once setStatus(true) is
 * given and starts an upload when the count reaches 50. init also starts an upload when records
 * exist and a day has passed since the last good one. The upload runs on a new thread, and a
 * success answer records the time and deletes the sent rows.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatisticalManager {

    /**
     * Created lazily by getInstance with double-checked locking.
     */
    private static StatisticalManager mInstance;

    private static final String TAG = "StatisticalManager";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long UPLOAD_TIME = 24 * 60 * 60 * 1000;
    private Context mContext;
    private WifiAdmin mWifiAdmin;
    /**
     * Off by default, so nothing is stored or uploaded until setStatus(true).
     */
    private boolean isNeeded = false;

    private String mCurrentPackage;
    private boolean isUploading = false;

    public static StatisticalManager getInstance() {
        if (mInstance == null) {
            synchronized (StatisticalManager.class) {
                if (mInstance == null) {
                    mInstance = new StatisticalManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化数据
     *
     * @param context Context
     */
    public void init(Context context) {
        mContext = context;
        mWifiAdmin = new WifiAdmin(context);
        StatisticalDao.isUpdateInfo(context);
        // An upload at start needs both stored rows and a full day since the last successful
        // upload.
        if (checkDataSize() > 0) {
            if (checkUploadTime()) {
                integrationData();
            }
        }
    }

    /**
     * 设置是否需要打点
     *
     * @param flag true:保存打点数据并上传  false 不保存
     */
    public void setStatus(boolean flag) {
        isNeeded = flag;
        Log.i(TAG, "StatisticalManager  setStatus() " + isNeeded);
    }

    public String getCurrentPackage() {
        return mCurrentPackage;
    }

    /**
     * 设置当前APP包名
     *
     * @param pack 包名
     */
    public void setCurrentPackage(String pack) {
        mCurrentPackage = pack;
        Log.i(TAG, "StatisticalManager setPackage() " + mCurrentPackage);
    }

    /**
     * 打点接口
     *
     * @param code       测量类型
     * @param time       测量时间（yyyy-MM-dd HH:mm:ss），为空时使用当前时间
     * @param deviceName 设备类型
     * @param mac        设备mac地址
     */
    public synchronized void statisticalPoint(int code, String time, String deviceName,
                                              String mac) {

        if (isNeeded) {
            try {
                long certainTime = System.currentTimeMillis();
                // The time is read in the device's default time zone. A string that does not match
                // the pattern throws ParseException, which is caught below, so the record is not
                // stored.
                if (!TextUtils.isEmpty(time)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date date = formatter.parse(time);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    certainTime = calendar.getTimeInMillis();
                }
                StatisticalDao.insertUploadData(code, certainTime, deviceName, mac);
                // Reaching 50 rows starts an upload at once, without the one-day wait that init
                // applies.
                if (checkDataSize() >= 50) {
                    integrationData();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WiFi连接且当前未在上传时 整理50条数据 进行上传
     */
    public void integrationData() {
        // The single & evaluates isWifiConnected even while an upload is running, and both tests
        // must pass. mWifiAdmin is set only by init.
        if (!isUploading & mWifiAdmin.isWifiConnected()) {
            //整理50条数据 进行上传
            uploadData(StatisticalDao.queryFiftyUploadData());
        }
    }

    /**
     * 上传数据
     *
     * @param uploadDataList List<UploadData>
     */
    private void uploadData(List<UploadData> uploadDataList) {
        // Does nothing when statistics are off, and isUploading then stays false.
        if (isNeeded) {
            // isUploading is cleared when the request's answer or its failure comes back.
            isUploading = true;
            // The stored model supplies the shared fields, and the rows are attached to it before
            // it is turned into JSON.
            StatisticalModel statisticalModel = StatisticalDao.queryStatisticalModel();
            statisticalModel.setUploadData(uploadDataList);
            Gson gson = new Gson();
            final String json = gson.toJson(statisticalModel);
            Thread statisticalThread = new Thread() {
                @Override
                public void run() {
                    OkHttpClientManager.getInstance()
                            .postJson("https://dev.statistics.example/api/sdkusage/create", json,
                                    new OkHttpClientManager.HttpCallback() {
                                        @Override
                                        public void onSuccess(String jsonStr) {
                                            try {
                                                ResponseModel responseModel =
                                                        gson.fromJson(jsonStr, ResponseModel.class);
                                                // Only code 100 with the message success counts. Any
                                                // other answer keeps the rows for a later try and
                                                // leaves upload_time unchanged.
                                                if (responseModel.getCode() == 100 &&
                                                        TextUtils.equals(responseModel.getMessage(),
                                                                "success")) {
                                                    SharedPreferences sp =
                                                            mContext.getSharedPreferences("statistical_data",
                                                                    Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor edit = sp.edit();
                                                    long currentTimeMillis =
                                                            System.currentTimeMillis();
                                                    edit.putLong("upload_time",
                                                            currentTimeMillis).apply();
                                                    // The sent rows leave the queue, so the next
                                                    // upload takes the next ones.
                                                    StatisticalDao.deleteUploadData(uploadDataList);
                                                }
                                            } catch (Exception e) {
                                                //响应解析错误
                                            }
                                            // Cleared whether or not the answer parsed, so the
                                            // next trigger can upload again.
                                            isUploading = false;
                                        }

                                        @Override
                                        public void onError(String errorMsg) {
                                            isUploading = false;
                                        }
                                    });

                }
            };
            statisticalThread.start();
        }
    }

    /**
     * 从上次上传数据开始到现在是否已经超过一天
     *
     * @return true超过   false没有超过
     */
    public boolean checkUploadTime() {
        SharedPreferences sp =
                mContext.getSharedPreferences("statistical_data", Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so before the first successful upload this returns
        // true.
        long aLong = sp.getLong("upload_time", 0);
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - aLong >= UPLOAD_TIME) return true;
        return false;
    }

    /**
     * 检查有多少条数据
     *
     * @return DataSize 数据库条数
     */
    public int checkDataSize() {
        // Counts the rows this query returns, which is the same list integrationData would upload.
        List<UploadData> dataList = StatisticalDao.queryFiftyUploadData();
        return dataList.size();
    }
}
