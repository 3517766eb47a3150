package com.ellelor.audio;

import android.media.AudioRecord;

/**
 * Reads 128 bytes until updateReadSize detects a loud signal, then 1024-byte chunks decoded by
 * processChunk.
 */
final class SampleReadThread extends Thread {
	private SignalReceiver owner;
	public SampleReadThread(SignalReceiver receiver) {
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
					byte[] audioData = new byte[owner.readSize];
					int readSize2 = recorder.read(audioData, 0, owner.readSize);
					if (readSize2 > 0) {
						// Sizes other than 128 or 1024 are read and discarded.
						if (audioData.length == 128){
							owner.updateReadSize(owner,audioData);
						}
						else if (audioData.length == 1024)
							owner.processChunk(audioData);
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
