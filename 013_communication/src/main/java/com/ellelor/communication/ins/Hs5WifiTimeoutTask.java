/*
 * On each run, this task either asks the Hs5InsSet to transfer measurement data again or stops. It
 * stops once the shared BtCommThread.ioException flag is set: it cancels its timer and, for
 * operation type 1, sends "setWifiFail_hs" with an empty JSON object.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.base.bt.BtCommThread;

import java.util.TimerTask;

import org.json.JSONObject;

final class Hs5WifiTimeoutTask extends TimerTask {
    private Hs5InsSet hs5InsSet;
    Hs5WifiTimeoutTask(Hs5InsSet hs5InsSet) {
        this.hs5InsSet = hs5InsSet;
    }

    @Override
    public final void run() {
        // ioException is read through the class, so it is one value for all connections, not one
        // per device.
        if (!BtCommThread.ioException) {
            hs5InsSet.setMeasurementDataTrans();
        }else {
            hs5InsSet.cancelTimer();
            if (hs5InsSet.operationType == 1){
                try {
                    JSONObject myjObject = new JSONObject();
                    hs5InsSet.insCallback.onNotify(hs5InsSet.mac,hs5InsSet.deviceType,"setWifiFail_hs",myjObject.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

}
