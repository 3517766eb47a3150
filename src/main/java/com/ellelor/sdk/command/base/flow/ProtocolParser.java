/*
 * Reassembles incoming byte chunks into whole frames and hands each valid frame to a
 * CommandParseCallback. parseCommand reads the size from the header of a fresh chunk and then acts
 * on the result. It dispatches a complete frame, buffers a partial one until enough bytes arrive,
 * or splits a chunk that holds several frames by recursing on the remainder. A frame must start
 * with 0xA0, be longer than 6 bytes and end with a byte-sum checksum; frames failing these checks
 * are logged and dropped.
 */
package com.ellelor.sdk.command.base.flow;

import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.sdk.command.callback.CommandParseCallback;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 类描述： <br/>
 * 蓝牙协议的解析类，解析从蓝牙端告知上层的数据
 */

public class ProtocolParser {

    private final static String TAG = "ProtocolParser";
    private final CommandParseCallback parseCallback;
    /**
     * When true, the length is a big-endian two-byte field in bytes 1 and 2 and checksumming
     * starts at byte 3. Otherwise the length is one byte at index 1 and checksumming starts at
     * byte 2.
     */
    private boolean longLength = false;
    /**
     * Total size of the frame being assembled in buffer; it is only read while buffer is
     * non-empty.
     */
    private int expectedLength = 0;
    private final Queue buffer = new LinkedList();

    public ProtocolParser(CommandParseCallback parseCallback, boolean mCommandLongLength) {
        this.parseCallback = parseCallback;
        longLength = mCommandLongLength;
    }

    private void validateAndDispatch(byte[] command, int commandID) {
        Log.i(TAG, "checkCommand  command Id: " + String.format("0x%02X", commandID)
                + ", data len:" + command.length + " - command: "
                + ByteBufferUtil.Bytes2HexString(command));

        if (command.length <= 6 || (command[0] & 0xff) != 0xA0) {
            Log.e(TAG, "getCommandFromData() len is error!");
            return;
        }

        if (command[command.length - 1] == calculateChecksum(command)) {
            byte[] data = ByteBufferUtil.bytesCuttForProductProtocol(6, command);
            parseCallback.onCommandParse(commandID, data);

        } else {
            Log.e(TAG, "getCommandFromData() crc is error!");
        }
    }

    /**
     * Sums bytes as signed values from index 3 (long form) or 2 (short form) up to, but not
     * including, the last byte and keeps the low 8 bits. For example 0x10 and 0x20 give 0x30,
     * while 0x80 plus 0x80 gives -256, whose low byte is 0x00.
     */
    private byte calculateChecksum(byte[] data) {
        int checksum = 0;
        int index = longLength ? 3 : 2;
        for (int i = index; i < data.length - 1; i++) {
            checksum += data[i];
        }
        return (byte) checksum;
    }

    private int commandIdOf(byte[] command) {
        // Byte 5 read unsigned, or 0 for frames of 5 bytes or fewer.
        return command.length > 5 ? command[5] & 0xff : 0;
    }

    private byte pollByte(Queue queue) {
        if (!queue.isEmpty()) {
            byte b = (Byte) queue.element();
            queue.remove();
            return b;
        }
        // Returns 0 on an empty queue; callers poll only after checking that the buffer holds
        // enough bytes.
        return 0;
    }

    public synchronized void parseCommand(byte[] command) {
        if (buffer.size() == 0) {

            int headerLength = longLength ? 3 : 2;
            // Only a fresh chunk's header is read; a fresh chunk shorter than the header is
            // dropped rather than buffered.
            if (command == null || command.length < headerLength) {
                Log.e(TAG, "parseCommand() len is error!");
                return;
            }

            // Converts the length field to the full frame size. In short form, a length byte of
            // 0x0A gives 10 - 1 + 4 = 13 bytes; in long form, 0x00 0x0A gives 10 + 4 = 14 bytes.
            int commandLength = 0;
            if (longLength) {
                commandLength = (command[1] & 0xff) * 0x100 + (command[2] & 0xff);
            } else {
                commandLength = (command[1] & 0xff) - 1;
            }

            commandLength = commandLength + 4;
            if (command.length == commandLength) {
                validateAndDispatch(command, commandIdOf(command));
            }

            // 没有收全，把当前收到的数据存起来，获取剩余的数据，然后可以组合起来
            if (command.length < commandLength) {
                for (byte b : command) {
                    buffer.add(b);
                }
                // Later chunks are appended until buffer reaches this size.
                expectedLength = commandLength;
            }

            // 收到多条命令的合集，需要逐条解析，防止漏解
            if (command.length > commandLength) {
                // 获取一条完整的命令
                byte[] array = new byte[commandLength];
                System.arraycopy(command, 0, array, 0, commandLength);
                validateAndDispatch(array, commandIdOf(array));
                byte[] lastBytes = new byte[command.length - commandLength];
                System.arraycopy(command, commandLength, lastBytes, 0, lastBytes.length);
                parseCommand(lastBytes);
            }
        } else {
            for (byte b : command) {
                buffer.add(b);
            }
            // Bytes past expectedLength are taken out of the buffer and parsed as the start of the
            // next frame.
            if (buffer.size() >= expectedLength) {
                // The first expectedLength bytes form the frame; polling them in order consumes
                // the front of the buffer.
                byte[] array = new byte[expectedLength];
                for (int i = 0; i < expectedLength; i++) {
                    array[i] = pollByte(buffer);
                }
                validateAndDispatch(array, commandIdOf(array));
                if (!buffer.isEmpty()) {
                    byte[] lastBytes = new byte[buffer.size()];
                    for (int i = 0; i < lastBytes.length; i++) {
                        lastBytes[i] = pollByte(buffer);
                    }
                    parseCommand(lastBytes);
                }
            }
        }
    }

    /**
     * Drops a partial frame. expectedLength is left as it is, but it is only read while buffer is
     * non-empty.
     */
    public void clearBuffer() {
        buffer.clear();
    }

}
