/*
 * Background reader that keeps the last two 1024-byte reads in owner.audioBuffer and decodes the
 * window with decodeShortWindows. Any result of three or more bytes goes to the listener. It runs
 * until stop() clears recording or sets stopped. An IllegalStateException, which AudioRecord
 * throws when used in the wrong state, ends the thread.
 */
package com.ellelor.audio;

import android.media.AudioRecord;

final class WindowReadThread extends Thread {
	private SignalReceiver owner;
	public WindowReadThread(SignalReceiver receiver) {
		super();
		owner = receiver;
	}

	@Override
	public final void run() {
		super.run();
		// stop() may release and clear owner.recorder while a read is under way; this thread keeps
		// its own reference, whose read then fails instead of throwing.
		AudioRecord recorder = owner.recorder;
		try {
			if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.startRecording();
				while (owner.recording) {
					byte[] audioData = new byte[owner.chunkSize];
					int readSize2 = recorder.read(audioData, 0, owner.chunkSize);
					// audioData always has chunkSize bytes, so this test only passes while
					// chunkSize is 1024.
					if (readSize2 > 0 && audioData.length == 1024) {
						if (!owner.firstChunk) {
							// Moves the older read into bytes 0-1023 and puts the new read in
							// 1024-2047.
							System.arraycopy(owner.audioBuffer, 1024, owner.audioBuffer, 0, owner.chunkSize);
							System.arraycopy(audioData, 0, owner.audioBuffer, 1024, owner.chunkSize);
							byte[] decodedBytes = owner.decodeShortWindows(owner,owner.audioBuffer);
							if (decodedBytes != null && decodedBytes.length >= 3) {
								owner.listener.onDecoded(decodedBytes);
								SignalReceiver.decodedBytes = null;
							}
						} else {
							// The first read is only stored, without decoding, so the next read
							// completes the first full two-read window.
							System.arraycopy(audioData, 0, owner.audioBuffer, 1024, owner.chunkSize);
							owner.firstChunk = false;
						}
					}
					if (owner.stopped) {
						break;
					}
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}
}
