/*
 * Sends command frames to a device as audio tones and waits for the decoded reply. A frame is a
 * header byte (a checksum nibble and a length nibble), a command byte, a sequence byte and the
 * payload. MessageDispatcher's encodeNibbles and indexToFrequency turn it into frequencies, which
 * the TonePlayer plays. Replies arrive through msgBytes, which the constructor registers on the
 * decoder, and are kept in pendingReply. sendAndAwaitReply polls that field, validates each reply
 * and takes the next sequence number from it.
 */
package com.ellelor.sound.protocol;

import android.os.SystemClock;

import com.ellelor.audio.SoundDecoder;
import com.ellelor.audio.TonePlayer;

public final class SoundFrameSender  implements BytesListener
{
    public TonePlayer toneOutput = new TonePlayer();
    /* Holds next sequence number */
    private int sequenceNumber;
    /* Holds a pending reply */
    private byte[] pendingReply;

    /**
     * The player is initialised before any send. Registering this object makes decoded messages
     * land in pendingReply through msgBytes.
     */
    public SoundFrameSender(SoundDecoder decoder)
    {
        toneOutput.init();
        /* Reset sequence number */
        sequenceNumber = 0;
        /* Register to incoming message */
        decoder.listener.removeListener(this);
        decoder.listener.addListener(this);
    }

    /* Sends a frame with the given cmd and data */
    /* Expects a valid reply of the kind given by replyCMD and waits for it
     * some time; the frame is sent up to five times.
     */
    public final byte[] sendAndAwaitReply(byte cmd, byte[] data, int replyCMD)
    {
        // Setup safe buffer
        byte[] safe = null;
        byte checksum;

        // Basic sanity checks
        if (data != null)
        {
            // Example: cmd 0x01, sequence 0 and data {0x10} sum to 0x11, which folds to 1+1=2. The
            // header is 0x20 plus length 1, giving the frame {0x21, 0x01, 0x00, 0x10}. The length
            // nibble holds only data.length modulo 16, and each call with non-null data advances
            // the sequence by 2.
            safe = new byte[3 + data.length];
            // Set command
            safe[1] = cmd;
            // Set sequence
            safe[2] = (byte)sequenceNumber;
            // Increment sequence counter
            sequenceNumber += 2;
            // Compute (partial) checksum
            checksum = (byte)(safe[1] + safe[2]);
            // Append data and sum it up
            for (int i = 0; i < data.length; i++)
            {
                // Append data
                safe[i + 3] = data[i];
                // Compute rest of checksum
                checksum += (byte)safe[i + 3];
            }
            // Generate byte sums
            safe[0] = (byte)((((checksum & 0xf0) >> 4) + (checksum & 0x0f)) << 4);
            // Append length
            safe[0] += (byte)(data.length & 0x0f);
        }

        // Generate frame
        byte[] buff;
        byte[] reply = null;
        int failures = 5;

        buff = safe;
        // Null data sends nothing and returns null.
        if (buff == null)
            return reply;
        int[] nibblebuff = MessageDispatcher.encodeNibbles(buff);
        int[] tones = MessageDispatcher.indexToFrequency(nibblebuff);
        int nibbles = buff.length + 1;
        // The wait grows with frame size. A 4-byte frame gives nibbles 5 and commandTime 440.8 +
        // 58 = 498.8, which allows 748 polls of about a millisecond each.
        double commandTime = 440.8 + nibbles * 11.6;
        int retryLoopCount = (int)(commandTime * 1.5);

        if (buff.length == 0)
            return reply;

        // The frame is played up to five times, and the loop stops early when TonePlayer.enabled
        // is false. If no attempt yields a valid reply, null is returned.
        while (TonePlayer.enabled && failures-- != 0)
        {
            // Send data tones
            toneOutput.playTones(tones);

            // Poll for a reply about once per millisecond
            int count = retryLoopCount;

            if (count == 0) count = 1000;

            while (count-- > 0)
            {
                // Only messages with at least one payload byte are examined. pendingReply is
                // cleared after every check, accepted or not, so a rejected message does not block
                // the next one.
                if (pendingReply != null && pendingReply.length > 3)
                {
                    // The header's low nibble must equal the payload length; a 7-byte reply needs
                    // 4. replyCMD then sets an expected total length and, for most kinds, a marker
                    // byte at index 3 or 5. Bytes are signed, so -48 matches 0xD0 and -31 matches
                    // 0xE1. A replyCMD with no rule here goes straight to the checksum test.
                    byte[] msg = pendingReply;
                    // Check length
                    if (msg == null || (msg.length < 3))
                    {
                        reply = null;
                    }
                    else if (((int)(msg[0] & 0x0f) + 3) != msg.length)
                    {
                        reply = null;
                    }
                      // Check reply status
                    else if(replyCMD == 0 && (msg.length != 7 || msg[5] != 1))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 1 && (msg.length != 22 || msg[5] != 32))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 2 && (msg.length != 13 || msg[3] != -48))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 3 && msg.length != 4 )
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x1F && (msg.length != 17 || msg[3] != -31))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x20 && (msg.length != 13 || msg[3] != -30))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x21 && (msg.length != 7 || msg[3] != -29))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x22 && (msg.length != 7 || msg[3] != -28))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x23 && (msg.length != 11 || msg[3] != -27))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x24 && (msg.length != 12 || msg[3] != -26))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x2A && (msg.length != 18 || msg[3] != -5))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x29 && msg.length != 13 )
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x28 && (msg.length != 4 || (msg[3] != -3 && msg[3] != -2) ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x34 && (msg.length != 4 || msg[3] != 0x50 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x33 && (msg.length != 4 || msg[3] != 0x50 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x32 && (msg.length != 4 || msg[3] != 0x50 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x42 && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x41 && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x40 && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x3F && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x3E && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x3D && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else if(replyCMD == 0x3C && (msg.length != 4 || msg[3] != 0x25 ))
                    {
                        reply = null;
                    }
                    else
                    {
                        // Expected checksum from the header
                        checksum = (byte)(msg[0] >> 4 & 0x0f);
                        // Compute check sum
                        byte checksum1 = (byte)(msg[1] + msg[2]);
                        // Recreate buffer
                        byte[] newbuff = new byte[msg.length - 3];
                        // Copy payload and sum it up
                        for (int i = 0; i < msg.length - 3; i++)
                        {
                            // The payload is everything after the header, command and sequence
                            // bytes. As when sending, the sum starts from command plus sequence.
                            newbuff[i] = msg[i + 3];
                            checksum1 += (byte)newbuff[i];
                        }
                        // Fold the sum's nibbles
                        checksum1 = (byte)(((checksum1 & 0xf0) >> 4) + (checksum1 & 0x0f));
                        // Wrap up
                        if (((byte)(checksum1 & 0x0f) != checksum))
                        {
                            // The fold works as on send: a byte sum of 0xFF folds to 15+15=30, and
                            // only its low nibble, 0xE, is compared with the header's high nibble.
                            reply = null;
                        }
                        else
                        {
                            // Push up sequence number
                            sequenceNumber = msg[2] + 1;
                            // Only the payload is returned. The next sequence number follows the
                            // reply's signed sequence byte, so a reply with sequence 5 makes the
                            // next frame use 6.
                            reply = newbuff;
                        }
                    }
                    // No pending reply
                    pendingReply = null;
                }

                // A valid reply ends polling at once; otherwise the loop sleeps about 1 ms and
                // checks again.
                if (reply != null)
                {
                    break;
                }

                SystemClock.sleep(1);
            }

            if (reply != null)
            {
                return reply;
            }
        }

        return reply;
    }

    /* Sends a one-byte frame without waiting for a reply; cmd is not used */
    public final void sendFrame(byte cmd, byte data)
    {
        // The frame is a header with length 1, a zero command byte, sequenceNumber + 1
        // (sequenceNumber itself is left unchanged) and the data byte. Example: sequence 0 and
        // data 0x05 sum to 6, giving {0x61, 0x00, 0x01, 0x05}. It is played once and no reply is
        // checked.
        byte[] frame = new byte [4];

        // Command field is always zero
        frame[1] = 0;
        // Set sequence
        frame[2] = (byte)(sequenceNumber + 1);
        frame[3] = data;
        // Compute checksum
        byte checksum = (byte)(frame[1] + frame[2] + frame[3]);
        // Generate checksum
        checksum = (byte)(((checksum & 0xf0) >> 4)  + (checksum & 0x0f));
        // Append length
        frame[0] = (byte)((checksum << 4) + 0x01);

        // Generate tones
        int[] tones = MessageDispatcher.indexToFrequency(MessageDispatcher.encodeNibbles(frame));
        // Play tones
        toneOutput.playTones(tones);
    }

    /* Implement the BytesListener interface here */
    public final void msgBytes(byte[] bytes)
    {
        // Only the latest message is kept, so a new message replaces any earlier one that
        // sendAndAwaitReply has not read yet.
        pendingReply = bytes;
    }
}
