/*
 * Holds the name and version of the statistics database and the list of its table names, each
 * taken from a model class's canonical name.
 */
package com.ellelor.communication.base.statistical;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.model.PhoneInfo;
import com.ellelor.communication.base.statistical.model.StatisticalModel;
import com.ellelor.communication.base.statistical.model.UploadData;

import java.util.ArrayList;
import java.util.List;

public class DatabaseConfig {


    /**
     * 数据库名
     */
    public static final String DATABASE_NAME = "iHealthDB";
    /**
     * 数据库版本号
     */
    public static final int DATABASE_VERSION = 5;


    /**
     * Each table is named by the model's full canonical class name, package included.
     */
    private static final String TABLE_LICENSE = LicenseModel.class.getCanonicalName();
    private static final String TABLE_DEVICE = Device.class.getCanonicalName();
    private static final String TABLE_STATISTICAL = StatisticalModel.class.getCanonicalName();
    private static final String TABLE_PHONE = PhoneInfo.class.getCanonicalName();
    private static final String TABLE_UPLOAD_DATA = UploadData.class.getCanonicalName();


    /**
     * Builds a new list on each call with the five names in a fixed order, so a caller can change
     * its copy without affecting later calls.
     */
    public static List<String> getTableList() {
        List<String> tableList = new ArrayList<>();
        tableList.add(TABLE_LICENSE);
        tableList.add(TABLE_DEVICE);
        tableList.add(TABLE_STATISTICAL);
        tableList.add(TABLE_PHONE);
        tableList.add(TABLE_UPLOAD_DATA);
        return tableList;
    }
}
