package com.ellelor.communication.ins;

/**
 * Receives every result of a command set: the device's mac and type, the action that names the
 * result, and the result as JSON text.
 */
public interface InsCallback {

    /**
     * message may be null, as with action_no_historical_data.
     */
    void onNotify(String mac, String deviceType, String action, String message);

    /** Tells that a command was sent whose answer comes back under this action. */
    void enterAction(String action);
}
