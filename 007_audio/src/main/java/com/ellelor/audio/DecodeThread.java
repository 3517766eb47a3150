/*
 * Background reader that takes 1024-byte reads from the shared recorder and keeps the last two
 * reads in owner.audioBuffer. Each time the window holds two reads it is passed to decodeWindows,
 * and any result of three or more bytes goes to the listener. The loop stops once stop() clears
 * recording or sets stopped.
 */
package com.ellelor.audio;

import android.media.AudioRecord;

final class DecodeThread extends Thread {
	private SignalReceiver owner;
	public DecodeThread(SignalReceiver receiver) {
		super();
		owner = receiver;
	}

	@Override
	public final void run() {
		super.run();
		// stop() may release and clear owner.recorder while a read is under way; this thread keeps
		// its own reference, whose read then fails instead of throwing.
		AudioRecord recorder = owner.recorder;
		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.startRecording();
			while (owner.recording) {
				byte[] audioData = new byte[owner.chunkSize];
				int readSize2 = recorder.read(audioData, 0, owner.chunkSize);
				// audioData always has chunkSize bytes, so this test only passes while chunkSize
				// is 1024.
				if (readSize2 > 0 && audioData.length == 1024) {
					if (!owner.firstChunk) {
						// Moves the older read into bytes 0-1023 and puts the new read in bytes
						// 1024-2047, so each window spans two consecutive reads.
						System.arraycopy(owner.audioBuffer, 1024, owner.audioBuffer, 0, owner.chunkSize);
						System.arraycopy(audioData, 0, owner.audioBuffer, 1024, owner.chunkSize);
						byte[] decodedBytes = owner.decodeWindows(owner,owner.audioBuffer);
						if (decodedBytes != null && decodedBytes.length >= 3) {
							owner.listener.onDecoded(decodedBytes);
							// Clears the shared static result once it has been delivered.
							SignalReceiver.decodedBytes = null;
						}
					} else {
						// A lone 1024-byte read yields no full window, so this call only seeds
						// recentFreqs with four zero results.
						owner.decodeWindows(owner,audioData);
						System.arraycopy(audioData, 0, owner.audioBuffer, 1024, owner.chunkSize);
						owner.firstChunk = false;
					}
				}
				if (owner.stopped) {
					break;
				}
			}
		}
	}
}
