/*
 * Recovers byte payloads from microphone audio that carries a sequence of tones. The constructor
 * opens a 44.1 kHz mono 16-bit recorder and starts one of three reader threads. The readers call
 * processChunk, decodeWindows or decodeShortWindows, which classify the audio with
 * detectFrequency. They collect distinct tones into freqHistory from a 906 tone up to a 601 tone,
 * then turn them into bytes with mapToSymbols and packNibbles. The readers and stop() share
 * recorder, recording and stopped, and payloads go to listener and to the static decodedBytes.
 */
package com.ellelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.ellelor.audio.signal.listener.DecodedListener;
import com.ellelor.communication.ins.GenerateKap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SignalReceiver {

	public DecodedListener listener;
	AudioRecord recorder;
	private static int sampleRate = 44100;
	/**
	 * Holds two consecutive 1024-byte reads, the older in bytes 0-1023 and the newer in 1024-2047.
	 */
	public byte[] audioBuffer = new byte[2048];
	/**
	 * Cleared by stop(); each reader loop checks it before every read.
	 */
	boolean recording = true;
	boolean stopped = false;
	private int minBufferSize;
	/**
	 * Tones of the frame now being received, beginning with 906, with consecutive repeats dropped.
	 */
	ArrayList<Integer> freqHistory;
	/**
	 * Static, so it is shared by every receiver; it holds the last packed payload until a reader
	 * clears it or a new 906 tone resets it.
	 */
	public static byte[] decodedBytes;
	/**
	 * Rebuilt on every window decode as a tally of each tone in recentFreqs; a LinkedHashMap, so
	 * the tones are iterated in the order they first appear.
	 */
	LinkedHashMap<Integer, Integer> counts;
	/**
	 * Sliding list of window results, seven long in decodeWindows and five in decodeShortWindows;
	 * it is null before the first call and after each decoded frame.
	 */
	int[] recentFreqs;
	int chunkSize = 1024;
	boolean firstChunk = true;
	private GenerateKap generator = new GenerateKap();

	/**
	 * BlockSize picks the reader: 0 starts SampleReadThread, 1 starts WindowReadThread, and any
	 * other value starts DecodeThread.
	 */
	public SignalReceiver(int BlockSize) {

		if (recorder == null) {
			try {
				minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				Log.e("minibuffersize", "minibuffersize = " + minBufferSize);
				// The buffer is twice the minimum size. If construction throws
				// IllegalArgumentException, recorder stays null and the started thread ends at
				// once.
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize << 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		firstChunk = true;
		// Set before the thread starts, so the reader sees the listener from its first read.
		listener = new DecodedListener();
		String DeviceBrand = Build.BRAND;
		String DeviceModal = Build.MODEL;

		if (BlockSize == 0) {
			SampleReadThread thread = new SampleReadThread(this);
			thread.start();
		} else if (BlockSize == 1) {
			WindowReadThread thread = new WindowReadThread(this);
			thread.start();
		} else {
			DecodeThread thread = new DecodeThread(this);
			thread.start();
		}
	}

	/**
	 * The flags are set before the recorder is released, so the reader loops exit after their
	 * current read. The recorder is nulled only when it was initialized.
	 */
	public void stop() {
		stopped = true;
		recording = false;
		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	// A frame starts with a 906 Hz tone and ends with a 601 Hz tone.
	synchronized void processChunk(byte[] audioSamples) {
		// Only the first 768 bytes (384 samples) are analysed; the rest of the 1024-byte buffer
		// stays zero.
		byte[] audioData = new byte[1024];
		System.arraycopy(audioSamples, 0, audioData, 0, 768);
		int tone = detectFrequency(audioData);

		// Silence or an unrecognised sound (result 0) sends SampleReadThread back to 128-byte
		// level probes.
		if (tone <= 500) {
			readSize = 128;
		} else {
			// A 906 tone opens a new frame unless the last recorded tone is already 906, so a
			// start tone held over several chunks counts once.
			if (tone == 906) {
				if (freqHistory == null || freqHistory.size() == 0 || (freqHistory != null && freqHistory.size() > 0 &&
						tone !=((int)freqHistory.get(freqHistory.size()-1)))) {
					freqHistory = new ArrayList();
					freqHistory.add(tone);
					decodedBytes = null;
				}
			} else if (freqHistory != null && freqHistory.size() > 0
					&& freqHistory.get(0).equals(906) && tone == 601) {
				freqHistory.add(tone);
				decodedBytes = packNibbles(mapToSymbols(freqHistory));
				freqHistory.remove(freqHistory);
				freqHistory.clear();
				if (null!=decodedBytes) {
					listener.onDecoded(decodedBytes);
					readSize = 128;
				}
			} else if (freqHistory != null && freqHistory.size() > 0
					&& freqHistory.get(0).equals(906) && tone != ((int)freqHistory.get(freqHistory.size()-1))) {
				// Other tones are added only when they differ from the previous entry, so a tone
				// held over several chunks becomes one symbol.
				freqHistory.add(tone);
			}
		}
	}

	/**
	 * Halves the generator's value and maps it to the nominal tone of its band. The bands run from
	 * 500 up to 10000, and a value outside them returns 0. Example: a halved value of 800 falls in
	 * [753, 1054) and gives 906.
	 */
	synchronized int detectFrequency(byte[] buffer) {
		double value;
		value= (double) generator.getDataFromByteArray(buffer, sampleRate) /2;
		int result = 0;

		if (10000 > value && value >= 8371)
		{
			result = 8929;
		}
		else if (8371 > value && value >= 7378)
		{
			result = 7813;
		}
		else if (7378 > value && value >= 6597)
		{
			result = 6944;
		}
		else if (6597 > value && value >= 5966)
		{
			result = 6250;
		}
		else if (5966 > value && value >= 5445)
		{
			result = 5682;
		}
		else if (5445 > value && value >= 5008)
		{
			result = 5208;
		}
		else if (5008 > value && value >= 4636)
		{
			result = 4808;
		}
		else if (4636 > value && value >= 4315)
		{
			result = 4464;
		}
		else if (4315 > value && value >= 3921)
		{
			result = 4167;
		}
		else if (3921 > value && value >= 3482)
		{
			result = 3676;
		}
		else if (3482 > value && value >= 3065)
		{
			result = 3289;
		}
		else if (3065 > value && value >= 2670)
		{
			result = 2841;
		}
		else if (2670 > value && value >= 2327)
		{
			result = 2500;
		}
		else if (2327 > value && value >= 1996)
		{
			result = 2155;
		}
		else if (1996 > value && value >=1681)
		{
			result = 1838;
		}
		else if (1681 > value && value >= 1363)
		{
			result = 1524;
		}
		else if (1363 > value && value >= 1054)
		{
			result = 1202;
		}
		else if (1054 > value && value >= 753)
		{
			result = 906;
		}
		else if (753> value && value >= 500)
		{
			result = 601;
		}

		return result;
	}

	/**
	 * Numbers the nominal tones 0-18 from highest to lowest, so 8929 is 0, 906 is 17 and 601 is
	 * 18. A value not in the table leaves 0.
	 */
	private static int[] mapToSymbols(ArrayList<Integer> pulseList) {
		int[] symbols = new int[pulseList.size()];
		for (int i = 0; i < pulseList.size(); i++) {
			if (pulseList.get(i) == 8929) {
				symbols[i] = 0;
			} else if (pulseList.get(i) == 7813) {
				symbols[i] = 1;
			} else if (pulseList.get(i) == 6944) {
				symbols[i] = 2;
			} else if (pulseList.get(i) == 6250) {
				symbols[i] = 3;
			} else if (pulseList.get(i) == 5682) {
				symbols[i] = 4;
			} else if (pulseList.get(i) == 5208) {
				symbols[i] = 5;
			} else if (pulseList.get(i) == 4808) {
				symbols[i] = 6;
			} else if (pulseList.get(i) == 4464) {
				symbols[i] = 7;
			} else if (pulseList.get(i) == 4167) {
				symbols[i] = 8;
			} else if (pulseList.get(i) ==3676) {
				symbols[i] = 9;
			} else if (pulseList.get(i) == 3289) {
				symbols[i] = 10;
			} else if (pulseList.get(i) ==2841) {
				symbols[i] = 11;
			} else if (pulseList.get(i) ==2500) {
				symbols[i] = 12;
			} else if (pulseList.get(i) ==2155) {
				symbols[i] = 13;
			} else if (pulseList.get(i) == 1838) {
				symbols[i] = 14;
			} else if (pulseList.get(i) == 1524) {
				symbols[i] = 15;
			} else if (pulseList.get(i) ==1202 ) {
				symbols[i] = 16;
			} else if (pulseList.get(i) ==906) {
				symbols[i] = 17;
			} else if (pulseList.get(i) == 601) {
				symbols[i] = 18;
			}
		}
		return symbols;
	}

	// Skips the start and end markers and packs two symbols into one byte; symbol 16 repeats the previous one.
	private static byte[] packNibbles(int[] symbols) {
		if (symbols.length % 2 == 0) {
			// Example: symbols 17,3,16,5,2,18 give (6-2)/2 = 2 bytes. First, 3 and a repeated 3
			// make 0x33, then 5 and 2 make 0x52.
			byte[] data = new byte[(symbols.length - 2) / 2];
			int lastValue = -1;
			for (int i = 1; i < symbols.length -1; i += 2) {
				int c1;
				int c2;
				if (symbols[i] == 16) {
					c1 = lastValue;
				} else {
					c1 = symbols[i];
					lastValue = c1;
				}
				if (symbols[i + 1] == 16) {
					c2 = lastValue;
				} else {
					c2 = symbols[i + 1];
					lastValue = c2;
				}
				c1 = (c1 << 4) + c2;
				data[(i - 1) / 2] = (byte) c1;
			}
			return data;
		} else {
			// With an odd count, the last data symbol has no partner and gets 0 as its low nibble.
			// Example: 17,3,16,5,18 give 0x33 and 0x50.
			byte[] data = new byte[(symbols.length - 2) / 2
					+ 1];

			int lastValue = -1;
			for (int i = 1; i < symbols.length - 1; i += 2) {
				int c1;
				int c2;
				if (symbols[i] == 16) {
					c1 = lastValue;
				} else {
					c1 = symbols[i];
					lastValue = c1;
				}
				if (i == symbols.length - 2) {
					c2 = 0;
				} else if (symbols[i + 1] == 16) {
					c2 = lastValue;
				} else {
					c2 = symbols[i + 1];
					lastValue = c2;
				}
				c1 = (c1 << 4) + c2;
				data[(i - 1) / 2] = (byte) c1;
			}
			return data;
		}

	}

	// A tone counts only when it appears at least twice among the last seven window results.
	static byte[] decodeWindows(SignalReceiver receiver,byte[] audioData) {
		int w = 256;
		int lww = 1024;
		byte[] temp1024;
		int[] fcs = new int[4];
		int count = 0;

		receiver.counts = new LinkedHashMap<Integer, Integer>();
		// A 2048-byte buffer gives four windows, at 256, 512, 768 and 1024, which fill fcs. A
		// 1024-byte buffer gives none and leaves fcs all zero.
		while (w < audioData.length - lww + 256) {
			temp1024 = new byte[1024];
			System.arraycopy(audioData, w, temp1024, 0, lww);
			fcs[count] = receiver.detectFrequency(temp1024);
			count++;
			w += 256;
		}
		// The first call puts its four results in slots 0-3, and 4-6 stay 0. Later calls keep the
		// last three older results and add the four new ones after them.
		if (receiver.recentFreqs == null) {
			receiver.recentFreqs = new int[7];
			System.arraycopy(fcs, 0, receiver.recentFreqs, 0, 4);
		}
		else {
			System.arraycopy(receiver.recentFreqs, 4, receiver.recentFreqs, 0, 3);
			System.arraycopy(fcs, 0, receiver.recentFreqs, 3, 4);
		}
		for (int fc : receiver.recentFreqs) {
			receiver.counts.put(fc, receiver.counts.containsKey(fc) ? receiver.counts.get(fc) + 1 : 1);
		}
		for (Map.Entry<Integer, Integer> entry : receiver.counts.entrySet()) {

			// Tones seen fewer than twice, and silence, are skipped. Each branch below breaks or
			// returns, so at most one tone changes freqHistory per call.
			if (entry.getValue()<2 || entry.getKey() <= 500)
				continue;
			if (entry.getKey() == 906) {
				if (receiver.freqHistory != null && receiver.freqHistory.size() != 0
						&& (int) entry.getKey() == receiver.freqHistory.get(receiver.freqHistory.size()-1)) {
					continue;
				}
				receiver.freqHistory = new ArrayList();
				receiver.freqHistory.add(entry.getKey());
				decodedBytes = null;
				break;
			}
			if (receiver.freqHistory != null && receiver.freqHistory.size() > 0
					&& (int) receiver.freqHistory.get(0) == 906 && entry.getKey() == 601) {
				receiver.freqHistory.add(entry.getKey());
				decodedBytes = packNibbles(mapToSymbols(receiver.freqHistory));
				receiver.freqHistory.remove(receiver.freqHistory);
				receiver.freqHistory.clear();
				// With recentFreqs reset, the next call starts a fresh window list, so results
				// from this frame's end tone are not counted toward the next frame.
				receiver.recentFreqs=null;
				return decodedBytes;
			}
			if (receiver.freqHistory != null && receiver.freqHistory.size() > 0
					&& (int) receiver.freqHistory.get(0) == 906 && (int) entry.getKey() != receiver.freqHistory.get(receiver.freqHistory.size()-1)) {
				receiver.freqHistory.add(entry.getKey());
				break;
			}
		}
		return null;
	}

	// Like decodeWindows, but analyses half windows and keeps only the last five results.
	static byte[] decodeShortWindows(SignalReceiver receiver,byte[] audioData) {
		int w = 256;
		int lww = 1024;
		byte[] temp1024;
		int[] fcs = new int[1*4];
		int count = 0;

		receiver.counts = new LinkedHashMap<Integer, Integer>();
		while (w < audioData.length - lww + 256) {
			temp1024 = new byte[1024];
			// Only 512 bytes per window are copied; the rest of temp1024 stays zero.
			System.arraycopy(audioData, w, temp1024, 0, lww / 2);
			fcs[count] = receiver.detectFrequency(temp1024);
			count++;
			w += 256;
		}
		// Five slots: the first call fills 0-3, and later calls keep the newest older result (slot
		// 4) ahead of the four new ones.
		if (receiver.recentFreqs == null) {
			receiver.recentFreqs = new int[1 * 4 + 1];
			System.arraycopy(fcs, 0, receiver.recentFreqs, 0, 4);
		}
		else {
			System.arraycopy(receiver.recentFreqs, 4, receiver.recentFreqs, 0, 1);
			System.arraycopy(fcs, 0, receiver.recentFreqs, 1, 4);
		}
		for (int fc : receiver.recentFreqs) {
			receiver.counts.put(fc, receiver.counts.containsKey(fc) ? receiver.counts.get(fc) + 1 : 1);
		}
		for (Map.Entry<Integer, Integer> entry : receiver.counts.entrySet()) {

			if (entry.getValue() < 2 || entry.getKey() <= 500)
				continue;
			if (entry.getKey() == 906) {
				if (receiver.freqHistory != null && receiver.freqHistory.size() != 0
						&& (int) entry.getKey() == receiver.freqHistory.get(receiver.freqHistory.size() - 1)) {
					continue;
				}
				receiver.freqHistory = new ArrayList();
				receiver.freqHistory.add(entry.getKey());
				decodedBytes = null;
				break;
			}
			if (receiver.freqHistory != null && receiver.freqHistory.size() > 0
					&& (int) receiver.freqHistory.get(0) == 906 && entry.getKey() == 601) {
				receiver.freqHistory.add(entry.getKey());
				decodedBytes = packNibbles(mapToSymbols(receiver.freqHistory));
				receiver.freqHistory.remove(receiver.freqHistory);
				receiver.freqHistory.clear();
				receiver.recentFreqs = null;
				return decodedBytes;
			}
			if (receiver.freqHistory != null && receiver.freqHistory.size() > 0
					&& (int) receiver.freqHistory.get(0) == 906 && (int) entry.getKey() != receiver.freqHistory.get(receiver.freqHistory.size() - 1)) {
				receiver.freqHistory.add(entry.getKey());
				break;
			}
		}
		return null;
	}



	/**
	 * Bytes SampleReadThread asks for per read: 128 for level probes through updateReadSize, 1024
	 * for tone decoding through processChunk.
	 */
	int readSize = 128;

	// Averages the absolute values of the little-endian 16-bit samples; a loud signal switches to larger reads.
	static void updateReadSize(SignalReceiver receiver,byte[] audioData) {
		int[] audioSamples = new int[audioData.length / 2];
		int av = 0;
		for (int i = 0; i < audioData.length / 2; i++) {
			byte[] buf = new byte[] { audioData[2 * i],
					audioData[2 * i + 1] };
			short accum = 0;
			for (int ix = 1; ix >= 0; ix--) {
				// Builds each sample from buf[1] as the high byte and buf[0] as the low byte.
				accum = (short) ((short) (accum << 8) | buf[ix] & 0xFF);
			}
			audioSamples[i] = Math.abs(accum);
			av += audioSamples[i];
		}
		// Dividing by 64 matches the 64 samples in a 128-byte probe. Example: samples all at ±1500
		// average 1500, which is over 1000, so reads switch to 1024 bytes.
		av = av / 64;

		if (av > 1000) {
			receiver.readSize = 1024;
			return;
		}
	}
}
