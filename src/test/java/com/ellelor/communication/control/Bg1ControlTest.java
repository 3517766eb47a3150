/*
 * Runs the BG1 flow end to end through Robolectric's audio shadows, with Meter playing the device.
 * MeterEar catches the short samples the phone plays and passes them to Meter.hear. hear decodes
 * the tones back into a frame and answers identify (0x2A) and check (0x28) frames through say. say
 * queues PCM chunks that ShadowAudioRecord pulls through readInByteArray. Client events arrive as
 * strings through a registered callback, and await idles the main looper until the expected one
 * appears. meter is static so that the shadow, which Robolectric creates itself, can reach it;
 * setUp replaces it for each test.
 */
package com.ellelor.communication.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioTrack;
import android.os.Looper;

import com.ellelor.communication.deviceid.DeviceIdStore;
import com.ellelor.communication.ins.GenerateKap;
import com.ellelor.communication.ins.KeyProvider;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sound.protocol.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * BG1 over the audio shadows: the meter hears the phone's tones written to the AudioTrack and
 * answers with its own tones read by the AudioRecord. Needs libiHealth (stubs/native) on
 * java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bg1ControlTest.MeterEar.class)
public class Bg1ControlTest {

    /** The meter's tones as SoundDecoder tells them apart: nibbles 0-15, repeat, start, stop. */
    static final int[] METER_TONES = {8929, 7813, 6944, 6250, 5682, 5208, 4808, 4464, 4167, 3676,
            3289, 2841, 2500, 2155, 1838, 1524, 1202, 906, 601};
    /**
     * The 14 bytes the meter sends after 0xFB in its identify reply; the phone must return them
     * transformed with the BG1 key to pass the check.
     */
    static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    /**
     * Shared by the shadow and the test, and replaced in setUp for each test.
     */
    static Meter meter;
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;
    int callbackId;

    /** ShadowAudioTrack hands on byte writes only; TonePlayer writes shorts, which go to the meter. */
    @Implements(AudioTrack.class)
    public static class MeterEar extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies only the written range to the meter; returning size reports the whole write
            // as done.
            meter.hear(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** The BG1 played: it answers the identify with the key as KeyProvider holds it. */
    static class Meter implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Chunks waiting for the recorder; all access goes through the Meter's monitor.
         */
        final LinkedList<byte[]> air = new LinkedList<>();
        /**
         * Frames decoded from the phone, in the order heard.
         */
        final List<byte[]> heard = new CopyOnWriteArrayList<>();
        final GenerateKap measure = new GenerateKap();
        /**
         * Set by the test thread and read in hear on the thread that plays audio.
         */
        volatile boolean refuse;
        /**
         * Counts reads that found air empty; say waits for this to change.
         */
        long emptyReads;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // An empty air hands the recorder silence, counts the read and wakes say, which learns
            // this way that its whole frame was taken. Exactly size bytes are copied, so size must
            // not exceed the 1024 bytes of a queued chunk.
            byte[] chunk;
            synchronized (this) {
                chunk = air.poll();
                if (chunk == null) {
                    emptyReads++;
                    notifyAll();
                }
            }
            if (chunk == null) {
                chunk = new byte[size];
                // A short sleep keeps an idle recorder thread from spinning.
                sleep(2);
            }
            System.arraycopy(chunk, 0, data, offset, size);
            return size;
        }

        /** Plays a frame, 512 samples a tone, and returns once the recorder has taken it all. */
        synchronized void say(int cmd, int seq, int... payload) {
            byte[] frame = frame(cmd, seq, payload);
            // A silent chunk before and after the tones brackets the frame.
            air.add(new byte[1024]);
            for (int index : MessageDispatcher.encodeNibbles(frame)) {
                byte[] chunk = new byte[1024];
                for (int i = 0; i < 512; i++) {
                    // One tone is 512 samples of a sine at 44.1 kHz with amplitude 20000, stored
                    // as little-endian 16-bit, which fills exactly one 1024-byte chunk.
                    short s = (short) (20000 * Math.sin(2 * Math.PI * METER_TONES[index] * i / 44100));
                    chunk[2 * i] = (byte) s;
                    chunk[2 * i + 1] = (byte) (s >> 8);
                }
                air.add(chunk);
            }
            air.add(new byte[1024]);
            // wait releases the monitor, so readInByteArray can take chunks meanwhile. The loop
            // ends once a read finds air empty, that is, after the trailing silence is gone. After
            // ten seconds without one, say fails.
            long reads = emptyReads;
            long deadline = System.currentTimeMillis() + 10000;
            while (emptyReads == reads) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the recorder stopped reading");
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /** Reads back the frame TonePlayer wrote: a 256-sample lead-in, then 256 samples a tone. */
        void hear(short[] samples) {
            // The frequency for each tone index 0-18, so each block's measured frequency can be
            // matched to the nearest index.
            int[] table = MessageDispatcher.indexToFrequency(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                    10, 11, 12, 13, 14, 15, 16, 17, 18});
            List<Integer> nibbles = new ArrayList<>();
            int previous = -1;
            // Block 0 is the lead-in and is skipped; every later full 256-sample block is one
            // tone, and a partial tail is ignored.
            for (int block = 1; (block + 1) * 256 <= samples.length; block++) {
                byte[] bytes = new byte[512];
                for (int i = 0; i < 256; i++) {
                    bytes[2 * i] = (byte) samples[block * 256 + i];
                    bytes[2 * i + 1] = (byte) (samples[block * 256 + i] >> 8);
                }
                double hz = measure.getDataFromByteArray(bytes, 44100) / 2;
                int index = 0;
                for (int i = 1; i < table.length; i++) {
                    // On a tie the lower index is kept.
                    index = Math.abs(table[i] - hz) < Math.abs(table[index] - hz) ? i : index;
                }
                // Following METER_TONES' order, 18 is stop and ends the frame, 17 is start and is
                // skipped, and 16 is repeat, which stands for the previous nibble again; for
                // example tones 3, 16 give nibbles 3, 3.
                if (index == 18) {
                    break;
                } else if (index != 17) {
                    previous = index == 16 ? previous : index;
                    nibbles.add(previous);
                }
            }
            // Pairs nibbles into bytes with the high nibble first; an odd last nibble is dropped.
            byte[] frame = new byte[nibbles.size() / 2];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (byte) (nibbles.get(2 * i) << 4 | nibbles.get(2 * i + 1));
            }
            heard.add(frame);
            // frame[1] is the command. Identify gets the 0xFB challenge reply. Check gets 0xFD
            // only when refuse is off and the bytes from offset 4 equal the challenge transformed
            // with the BG1 key, and 0xFE otherwise. Both replies use the phone's sequence plus
            // one, and say blocks this playing thread until the recorder has read the reply.
            if (frame[1] == 0x2A) {
                byte[] reply = new byte[15];
                reply[0] = (byte) 0xFB;
                System.arraycopy(CHALLENGE, 0, reply, 1, 14);
                say(0x2A, frame[2] + 1, toInts(reply));
            } else if (frame[1] == 0x28) {
                byte[] answer = MessageDispatcher.xxteaTransform(CHALLENGE, new KeyProvider().getDerivedKey("BG1"));
                boolean passed = !refuse && Arrays.equals(answer, Arrays.copyOfRange(frame, 4, frame.length));
                say(0x28, frame[2] + 1, passed ? 0xFD : 0xFE);
            }
        }
    }

    /** A frame as SoundFrameSender builds and checks one: folded checksum and length, command, sequence, payload. */
    static byte[] frame(int cmd, int seq, int... payload) {
        // Byte 0 puts the two nibbles of the 8-bit sum of command, sequence and payload, added
        // together, in its high half and the payload length in its low half. For frame(0x2A, 0,
        // 0xFA) the sum byte is 0x24, so (2 + 4) << 4 = 0x60, plus length 1, gives 0x61. A length
        // over 15 would spill into the high half; the identify reply is exactly 15.
        byte[] frame = new byte[3 + payload.length];
        frame[1] = (byte) cmd;
        frame[2] = (byte) seq;
        byte sum = (byte) (frame[1] + frame[2]);
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
            sum += frame[3 + i];
        }
        frame[0] = (byte) (((((sum & 0xf0) >> 4) + (sum & 0x0f)) << 4) + payload.length);
        return frame;
    }

    static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Sign-extends, so 0xFB becomes -5, and frame casts it back to the same byte.
            ints[i] = bytes[i];
        }
        return ints;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        meter = new Meter();
        // Every AudioRecord read from here on is served by this test's meter.
        ShadowAudioRecord.setSource(meter);
        app = RuntimeEnvironment.getApplication();
        iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
        manager.init(app);
        callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                events.add(mac + " " + deviceType + " " + action + " " + message);
            }
        });
    }

    @After
    public void tearDown() {
        Bg1Control.getInstance().destroy();
        iHealthDevicesManager.getInstance().unRegisterClientCallback(callbackId);
    }

    /**
     * Up to 1000 rounds of idling the main looper and sleeping 5 ms, then asserts, with the event
     * list as the failure message.
     */
    void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    void awaitHeard(byte[] frame) {
        await(() -> meter.heard.stream().anyMatch(f -> Arrays.equals(f, frame)));
    }

    @Test
    public void identifiedMeterReportsItsMeasurementAndHearsTheAcks() {
        // Events carry the stored device id where the other devices have a MAC, followed by the
        // type.
        String id = new DeviceIdStore(app).getDeviceId() + " BG1 ";
        Bg1Control.getInstance().start(app);
        awaitEvent(id + "action_connect_result {\"connect_result\":true}");
        assertEquals(Arrays.asList(id + "action_device_id {\"device_id\":\"" + id.split(" ")[0] + "\"}",
                id + "action_identify_result {\"identify_result\":true}",
                id + "action_connect_result {\"connect_result\":true}"), events);
        // The phone's first frame is identify 0x2A with sequence 0 and payload 0xFA.
        assertArrayEquals(frame(0x2A, 0, 0xFA), meter.heard.get(0));

        // Strip-in 0x33 and result 0x36 frames; the phone acknowledges each with command 0 and the
        // frame's first payload byte, and the result bytes 0x00 0x6E read back as 110.
        meter.say(0, 1, 0x33);
        awaitEvent(id + "action_measure_strip_in {}");
        awaitHeard(frame(0, 5, 0x33));
        meter.say(0, 2, 0x36, 0x00, 0x6E);
        awaitEvent(id + "action_measure_result {\"measure_result\":110}");
        awaitHeard(frame(0, 5, 0x36));
    }

    @Test
    public void refusedMeterIsNotHeardUntilACheckPasses() {
        String id = new DeviceIdStore(app).getDeviceId() + " BG1 ";
        // With refuse set, the check is answered with 0xFE and the connection fails.
        meter.refuse = true;
        Bg1Control.getInstance().start(app);
        awaitEvent(id + "action_connect_result {\"connect_result\":false}");
        assertTrue(events.contains(id + "action_identify_result {\"identify_result\":false}"));

        meter.refuse = false;
        // A 0x2C frame with error 5 while not connected only brings the connection up with no
        // error reported; the next one is reported as error 5 and acknowledged.
        meter.say(0, 1, 0x2C, 5);
        awaitEvent(id + "action_connect_result {\"connect_result\":true}");
        assertTrue(events.stream().noneMatch(e -> e.contains("action_measure_error")));
        meter.say(0, 2, 0x2C, 5);
        awaitEvent(id + "action_measure_error {\"error_num\":5}");
        awaitHeard(frame(0, 9, 0x2C));
    }
}
