package com.ellelor.communication.base.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.DatabaseConfig;
import com.ellelor.communication.base.statistical.litepal.LitePal;
import com.ellelor.communication.base.statistical.litepal.LitePalDB;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The licence rows (DaoManager) through the LitePal stand-in, on the database DatabaseConfig
 * describes.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final String LICENCE = "{\"licenseId\":\"L1\",\"licenseType\":\"3\","
            + "\"bundleIdOrPackageName\":\"com.host.app\",\"appSecret\":\"s\",\"expireTime\":1000,"
            + "\"devices\":[{\"model\":\"HS2S\",\"totalNumber\":5},{\"model\":\"BG5S\",\"totalNumber\":1}],"
            + "\"platform\":\"android\",\"codeType\":1,\"enableUploadLog\":true,\"enableUploadData\":false}";

    @Before
    public void openDatabase() {
        LitePal.initialize(RuntimeEnvironment.getApplication());
        LitePalDB litePalDB = new LitePalDB(DatabaseConfig.DATABASE_NAME, DatabaseConfig.DATABASE_VERSION);
        litePalDB.setClassNames(DatabaseConfig.getTableList());
        LitePal.use(litePalDB);
    }

    private static List<String> models(List<Device> devices) {
        List<String> models = new ArrayList<>();
        for (Device device : devices) {
            models.add(device.getModel());
        }
        return models;
    }

    @Test
    public void licenceIsStoredWithItsDevicesAndUpdatedInPlace() {
        DaoManager.insertLicense(new Gson().fromJson(LICENCE, LicenseModel.class));
        LicenseModel stored = DaoManager.queryLicenseModelByAppId("com.host.app");
        assertEquals("L1", stored.getLicenseId());
        assertEquals(1000, stored.getExpireTime());
        assertTrue(stored.isEnableUploadLog());
        assertEquals(Arrays.asList("HS2S", "BG5S"), models(DaoManager.queryDevices((int) stored.getId())));

        DaoManager.updateLicense(new Gson().fromJson(
                LICENCE.replace("BG5S", "PO3").replace("true", "false"), LicenseModel.class));
        LicenseModel updated = DaoManager.queryLicenseModel("L1");
        assertEquals(stored.getId(), updated.getId());
        assertFalse(updated.isEnableUploadLog());
        assertEquals(Arrays.asList("HS2S", "PO3"), models(DaoManager.queryDevices((int) updated.getId())));
        assertNull(DaoManager.queryLicenseModel("L2"));
    }
}
