/*
 * Parses byte packets from a blood pressure device into Java values and org.json objects.
 * getCommandData cuts one command out of a raw buffer using the big-endian length in bytes 1 and
 * 2. The parse methods each take their payload from ByteBufferUtil.bytesCuttForProductProtocol(7,
 * data) and read it at fixed offsets or by zero terminators. They return an identity object, a
 * list of router records, a heartbeat state or a settings byte. Most parse errors are printed and
 * a partial or default result is returned, so callers get no exception from those methods.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.utils.ByteBufferUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BPMethod {

	private final static String TAG = "ParseUtils";

	static byte[] getCommandData(byte[] receiveData) {
		/**
		 * token_packet_length:command token packet_length data and
		 * packet_length in 2 bytes.
		 */
		int token_packet_length = 4;

		/**
		 * packet_length:length after command token and packet_length in bytes,
		 * range is 0x0000-0xFFFF, big-endian, used for cutting the command.
		 */
		int packet_length = 0;

		// A buffer shorter than 3 bytes has no length field, so packet_length stays 0 and only up
		// to the 4-byte header is copied.
		if (receiveData.length >= 3) {
			packet_length = ((receiveData[1] & 0xff) << 8)
					| (receiveData[2] & 0xff);
		}

		/**
		 * command:total command data
		 */
		int command_length = Math.min(token_packet_length + packet_length,
				receiveData.length);
		// Example: bytes 0x00 0x05 at positions 1 and 2 give packet_length 5, so a 20-byte buffer
		// yields 4 + 5 = 9 bytes; a 6-byte buffer is capped at 6.
		byte[] command = new byte[command_length];
		System.arraycopy(receiveData, 0, command, 0, command.length);

		return command;
	}

	/**
	 * @param data
	 *            data byte[]
	 * @return return a jsonobject of idps object
	 */
	static JSONObject parseIDPS(byte[] data) {
		JSONObject idps = new JSONObject();
		try {
			// The fixed offsets below end at 98 bytes. A shorter payload throws
			// ArrayIndexOutOfBoundsException, which is caught, so the caller gets only the fields
			// put before that point.
			byte[] idps_data = ByteBufferUtil.bytesCuttForProductProtocol(7,
					data);

			byte[] productProtocolVersion = new byte[16];
			byte[] productAccessoryName = new byte[16];
			byte[] productFirmwareRevision = new byte[3];
			byte[] productHardwareRevision = new byte[3];
			byte[] productManufacturer = new byte[16];
			byte[] productModelNumber = new byte[16];
			byte[] productSerialNumber = new byte[16];
			byte[] productEthernetMac = new byte[12];

			// shared across fields: keeps the previous value when a field has no terminator
			int index = 0;

			System.arraycopy(idps_data, 0, productProtocolVersion, 0,
					productProtocolVersion.length);
			// The field is cut at the first zero byte; with bytes "1.0\0..." index becomes 3 and
			// the string is "1.0".
			for (int i = 0; i < productProtocolVersion.length; i++) {
				if (productProtocolVersion[i] == (byte) 0) {
					index = i;
					break;
				}
			}
			String protocol = new String(Arrays.copyOf(productProtocolVersion,
					index), "UTF-8");
			idps.put("protocol_version_bpm1", protocol);

			System.arraycopy(idps_data, 16, productAccessoryName, 0,
					productAccessoryName.length);
			for (int i = 0; i < productAccessoryName.length; i++) {
				if (productAccessoryName[i] == (byte) 0) {
					index = i;
					break;
				}
			}

			System.arraycopy(idps_data, 32, productFirmwareRevision, 0,
					productFirmwareRevision.length);
			// Each revision byte is appended as a signed decimal, so bytes 1, 2, 10 give "1.2.10"
			// and a byte above 0x7F prints as negative.
			idps.put("firmware_bpm1", productFirmwareRevision[0] + "."
					+ productFirmwareRevision[1] + "."
					+ productFirmwareRevision[2]);

			System.arraycopy(idps_data, 35, productHardwareRevision, 0,
					productHardwareRevision.length);
			idps.put("hardware_bpm1", productHardwareRevision[0] + "."
					+ productHardwareRevision[1] + "."
					+ productHardwareRevision[2]);

			System.arraycopy(idps_data, 38, productManufacturer, 0,
					productManufacturer.length);
			for (int i = 0; i < productManufacturer.length; i++) {
				if (productManufacturer[i] == (byte) 0) {
					index = i;
					break;
				}
			}
			String manufacturer = new String(Arrays.copyOf(productManufacturer,
					index), "UTF-8");
			idps.put("manufacturer_bpm1", manufacturer);

			System.arraycopy(idps_data, 54, productModelNumber, 0,
					productModelNumber.length);
			for (int i = 0; i < productModelNumber.length; i++) {
				if (productModelNumber[i] == (byte) 0) {
					index = i;
					break;
				}
			}
			String modelNumber = new String(Arrays.copyOf(productModelNumber,
					index), "UTF-8");
			idps.put("modelNumber_bpm1", modelNumber);
			// The accessory name is the first space-separated word of the model number, e.g. "BP5
			// X" gives "BP5".
			idps.put("accessory_name_bpm1", modelNumber.split(" ")[0]);

			System.arraycopy(idps_data, 70, productSerialNumber, 0,
					productSerialNumber.length);
			for (int i = 0; i < productSerialNumber.length; i++) {
				if (productSerialNumber[i] == (byte) 0) {
					index = i;
					break;
				}
			}
			String serialNumber = new String(Arrays.copyOf(productSerialNumber,
					index), "UTF-8");
			idps.put("serialNumber_bpm1", serialNumber);

			System.arraycopy(idps_data, 86, productEthernetMac, 0,
					productEthernetMac.length);
			// All 12 bytes are decoded with no zero trim, so the MAC string keeps any padding
			// bytes.
			String ethernetMac = new String(productEthernetMac, "UTF-8");
			idps.put("mac_bpm1", ethernetMac);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return idps;

	}

	/**
	 * Data structure after the first byte: repeated ssid, channel, security
	 * and rssi fields, each terminated by '\0'.
	 * 
	 * @param data
	 *            bytes
	 * @return a json array router information
	 */

	static JSONArray parseRouters(byte[] data) {

		byte[] network_data = ByteBufferUtil.bytesCuttForProductProtocol(
				7, data);

		JSONArray routers = new JSONArray();

		// Reading starts at index 1, so the first payload byte is skipped.
		int i = 1;
		try {

			int Node_number = 0;
			JSONObject node = new JSONObject();
			List<Byte> parseString = new ArrayList<Byte>();
			i = 1;
			// Bytes after the last zero byte never reach a field and are dropped.
			while (i < network_data.length) {
				byte value = network_data[i];
				if (value != (byte) '\0') {
					parseString.add(value);
					i++;
				} else {
					Node_number++;
					byte[] b = new byte[parseString.size()];
					for (int y = 0; y < b.length; y++) {
						b[y] = parseString.get(y);
					}
					// Node_number counts finished fields, and its value mod 4 cycles through ssid,
					// channel, security and rssi. For fields "Home", "6", "WPA2", "-40", counts 1
					// to 4 fill one object.
					if (Node_number % 4 == 1) {
						if (Node_number > 1) {
							// The first object is the one made before the loop; each later ssid
							// starts a new object.
							node = new JSONObject();
						}
						String ssid = new String(b, "UTF-8");
						node.put("router_ssid_bpm1", ssid);
					} else if (Node_number % 4 == 2) {
						String channel = new String(b, "UTF-8");
						node.put("router_channel_bpm1", channel);
					} else if (Node_number % 4 == 3) {
						String security = new String(b, "UTF-8");
						node.put("router_security_bpm1", security);
					} else if (Node_number % 4 == 0) {
						String security = new String(b, "UTF-8");
						node.put("router_rssi_bpm1", security);
						// A router is added only when its rssi field ends, so a trailing group of
						// fewer than four fields is not returned.
						routers.put(node);
					}
					parseString.clear();
					i++;
				}
			}

		} catch (Exception e) {
			// On a decoding or JSON error the routers parsed so far are still returned.
			e.printStackTrace();
		}
		return routers;
	}

	/**
	 * Returns the heartbeat state 0-3, or -1 if the step is 0 or the state is
	 * unknown.
	 */
	static int parseHeartbeat(byte[] data) {

		byte[] heartbeat_data = ByteBufferUtil.bytesCuttForProductProtocol(
				7, data);

		try {
			int sensorState = 0;

			sensorState = heartbeat_data[0] & 0xff;

			// Byte 0 is the step; zero means -1 whatever byte 1 holds. For example [1, 2] gives 2
			// and [0, 2] gives -1.
			if (sensorState == 0) {
				sensorState = -1;
			} else if (heartbeat_data[1] == 0) {
				sensorState = 0;
			} else if (heartbeat_data[1] == 1) {
				sensorState = 1;
			} else if (heartbeat_data[1] == 2) {
				sensorState = 2;
			} else if (heartbeat_data[1] == 3) {
				sensorState = 3;
			} else {
				sensorState = -1;
			}

			return sensorState;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the payload has too few bytes for the reads above.
		return -1;
	}

	/**
	 * Returns the first data byte of a settings response.
	 */
	static int parseSettingsData(byte[] data) {

		byte[] settings_data = ByteBufferUtil.bytesCuttForProductProtocol(
				7, data);

		// Read as unsigned, so 0xFF gives 255. With no try block here, an empty payload throws
		// ArrayIndexOutOfBoundsException to the caller.
		int State = settings_data[0] & 0xff;

		return State;
	}

}
