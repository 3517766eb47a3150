/*
 * Plays tone sequences through an AudioTrack at 44100 Hz. init opens and starts the track, and
 * release pauses, flushes and frees it. Each playTones call writes one buffer holding a lead-in
 * tone, one 256-sample tone per given frequency and a trailing tone. playTones does nothing before
 * init has created the track or after release.
 */
package com.ellelor.audio;

import android.media.AudioTrack;
import android.util.Log;
import java.util.Arrays;

public final class TonePlayer {
    private short amplitude = (short) 32767;
    private AudioTrack audioTrack;
    private int minBufferSize;
    private short[] waveBuffer;
    public static boolean enabled = true;

    public final void init() {
        // Any failure is swallowed. If the constructor throws, audioTrack stays null and playTones
        // does nothing.
        try {
            this.minBufferSize = AudioTrack.getMinBufferSize(44100, 2, 2);
            Log.i("min_buffer_size", "min_buffer_size:" + this.minBufferSize);
            this.audioTrack = new AudioTrack(3, 44100, 2, 2, this.minBufferSize << 1, 1);
            // Output only on the right channel
            this.audioTrack.setStereoVolume(0.0f, 1.0f);
            this.audioTrack.play();
        } catch (Exception e) {
        }
    }

    public final void playTones(int[] frequencies) {
        if (this.audioTrack != null) {
            if (this.waveBuffer == null) {
                // 15360 samples make 60 slots of 256: one for the lead-in and two for the trailing
                // tone, so at most 57 frequencies fit before writes run past the end.
                this.waveBuffer = new short[15360];
            }
            int i;
            // 256-sample 1 kHz lead-in tone (2 * PI * 1000 / 44100 per sample)
            for (i = 0; i < 256; i++) {
                this.waveBuffer[i] = (short) ((int) (((double) this.amplitude) * Math.sin(((double) i) * 0.14247585730565954d)));
            }
            // tone is 1-based, so slot tone * 256 follows the lead-in, and each tone restarts its
            // sine at phase 0. With three frequencies, the tones fill samples 256-1023 and the
            // trailing tone starts at 1024. With none, the trailing tone starts at 256.
            int tone = 1;
            while (tone < frequencies.length + 1) {
                int frequency = frequencies[tone - 1];
                double step = 6.283185307179586d * frequency / 44100.0d;
                for (i = 0; i < 256; i++) {
                    this.waveBuffer[i + (tone * 256)] = (short) ((int) (Math.sin(((double) i) * step) * ((double) this.amplitude)));
                }
                tone++;
            }
            // 512-sample 1 kHz trailing tone
            for (i = 0; i < 512; i++) {
                this.waveBuffer[i + (tone * 256)] = (short) ((int) (((double) this.amplitude) * Math.sin(((double) i) * 0.14247585730565954d)));
            }
            // Always writes the whole buffer; samples after the trailing tone are cleared to silence.
            Arrays.fill(this.waveBuffer, (tone * 256) + 512, this.waveBuffer.length, (short) 0);
            this.audioTrack.write(this.waveBuffer, 0, this.waveBuffer.length);
        }
    }

    public final void release() {
        if (this.audioTrack != null) {
            // Pausing and flushing first discards queued samples instead of letting them play out.
            // Nulling the field turns later playTones and release calls into no-ops.
            this.audioTrack.pause();
            this.audioTrack.flush();
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }
}
