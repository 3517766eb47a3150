package com.ellelor.communication.base.statistical.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

import java.util.List;

/**
 * The usage statistics record; serialised by Gson as the upload body
 * {appId, phoneInfo{...}, uploadData[...]}.
 */
public class StatisticalModel extends DataSupport {

    private String appId;
    /**
     * Gson reads the fields directly, so these need no getters, and renaming a field renames its
     * JSON key.
     */
    private PhoneInfo phoneInfo;
    private List<UploadData> uploadData;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPhoneInfo(PhoneInfo phoneInfo) {
        this.phoneInfo = phoneInfo;
    }

    public void setUploadData(List<UploadData> uploadData) {
        this.uploadData = uploadData;
    }
}
