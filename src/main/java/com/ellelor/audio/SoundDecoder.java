/*
 * Decodes short messages sent as a sequence of audio tones, where most tones carry a 4-bit value.
 * RecordThread calls decodeFrames on every 2048-byte window of recorded audio. classifyFrequency
 * turns each frame into a symbol frequency, a five-value history smooths the readings, and symbols
 * are collected from the 906 start marker to the 601 end marker. The finished list goes through
 * toSymbolIndices and packNibbles to become bytes, which RecordThread passes to the dispatcher.
 */
package com.ellelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ellelor.sound.protocol.MessageDispatcher;
import com.ellelor.communication.ins.GenerateKap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class SoundDecoder {
    /**
     * Used both to open the recorder and as the rate passed to the frequency measurement.
     */
    private static int sampleRate = 44100;
    AudioRecord audioRecord;
    /**
     * Two 1024-byte chunks of 16-bit mono PCM: the older chunk in bytes 0-1023 and the newest in
     * 1024-2047.
     */
    public byte[] buffer = new byte[2048];
    /**
     * Rebuilt on each decodeFrames call; it maps each history value to the number of times it
     * occurs, in order of first appearance.
     */
    LinkedHashMap counts;
    /**
     * Bytes per read, that is 512 samples of 16-bit audio.
     */
    int frameSize = 1024;
    /**
     * Symbol frequencies of the message being collected, starting with 906; null or empty while no
     * message is open.
     */
    ArrayList frequencyList;
    /**
     * The last frequency of the previous window followed by the four of the current one; null
     * before the first window and after a message completes.
     */
    int[] history;
    private GenerateKap kapGenerator = new GenerateKap();
    public MessageDispatcher listener;
    private int minBufferSize;
    /**
     * True until RecordThread has stored its first chunk.
     */
    boolean ready = true;
    /**
     * Bytes of the last completed message; cleared when a 906 marker starts a new message and
     * after RecordThread dispatches.
     */
    public static byte[] result;
    boolean running = true;
    boolean stopped = false;
    private int windowSize = 128;

    /**
     * Opens the microphone as 44.1 kHz mono 16-bit PCM with twice the minimum buffer size and
     * starts a RecordThread, so recording begins as soon as the object exists. audioRecord is
     * always null at this point, so the check always passes. If the recorder rejects its
     * arguments, audioRecord stays null and the thread exits at once.
     */
    public SoundDecoder(int audioSource) {
        if (this.audioRecord == null) {
            try {
                this.minBufferSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.e("minibuffersize", "minibuffersize = " + this.minBufferSize);
                this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        this.minBufferSize << 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        this.ready = true;
        this.listener = new MessageDispatcher();
        new RecordThread(this).start();
    }

    /**
     * The flags make RecordThread return after its current iteration. The recorder is released
     * only if it reached the initialized state. running is never set back to true, so a stopped
     * instance cannot record again.
     */
    public final void stop() {
        this.stopped = true;
        this.running = false;
        if (this.audioRecord != null && this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            this.audioRecord.stop();
            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    // Maps the measured frequency of a frame onto the nearest symbol frequency, 0 if out of range
    private synchronized int classifyFrequency(byte[] frame) {
        // The measured value is halved and placed in a band [lower, upper), then replaced by that
        // band's symbol frequency. For example, 12000 halves to 6000, which lies in [5966, 6597)
        // and yields 6250.
        double centerFreq = this.kapGenerator.getDataFromByteArray(frame, sampleRate) / 2.0d;
        if (10000.0d > centerFreq && centerFreq >= 8371.0d) {
            return 8929;
        }
        if (8371.0d > centerFreq && centerFreq >= 7378.0d) {
            return 7813;
        }
        if (7378.0d > centerFreq && centerFreq >= 6597.0d) {
            return 6944;
        }
        if (6597.0d > centerFreq && centerFreq >= 5966.0d) {
            return 6250;
        }
        if (5966.0d > centerFreq && centerFreq >= 5445.0d) {
            return 5682;
        }
        if (5445.0d > centerFreq && centerFreq >= 5008.0d) {
            return 5208;
        }
        if (5008.0d > centerFreq && centerFreq >= 4636.0d) {
            return 4808;
        }
        if (4636.0d > centerFreq && centerFreq >= 4315.0d) {
            return 4464;
        }
        if (4315.0d > centerFreq && centerFreq >= 3921.0d) {
            return 4167;
        }
        if (3921.0d > centerFreq && centerFreq >= 3482.0d) {
            return 3676;
        }
        if (3482.0d > centerFreq && centerFreq >= 3065.0d) {
            return 3289;
        }
        if (3065.0d > centerFreq && centerFreq >= 2670.0d) {
            return 2841;
        }
        if (2670.0d > centerFreq && centerFreq >= 2327.0d) {
            return 2500;
        }
        if (2327.0d > centerFreq && centerFreq >= 1996.0d) {
            return 2155;
        }
        if (1996.0d > centerFreq && centerFreq >= 1681.0d) {
            return 1838;
        }
        if (1681.0d > centerFreq && centerFreq >= 1363.0d) {
            return 1524;
        }
        if (1363.0d > centerFreq && centerFreq >= 1054.0d) {
            return 1202;
        }
        if (1054.0d > centerFreq && centerFreq >= 753.0d) {
            return 906;
        }
        // Halved values from 500 up to 753 give the end marker 601; values of 10000 and above, or
        // below 500, give 0.
        return (753.0d <= centerFreq || centerFreq < 500.0d) ? 0 : 601;
    }

    /**
     * Maps the 19 symbol frequencies to indices, from 8929 as 0 down to 601 as 18. Indices 0-15
     * are data nibbles, 16 (1202) means repeat, and 17 (906) and 18 (601) are the markers. Any
     * other value keeps the default 0.
     */
    private static int[] toSymbolIndices(ArrayList frequencies) {
        int[] indices = new int[frequencies.size()];
        for (int i = 0; i < frequencies.size(); i++) {
            if (((Integer) frequencies.get(i)).intValue() == 8929) {
                indices[i] = 0;
            } else if (((Integer) frequencies.get(i)).intValue() == 7813) {
                indices[i] = 1;
            } else if (((Integer) frequencies.get(i)).intValue() == 6944) {
                indices[i] = 2;
            } else if (((Integer) frequencies.get(i)).intValue() == 6250) {
                indices[i] = 3;
            } else if (((Integer) frequencies.get(i)).intValue() == 5682) {
                indices[i] = 4;
            } else if (((Integer) frequencies.get(i)).intValue() == 5208) {
                indices[i] = 5;
            } else if (((Integer) frequencies.get(i)).intValue() == 4808) {
                indices[i] = 6;
            } else if (((Integer) frequencies.get(i)).intValue() == 4464) {
                indices[i] = 7;
            } else if (((Integer) frequencies.get(i)).intValue() == 4167) {
                indices[i] = 8;
            } else if (((Integer) frequencies.get(i)).intValue() == 3676) {
                indices[i] = 9;
            } else if (((Integer) frequencies.get(i)).intValue() == 3289) {
                indices[i] = 10;
            } else if (((Integer) frequencies.get(i)).intValue() == 2841) {
                indices[i] = 11;
            } else if (((Integer) frequencies.get(i)).intValue() == 2500) {
                indices[i] = 12;
            } else if (((Integer) frequencies.get(i)).intValue() == 2155) {
                indices[i] = 13;
            } else if (((Integer) frequencies.get(i)).intValue() == 1838) {
                indices[i] = 14;
            } else if (((Integer) frequencies.get(i)).intValue() == 1524) {
                indices[i] = 15;
            } else if (((Integer) frequencies.get(i)).intValue() == 1202) {
                indices[i] = 16;
            } else if (((Integer) frequencies.get(i)).intValue() == 906) {
                indices[i] = 17;
            } else if (((Integer) frequencies.get(i)).intValue() == 601) {
                indices[i] = 18;
            }
        }
        return indices;
    }

    // Packs symbol pairs (skipping start and end markers) into bytes; symbol 16 repeats the previous nibble
    private static byte[] packNibbles(int[] indices) {
        byte[] data;
        // temp holds the last real nibble so that symbol 16 can stand for a repeat; this is needed
        // because decodeFrames never appends a symbol equal to the one before it. temp is -1 until
        // a first nibble is seen, and the input array is changed in place.
        int temp = -1;
        // With an even count n, the n-2 data symbols fill (n-2)/2 bytes exactly. For example, [17,
        // 4, 16, 18] is 4 followed by a repeat of 4, giving one byte (4 << 4) + 4 = 68.
        if (indices.length % 2 == 0) {
            data = new byte[((indices.length - 2) / 2)];
            for (int i = 1; i < indices.length - 1; i += 2) {
                if (indices[i] == 16) {
                    indices[i] = temp;
                } else {
                    temp = indices[i];
                }
                if (indices[i + 1] == 16) {
                    indices[i + 1] = temp;
                } else {
                    temp = indices[i + 1];
                }
                data[(i - 1) / 2] = (byte) ((indices[i] << 4) + indices[i + 1]);
            }
        } else {
            // With an odd count, the last data symbol is paired with a 0 low nibble. For example,
            // [17, 3, 5, 7, 18] gives (3 << 4) + 5 = 53 and (7 << 4) + 0 = 112.
            data = new byte[(((indices.length - 2) / 2) + 1)];
            for (int i = 1; i < indices.length - 1; i += 2) {
                if (indices[i] == 16) {
                    indices[i] = temp;
                } else {
                    temp = indices[i];
                }
                // Here i + 1 is the end marker's position, so the marker is overwritten with 0
                // rather than packed.
                if (i == indices.length - 2) {
                    indices[i + 1] = 0;
                } else if (indices[i + 1] == 16) {
                    indices[i + 1] = temp;
                } else {
                    temp = indices[i + 1];
                }
                data[(i - 1) / 2] = (byte) ((indices[i] << 4) + indices[i + 1]);
            }
        }
        return data;
    }

    /**
     * Expects the 2048-byte window from RecordThread; the four slots in frequencies match only
     * that length. It adds at most one symbol to the message per call and returns the packed bytes
     * only when a 601 closes an open message, otherwise null.
     */
    byte[] decodeFrames(byte[] data) {
        int[] frequencies = new int[4];
        int idx = 0;
        this.counts = new LinkedHashMap();
        // i takes the values 256, 512, 768 and 1024. Each frame copies 512 bytes (256 samples)
        // into a zeroed 1024-byte array, so neighbouring frames overlap by half.
        for (int i = 256; i < data.length - 1024 + 256; i += 256) {
            byte[] frame = new byte[1024];
            System.arraycopy(data, i, frame, 0, 512);
            frequencies[idx] = classifyFrequency(frame);
            idx++;
        }
        // On the first window slot 4 stays 0. Later windows keep the previous window's last value
        // in slot 0, so a reading at the window edge is counted with both windows.
        if (this.history == null) {
            this.history = new int[5];
            System.arraycopy(frequencies, 0, this.history, 0, 4);
        } else {
            System.arraycopy(this.history, 4, this.history, 0, 1);
            System.arraycopy(frequencies, 0, this.history, 1, 4);
        }
        for (int value : this.history) {
            this.counts.put(value, this.counts.containsKey(value) ? ((Integer) this.counts.get(value)).intValue() + 1 : 1);
        }
        // Entries are visited in order of first appearance in history, and the first symbol
        // accepted ends the loop through the break below.
        for (Map.Entry entry : (Set<Map.Entry>) this.counts.entrySet()) {
            // Only symbols seen at least twice in the history window count
            if (((Integer) entry.getValue()).intValue() < 2 || ((Integer) entry.getKey()).intValue() <= 500) {
                continue;
            }
            if (((Integer) entry.getKey()).intValue() == 906) {
                // 906 starts a new message unless it repeats the last collected symbol
                if (this.frequencyList != null && this.frequencyList.size() != 0 && (this.frequencyList == null || this.frequencyList.size() <= 0 || ((Integer) entry.getKey()).intValue() == ((Integer) this.frequencyList.get(this.frequencyList.size() - 1)).intValue())) {
                    continue;
                }
                this.frequencyList = new ArrayList();
                this.frequencyList.add(entry.getKey());
                result = null;
            } else {
                // 601 ends a message that began with 906
                if (this.frequencyList != null && this.frequencyList.size() > 0 && ((Integer) this.frequencyList.get(0)).intValue() == 906 && ((Integer) entry.getKey()).intValue() == 601) {
                    byte[] bytes;
                    this.frequencyList.add(entry.getKey());
                    result = packNibbles(toSymbolIndices(this.frequencyList));
                    bytes = result;
                    this.frequencyList.remove(this.frequencyList);
                    this.frequencyList.clear();
                    // Clearing history stops the last value of this window from being carried into
                    // the next one.
                    this.history = null;
                    return bytes;
                }
                // Skips symbols while no message that starts with 906 is open, and skips any
                // symbol equal to the last one collected, so a tone read in consecutive windows is
                // stored once.
                if (this.frequencyList == null || this.frequencyList.size() <= 0 || ((Integer) this.frequencyList.get(0)).intValue() != 906 || ((Integer) entry.getKey()).intValue() == ((Integer) this.frequencyList.get(this.frequencyList.size() - 1)).intValue()) {
                    continue;
                }
                this.frequencyList.add(entry.getKey());
            }
            break;
        }
        return null;
    }
}
