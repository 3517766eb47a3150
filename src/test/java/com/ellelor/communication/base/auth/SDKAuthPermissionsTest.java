package com.ellelor.communication.base.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The licence in force: a licence file goes through the native decrypt (whose stand-in refuses),
 * and the per-device gate lets through its always-allowed types and the devices of a licence only,
 * telling the host 505 or 506 otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKAuthPermissionsTest {

    private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
    private final List<Integer> statuses = new ArrayList<>();
    private Context context;
    private int callbackId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager.init(context);
        callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onSDKStatus(int statusId, String statusMessage) {
                statuses.add(statusId);
            }
        });
    }

    @After
    public void tearDown() {
        manager.unRegisterClientCallback(callbackId);
        SDKAuthPermissions.mLicenseModel = null;
    }

    /** A licence as the licence server hands it (Gson of its JSON). */
    private LicenseModel licence(String type, long expireTime) {
        return new Gson().fromJson("{\"licenseId\":\"L1\",\"licenseType\":\"" + type + "\","
                + "\"bundleIdOrPackageName\":\"" + context.getPackageName() + "\",\"expireTime\":" + expireTime
                + ",\"devices\":[{\"model\":\"HS2S\",\"totalNumber\":1}],\"platform\":\"android\"}",
                LicenseModel.class);
    }

    @Test
    public void licenceFileIsRefused() {
        byte[] licenceFile = new byte[300];
        Arrays.fill(licenceFile, (byte) 0x5A);

        assertFalse(manager.sdkAuthWithLicense(licenceFile));
        assertFalse(SDKAuthPermissions.getAuthStatus());
        assertNull(SDKAuthPermissions.mLicenseModel);
    }

    @Test
    public void deviceGateRefusesWithStatus() {
        SDKAuthPermissions.mLicenseModel = licence("3", System.currentTimeMillis() - 1000);
        assertFalse(SDKAuthPermissions.isAuthenticated(context, "HS2S"));

        SDKAuthPermissions.mLicenseModel = licence("3", System.currentTimeMillis() + 100000);
        assertTrue(SDKAuthPermissions.isAuthenticated(context, "HS2S"));
        assertFalse(SDKAuthPermissions.isAuthenticated(context, "BG5S"));
        assertTrue(SDKAuthPermissions.isAuthenticated(context, "TS28B"));

        SDKAuthPermissions.mLicenseModel = licence("1", System.currentTimeMillis() + 100000);
        assertFalse(SDKAuthPermissions.isAuthenticated(context, "HS2S"));

        assertEquals(Arrays.asList(505, 506), statuses);
    }
}
