/*
 * Stores and reads usage-statistics records through DataSupport: one StatisticalModel row holding
 * the app id, one PhoneInfo row linked to it by statisticalmodel_id 1, and UploadData measurement
 * rows linked the same way. isUpdateInfo creates or refreshes the model and phone info.
 * insertUploadData queues measurements, queryStatisticalModel and queryFiftyUploadData read them
 * back for upload, and deleteUploadData removes rows that were read. Every query hard-codes id 1,
 * so the code assumes the single model row was saved with that id.
 */
package com.ellelor.communication.base.statistical.dao;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;
import com.ellelor.communication.base.statistical.model.PhoneInfo;
import com.ellelor.communication.base.statistical.model.StatisticalModel;
import com.ellelor.communication.base.statistical.model.UploadData;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatisticalDao {
    private static final String TAG = "StatisticalDao";


    /**
     * 程序启动后，存储基本信息
     * */
    public static boolean isUpdateInfo(Context context) {
        // With no stored model, everything is inserted and true is returned; otherwise true comes
        // back only when some stored value differs from the current one.
        StatisticalModel model = DataSupport.findFirst(StatisticalModel.class);
        if(model == null){
            insertPhoneInfo(context);
            return true;
        }else{
            return UpdatePhoneInfo(context, model);
        }

    }

    /**
     * PhoneInfo is saved before the model that references it. The app id falls back to the context
     * package name when StatisticalManager reports no current package.
     */
    private static void insertPhoneInfo(Context context) {
        PhoneInfo posionInfo = new PhoneInfo();
        PhoneInfo info = posionInfo;
        info.setPhoneId(iHealthDevicesManager.getInstance().getSDKInfo().getUuid());
        info.setLan(Locale.getDefault().getLanguage());
        info.setRegion(Locale.getDefault().getCountry());
        info.setModel(Build.MODEL);
        info.setOs_ver(Build.VERSION.RELEASE);
        info.save();

        StatisticalModel model = new StatisticalModel();
        model.setAppId(StatisticalManager.getInstance().getCurrentPackage()==null?context.getPackageName():StatisticalManager.getInstance().getCurrentPackage());
        model.setPhoneInfo(info);
        model.save();
    }

    private static boolean UpdatePhoneInfo(Context context, StatisticalModel model) {
        boolean isUpdate = false;
        // These fresh objects receive only the values that differ from the stored ones, and are
        // then written to row 1 with update(1).
        StatisticalModel statisticalModel = new StatisticalModel();
        if(!TextUtils.equals(model.getAppId(), StatisticalManager.getInstance().getCurrentPackage()==null?context.getPackageName():StatisticalManager.getInstance().getCurrentPackage())){
            statisticalModel.setAppId(StatisticalManager.getInstance().getCurrentPackage()==null?context.getPackageName():StatisticalManager.getInstance().getCurrentPackage());
            isUpdate = true;
        }

        List<PhoneInfo> phoneInfos = DataSupport
                .where("statisticalmodel_id = ?","1")
                .find(PhoneInfo.class);
        // get(0) throws when no PhoneInfo is linked to model 1, and nothing here catches it, so
        // the exception reaches the caller of isUpdateInfo.
        PhoneInfo sqlinfo =  phoneInfos.get(0);

        PhoneInfo info = new PhoneInfo();

        if(!TextUtils.equals(sqlinfo.getPhoneId(),iHealthDevicesManager.getInstance().getSDKInfo().getUuid())){
            info.setPhoneId(iHealthDevicesManager.getInstance().getSDKInfo().getUuid());
            isUpdate = true;
        }
        if(!TextUtils.equals(sqlinfo.getLan(),Locale.getDefault().getLanguage())){
            info.setLan(Locale.getDefault().getLanguage());
            isUpdate = true;
        }
        if(!TextUtils.equals(sqlinfo.getRegion(),Locale.getDefault().getCountry())){
            info.setRegion(Locale.getDefault().getCountry());
            isUpdate = true;
        }
        if(!TextUtils.equals(sqlinfo.getModel(),Build.MODEL)){
            info.setModel(Build.MODEL);
            isUpdate = true;
        }
        if(!TextUtils.equals(sqlinfo.getOs_ver(),Build.VERSION.RELEASE)){
            info.setOs_ver(Build.VERSION.RELEASE);
            isUpdate = true;
        }

        // Example: if only the device language changed from "en" to "zh", only setLan is called,
        // isUpdate becomes true, and the other setters stay unused.
        info.update(1);

        statisticalModel.setPhoneInfo(info);
        statisticalModel.update(1);

        return isUpdate;
    }


    /**
     * 获取上传数据
     * */
    public static StatisticalModel queryStatisticalModel() {

        // An empty table yields an empty model, but any failure yields null, so callers must
        // handle both results.
        try {
            StatisticalModel model = DataSupport.findFirst(StatisticalModel.class);
            if (model == null){
                return new StatisticalModel();
            }
            List<PhoneInfo> phoneInfos = DataSupport
                    .where("statisticalmodel_id = ?","1")
                    .find(PhoneInfo.class);
            // The stored PhoneInfo is attached by hand because findFirst returns the model without
            // it.
            PhoneInfo sqlinfo =  phoneInfos.get(0);
            model.setPhoneInfo(sqlinfo);

            return model;
        }catch (Exception e){
            return null;
        }

    }

    /**
     * 获取UploadData
     * */
    public static List<UploadData> queryFiftyUploadData() {
        try {
            StatisticalModel model = DataSupport.findFirst(StatisticalModel.class);
            if (model == null) {
                return new ArrayList<>();
            }
            // At most 50 rows come back per call, so draining the table takes repeated
            // query-and-delete rounds.
            List<UploadData> uploadDatas = DataSupport
                    .where("statisticalmodel_id = ?", "1")
                    .limit(50)
                    .find(UploadData.class);
            return uploadDatas;
        }catch (Exception e){
            return new ArrayList<>();
        }

    }

    /**
     * 数据存入数据库
     * */
    public static void insertUploadData(int measureType, long measureTime, String model, String mac) {

        // Acts as a duplicate check keyed only on measureTime: a second measurement with the same
        // timestamp is dropped even if its type, model or mac differs.
        List<UploadData> uploadDataList = DataSupport
                .where("statisticalmodel_id = ? and measureTime = ?","1",String.valueOf(measureTime))
                .limit(50)
                .find(UploadData.class);

        if(uploadDataList == null || uploadDataList.size() == 0){
            UploadData data = new UploadData();
            data.setMeasureType(measureType);
            data.setMeasureTime(measureTime);
            data.setModel(model);
            data.setMac(mac);
            // Each new row is linked to the first StatisticalModel, the same row the queries reach
            // through id 1.
            StatisticalModel statisticalModel = DataSupport.findFirst(StatisticalModel.class);
            data.setStatisticalModel(statisticalModel);
            data.save();
            Log.i(TAG, "统计： insertUploadData  " + data.toString());
        }
    }

    /**
     * 删除数据库数据
     * */
    public static void deleteUploadData(List<UploadData> datas) {
        for (int i = 0; i < datas.size(); i++) {
            UploadData data = datas.get(i);
            // Only rows that exist in the database are deleted; unsaved entries are skipped, and a
            // null list throws.
            if (data.isSaved()) {
                data.delete();
            }
        }
    }
}
