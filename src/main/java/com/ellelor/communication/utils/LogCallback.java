/*
 * Receives the messages Log forwards, with their level and tag.
 */
package com.ellelor.communication.utils;

public interface LogCallback {

    void onLog(Log.Level level, String TAG, String msg);
}
