/*
 * Stores the statistics record, its phone info and the queue of upload rows in the local database
 * through DataSupport queries. isUpdateInfo creates the record and phone info on first use, or
 * rewrites any fields that changed since. Phone info and upload rows are found by
 * statisticalmodel_id "1", which ties them to the record with id 1. Upload rows are added one per
 * distinct measure time, read back in batches of up to 50, and deleted after they are sent.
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
     * Returns true when the record was just created or any stored field differed from the current
     * values, and false when nothing changed.
     */
    public static boolean isUpdateInfo(Context context){
        boolean isInsert = true;

        StatisticalModel statisticalModel = DataSupport.findFirst(StatisticalModel.class);

        if (statisticalModel == null) {
            insertPhoneInfo(context);
            isInsert = true;
        } else {
            isInsert = UpdatePhoneInfo(context, statisticalModel);
        }
        return isInsert;
    }

    private static void insertPhoneInfo(Context context){

        PhoneInfo phoneInfo = new PhoneInfo();
        // The phone id is the SDK info's UUID; language, region, model and OS release come from
        // the default locale and Build.
        phoneInfo.setPhoneId(iHealthDevicesManager.getInstance().getSDKInfo().getUuid());
        phoneInfo.setLan(Locale.getDefault().getLanguage());
        phoneInfo.setRegion(Locale.getDefault().getCountry());
        phoneInfo.setModel(android.os.Build.MODEL);
        phoneInfo.setOs_ver(android.os.Build.VERSION.RELEASE);
        phoneInfo.save();

        StatisticalModel statisticalModel = new StatisticalModel();
        // The app id is the current package set on the manager, or the context's package name when
        // none is set.
        statisticalModel.setAppId(StatisticalManager.getInstance().getCurrentPackage() == null ? context.getPackageName() : StatisticalManager.getInstance().getCurrentPackage());
        statisticalModel.setPhoneInfo(phoneInfo);
        statisticalModel.save();


    }

    /**
     * Each field that differs from the current value is copied to fresh objects and isUpdate is
     * set; both are then written to id 1 whether or not anything changed, so isUpdate only reports
     * the difference.
     */
    private static boolean UpdatePhoneInfo(Context context, StatisticalModel statisticalModel){
        boolean isUpdate = false;

        StatisticalModel updateStatisticalModel = new StatisticalModel();

        if (!TextUtils.equals(statisticalModel.getAppId(), StatisticalManager.getInstance().getCurrentPackage() == null ? context.getPackageName() : StatisticalManager.getInstance().getCurrentPackage())){
            updateStatisticalModel.setAppId(StatisticalManager.getInstance().getCurrentPackage() == null ? context.getPackageName() : StatisticalManager.getInstance().getCurrentPackage());
            isUpdate = true;
        }

        PhoneInfo updatePhoneInfo = new PhoneInfo();

        List<PhoneInfo> infoList = DataSupport.where("statisticalmodel_id = ?","1").find(PhoneInfo.class);

        // Throws IndexOutOfBoundsException when no phone info row is linked to id 1.
        PhoneInfo phoneInfo = infoList.get(0);

        if (!TextUtils.equals(phoneInfo.getPhoneId(), iHealthDevicesManager.getInstance().getSDKInfo().getUuid())){
            updatePhoneInfo.setPhoneId(iHealthDevicesManager.getInstance().getSDKInfo().getUuid());
            isUpdate = true;
        }

        if (!TextUtils.equals(phoneInfo.getLan(), Locale.getDefault().getLanguage())){
            updatePhoneInfo.setLan(Locale.getDefault().getLanguage());
            isUpdate = true;
        }

        if (!TextUtils.equals(phoneInfo.getRegion(), Locale.getDefault().getCountry())){
            updatePhoneInfo.setRegion(Locale.getDefault().getCountry());
            isUpdate = true;
        }

        if (!TextUtils.equals(phoneInfo.getModel(), android.os.Build.MODEL)){
            updatePhoneInfo.setModel(android.os.Build.MODEL);
            isUpdate = true;
        }

        if (!TextUtils.equals(phoneInfo.getOs_ver(), android.os.Build.VERSION.RELEASE)){
            updatePhoneInfo.setOs_ver(android.os.Build.VERSION.RELEASE);
            isUpdate = true;
        }

        updatePhoneInfo.update(1);

        updateStatisticalModel.setPhoneInfo(updatePhoneInfo);

        updateStatisticalModel.update(1);

        return isUpdate;
    }

    /**
     * Returns a new empty record when none is stored, and null when any query fails, for example
     * when no phone info row exists so infoList.get(0) throws.
     */
    public static StatisticalModel queryStatisticalModel(){

        try {
            StatisticalModel statisticalModel = DataSupport.findFirst(StatisticalModel.class);

            if (statisticalModel == null) {
                return new StatisticalModel();
            }

            List<PhoneInfo> infoList = DataSupport.where("statisticalmodel_id = ?", "1").find(PhoneInfo.class);
            PhoneInfo phoneInfo = infoList.get(0);

            statisticalModel.setPhoneInfo(phoneInfo);

            return statisticalModel;
        } catch (Exception e) {
            return null;
        }


    }



    /**
     * Returns at most 50 rows, and an empty list when no record exists or the query throws.
     */
    public static List<UploadData> queryFiftyUploadData(){
        try {
            StatisticalModel statisticalModel = DataSupport.findFirst(StatisticalModel.class);

            if (statisticalModel == null) {
                return new ArrayList<UploadData>();
            }

            List<UploadData> dataList = DataSupport.where("statisticalmodel_id = ?", "1").limit(50).find(UploadData.class);

            return dataList;

        }catch (Exception e){
            return new ArrayList<UploadData>();
        }

    }

    /**
     * Skips the insert when a row with the same measureTime already exists, whatever its type or
     * mac; for example a second event at the same millisecond is dropped.
     */
    public static void insertUploadData(int mesureType,long measureTime, String modelType,String object){

        List<UploadData> dataList = DataSupport.where("statisticalmodel_id = ? and measureTime = ?", "1",String.valueOf(measureTime)).limit(50).find(UploadData.class);

        if (dataList == null || dataList.size() == 0) {

            UploadData uploadData = new UploadData();
            uploadData.setMeasureType(mesureType);
            uploadData.setMeasureTime(measureTime);
            uploadData.setModel(modelType);
            uploadData.setMac(object);

            StatisticalModel statisticalModel = DataSupport.findFirst(StatisticalModel.class);
            uploadData.setStatisticalModel(statisticalModel);

            uploadData.save();

            Log.i(TAG, "统计： insertUploadData  " + uploadData.toString());
        }
    }

    /**
     * Deletes each row that isSaved reports as stored and skips the rest; an empty list deletes
     * nothing.
     */
    public static void deleteUploadData(List<UploadData> dataList){
        for (int i=0; i<dataList.size(); i++) {
            UploadData uploadData = dataList.get(i);
            if (uploadData.isSaved())
                uploadData.delete();
        }

    }

}
