/*
 * Drives a Bluetooth LE blood-pressure device through an authentication handshake and a set of
 * request/response commands, and turns each reply into a JSON string passed to the CommandCallback
 * along with the device MAC. identify must run first. It registers the GATT callback, builds the
 * ProtocolWrapper, installs the timeout callback and sends the auth packet tagged 0xFB.
 * Notifications go through protocolWrapper.unPackageData to mCommandParseCallback, which marks the
 * command as answered and then dispatches on its id. Reply 0xFB leads to deciphering, which
 * expects 0xFD (connected) or 0xFE (auth failed). History records arrive in chunks that are
 * collected in memoryBuffer, and the next chunk is requested automatically until the device
 * reports the last one.
 */
package com.ellelor.sdk.command.bp300cv;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: BP300Cv command,for handling and organizing the management of
 * instructions.
 */
public class Bp300CvCommand extends AuthCommand implements CommonCommand {
  private static final String logTag = "Bp300CvCommand";
  /**
   * Receives every parsed result as (MAC, action string, payload), where the payload is JSON text,
   * or an empty string for set and delete acknowledgements.
   */
  private CommandCallback callback;
  /**
   * Set only by identify; every reply and timeout handler reads its MAC or calls its connection
   * methods.
   */
  private BleDevice device;
  /**
   * Payload bytes of the history chunks received so far in the current transfer; reset to null
   * once the last chunk has been parsed, so the next transfer starts empty.
   */
  private byte[] memoryBuffer;

  /**
   * Each command id is written as byte 1 of its outgoing packet and is matched against commandId
   * when the reply is parsed.
   */
  public static final int COMMAND_GET_IDPS = 0xC0;

  public static final int COMMAND_GET_BATTERY = 0x20;

  public static final int COMMAND_GET_FUNCTION_INFO = 0x21;

  public static final int COMMAND_GET_LAN_VOLUME = 0x2B;

  public static final int COMMAND_SET_LAN_VOLUME = 0x2C;

  public static final int COMMAND_GET_THREE_MEASUREMENT_INTERVAL = 0x2D;

  public static final int COMMAND_SET_THREE_MEASUREMENT_INTERVAL = 0x2E;

  public static final int COMMAND_GET_HISTORY_COUNT = 0x40;

  /**
   * Replies to this request may come in several chunks; parseMemoryData requests the next one
   * itself.
   */
  public static final int COMMAND_GET_HISTORY_DATA = 0x4B;

  public static final int COMMAND_DELETE_HISTORY_DATA = 0x47;



  /**
   * Only stores the callback; no device is bound until identify is called.
   */
  public Bp300CvCommand(CommandCallback callback) {
    super();
    this.callback = callback;
  }

  /**
   * Returns a new 16-byte array on each call, which deciphering passes to the superclass along
   * with the device id.
   */
  @Override
  public byte[] getDeviceKey() {
    // device key placeholder
    return new byte[16];
  }

  /**
   * Written as byte 0 of every command packet and also used to build the auth packet and to
   * decipher the challenge.
   */
  @Override
  public byte getDeviceId() {
    return (byte) 0xA1;
  }

  /**
   * Write completions are reported to the wrapper whatever the status is, and characteristic reads
   * are ignored.
   */
  private final BleGattCallback gattCallback = new BleGattCallback() {
    @Override
    public void onCharacteristicChanged(byte[] value) {
      protocolWrapper.unPackageData(value);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      protocolWrapper.packageDataFinish();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {}
  };

  public void identify(BleDevice device) {
    this.device = device;
    device.addBleGattCallback(gattCallback);
    // A new wrapper is built on each identify call and routes decoded replies to
    // mCommandParseCallback.
    protocolWrapper = new ProtocolWrapper(device, 20, mCommandParseCallback, false);
    // Installed before the auth packet goes out, so a missing 0xFB reply is already covered by the
    // timeout handling.
    setTimeoutCallback(timeoutCallback4); // 设置超时回调
    byte[] identify = buildAuthPacket(getDeviceId());
    // Tagging the send with 0xFB routes the reply to deciphering and makes a timeout count as an
    // auth failure.
    sendCommand(identify, 0xFB);

  }

  /**
   * Second step of the handshake: answers the device's 0xFB challenge with data the superclass
   * derives from the device id and key.
   */
  public void deciphering(byte[] data) {
    byte[] decipheredData = super.deciphering(data, getDeviceId(), getDeviceKey());
    // 0xFD: auth success, 0xFE: auth fail
    sendCommand(decipheredData, 0xFD, 0xFE);
  }

  /**
   * Only the auth ids 0xFB and 0xFD fail the connection on timeout; timeouts of any other command
   * are just logged.
   */
  private final CommandTimeoutCallback timeoutCallback4 = new CommandTimeoutCallback() {
    @Override
    public void onCommandTimeOut(int commandType) {
      Log.i(logTag, "Bp300Cv onCommandTimeOut commandId：" + String.format("0x%02X", commandType));
      switch (commandType) {
        case 0xFB:
        case 0xFD: {
          Log.i(logTag, "Bp300Cv auth timeout");
          device.onAuthFailed();
          device.disconnect();
          break;
        }
        default:
          break;
      }
    }
  };

  private final CommandParseCallback mCommandParseCallback = new CommandParseCallback() {

    @Override
    public void parseCommandBody(int commandId, byte[] command) {
      Log.i(logTag, "mCommandParseCallback start parse  commandId: "
          + String.format("0x%02X", commandId) + " - command data: "
          + ByteBufferUtil.Bytes2HexString(command));
      // Runs before the dispatch below, so the pending command with this id is marked as answered
      // even if its body turns out to be unusable.
      completeCommand(commandId);
      if (commandId == 0xFB) {
        deciphering(command);
      } else if (commandId == 0xFD) {
        Log.i(logTag, "Bp300Cv auth success");
        device.onConnected();
      } else if (commandId == 0xFE) {
        Log.e(logTag, "Bp300Cv auth fail");
        device.onAuthFailed();
        device.disconnect();
      } else if (commandId == COMMAND_GET_IDPS) {
        parseIdps(command);
      } else if (commandId == COMMAND_GET_BATTERY) {
        // A single unsigned byte, so 0x5A is reported as 90.
        int battery = command[0] & 0xff;
        JSONObject callbackData = new JSONObject();
        try {
          callbackData.put("battery", battery);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onReceive(device.getDeviceMac(), "battery_bp", callbackData.toString());
      } else if (commandId == COMMAND_GET_FUNCTION_INFO) {
        parseFunctionInfo(command);
      } else if (commandId == COMMAND_GET_LAN_VOLUME) {
        // Both values are unsigned bytes, the same positions that setLanAndVolume writes.
        int lan = command[0] & 0xff;
        int volume = command[1] & 0xff;
        JSONObject callbackData = new JSONObject();
        try {
          callbackData.put(Bp300CvMessageKey.LANGUAGE, lan);
          callbackData.put(Bp300CvMessageKey.VOLUME, volume);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        callback.onReceive(device.getDeviceMac(), Bp300CvMessageKey.ACTION_GET_VOICE_SETTING,
            callbackData.toString());
      } else if (commandId == COMMAND_SET_LAN_VOLUME) {
        Log.i(logTag, ": Voice setting successful");
        // Set acknowledgements deliver an empty payload instead of JSON.
        callback.onReceive(device.getDeviceMac(), Bp300CvMessageKey.ACTION_SET_VOICE_SETTING, "");
      } else if (commandId == COMMAND_GET_THREE_MEASUREMENT_INTERVAL) {
        // Big-endian, the same byte order setThreeMeasurementInterval writes: bytes 0x01 and 0x2C
        // give 1*256+44 = 300.
        int interval = (((command[0]) & 0xff) * 256) + (command[1] & 0xff);
        JSONObject callbackData = new JSONObject();
        try {
          callbackData.put(Bp300CvMessageKey.THREE_MEASUREMENT_INTERVAL, interval);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callback.onReceive(device.getDeviceMac(),
            Bp300CvMessageKey.ACTION_THREE_MEASUREMENT_INTERVAL, callbackData.toString());
      } else if (commandId == COMMAND_SET_THREE_MEASUREMENT_INTERVAL) {
        Log.i(logTag, ": Set Three Measurement Interval successful");
        callback.onReceive(device.getDeviceMac(),
            Bp300CvMessageKey.ACTION_SET_THREE_MEASUREMENT_INTERVAL, "");
      } else if (commandId == COMMAND_GET_HISTORY_COUNT) {
        parseMemoryCount(command);
      } else if (commandId == COMMAND_GET_HISTORY_DATA) {
        parseMemoryData(command);
      } else if (commandId == COMMAND_DELETE_HISTORY_DATA) {
        // The delete acknowledgement also carries an empty payload.
        callback.onReceive(device.getDeviceMac(), "action_delete_memory_data", "");
      }
    }
  };

  /**
   * Reads a fixed layout: text fields at 0x00, 0x10, 0x26 and 0x36, each cut at its first zero
   * byte or after 16 bytes, and 3-byte version fields at 0x20 and 0x23. The command must hold at
   * least 0x26 bytes, because the version fields are copied at full size. Only the two versions
   * are passed to the callback.
   */
  private void parseIdps(byte[] command) {
    byte[] idp1 = new byte[findStringLength(command, 0x00)];
    byte[] idp2 = new byte[findStringLength(command, 0x10)];
    byte[] idp3 = new byte[3];
    byte[] idp4 = new byte[3];
    byte[] idp5 = new byte[findStringLength(command, 0x26)];
    byte[] idp6 = new byte[findStringLength(command, 0x36)];
    try {
      int index = 0x00;
      int length = idp1.length;
      System.arraycopy(command, index, idp1, 0, length);
      index = 0x10;
      length = idp2.length;
      System.arraycopy(command, index, idp2, 0, length);
      index = 0x20;
      length = idp3.length;
      System.arraycopy(command, index, idp3, 0, length);
      index = 0x23;
      length = idp4.length;
      System.arraycopy(command, index, idp4, 0, length);
      index = 0x26;
      length = idp5.length;
      System.arraycopy(command, index, idp5, 0, length);
      index = 0x36;
      length = idp6.length;
      System.arraycopy(command, index, idp6, 0, length);

      String protocolString = new String(idp1, "UTF-8");
      String accessoryName = new String(idp2, "UTF-8");
      Log.v(logTag, Arrays.toString(idp3));
      // Each version byte is formatted as a character, so the bytes '1', '0', '2' become "1.0.2".
      String firmwareversion = String.format("%c.%c.%c",
          idp3[0], idp3[1], idp3[2]);
      String hardwareversion = String.format("%c.%c.%c",
          idp4[0], idp4[1], idp4[2]);
      String modenumber = new String(idp6, "UTF-8");
      String manufacture = new String(idp5, "UTF-8");

      Intent idpsIntent = new Intent("msg.idps.");
      idpsIntent.putExtra("protocolstring", protocolString);
      idpsIntent.putExtra("accessoryname", accessoryName);
      idpsIntent.putExtra("firmwareversion", firmwareversion);
      idpsIntent.putExtra("hardwareversion", hardwareversion);
      idpsIntent.putExtra("modenumber", modenumber);
      idpsIntent.putExtra("manufacture", manufacture);

      JSONObject callbackData = new JSONObject();
      try {
        callbackData.put("firmwareversion", firmwareversion);
        callbackData.put("hardwareversion", hardwareversion);
      } catch (Exception e) {
        e.printStackTrace();
      }

      callback.onReceive(device.getDeviceMac(), Bp300CvMessageKey.ACTION_IDPS_BP300,
          callbackData.toString());
    } catch (UnsupportedEncodingException e) {
      Log.printMethodInfo(logTag, Log.Level.WARN, "Exception", e.getMessage());
    }
  }

  /**
   * Counts bytes from offset until a zero byte, the end of the array, or 16 bytes. For "ABC"
   * followed by zero, it returns 3. For 16 or more non-zero bytes, the 16th byte makes length 16,
   * which is over 15, so it stops at 16. An offset past the end returns 0.
   */
  private int findStringLength(byte[] data, int offset) {
    int length = 0;
    for (int i = offset; i < data.length; i++) {
      if (data[i] == 0) {
        break;
      }

      if ((++length) > 15) {
        break;
      }
    }
    return length;
  }

  /**
   * A null reply is skipped without a callback; otherwise the code reads up to index 23, so the
   * reply needs at least 24 bytes. Byte 1 is a feature bitmask, one bit per flag from 0x01 to
   * 0x80.
   */
  private void parseFunctionInfo(byte[] command) {
    if (command != null) {
      int status = command[0] & 0xff;
      boolean upAirFlg = (command[1] & 0x01) != 0;
      boolean armHave = (command[1] & 0x02) != 0;
      boolean angleSensor = (command[1] & 0x04) != 0;
      boolean haveRepeatedlyMeasure = (command[1] & 0x08) != 0;
      boolean haveOffline = (command[1] & 0x10) != 0;
      boolean havethreeMeasurement = (command[1] & 0x20) != 0;
      boolean haveHSD = (command[1] & 0x40) != 0;
      boolean haveBodyMovementFlg = (command[1] & 0x80) != 0;
      int memoryGroup = command[2] & 0xff;
      // Byte 3 is the low part and byte 7 the high part: 0xC8 with 0x00 gives 200.
      int maxMemoryCapacity = (command[3] & 0xff) + (command[7] * 256);
      boolean haveShowUnitSetting = (command[4] & 0x10) != 0;
      // Keeps the masked bit in place, so showUnit is 0 or 32 rather than 0 or 1.
      int showUnit = command[4] & 0x20;
      boolean haveAngleSet = (command[6] & 0x01) != 0;
      boolean mutableUpload = (command[6] & 0x02) != 0;
      boolean selfUpdate = (command[6] & 0x04) != 0;
      boolean haveMarking = (command[6] & 0x08) != 0;
      boolean haveBackLightSetting = (command[8] & 0x01) != 0;
      boolean haveClockShowSetting = (command[8] & 0x02) != 0;
      boolean haveVoiceSetting = (command[8] & 0x04) != 0;
      int deYear = command[11] & 0xff;
      int deMonths = command[12] & 0xff;
      int deDay = command[13] & 0xff;
      int deHour = command[14] & 0xff;
      int deMintue = command[15] & 0xff;
      int deSecond = command[16] & 0xff;
      int deviceSysYear = command[17] & 0xff;
      int deviceSysMonth = command[18] & 0xff;
      int deviceSysDay = command[19] & 0xff;
      int deviceSysHour = command[20] & 0xff;
      int deviceSysMintue = command[21] & 0xff;
      int deviceSysSecond = command[22] & 0xff;
      // Bytes 11 to 16 become a "20yy-MM-dd HH:mm:ss" string; each byte is zero-padded to two
      // digits, so 7 becomes "07".
      String deviceTime = "20" + String.format(Locale.US, "%02d", deYear) + "-"
          + String.format(Locale.US, "%02d", deMonths) + "-"
          + String.format(Locale.US, "%02d", deDay) + " "
          + String.format(Locale.US, "%02d", deHour) + ":"
          + String.format(Locale.US, "%02d", deMintue) + ":"
          + String.format(Locale.US, "%02d", deSecond);

      // Built the same way from bytes 17 to 22.
      String deviceSysTime = "20" + String.format(Locale.US, "%02d", deviceSysYear) + "-"
          + String.format(Locale.US, "%02d", deviceSysMonth) + "-"
          + String.format(Locale.US, "%02d", deviceSysDay) + " "
          + String.format(Locale.US, "%02d", deviceSysHour) + ":"
          + String.format(Locale.US, "%02d", deviceSysMintue) + ":"
          + String.format(Locale.US, "%02d", deviceSysSecond);

      int userID = command[23] & 0xff;

      JSONObject callbackData = new JSONObject();
      try {
        callbackData.put(Bp300CvMessageKey.STATUS, status);
        callbackData.put("upAirMeasureFlg", upAirFlg);
        callbackData.put("armMeasureFlg", armHave);
        callbackData.put("haveAngleSensor", angleSensor);
        callbackData.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
        callbackData.put("haveOffline", haveOffline);
        callbackData.put(Bp300CvMessageKey.HAVE_THREE_MEASUREMENT, havethreeMeasurement);
        callbackData.put("haveHSD", haveHSD);
        callbackData.put("haveBodyMovementFlg", haveBodyMovementFlg);
        callbackData.put("deviceTime", deviceTime);
        callbackData.put("deviceSysTime", deviceSysTime);
        callbackData.put("memoryGroup", memoryGroup);
        callbackData.put("maxMemoryCapacity", maxMemoryCapacity);
        callbackData.put("haveShowUnitSetting", haveShowUnitSetting);
        callbackData.put("showUnit", showUnit);
        callbackData.put("haveAngleSet", haveAngleSet);
        callbackData.put("mutableUpload", mutableUpload);
        callbackData.put("selfUpdate", selfUpdate);
        callbackData.put(Bp300CvMessageKey.FUNCTION_HAVE_MARKING, haveMarking);
        callbackData.put("haveBackLightSetting", haveBackLightSetting);
        callbackData.put("haveClockShowSetting", haveClockShowSetting);
        callbackData.put(Bp300CvMessageKey.HAVE_VOICE_SETTING, haveVoiceSetting);
        callbackData.put("bp_user_id", userID);
        // The callback sits inside the try block, so if any put fails, no function info is
        // delivered.
        callback.onReceive(device.getDeviceMac(), "function_info_bp", callbackData.toString());
      } catch (JSONException e) {
        Log.printMethodInfo(logTag, Log.Level.WARN, "Exception", e.getMessage());
      }
    }

  }

  /**
   * Byte 0 is skipped. The count is little-endian in bytes 1 and 2, which is the opposite byte
   * order from the interval reply: 0x2C and 0x01 give 44 + 1*256 = 300.
   */
  private void parseMemoryCount(byte[] command) {
    int memoryCount = (command[1] & 0xff) + ((command[2] & 0xff) * 256);
    JSONObject callbackData = new JSONObject();
    try {
      callbackData.put("memoryCount", memoryCount);
      callback.onReceive(device.getDeviceMac(), "action_get_memory_count", callbackData.toString());
    } catch (JSONException e) {
      Log.printMethodInfo(logTag, Log.Level.WARN, "Exception", e.getMessage());
    }
  }

  /**
   * Each chunk carries a user id in byte 0, a more-data flag in byte 1 and a record size in byte
   * 2, followed by the record bytes, which are cut from index 3 up to command.length - 1.
   */
  private void parseMemoryData(byte[] command) {
    // A reply this short leaves memoryBuffer as it is, sends no further request and gives no
    // callback.
    if (command.length < 3) {
      Log.i(logTag, "analyzeMemoryData: 历史数据数据为空");
      return;
    }
    byte[] data = ByteBufferUtil.bytesCutt(3, command.length - 1, command);
    memoryBuffer = ByteBufferUtil.BufferMerger(memoryBuffer, data);
    int subRecord = command[2] & 0xff;
    // Byte 1 equal to zero marks the last chunk; the record size sent in that chunk is used to
    // split the whole buffer.
    if (command[1] == 0) { // 数据接收完毕
      if (memoryBuffer != null) {
        parseMemoryRecords(memoryBuffer, subRecord);
        memoryBuffer = null;
      }
    } else { // 数据没有接收完毕 继续接收
      // Asks again for the user id echoed in byte 0, so the transfer continues without any call
      // from the caller.
      getMemoryDataWithUserID(command[0] & 0xff);
    }
  }

  /**
   * Splits the buffer into subRecord-byte records. A record size of zero yields no records, but an
   * empty memoryData array is still delivered. Each record needs 12 bytes: with a size of 10 and
   * 30 buffered bytes, num is 3, but offset 20 + 12 = 32 is over 30, so only two records are
   * parsed.
   */
  private void parseMemoryRecords(byte[] memoryBuffer, int subRecord) {
    JSONArray memoryArray = new JSONArray();
    int num = subRecord > 0 ? memoryBuffer.length / subRecord : 0;
    for (int i = 0; i < num; i++) {
      byte[] record = this.memoryBuffer;
      int offset = i * subRecord;
      if (offset + 12 > record.length) {
        break;
      }
      // Bytes 0 to 5 of the record hold the time, bytes 6 to 8 the pressure and pulse values, byte
      // 9 the three-measurement flag, byte 10 a bitmask and byte 11 the mark type.
      int year = record[offset] & 0xff;
      int month = record[offset + 1] & 0xff;
      int day = record[offset + 2] & 0xff;
      int hour = record[offset + 3] & 0xff;
      int mintue = record[offset + 4] & 0xff;
      int second = record[offset + 5] & 0xff;
      int sys = (record[offset + 6] & 0xff) + (record[offset + 7] & 0xff);
      int dia = record[offset + 7] & 0xff;
      int pul = record[offset + 8] & 0xff;
      int flagValue = record[offset + 9] & 0xff;
      // True only when the byte is exactly 1; any other non-zero value counts as false.
      boolean flag = flagValue == 1 ? true : false;
      // In byte 10, bit 0x01 sets isRightTime, 0x10 sets bodyMovement and 0x80 sets the IHB flag.
      boolean isRightTime = (record[offset + 10] & 0x01) != 0;
      boolean correct = (record[offset + 10] & 0x10) != 0;
      boolean IHB = (record[offset + 10] & 0x80) != 0;
      int markType = record[offset + 11] & 0xff;
      String time = "20" + String.format(Locale.US, "%02d", year) + "-"
          + String.format(Locale.US, "%02d", month) + "-" + String.format(Locale.US, "%02d", day)
          + " " + String.format(Locale.US, "%02d", hour) + ":"
          + String.format(Locale.US, "%02d", mintue) + ":" + String.format(Locale.US, "%02d", second);
      // sys + pul + dia + "" is evaluated left to right, so the ints are summed before they become
      // text: 120, 70 and 80 give "270". That sum, the MAC and the timestamp parsed from time make
      // up the ID that is hashed.
      String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(device.getDeviceMac(), sys + pul + dia + "",
          ByteBufferUtil.String2TS(time)));
      // Records one statistics point for each parsed record.
      StatisticalManager.getInstance().statisticalPoint(2, time, "BP-300CV", device.getDeviceMac());
      JSONObject memoryJSON = new JSONObject();
      try {
        memoryJSON.put("time", time);
        memoryJSON.put("sys", sys);
        memoryJSON.put("dia", dia);
        memoryJSON.put("heartRate", pul);
        memoryJSON.put(Bp300CvMessageKey.THREE_MEASUREMENT_FLAG, flag);
        memoryJSON.put("bodyMovement", correct);
        memoryJSON.put(Bp300CvMessageKey.HAVE_IHB, IHB);
        memoryJSON.put(Bp300CvMessageKey.MARLK_TYPE, markType);
        memoryJSON.put("dataID", dataID);
        memoryJSON.put("isRightTime", isRightTime);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      memoryArray.put(memoryJSON);
    }

    JSONObject callbackData = new JSONObject();
    try {
      callbackData.put("memoryData", memoryArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    callback.onReceive(device.getDeviceMac(), "action_get_memory_data", callbackData.toString());
  }

  /**
   * Unlike most requests, this one is only two bytes, with no padding.
   */
  public void getIdps() {
    byte[] command = new byte[2];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_IDPS;
    sendCommand(command, COMMAND_GET_IDPS);
  }

  /**
   * Requests that take no arguments are padded with zero bytes to five bytes.
   */
  public void getBattery() {
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_BATTERY;
    command[2] = (byte) 0x00;
    command[3] = (byte) 0x00;
    command[4] = (byte) 00;
    sendCommand(command, COMMAND_GET_BATTERY);
  }

  /**
   * Sends the phone's current local time along with the request. The year is sent as its offset
   * from 2000, or 0 before 2000. The month has 1 added because Calendar.MONTH counts from 0.
   */
  public void getFunctionInfo() {
    int year, month, day, hour, minute, second;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getDefault());
    year = calendar.get(Calendar.YEAR);
    if (year < 2000) {
      year = 0;
    } else {
      year = year - 2000;
    }

    month = calendar.get(Calendar.MONTH)+1;
    day = calendar.get(Calendar.DAY_OF_MONTH);
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    second = calendar.get(Calendar.SECOND);
    byte[] command = new byte[8];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_FUNCTION_INFO;
    command[2] = (byte) year; // 2000年后的年份
    command[3] = (byte) month;
    command[4] = (byte) day;
    command[5] = (byte) hour;
    command[6] = (byte) minute;
    command[7] = (byte) second;
    sendCommand(command, COMMAND_GET_FUNCTION_INFO);
  }

  public void getLanAndVolume() {
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_LAN_VOLUME;
    command[2] = 0x00;
    command[3] = 0x00;
    command[4] = 0x00;
    sendCommand(command, COMMAND_GET_LAN_VOLUME);
  }

  /**
   * Each value is cut to its low 8 bits by the cast, so 260 is sent as 4.
   */
  public void setLanAndVolume(int lan, int volume) {
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_SET_LAN_VOLUME;
    command[2] = (byte) lan;
    command[3] = (byte) volume;
    command[4] = 0x00;
    sendCommand(command, COMMAND_SET_LAN_VOLUME);
  }

  public void getThreeMeasurementInterval() {
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_THREE_MEASUREMENT_INTERVAL;
    command[2] = 0x00;
    command[3] = 0x00;
    command[4] = 0x00;
    sendCommand(command, COMMAND_GET_THREE_MEASUREMENT_INTERVAL);
  }

  /**
   * Writes the interval big-endian, high byte first: 300 is sent as 0x01, 0x2C. Values above 65535
   * lose their upper bits.
   */
  public void setThreeMeasurementInterval(int interval) {
    byte high = 0;
    byte low = 0;
    high = (byte) ((interval >> 8) & 0xFF);
    low = (byte) (interval & 0xFF);
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_SET_THREE_MEASUREMENT_INTERVAL;
    command[2] = high;
    command[3] = low;
    command[4] = 0x00;
    sendCommand(command, COMMAND_SET_THREE_MEASUREMENT_INTERVAL);
  }

  /**
   * Three-byte packet carrying only the low byte of the user id; the reply is decoded by
   * parseMemoryCount.
   */
  public void getMemoryCountWithUserID(int userId) {
    Log.printMethodInfo(logTag, Log.Level.INFO, "getHistoryCountWithUserID", userId);
    byte[] command = new byte[3];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_HISTORY_COUNT;
    command[2] = (byte) userId;
    sendCommand(command, COMMAND_GET_HISTORY_COUNT);
  }

  /**
   * Starts a history transfer, and is also called by parseMemoryData to fetch each following chunk
   * for the same user.
   */
  public void getMemoryDataWithUserID(int userId) {
    Log.printMethodInfo(logTag, Log.Level.INFO, "getHistoryDataWithUserID", userId);
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_GET_HISTORY_DATA;
    command[2] = (byte) userId;
    command[3] = 0x00;
    command[4] = 0x00;
    sendCommand(command, COMMAND_GET_HISTORY_DATA);
  }

  /**
   * The acknowledgement is reported as action_delete_memory_data with an empty payload.
   */
  public void deleteMemoryDataWithUserID(int userId) {
    Log.printMethodInfo(logTag, Log.Level.INFO, "deleteMemoryDataWithUserID", userId);
    byte[] command = new byte[5];
    command[0] = getDeviceId();
    command[1] = (byte) COMMAND_DELETE_HISTORY_DATA;
    command[2] = (byte) userId;
    command[3] = 0x00;
    command[4] = 0x00;
    sendCommand(command, COMMAND_DELETE_HISTORY_DATA);
  }
}
