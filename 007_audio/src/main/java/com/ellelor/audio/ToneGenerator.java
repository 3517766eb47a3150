/*
 * Plays a tone sequence through a streaming AudioTrack at 44.1 kHz, 16-bit mono. start() must run
 * first, because without a track playTones does nothing. Samples are written only while
 * writeEnabled is set, and release() stops the track and drops it.
 */
package com.ellelor.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public final class ToneGenerator {

	private static final int kSampleRate = 44100;
	private short amplitude = (short) 0x7FFF;
	private int minBufferSize;
	private AudioTrack track;
	private short[] buffer;
	public static boolean writeEnabled = false;

	public final void start() {
		minBufferSize = AudioTrack.getMinBufferSize(kSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.i("min_buffer_size","min_buffer_size:"+minBufferSize);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, kSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize << 1, AudioTrack.MODE_STREAM);   
		// Silences the left channel and plays the right one at full volume.
		track.setStereoVolume(0.0f, 1.0f);
		track.play();
	}

	// Each tone is 256 samples long; the sequence is framed by a 1 kHz tone before and after.
	public final void playTones(int[] freqsToPlay) {
		if (track != null) {
			if (buffer == null) {
				// 15360 samples make 60 slots of 256: one lead-in slot, one slot per tone and two
				// trailer slots, so at most 57 tones fit.
				buffer = new short[15360];
			}
			for (int i = 0; i < 256; i++) {
				double angle = 0.14247585730565954 * i; // 2 * PI * 1000 Hz / 44100
				short sample = (short) (amplitude * Math.sin(angle));
				buffer[i] = sample;
			}
			int freqOfTone = 0;
			for (int i = 0; i < freqsToPlay.length; i++) {
				freqOfTone = freqsToPlay[i];
				// Each tone starts at phase zero; 256 samples at 44100 Hz last about 5.8 ms.
				double increment = (2.0 * Math.PI) * freqOfTone / kSampleRate;
				for (int j = 0; j < 256; j++) {
					double angle = j * increment;
					short sample = (short) (amplitude * Math.sin(angle));
					buffer[j + ((i + 1) * 256)] = sample;
				}
			}
			for (int i = 0; i < 512; i++) {
				double angle = 0.14247585730565954 * i; // 2 * PI * 1000 Hz / 44100
				short sample = (short) (amplitude * Math.sin(angle));
				buffer[i + (freqsToPlay.length + 1) * 256] = sample;
			}
			if (writeEnabled)
				track.write(buffer, 0, buffer.length);
		}
	}

	public final void release() {
		if (track != null) {
			track.pause();
			track.flush();
			track.stop();
			track.release();
			// With track cleared, later playTones calls do nothing until start() runs again.
			track = null;
		}
	}
}
