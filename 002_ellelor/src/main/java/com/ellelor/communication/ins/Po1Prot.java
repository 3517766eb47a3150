/*
 * Drives a pulse oximeter over BLE: commands are short byte arrays sent through the
 * BleCommProtocol2 built in the constructor, and each decoded reply returns through haveNewData,
 * keyed by its command value, to be turned into JSON for the InsCallback. The connect handshake
 * runs identify, answers reply 251 with deciphered data, and ends with a connection state change
 * on 253 or a disconnect on 254.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.SemaTextReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Po1Prot extends IdentifyIns2 implements NewDataCallback, GetBaseCommProtocolCallback {
    private static final String logTag = Pt3sbtInsSet.class.getSimpleName();
    private String mac = "";
    private String type = "";
    private BaseComm baseComm;
    private InsCallback insCallback;
    private BaseCommProtocol protocol;
    private BaseCommCallback baseCommCallback;
    private Context context;

    private String username = "";



    public Po1Prot(String username, Context context, BaseComm com1, String mac, String accessoryFirm, String type, BaseCommCallback baseCommCallback, InsCallback insCallback) {
        Log.p(logTag, Log.Level.INFO, "Pt3sbtInsSet", new Object[]{username, mac, accessoryFirm, type});
        this.username = username;
        this.mac = mac;
        this.type = type;
        this.baseComm = com1;
        this.baseCommCallback = baseCommCallback;
        this.insCallback = insCallback;
        this.context = context;
        // This object is the protocol's data callback, so frames parsed from com1 reach
        // haveNewData.
        this.protocol = new BleCommProtocol2(context, com1, this.mac, (byte)-84, this);
        this.setInsSetCallback(insCallback, mac, type, com1, this.protocol, context);
    }

    /**
     * A failure while reporting is only printed, so it never escapes into haveNewData.
     */
    private void reportError(int errorId, String errorMsg, String errorKeyPath) {
        try {
            SemaTextReporter.getInstance().reportError(this.mac, this.type, errorId + "", errorMsg, errorKeyPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds by formatting and parsing back, e.g. 2.46f with digit 1 becomes "2.5" then 2.5f;
     * Locale.ENGLISH keeps a '.' decimal point, which Float.parseFloat needs.
     */
    private float roundFloat(float num, int digit) {
        return Float.parseFloat(String.format(Locale.ENGLISH, "%." + digit + "f", new Object[]{num}));
    }

    /**
     * Handshake start: a 4000 ms timeout for command 250 with deadlock values 251, 253 and 254,
     * then the result of identify for private type -84 is sent to this mac.
     */
    public void identify() {
        Log.p(logTag, Log.Level.INFO, "identify");
        this.startTimeout(250, 4000L, new int[]{251, 253, 254});
        this.protocol.packageData(this.mac, this.identify((byte)-84));
    }

    /**
     * Only the low 8 bits of buzzer are sent, e.g. 257 goes out as 1.
     */
    public void openBuzzer(int buzzer) {
        byte value = (byte) buzzer;
        byte[] command = new byte[]{-84, -31, value};
        this.protocol.packageData(this.mac, command);
    }

    /**
     * -30 is 0xE2 unsigned, the same value as case 226, which reads the battery level from byte 0.
     */
    public void getBattery() {
        byte[] command = new byte[]{ -84, -30};
        this.protocol.packageData(this.mac, command);
    }


    @Override
    public void haveNewData(int what, int deadlock, byte[] deviceNr) {
        Log.p(logTag, Log.Level.DEBUG, "haveNewData", new Object[]{String.format("0x%02X", new Object[]{what}), deadlock, ByteBufferUtil.Bytes2HexString(deviceNr)});
        if (Integer.toHexString(what & 255).length() == 1) {
        }
        // Every incoming command value is passed to stopTimeout before the switch handles it.
        this.stopTimeout(what);
        byte[] decipheredData;
        JSONObject son;
        JSONObject flg;
        JSONObject po1_boj;
        JSONArray pos_wave;
        switch(what) {
            // Frame layout: oxygen, pulse, force in tenths, PI in tenths, then five wave samples,
            // so bytes 0 to 8 are read. An oxygen byte of 0x7F, a pulse of 255 or a force of 0
            // breaks out with no notification.
            case 224:
                po1_boj = new JSONObject();

                final int blood_oxygen = deviceNr[0]&0xFF;//血氧

                if(blood_oxygen == 0x7F){
                    break;
                }
                int blood_oxygen_tmp =  blood_oxygen;
                // An oxygen value of 0x64 (100) is reported as 0x63 (99); other values pass
                // through unchanged.
                if(blood_oxygen == 0x64){
                    blood_oxygen_tmp =  0x63;
                }
                final int pulse = deviceNr[1]&0xFF;//脉率
                if(pulse == 255){
                    break;
                }

                // A byte of 25 gives 2.5f, while the PI below uses integer division, so a byte of
                // 25 gives 2.
                float force = (deviceNr[2]&0xFF)/10.0f;//脉搏强度
                if(force == 0){
                    break;
                }
                int pi = (deviceNr[3]&0xFF)/10;//pi

                pos_wave = new JSONArray();
                for (int i = 0; i < 5; i++) {
                    pos_wave.put(deviceNr[4+i]&0xFF);
                }

                try {
                    po1_boj.put("po1_blood_oxygen", blood_oxygen_tmp);
                    po1_boj.put("po1_pulse", pulse);
                    po1_boj.put("po1_pulse_force", roundFloat(force, 1));
                    po1_boj.put("po1_pi", pi);
                    po1_boj.put("po1_wave", pos_wave);
                    insCallback.onNotify(this.mac, this.type, "action_bo_measurement", po1_boj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 225:
                flg = new JSONObject();

                try {
                    flg.put("status", "success");
                    insCallback.onNotify(this.mac, this.type, "action_set_buzzer", flg.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 226:
                son = new JSONObject();
                int bat = deviceNr[0]&0xFF;

                try {
                    son.put("battery", bat);
                    insCallback.onNotify(this.mac, this.type, "action_get_battery", son.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 238:
                flg = new JSONObject();
                int error = deviceNr[0]&0xFF;

                try {
                    flg.put("error_id", error);
                    insCallback.onNotify(this.mac, this.type, "action_error_po1",flg.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // The device's data goes through deciphering with the same private type -84, a 4000 ms
            // timeout for command 252 is started with deadlocks 253 and 254, and the answer is
            // sent with a null mac.
            case 251:
                decipheredData = this.deciphering(deviceNr, this.type, (byte)-84);
                this.startTimeout(252, 4000L, new int[]{253,254});
                this.protocol.packageData(null, decipheredData);
                break;
            // On 253 the connection callback gets state 1 and status 0 for this mac and type.
            case 253:
                this.baseCommCallback.onConnectionStateChange(this.mac, this.type, 1, 0, null);
                break;
            // On 254 the link is dropped first, then error 1011 is reported under key path
            // certification.
            case 254:
                this.baseComm.disconnect();
                this.reportError(1011, "FE", "certification");
        }

    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] value) {
    }

    @Override
    public BaseCommProtocol getBaseCommProtocol() {
        return null;
    }
}
