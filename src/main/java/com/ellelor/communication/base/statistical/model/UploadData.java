package com.ellelor.communication.base.statistical.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

/**
 * One statistics point (measurement type, time in ms, device model and mac); field names are the
 * JSON keys of the "uploadData" entries. The row links to its statistics record through
 * statisticalmodel_id; rows read back leave statisticalModel null, so it is not serialised.
 */
public class UploadData extends DataSupport {

    /**
     * measureTime is in milliseconds. Gson reads these fields directly, so their names must stay
     * as they are, because they are the upload's JSON keys.
     */
    private int measureType;
    private long measureTime;
    private String model;
    private String mac;
    /**
     * Only links a new row to its record when it is saved.
     */
    private StatisticalModel statisticalModel;

    public void setMeasureType(int measureType) {
        this.measureType = measureType;
    }

    public void setMeasureTime(long measureTime) {
        this.measureTime = measureTime;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setStatisticalModel(StatisticalModel statisticalModel) {
        this.statisticalModel = statisticalModel;
    }
}
