/*
 * Holds one connection-state report for the ConnectionThread it is queued in; only that thread is
 * fixed at creation, the rest is filled in later.
 */
package com.ellelor.communication.manager;

import java.util.Map;

/**
 * One queued connection state of {@link ConnectionThread}.
 */
@SuppressWarnings("rawtypes")
class ConnectionInfoClass {

    final ConnectionThread connectionThread;
    String mac;
    String type;
    int status;
    int errorID;
    Map manufactorData;

    ConnectionInfoClass(ConnectionThread connectionThread) {
        this.connectionThread = connectionThread;
    }
}
