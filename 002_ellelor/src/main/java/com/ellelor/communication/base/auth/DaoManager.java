/*
 * Reads and writes stored license records and their device rows through the DataSupport query
 * helper. Every method is synchronized on the class, so lookups, inserts and the
 * delete-then-rewrite update never interleave with each other. Lookups return the first match or
 * null, and any exception also becomes null. Writes print the exception and return without
 * rethrowing. Callers use queryLicenseModel to choose between updateLicense for a licenseId that
 * already exists and insertLicense for a new one.
 */
package com.ellelor.communication.base.auth;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

import java.util.List;

public class DaoManager {

    /**
     * Only the first row is returned when several share a licenseId. Null covers a null list, an
     * empty result and a query error, so callers can't tell these apart.
     */
    static synchronized LicenseModel queryLicenseModel(String licenseId) {
        try {
            List<LicenseModel> result = DataSupport.where("licenseId = ?", licenseId).find(LicenseModel.class);
            if (result == null) return null;
            if (result.size() == 0) return  null;
            return result.get(0);
        } catch (Exception o){
            return null;
        }
    }

    /**
     * Matches on the stored package or bundle name instead of the licenseId, with the same
     * first-row and null rules as queryLicenseModel.
     */
    public synchronized static LicenseModel queryLicenseModelByAppId(String appId) {
        try {
            List<LicenseModel> result = DataSupport.where("bundleIdOrPackageName = ?", appId).find(LicenseModel.class);
            if (result == null) return null;
            if (result.size() == 0) return  null;
            return result.get(0);
        } catch (Exception o){
            return null;
        }
    }

    static synchronized void insertLicense(LicenseModel licenseModel) {
        try {
            // The fields are copied into a fresh model before saving, instead of saving the passed
            // object itself.
            LicenseModel l = new LicenseModel();
            l.setLicenseId(licenseModel.getLicenseId());
            l.setLicenseType(licenseModel.getLicenseType());
            l.setBundleIdOrPackageName(licenseModel.getBundleIdOrPackageName());
            l.setAppSecret(licenseModel.getAppSecret());
            l.setPlatform(licenseModel.getPlatform());
            l.setExpireTime(licenseModel.getExpireTime());
            l.setEnableUploadData(licenseModel.isEnableUploadData());
            l.setEnableUploadLog(licenseModel.isEnableUploadLog());
            l.setScheme(licenseModel.getScheme());
            l.setCodeType(licenseModel.getCodeType());

            // Each incoming device is attached to the new record before save(). A null device list
            // throws, the exception is caught below, and nothing is saved.
            for (int i = 0; i < licenseModel.getDevices().size(); i++) {
                Device device = licenseModel.getDevices().get(i);
                l.getDevices().add(device);
            }
            l.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static synchronized List<Device> queryDevices(int id) {
        try {
            // The foreign-key column licensemodel_id is matched against the id turned into text
            // for the placeholder. An empty result is reported as null, the same as a failure.
            List<Device> devices = DataSupport.where("licensemodel_id = ?", String.valueOf(id)).find(Device.class);
            if (devices == null) {
                return null;
            }
            if (devices.size() == 0) {
                return null;
            }
            return devices;
        } catch (Exception o){
            return null;
        }
    }

    static synchronized void updateLicense(LicenseModel licenseModel) {
        try {
            String licenseId = licenseModel.getLicenseId();
            // get(0) throws when no row matches. That lands in the catch before anything is
            // deleted, which is why callers check that the row exists first.
            LicenseModel license = DataSupport.where("licenseId = ?", licenseId).find(LicenseModel.class).get(0);
            // Old device rows for this license are removed first, so re-adding the incoming list
            // below replaces them instead of appending to them.
            DataSupport.deleteAll(Device.class, "licensemodel_id = ?", String.valueOf(license.getId()));

            license.setLicenseType(licenseModel.getLicenseType());
            license.setBundleIdOrPackageName(licenseModel.getBundleIdOrPackageName());
            license.setAppSecret(licenseModel.getAppSecret());
            license.setExpireTime(licenseModel.getExpireTime());

            license.setEnableUploadData(licenseModel.isEnableUploadData());
            license.setEnableUploadLog(licenseModel.isEnableUploadLog());
            license.setScheme(licenseModel.getScheme());
            license.setCodeType(licenseModel.getCodeType());

            for (int i = 0; i < licenseModel.getDevices().size(); i++) {
                Device device = licenseModel.getDevices().get(i);
                license.getDevices().add(device);
            }
            // Writes the changed fields back to the row whose id was found above.
            license.update(license.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
