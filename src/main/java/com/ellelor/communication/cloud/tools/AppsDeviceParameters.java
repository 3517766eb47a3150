package com.ellelor.communication.cloud.tools;

/**
 * Process-wide flag set by SDKAuthPermissions from the licence's enableUploadData (only when the
 * licence matches this app); POMethod reads it before asking the cloud for the last sync time.
 */
public class AppsDeviceParameters {

    /**
     * False until SDKAuthPermissions sets it; one value for the whole process.
     */
    public static boolean isThirdApp;
}
