package com.ellelor.communication.ins;

import org.json.JSONObject;

/**
 * Receives the firmware information that a device reports for an upgrade, or null on failure.
 */
public interface DeviceInfoCallback {

    /**
     * A null info marks a failed read and must be handled before any field is read.
     */
    void setData(JSONObject info);
}
