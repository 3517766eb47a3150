/*
 * Builds each PO3 command as the product byte, the command id and its data, and hands it to
 * BleCommProtocol2, which calls haveNewData with each answer. A single Timer is shared by send and
 * haveNewData, so only the latest command is waited on. Identification runs through the inherited
 * steps: identify sends the key request, and the 0xFB, 0xFD and 0xFE answers continue, report or
 * end it. History answers are gathered across calls until the announced count is reached, then
 * converted and reported on a separate thread.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.control.PoProfile;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command set of the PO3 oximeter over BleCommProtocol2 (device byte 0xAC), identified with the
 * native key (IdentifyIns). Each command is [0xAC, id, data...] and the device answers with the
 * same id; with no answer in 4 s the host gets error_po with error 700 (AcInsTimeoutTask). A
 * command method is named after its id (a2Ins sends 0xA2). Live data and the result of a
 * measurement, and the records of the history, have the layouts POMethod reads.
 */
public class AcInsSet extends IdentifyIns implements NewDataCallback {

    private static final String TAG = "AcInsSet";
    private static final byte PRODUCT = (byte) 0xAC;

    /**
     * Each answer comes back to haveNewData with the same id as `what`, so a new command needs
     * both a constant here and a case there.
     */
    private static final int SET_TIME = 0xA2;
    private static final int ERROR = 0xA4;
    private static final int START_MEASURE = 0xA5;
    private static final int LIVE_DATA = 0xA6;
    private static final int RESULT = 0xA7;
    private static final int HISTORY = 0xA9;
    private static final int HISTORY_RECORD = 0xAA;
    private static final int BATTERY = 0xC1;
    private static final int DEVICE_INFO = 0xC6;
    private static final int GET_TIME = 0xC7;

    /**
     * destroy sets this to null; haveNewData and reportHistory check it so that late answers are
     * dropped.
     */
    InsCallback insCallback;
    String mac;
    String deviceType;
    Context context;

    private BaseComm comm;
    private BaseCommCallback baseCommCallback;
    private BaseCommProtocol protocol;
    private final String firmware;
    /**
     * Records of the current history request: a9Ins clears it, HISTORY sets historyCount, and each
     * HISTORY_RECORD adds one.
     */
    private final List<byte[]> history = new ArrayList<>();
    private int historyCount;
    /** The wait for the answer to a command (AcInsTimeoutTask). */
    private Timer timeoutTimer;

    /**
     * userName is only logged.
     */
    public AcInsSet(String userName, Context context, BaseComm comm, String mac, String firmware, String type,
                    BaseCommCallback baseCommCallback, InsCallback insCallback) {
        Log.p(TAG, Log.Level.INFO, "AcInsSet", userName, mac, firmware, type);
        this.context = context;
        this.comm = comm;
        this.mac = mac;
        // An empty string in place of null lets reportHistory call replace without a check.
        this.firmware = firmware == null ? "" : firmware;
        this.deviceType = type;
        this.baseCommCallback = baseCommCallback;
        this.insCallback = insCallback;
        // The protocol is created before setInsSetCallback so the inherited code gets this
        // instance, and answers arrive through this class's haveNewData.
        protocol = new BleCommProtocol2(context, comm, mac, PRODUCT, this);
        setInsSetCallback(insCallback, mac, type, comm, protocol, context);
    }

    public void identify() {
        // Identification answers are watched by the inherited startTimeout, not by timeoutTimer;
        // stopTimeout in haveNewData ends that wait.
        startTimeout(250, 4000L, 251, 253, 254);
        protocol.packageData(mac, identify(PRODUCT));
    }

    private void send(int id, byte... data) {
        // For example, send(BATTERY) builds [0xAC, 0xC1], and the six time bytes of a2Ins give an
        // eight-byte command.
        byte[] command = new byte[data.length + 2];
        command[0] = PRODUCT;
        command[1] = (byte) id;
        System.arraycopy(data, 0, command, 2, data.length);
        // The timer starts before the data is written. If it started after, a fast answer could
        // call stopTimeoutTimer first, and the new timer would then fire a false timeout.
        startTimeoutTimer();
        protocol.packageData(mac, command);
    }

    private synchronized void startTimeoutTimer() {
        // A pending wait is cancelled, so two commands sent back to back leave only the second one
        // timed.
        stopTimeoutTimer();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new AcInsTimeoutTask(this), 4000L);
    }

    /**
     * Synchronized with startTimeoutTimer so the field is not cancelled and replaced at the same
     * moment by two threads.
     */
    synchronized void stopTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /** Sets the device clock to the phone's local time: year from 2000, month, day, h, min, s. */
    public void a2Ins() {
        Calendar now = Calendar.getInstance();
        // The year is sent as an offset from 2000 in one byte, and Calendar.MONTH counts from 0,
        // hence the +1.
        send(SET_TIME, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND));
    }

    public void getBatteryLevel() {
        send(BATTERY);
    }

    /** Starts a measurement; live data follow, then the result. */
    public void a5Ins() {
        send(START_MEASURE);
    }

    /** Asks for the stored records: the device answers their number, then sends each. */
    public void a9Ins() {
        // Cleared before asking so that records of an earlier request do not count toward the new
        // total.
        history.clear();
        send(HISTORY);
    }

    public void getDeviceInfo() {
        send(DEVICE_INFO);
    }

    public void getTime() {
        send(GET_TIME);
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] data) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), ByteBufferUtil.Bytes2HexString(data));
        // Any answer ends both waits. This is done before the null check, so a destroyed instance
        // leaves no timer running.
        stopTimeout(what);
        stopTimeoutTimer();
        if (insCallback == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            switch (what) {
                case 0xFB:
                    // The device's data is turned by deciphering, with the device type and
                    // product, into the reply written back, and a new inherited timeout starts for
                    // the next step.
                    byte[] answer = deciphering(data, deviceType, PRODUCT);
                    startTimeout(252, 4000L, 253, 254);
                    protocol.packageData(mac, answer);
                    break;
                case 0xFD:
                    baseCommCallback.onConnectionStateChange(mac, deviceType, 1, 0, null);
                    break;
                case 0xFE:
                    comm.disconnect(mac);
                    SemaTextHttpsPost.getInstance().postMessage(mac, deviceType, "1011", "FE", "certification");
                    break;
                case SET_TIME:
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_SET_TIME, object.toString());
                    // The time the phone set the clock is kept here and in the cloud (network).
                    new Thread(() -> POMethod.syncPotime(context, mac)).start();
                    break;
                case BATTERY:
                    // & 0xFF reads the byte unsigned, so 0xFF gives 255 rather than -1.
                    object.put(PoProfile.BATTERY_PO, data[0] & 0xFF);
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_BATTERY_PO, object.toString());
                    break;
                case DEVICE_INFO:
                    object.put(PoProfile.GET_DEVICE_INFO_BATTERY_STATUS, data[0] & 0xFF);
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_GET_DEVICE_INFO, object.toString());
                    break;
                case GET_TIME:
                    // Six bytes give year after 2000, month, day, hour, minute and second; a
                    // seventh, data[6], goes under TIME_CALIBRATION, so the answer needs at least
                    // seven bytes.
                    object.put(PoProfile.GET_TIME, String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                            2000 + data[0], data[1], data[2], data[3], data[4], data[5]));
                    object.put(PoProfile.TIME_CALIBRATION, data[6] & 0xFF);
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_GET_TIME, object.toString());
                    break;
                case START_MEASURE:
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_READY_MEASURE, object.toString());
                    break;
                case LIVE_DATA:
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_LIVEDA_PO,
                            POMethod.changeData2JSON(POMethod.getOnlineData(data)).toString());
                    break;
                case RESULT:
                    StatisticalManager.getInstance().statisticalPoint(1, null, deviceType, mac);
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_RESULTDATA_PO,
                            POMethod.changeData2JSON(POMethod.getOnlineData(data)).toString());
                    break;
                case HISTORY:
                    // The count is one unsigned byte (0–255). With zero, no record will follow, so
                    // the empty notice goes out here.
                    historyCount = data[0] & 0xFF;
                    if (historyCount == 0) {
                        insCallback.onNotify(mac, deviceType, PoProfile.ACTION_NO_OFFLINEDATA_PO, object.toString());
                    }
                    break;
                case HISTORY_RECORD:
                    // The report fires once the list size equals the count. It gets a copy so that
                    // a following a9Ins can clear the list while the thread reads.
                    history.add(data);
                    if (history.size() == historyCount) {
                        reportHistory(new ArrayList<>(history));
                    }
                    break;
                case ERROR:
                    object.put(PoProfile.ERROR_NUM_PO, data[0] & 0xFF);
                    // The error number is read unsigned from the first byte and repeated in the
                    // description.
                    object.put(PoProfile.ERROR_DESCRIPTION_PO, "Device error " + (data[0] & 0xFF) + ".");
                    insCallback.onNotify(mac, deviceType, PoProfile.ACTION_ERROR_PO, object.toString());
                    break;
                default:
                    // Ids not handled here go to the inherited upgrade handling.
                    haveNewDataForUpgrade(what, stateId, data);
                    break;
            }
        } catch (JSONException e) {
            // A JSONException drops only this notification; the timers were already stopped.
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * The records' dates are corrected with the last time a phone set the clock (kept here and in
     * the cloud), which takes the network, so this runs on its own thread. The firmware's digits
     * without dots tell POMethod whether its dates need the correction.
     */
    private void reportHistory(List<byte[]> records) {
        new Thread(() -> {
            try {
                POMethod.setSyncTime(context, mac);
                // For firmware "1.0.2" the first argument is "102", and the second is the string
                // as it stands.
                String json = POMethod.changeOfflineData2JSON(context, deviceType, mac,
                        firmware.replace(".", ""), records, firmware);
                // The field is read once into a local because destroy may set it to null between
                // the check and the call.
                InsCallback callback = insCallback;
                if (callback != null) {
                    callback.onNotify(mac, deviceType, PoProfile.ACTION_OFFLINEDATA_PO, json);
                }
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }
        }).start();
    }

    /**
     * Answers from BleCommProtocol2 come by id through haveNewData, so nothing arrives here that
     * needs handling.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }

    public void destroy() {
        // The timer stops first so a pending timeout cannot fire after the callbacks are gone.
        stopTimeoutTimer();
        insCallback = null;
        baseCommCallback = null;
        if (protocol != null) {
            protocol.destroy();
        }
        protocol = null;
    }
}
