/*
 * Reads and writes license records and their device rows through the DataSupport ORM. Lookups by
 * license id or by package name return the first matching row, and they return null when nothing
 * matches or the query throws. Inserts and updates rebuild a LicenseModel field by field before
 * saving it. Device rows are linked to their license through the licensemodel_id column. Every
 * method is static synchronized, so calls from the license-refresh threads and from callers are
 * serialized on the class lock.
 */
package com.ellelor.communication.base.auth;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

import java.util.List;

public class DaoManager {

    /**
     * The result is the first row whose licenseId matches. Null means either no match or a failed
     * query, and callers cannot tell the two apart.
     */
    static synchronized LicenseModel queryLicenseModel(String licenseId) {
        try {
            List<LicenseModel> licenseModels = DataSupport.where("licenseId = ?", licenseId)
                .find(LicenseModel.class);
            if (licenseModels == null || licenseModels.size() == 0) {
                return null;
            } else {
                return licenseModels.get(0);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is the same first-match lookup keyed on bundleIdOrPackageName. sdkAuthWithAppId passes
     * the caller's app id here.
     */
    public static synchronized LicenseModel queryLicenseModelByAppId(String appid) {
        try {
            List<LicenseModel> licenseModels = DataSupport.where(
                    "bundleIdOrPackageName = ?", appid)
                    .find(LicenseModel.class);
            if (licenseModels == null || licenseModels.size() == 0) {
                return null;
            } else {
                return licenseModels.get(0);
            }
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void insertLicense(LicenseModel licenseModel) {
        try {
            // The fields are copied into a fresh model, so save() stores only the fields listed
            // here. Any other state on the argument is not carried over.
            LicenseModel license = new LicenseModel();
            license.setLicenseId(licenseModel.getLicenseId());
            license.setLicenseType(licenseModel.getLicenseType());
            license.setBundleIdOrPackageName(licenseModel.getBundleIdOrPackageName());
            license.setAppSecret(licenseModel.getAppSecret());
            license.setPlatform(licenseModel.getPlatform());
            license.setExpireTime(licenseModel.getExpireTime());
            license.setEnableUploadData(licenseModel.isEnableUploadData());
            license.setEnableUploadLog(licenseModel.isEnableUploadLog());
            license.setScheme(licenseModel.getScheme());
            license.setCodeType(licenseModel.getCodeType());
            // If the incoming device list is null, this throws. The catch prints the stack trace
            // and nothing is saved.
            int size = licenseModel.getDevices().size();
            for (int i = 0; i < size; i++) {
                Device device = licenseModel.getDevices().get(i);
                license.getDevices().add(device);
            }
            license.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are matched by the owning LicenseModel's row id. An empty result returns null rather
     * than an empty list.
     */
    static synchronized List<Device> queryDevices(int licenseModelId) {
        try {
            List<Device> devices = DataSupport.where("licensemodel_id = ?", String.valueOf(licenseModelId))
                .find(Device.class);
            if (devices == null || devices.size() == 0) {
                return null;
            } else {
                return devices;
            }
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void updateLicense(LicenseModel licenseModel) {
        try {
            List<LicenseModel> licenseModels =
                    DataSupport.where("licenseId = ?", licenseModel.getLicenseId()).find(LicenseModel.class);
            // With no stored row, get(0) throws, the exception is caught, and nothing changes.
            // Callers here invoke this only after queryLicenseModel found the id.
            LicenseModel license = licenseModels.get(0);
            // The old device rows are deleted first, so the devices added below replace them
            // instead of accumulating. Platform and licenseId are not copied and keep their stored
            // values.
            DataSupport.deleteAll(Device.class, "licensemodel_id = ?", String.valueOf(license.getId()));
            license.setLicenseType(licenseModel.getLicenseType());
            license.setBundleIdOrPackageName(licenseModel.getBundleIdOrPackageName());
            license.setAppSecret(licenseModel.getAppSecret());
            license.setExpireTime(licenseModel.getExpireTime());
            license.setEnableUploadData(licenseModel.isEnableUploadData());
            license.setEnableUploadLog(licenseModel.isEnableUploadLog());
            license.setScheme(licenseModel.getScheme());
            license.setCodeType(licenseModel.getCodeType());
            int size = licenseModel.getDevices().size();
            for (int i = 0; i < size; i++) {
                Device device = licenseModel.getDevices().get(i);
                license.getDevices().add(device);
            }
            license.update(license.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
