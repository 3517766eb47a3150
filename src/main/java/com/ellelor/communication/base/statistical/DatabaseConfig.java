/*
 * Names the statistics database, fixes its schema version at 5 and builds the list of table names,
 * each being the canonical class name of a stored model: licences, devices, the statistics record,
 * phone info and upload rows.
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

    public static final String DATABASE_NAME = "iHealthDB";

    public static final int DATABASE_VERSION = 5;

    /**
     * Table names come from canonical class names, so renaming or moving a model class changes its
     * table name.
     */
    private static final String TABLE_LICENSE= LicenseModel.class.getCanonicalName();
    private static final String TABLE_DEVICE = Device.class.getCanonicalName();

    private static final String TABLE_STATISTICAL = StatisticalModel.class.getCanonicalName();
    private static final String TABLE_PHONE = PhoneInfo.class.getCanonicalName();
    private static final String TABLE_UPLOAD_DATA = UploadData.class.getCanonicalName();


    public static List<String> getTableList(){

        List<String> tableList = new ArrayList<String>();
        tableList.add(TABLE_LICENSE);
        tableList.add(TABLE_DEVICE);

        tableList.add(TABLE_STATISTICAL);
        tableList.add(TABLE_PHONE);
        tableList.add(TABLE_UPLOAD_DATA);

        return tableList;
    }

}
