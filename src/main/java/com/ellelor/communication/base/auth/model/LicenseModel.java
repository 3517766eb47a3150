package com.ellelor.communication.base.auth.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * A licence as the decrypted licence file and the licence server give it; field names are the
 * JSON keys Gson reads. expireTime is in milliseconds. The device list is never null for a model
 * built here, so DaoManager can add to it; its entries are stored with the licence row.
 */
public class LicenseModel extends DataSupport {

    private String licenseId;
    private String licenseType;
    private String bundleIdOrPackageName;
    private String appSecret;
    /**
     * Defaults to 0, and a licence without the key keeps that value.
     */
    private long expireTime;
    /**
     * Starts as an empty list so callers can add to it without a null check. setDevices(null)
     * replaces it with null.
     */
    private List<Device> devices = new ArrayList<Device>();
    private String platform;
    /**
     * The int and booleans below default to 0 and false, and keep those values when the licence
     * lacks the key.
     */
    private int codeType;
    private boolean enableUploadLog;
    private boolean enableUploadData;
    private String scheme;

    /**
     * The row id once saved or read from the database, 0 before.
     */
    public long getId() {
        return getBaseObjId();
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getBundleIdOrPackageName() {
        return bundleIdOrPackageName;
    }

    public void setBundleIdOrPackageName(String bundleIdOrPackageName) {
        this.bundleIdOrPackageName = bundleIdOrPackageName;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Keeps the list passed in rather than a copy, so later changes by the caller show up here.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public boolean isEnableUploadLog() {
        return enableUploadLog;
    }

    public void setEnableUploadLog(boolean enableUploadLog) {
        this.enableUploadLog = enableUploadLog;
    }

    public boolean isEnableUploadData() {
        return enableUploadData;
    }

    public void setEnableUploadData(boolean enableUploadData) {
        this.enableUploadData = enableUploadData;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
