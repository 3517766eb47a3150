package com.ellelor.communication.control;

import android.content.Context;
import android.media.MediaRecorder;

import com.ellelor.audio.SoundDecoder;
import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.deviceid.DeviceIdStore;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.KeyProvider;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;
import com.ellelor.sound.protocol.BytesListener;
import com.ellelor.sound.protocol.MessageDispatcher;
import com.ellelor.sound.protocol.SoundFrameSender;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * BG1, the glucose meter in the headset jack; there is one jack, so one control
 * ({@link #getInstance()}). The meter and the phone speak in tones: SoundDecoder hears the meter's
 * frames, SoundFrameSender plays the phone's. A frame is [checksum << 4 | length, command,
 * sequence, payload..], and the first payload byte names the message.
 * After init the link is checked (ConnectCheckThread): the identify of the BLE meters over tones,
 * FA asks for the challenge, FB brings it, FC answers it with the KeyProvider key, FD (passed) or
 * FE (refused) ends it. Once connected, the meter's messages (the codes of the other glucose meters:
 * 0x33 strip in, 0x34 blood, 0x35 strip out, 0x36 result, 0x2C error) go to the host, each answered
 * with a one-byte frame of its code. Results come through the manager's callback under the phone's
 * device id (DeviceIdStore), type "BG1", with the actions of Bg1Profile.
 */
public class Bg1Control implements DeviceControl, BytesListener {

    private static final String TAG = "Bg1Control";
    private static final String TYPE = "BG1";
    private static final byte CMD_CHALLENGE = 0x2A;
    private static final byte CMD_IDENTIFY = 0x28;

    /** Skips the check at init; a message of the meter still starts one (StatusCheckThread). */
    public volatile boolean skipCheck;
    /**
     * Null before start and after disconnect. Readers copy it to a local first.
     */
    volatile SoundFrameSender commandSender;

    private volatile boolean connected;
    private volatile boolean checking;
    private SoundDecoder decoder;
    private String deviceId;
    private InsCallback insCallback;
    private KeyProvider keyProvider;

    Bg1Control() {
    }

    public static Bg1Control getInstance() {
        return Bg1ControlHolder.instance;
    }

    /**
     * Opens the audio link to the meter, as connectDevice does for the other types: only if the
     * licence allows BG1; with no licence the host hears 505 through onSDKStatus.
     */
    @Override
    public void init() {
        Context context = iHealthDevicesManager.getInstance().getContext();
        if (SDKAuthPermissions.isAuthenticated(context, TYPE)) {
            start(context);
        } else if (SDKAuthPermissions.mLicenseModel == null) {
            // With no licence the check refuses without a word; the host is told, as connectDevice does.
            iHealthDevicesManager.getInstance().mSDKStatusThread.setMessage(505, "License is wrong or expired!");
            iHealthDevicesManager.getInstance().mSDKStatusThread.run();
        }
    }

    /** What init does once the licence allows BG1: listen, report the id, start the check. */
    synchronized void start(Context context) {
        // A second init is ignored while the audio link is open.
        if (decoder != null) {
            return;
        }
        insCallback = iHealthDevicesManager.getInstance().getInsCallback();
        deviceId = new DeviceIdStore(context).getDeviceId();
        keyProvider = new KeyProvider();
        decoder = new SoundDecoder(MediaRecorder.AudioSource.MIC);
        commandSender = new SoundFrameSender(decoder);
        decoder.listener.addListener(this);
        report(Bg1Profile.ACTION_BG1_DEVICE_ID, Bg1Profile.BG1_DEVICE_ID, deviceId);
        startCheck(new ConnectCheckThread(this));
    }

    private synchronized void startCheck(Thread check) {
        // A check asked for while one runs is dropped, not queued. Only setChecking(false) clears
        // checking.
        if (!checking) {
            checking = true;
            check.start();
        }
    }

    /** The identify; true when the meter passed it (FD). */
    boolean checkConnection() {
        // Local copy, because disconnect may null the field on another thread during a check.
        SoundFrameSender sender = commandSender;
        if (sender == null) {
            return false;
        }
        byte[] challenge = sender.sendAndAwaitReply(CMD_CHALLENGE, new byte[]{(byte) 0xFA}, CMD_CHALLENGE);
        if (challenge == null) {
            return false;
        }
        // The first byte of the reply (its message code) is dropped, and the rest is transformed
        // with the key derived for BG1.
        byte[] answer = MessageDispatcher.xxteaTransform(Arrays.copyOfRange(challenge, 1, challenge.length),
                keyProvider.getDerivedKey(TYPE));
        byte[] data = new byte[answer.length + 1];
        data[0] = (byte) 0xFC;
        System.arraycopy(answer, 0, data, 1, answer.length);
        byte[] result = sender.sendAndAwaitReply(CMD_IDENTIFY, data, CMD_IDENTIFY);
        // No reply counts as refused, the same as FE.
        boolean identified = result != null && result[0] == (byte) 0xFD;
        report(Bg1Profile.ACTION_BG1_IDENTIFY_RESULT, Bg1Profile.BG1_IDENTIFY_RESULT, identified);
        return identified;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** At the end of a check the host learns whether the meter is connected. */
    void setChecking(boolean checking) {
        this.checking = checking;
        if (!checking) {
            report(Bg1Profile.ACTION_BG1_CONNECT_RESULT, Bg1Profile.BG1_CONNECT_RESULT, connected);
        }
    }

    /** A frame of the meter, from the decoder's thread. */
    @Override
    public void msgBytes(byte[] bytes) {
        byte[] payload = payload(bytes);
        if (payload == null) {
            return;
        }
        // Until the identify passes, any valid frame starts a check instead of being reported, and
        // the frame itself is dropped.
        if (!connected) {
            startCheck(new StatusCheckThread(this));
            return;
        }
        String key = null;
        Object value = null;
        String action;
        switch (payload[0]) {
            case 0x33:
                action = Bg1Profile.ACTION_BG1_MEASURE_STRIP_IN;
                break;
            case 0x34:
                action = Bg1Profile.ACTION_BG1_MEASURE_GET_BLOOD;
                break;
            case 0x35:
                action = Bg1Profile.ACTION_BG1_MEASURE_STRIP_OUT;
                break;
            case 0x36:
                if (payload.length < 3) {
                    return;
                }
                action = Bg1Profile.ACTION_BG1_MEASURE_RESULT;
                key = Bg1Profile.BG1_MEASURE_RESULT;
                // Big-endian: bytes 0x00 and 0x78 give 120.
                value = (payload[1] & 0xff) * 256 + (payload[2] & 0xff);
                break;
            case 0x2C:
                if (payload.length < 2) {
                    return;
                }
                action = Bg1Profile.ACTION_BG1_MEASURE_ERROR;
                key = Bg1Profile.BG1_MEASURE_ERROR;
                value = payload[1] & 0xff;
                break;
            default:
                return;
        }
        // The meter's message is answered with its own code, on a new thread rather than the
        // decoder's.
        new SendCommandThread(this, payload[0]).start();
        report(action, key, value);
    }

    /** The payload of a frame whose length and checksum hold (as SoundFrameSender checks a reply), else null. */
    private static byte[] payload(byte[] frame) {
        // The low nibble of byte 0 is the frame length minus 3, so low nibble 2 means a 5-byte
        // frame. A frame under 4 bytes has no payload.
        if (frame.length < 4 || (frame[0] & 0x0f) + 3 != frame.length) {
            return null;
        }
        byte sum = 0;
        for (int i = 1; i < frame.length; i++) {
            sum += frame[i];
        }
        // The checksum is the byte sum of bytes 1 onward, folded to 4 bits by adding its two
        // nibbles. For example, sum 0x5A gives 5 + 10 = 15, which must equal the high nibble of
        // byte 0.
        if (((((sum & 0xf0) >> 4) + (sum & 0x0f)) & 0x0f) != ((frame[0] >> 4) & 0x0f)) {
            return null;
        }
        return Arrays.copyOfRange(frame, 3, frame.length);
    }

    private void report(String action, String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            if (key != null) {
                object.put(key, value);
            }
        } catch (JSONException e) {
            Log.w(TAG, "report -- " + e);
        }
        // insCallback and deviceId are set only in start, so report is only called after start.
        insCallback.onNotify(deviceId, TYPE, action, object.toString());
    }

    /** Closes the audio link (the meter was unplugged). */
    @Override
    public synchronized void disconnect() {
        if (decoder != null) {
            decoder.listener.removeListener(this);
            decoder.stop();
            // The tone output is released before the sender is dropped.
            commandSender.toneOutput.release();
            decoder = null;
            commandSender = null;
        }
        connected = false;
    }

    @Override
    public void destroy() {
        disconnect();
    }
}
