/*
 * Queues connection-state results and delivers one per run call to the callbacks that the
 * manager's callback manager lists for that address and type. setConnectionMessage appends an
 * entry and run removes the oldest, so each queued message needs its own run call. A run on an
 * empty queue does nothing.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

@SuppressWarnings("rawtypes")
class ConnectionThread implements Runnable {

    private Queue connectionResultQueue;
    final iHealthDevicesManager manager;

    public ConnectionThread(iHealthDevicesManager manager) {
        this.manager = manager;
        this.connectionResultQueue = new LinkedList();
    }
    
    public void setConnectionMessage(String mac, String type, int status, int errorID, Map manufactorData){
        ConnectionInfoClass cic = new ConnectionInfoClass(this);
        cic.mac = mac;
        cic.type = type;
        cic.status = status;
        cic.errorID = errorID;
        cic.manufactorData = manufactorData;
        // Entries are appended at the tail, and run consumes them oldest first.
        connectionResultQueue.offer(cic);
    }

    @Override
    public void run() {
        ConnectionInfoClass cic = (ConnectionInfoClass) this.connectionResultQueue.poll();
        if (cic != null) {
            Log.p("Runtime_iHealthDM", Log.Level.INFO, "onDeviceConnectionStateChange",
                    new Object[]{cic.mac, cic.type, cic.status, cic.errorID});
            boolean isHasCallback = false;
            List<iHealthDevicesCallback> callbacklist = this.manager.callbackManager.getCallbacklist(cic.mac, cic.type);
            if(callbacklist.size() > 0){
                Iterator tempIterator = callbacklist.iterator(); 
                while (tempIterator.hasNext()) {
                    isHasCallback = true;
                    iHealthDevicesCallback tempCallback = (iHealthDevicesCallback)tempIterator.next();
                    // Each listed callback receives both overloads, first without and then with
                    // manufactorData, so a callback that implements both sees the change twice.
                    tempCallback.onDeviceConnectionStateChange(cic.mac, cic.type, cic.status, cic.errorID);
                    tempCallback.onDeviceConnectionStateChange(cic.mac, cic.type, cic.status, cic.errorID, cic.manufactorData);
                }
            }else{
                // With no registered callback, handleNoCallback runs and the warning below is also
                // logged, because the flag is only set inside the loop.
                this.manager.handleNoCallback();
            }
            if(isHasCallback == false){
                Log.w("Runtime_iHealthDM", "ConnectionThread -- Invalid callback");
            }
        }
    }
}
