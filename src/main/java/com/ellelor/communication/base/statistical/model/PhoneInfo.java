package com.ellelor.communication.base.statistical.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

/**
 * The phone part of the usage statistics; field names are the JSON keys of "phoneInfo" in the
 * upload. The stored row links to its statistics record through statisticalmodel_id.
 */
public class PhoneInfo extends DataSupport {

    private String phoneId;
    private String lan;
    private String region;
    private String model;
    /**
     * The field names are the JSON keys and the stored column names, so renaming any of them
     * (os_ver too) changes the upload.
     */
    private String os_ver;

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs_ver() {
        return os_ver;
    }

    public void setOs_ver(String os_ver) {
        this.os_ver = os_ver;
    }
}
