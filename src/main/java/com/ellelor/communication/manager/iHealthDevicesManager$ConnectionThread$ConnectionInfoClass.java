package com.ellelor.communication.manager;

import java.util.Map;

/**
 * One queued connection state of {@link iHealthDevicesManager$ConnectionThread}.
 */
@SuppressWarnings("rawtypes")
class iHealthDevicesManager$ConnectionThread$ConnectionInfoClass {

    final iHealthDevicesManager$ConnectionThread connectionThread;
    String mac;
    String type;
    int status;
    int errorID;
    Map manufactorData;

    iHealthDevicesManager$ConnectionThread$ConnectionInfoClass(iHealthDevicesManager$ConnectionThread connectionThread) {
        this.connectionThread = connectionThread;
    }
}
