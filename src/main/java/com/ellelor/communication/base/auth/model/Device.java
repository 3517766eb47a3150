package com.ellelor.communication.base.auth.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

/**
 * One entry of a licence's device list: a model name and how many devices of it are allowed.
 * Field names are the licence JSON keys ("model", "totalNumber"); stored rows link to their
 * licence through the licensemodel_id column.
 */
public class Device extends DataSupport {

    private String model;
    /**
     * How many devices of this model the licence allows; the value is stored as given, with no
     * range check here.
     */
    private int totalNumber;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }
}
