/*
 * Reassembles BLE packets into commands and hands each one to a NewDataCallback. unPackageData
 * reads a header byte at offset 2: 0 and 240 mark single-packet commands, checked against the last
 * sequence byte to drop repeats, and values below 160 mark one packet of a multi-packet message.
 * For the multi-packet case, checkSequence, initPackageBuffer and storePackage share the expected
 * sequence ids, the packets received so far and the command type, and assembleAndDeliver runs once
 * every expected id has arrived.
 */
package com.ellelor.communication.base.ble;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BleUnPackageData
{
	/**
	 * Sequence byte of the last single-packet command; -1 never equals a byte value from 0 to 255,
	 * so the first such command always goes through.
	 */
	private int lastSequence;
	private int commandType;
	/**
	 * Packet bodies of the current multi-packet message, keyed by sequence id.
	 */
	private final Map packetMap;
	/**
	 * Expected ids of the current message in send order; null until the first multi-packet packet
	 * arrives.
	 */
	private int[] sequenceIds;
	private NewDataCallback callback;

	public BleUnPackageData()
	{
		HashMap map = new HashMap();

		this.packetMap = map;
		this.sequenceIds = null;
		this.lastSequence = -1;
		map.clear();
	}

	// 101: no message in progress, 102: id not part of the current message, 103: id part of the current message
	private int checkSequence(int sequenceId)
	{
        int[] ids;
		int k;
		if (this.sequenceIds == null) {
			k = 101;
            return k;
        } else {
			int j = 0;

            k = (ids = this.sequenceIds).length;
            int i = 0;
            for(; i < k; i++) {
                j = ids[i];
                if (sequenceId == j) {
                    k = 103;
                    return k;
                }
            }

			k = 102;
        }
		return k;
	}

    // sequence ids of one message step by 2 and wrap around at 256
    private void computeSequenceIds(int allPackageNum, int subPackageNum, int sequenceId) {

        this.sequenceIds = null;
        this.sequenceIds = new int[allPackageNum];
        this.sequenceIds[subPackageNum] = sequenceId;

        // Packet subPackageNum lands at index allPackageNum-1-subPackageNum, so the index counts
        // down as ids rise; e.g. 3 packets, sub 1, id 10 gives m=2, k=1 and ids [8, 10, 12].
        int m = allPackageNum - subPackageNum;
        int k = m - 1;
        for (int i = 0; i <= k; i++) {
            int j;
            // Example of wrapping: 3 packets, sub 0, id 0 gives [252, 254, 0].
            if ((j = sequenceId - 2 * (k - i)) < 0) {
                j += 256;
            }
            this.sequenceIds[i] = j;
        }

        for (int i = m; i < allPackageNum; i++) {
            int j = sequenceId + 2 * (i - k);
            if (j > 255) {
                j -= 256;
            }
            this.sequenceIds[i] = j;
        }
    }

	private void assembleAndDeliver()
	{
		Set set = this.packetMap.entrySet();
		// The summed size equals the copied size because storePackage only calls here once the map
		// holds one block per expected id.
		int i = 0;
		for (Object entry : set)
		{
			i += ((byte[]) ((Map.Entry) entry).getValue()).length;
		}
		byte[] assembled = new byte[i];

		int j = 0;
		// Blocks are joined in sequenceIds order, so the packet with the highest index comes
		// first.
		for (int i1 = 0; i1 < this.sequenceIds.length; i1++) {
			int i2 = this.sequenceIds[i1];
			byte[] block = (byte[])this.packetMap.get(Integer.valueOf(i2));
			int blockLength = block.length;
			for (int k = 0; k < blockLength; k++)
			{
				assembled[j] = block[k];
				j++;
			}
		}
		this.callback.haveNewData(this.commandType, 0, assembled);
	}

	private void initPackageBuffer(int allPackageNum, int subPackageNum, int sequenceId)
	{
		this.sequenceIds = new int[allPackageNum];
		computeSequenceIds(allPackageNum, subPackageNum, sequenceId);
	}

	private void storePackage(int allPackageNum, int subPackageNum, int sequenceId, byte[] data)
	{
		// An id already stored is dropped as a duplicate, and this includes repeats after
		// delivery, because the map and the ids are kept until an unknown id arrives.
		if (this.packetMap.get(Integer.valueOf(sequenceId)) == null)
		{
			// The packet at index allPackageNum-1 opens the message and carries the command type
			// at offset 5, so its body is cut at 6 and all others at 5.
			if (allPackageNum - 1 == subPackageNum)
			{
				this.commandType = (data[5] & 0xFF);
				byte[] tmp = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
				this.packetMap.put(Integer.valueOf(sequenceId), tmp);
			}
			else
			{
				byte[] tmp = ByteBufferUtil.bytesCuttForProductProtocol(5, data);
				this.packetMap.put(Integer.valueOf(sequenceId), tmp);
			}
			if (this.packetMap.size() == this.sequenceIds.length)
		    	assembleAndDeliver();
		}
	}

	public void addBleCommCallback(NewDataCallback commCallback)
	{
		this.callback = commCallback;
	}

	/**
	 * Synchronized because every branch reads and writes the shared sequence state.
	 */
	public synchronized void unPackageData(byte[] data)
	{
		if (data == null || data.length < 6)
		{
			Log.w("AndroidBle_Unpackage", "packet too short");
			return;
		}
		// E.g. 0x21 means 3 packets in all (high nibble plus 1) and this is index 1 (low nibble);
		// values of 160 and above other than 240 are dropped without a log.
		int i = data[2] & 0xFF;
		int j;
		int k;
		if (i == 0)
		{
			j = data[5] & 0xFF;
			k = data[3] & 0xFF;
			if (this.lastSequence != k)
			{
				this.lastSequence = k;
				byte[] payload = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
				this.callback.haveNewData(j, 0, payload);
			}
			else
			{
				Log.w("AndroidBle_Unpackage", "repeat command");
			}
		} else if (i == 240)
		{
			j = data[5] & 0xFF;
			k = data[3] & 0xFF;
			if (this.lastSequence != k)
			{
				this.lastSequence = k;
				byte[] payload = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
				// Unlike the 0 form, this passes the sequence byte to the callback as the second
				// argument.
				this.callback.haveNewData(j, this.lastSequence, payload);
			}
			else
			{
				Log.w("AndroidBle_Unpackage", "repeat command");
			}
		}  else if (i < 160)
		{
			int allPackageNum = 1 + (i >> 4);
			int subPackageNum = i & 0x0F;
			int sequenceId = data[3] & 0xFF;
			// E.g. 0x12 gives a count of 2 and an index of 2, so it is rejected.
			if (subPackageNum >= allPackageNum)
			{
				Log.w("AndroidBle_Unpackage", "invalid package index");
				return;
			}
			switch(checkSequence(sequenceId) )  
			{  
			// An id outside the expected set starts a new message, so any partly received one is
			// discarded.
			case 102:
				this.commandType = 0;
				this.packetMap.clear();
				// falls through: start a new message
			case 101:
				initPackageBuffer(allPackageNum, subPackageNum, sequenceId);
				break;
			case 103:
				break;
			default:
				return;
			}
			storePackage(allPackageNum, subPackageNum, sequenceId, data);
		}
	}
}
