/*
 * Background loop that feeds microphone audio to a SoundDecoder. It reads 1024-byte chunks and
 * keeps the last two in the decoder's 2048-byte buffer, and after each new chunk it asks the
 * decoder to decode that window. The thread reads and writes the decoder's package fields
 * directly, and the decoder's stop() ends it through the running and stopped flags.
 */
package com.ellelor.audio;

import android.media.AudioRecord;

final class RecordThread extends Thread {
    private SoundDecoder decoder;

    public RecordThread(SoundDecoder soundDecoder) {
        this.decoder = soundDecoder;
    }

    @Override
    public final void run() {
        super.run();
        try {
            // If construction failed the thread ends without recording.
            final AudioRecord record = this.decoder.audioRecord;
            if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            record.startRecording();
            while (this.decoder.running) {
                byte[] chunk = new byte[this.decoder.frameSize];
                // Only the array length is checked, so a read that returns fewer bytes still
                // passes; the length equals 1024 only while frameSize is 1024.
                if (record.read(chunk, 0, this.decoder.frameSize) > 0 && chunk.length == 1024) {
                    // The first chunk only fills the second half, so decoding starts once two
                    // chunks are buffered.
                    if (this.decoder.ready) {
                        System.arraycopy(chunk, 0, this.decoder.buffer, 1024, 1024);
                        this.decoder.ready = false;
                    } else {
                        // Slide the two-chunk window forward by one chunk
                        System.arraycopy(this.decoder.buffer, 1024, this.decoder.buffer, 0, 1024);
                        System.arraycopy(chunk, 0, this.decoder.buffer, 1024, 1024);
                        byte[] decoded = this.decoder.decodeFrames(this.decoder.buffer);
                        if (decoded != null && decoded.length >= 3) {
                            this.decoder.listener.dispatch(decoded);
                            // The shared static result is cleared once the message has been handed
                            // to the dispatcher.
                            SoundDecoder.result = null;
                        }
                    }
                }
                if (this.decoder.stopped) {
                    return;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
