/*
 * Receives BLE events from the lower layer and turns them into manager state and connection
 * callbacks. A scan result is matched against its advertised service UUIDs and the manager's
 * supportMask to pick a device type. After connecting, onServicesDiscovered stores the device's
 * UUID config and type and starts a chain of characteristic reads. Each recognized read in
 * onCharacteristicRead fills one IDPS field and asks the manager for the next read. Connection
 * changes are forwarded as states 2, 3 or 4. On Android 4.3/4.4, a disconnect can record a
 * preference that later makes onServicesObtain wait 5 s.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.base.ble.BleConfig;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ManagerBtleCallback
  implements BtleCallback
{
  final iHealthDevicesManager manager;

  ManagerBtleCallback(iHealthDevicesManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public void onServicesObtain()
  {
    int delay = 0;
    // on 4.3/4.4 phones marked as special the next step is delayed
    if ((Build.VERSION.RELEASE.startsWith("4.3")) || (Build.VERSION.RELEASE.startsWith("4.4")))
    {
      // Reads the value written by commandSaveSpecialPhone. The file name includes the full
      // release string, e.g. SpecialPhone4.4.2, so 4.4.2 and 4.4.4 keep separate values. A missing
      // value counts as 0, meaning no delay.
      int status = this.manager.context.getSharedPreferences("SpecialPhone" + Build.VERSION.RELEASE, 0).getInt("SpecialPhoneStatus", 0);
      if (status > 0)
      {
        delay = 5000;
        Log.v("Runtime_iHealthDM", "Special phone identify");
      }
    }
    Handler handler = new Handler(Looper.getMainLooper());
    // ServicesReadyTask runs on the main thread, whichever thread delivered this callback.
    handler.postDelayed(new ServicesReadyTask(this), delay);
  }
  
  @Override
  public void onServicesDiscovered(BluetoothDevice device, List list, int status)
  {
    // Replaces the manager's shared uuidConfig and deviceInfo with fresh values for this device
    // first. They therefore hold this device even when no service is found and the method returns
    // early without starting reads.
    this.manager.uuidConfig = BleConfig.getUuidString(list);
    this.manager.deviceInfo = new IDPS();
    this.manager.deviceInfo.setDeviceName(device.getName());
    this.manager.deviceInfo.setDeviceMac(device.getAddress().replace(":", ""));
    if (this.manager.uuidConfig.BLE_SERVICE == null)
    {
      Log.e("Runtime_iHealthDM", "Not found service");
      return;
    }
    // The type is derived from the main service and the name, then cached per colon-free address,
    // where onConnectionStateChange later looks it up.
    String type = this.manager.getBleDeviceType(this.manager.uuidConfig.BLE_SERVICE, device.getName());
    this.manager.deviceInfo.setDeviceType(type);
    this.manager.macTypes.put(device.getAddress().replace(":", ""), type);
    if (this.manager.uuidList != null) {
      this.manager.uuidList = null;
    }
    // The read index is reset and this device's UUID list installed before the first read, so
    // readNextCharacteristic starts at the list's first entry. The config is also kept per
    // address.
    this.manager.resetUuidIndex();
    this.manager.uuidList = this.manager.uuidConfig.listUuid;
    this.manager.macUuidConfigs.put(device.getAddress().replace(":", ""), this.manager.uuidConfig);
    // Starts the read chain. Each answer arrives in onCharacteristicRead, which calls
    // readNextCharacteristic again.
    this.manager.readNextCharacteristic();
  }
  
  /**
   * Checks service UUIDs in a fixed order and reports the first match whose supportMask bit is
   * set, each time with code 202 and null for the two middle arguments. A match with its bit clear
   * does not end the search, so with supportMask 0x2 a result advertising both the AM3 and AM3S
   * services skips AM3 and reports AM3S. A result matching nothing is ignored.
   */
  @Override
  public void onScanResult(BluetoothDevice device, int rssi, String serviceUuids, Map manufactorData)
  {
    String address = device.getAddress();
    String name = device.getName();
    if ((serviceUuids.contains("636f6d2e-6a69-7561-6e2e-425753563031")) && ((0x10 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "HS4", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("636f6d2e-6a69-7561-6e2e-425042563130")) && ((0x400L & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "ABPM", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if (((serviceUuids.contains("0000ff70-0000-1000-8000-00805f9b34fb")) || (serviceUuids.contains("636f6d2e-6a69-7561-6e2e-504f56313100"))) && ((0x8 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "PO3", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if (((serviceUuids.contains("0000180d-0000-1000-8000-00805f9b34fb")) || (serviceUuids.contains("636f6d2e-6a69-7561-6e2e-414d56313000"))) && ((0x1 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "AM3", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("636f6d2e-6a69-7561-6e2e-414d56313100")) && ((0x2 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "AM3S", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("636f6d2e-6a69-7561-6e2e-414d56313200")) && ((0x4 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "AM4", device, null, null, 202, rssi, manufactorData);
      return;
    }
    // Several types share this service, so the name decides, with BP5S tested before BP3L. A null
    // name, or one matching no type with its bit set, ends the search here without a report.
    if (serviceUuids.contains("636f6d2e-6a69-7561-6e2e-425056323400"))
    {
      if (name != null)
      {
        if ((name.contains("BP5S")) && ((0x20000 & this.manager.supportMask) != 0L))
        {
          this.manager.handleScanDevice(address, "BP5SRW", device, null, null, 202, rssi, manufactorData);
          return;
        }
        if ((name.contains("BP3L")) && ((0x20 & this.manager.supportMask) != 0L))
        {
          this.manager.handleScanDevice(address, "BP3L", device, null, null, 202, rssi, manufactorData);
          return;
        }
      }
      return;
    }
    if (serviceUuids.contains("636f6d2e-6a69-7561-6e2e-425041563130"))
    {
      if (name != null)
      {
        // Substrings are tested in the order 926, 723, 550. A name containing 926 whose bit 0x100
        // is clear still falls through to the 723 and 550 tests.
        if ((name.contains("926")) && ((0x100 & this.manager.supportMask) != 0L))
        {
          this.manager.handleScanDevice(address, "KD-926", device, null, null, 202, rssi, manufactorData);
          return;
        }
        if ((name.contains("723")) && ((0x200 & this.manager.supportMask) != 0L))
        {
          this.manager.handleScanDevice(address, "KD-723", device, null, null, 202, rssi, manufactorData);
          return;
        }
        if ((name.contains("550")) && ((0x80 & this.manager.supportMask) != 0L))
        {
          this.manager.handleScanDevice(address, "KN-550BT", device, null, null, 202, rssi, manufactorData);
          return;
        }
      }
      return;
    }
    if ((serviceUuids.contains("0000ffb0-0000-1000-8000-00805f9b34fb")) && ((0x40 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "BTM", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("00001810-0000-1000-8000-00805f9b34fb")) && ((0x800 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "CBP", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("636f6d2e-6a69-7561-6e2e-424756343200")) && ((0x1000 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "BG5L", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("00001808-0000-1000-8000-00805f9b34fb")) && ((0x2000 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "CBG", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("00001822-0000-1000-8000-00805f9b34fb")) && ((0x4000 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "CPO", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("0000181d-0000-1000-8000-00805f9b34fb")) && ((0x8000 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "CHS", device, null, null, 202, rssi, manufactorData);
      return;
    }
    if ((serviceUuids.contains("0000181b-0000-1000-8000-00805f9b34fb")) && ((0x10000 & this.manager.supportMask) != 0L))
    {
      this.manager.handleScanDevice(address, "CBS", device, null, null, 202, rssi, manufactorData);
      return;
    }
  }
  
  @Override
  public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
  {
    // The type comes from the per-address cache and is null if onServicesDiscovered never stored
    // one. newState 4 is forwarded as state 4 with status as the error. Status 0 with newState 2
    // only records connectedAddress and sends nothing.
    String mac = device.getAddress().replace(":", "");
    Log.p("Runtime_iHealthDM", Log.Level.VERBOSE, "onConnectionStateChange", new Object[] { mac, Integer.valueOf(status), Integer.valueOf(newState) });
    if (newState == 4)
    {
      String type = (String)this.manager.macTypes.get(mac);
      this.manager.connectionCallback.onConnectionStateChange(mac, type, 4, status, null);
      return;
    }
    if ((status == 0) && (newState == 2))
    {
      this.manager.connectedAddress = device.getAddress();
      return;
    }
    // Both a clean disconnect and any other unhandled pair depend on macSpecialFlags. With a flag
    // for the address the callback gets state 2; without one the special-phone check runs first
    // and state 3 follows. For example, status 8 with newState 0 takes the final branch and ends
    // the same way.
    if ((status == 0) && (newState == 0))
    {
      String type = (String)this.manager.macTypes.get(mac);
      if ((String)this.manager.macSpecialFlags.get(mac) == null)
      {
        commandSaveSpecialPhone(mac);
        this.manager.connectionCallback.onConnectionStateChange(mac, type, 3, status, null);
        return;
      }
      this.manager.connectionCallback.onConnectionStateChange(mac, type, 2, status, null);
      return;
    }
    String type = (String)this.manager.macTypes.get(mac);
    String specialFlag = (String)this.manager.macSpecialFlags.get(mac);
    if (specialFlag != null)
    {
      this.manager.connectionCallback.onConnectionStateChange(mac, type, 2, status, null);
      return;
    }
    commandSaveSpecialPhone(mac);
    this.manager.connectionCallback.onConnectionStateChange(mac, type, 3, status, null);
  }
  
  /**
   * Acts only when macIdps holds info for the address and the phone runs 4.3 or 4.4. The
   * FirstSpecialFlag guard means SpecialPhoneStatus is written only once per release-specific file
   * and stays 1 afterwards. commit writes synchronously, so the value is stored before the
   * caller's callback fires.
   */
  private void commandSaveSpecialPhone(String mac)
  {
    IDPS idps = (IDPS)this.manager.macIdps.get(mac);
    if ((idps != null) && ((Build.VERSION.RELEASE.startsWith("4.3")) || (Build.VERSION.RELEASE.startsWith("4.4"))))
    {
      Log.v("Runtime_iHealthDM", "Special phone");
      SharedPreferences sharedPreferences = this.manager.context.getSharedPreferences("SpecialPhone" + Build.VERSION.RELEASE, 0);
      boolean firstSpecialFlag = sharedPreferences.getBoolean("FirstSpecialFlag", false);
      if (!firstSpecialFlag)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SpecialPhoneStatus", 1);
        editor.putBoolean("FirstSpecialFlag", true);
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCharacteristicRead(byte[] value, UUID uuid, int status)
  {
    // Dispatches on the UUID strings in the current uuidConfig, so it depends on
    // onServicesDiscovered having set that config for the device being read. The status argument
    // is not consulted.
    String uuidString = uuid.toString();
    if (uuidString.equals(this.manager.uuidConfig.PROTOCOL_STRING))
    {
      int length = 0;
      byte[] bytes = value;
      int size = bytes.length;
      // count bytes up to the first zero byte
      for (int index = 0; (index < size) && (bytes[index] != 0); index++) {
        length++;
      }
      try
      {
        // The string is cut at the first zero byte, e.g. bytes 41 42 00 00 give length 2 and the
        // text AB. A value with no zero byte is used whole.
        this.manager.deviceInfo.setProtoclString(new String(ByteBufferUtil.bufferCut(value, 0, length), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      this.manager.readNextCharacteristic();
      return;
    }
    if (uuidString.equals(this.manager.uuidConfig.ACCESSORY_NAME))
    {
      int length = 0;
      byte[] bytes = value;
      int size = bytes.length;
      for (int index = 0; (index < size) && (bytes[index] != 0); index++) {
        length++;
      }
      try
      {
        this.manager.deviceInfo.setAccessoryName(new String(ByteBufferUtil.bufferCut(value, 0, length), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      this.manager.readNextCharacteristic();
      return;
    }
    if (uuidString.equals(this.manager.uuidConfig.ACCESSORY_FIRMWARE_VERSION))
    {
      // A 3-byte value whose first byte is above 30 is taken as text, e.g. 0x31 0x2E 0x30 gives
      // 1.0. Any other length, or a lower first byte such as in 0x01 0x02 0x03, is stored as a hex
      // string.
      if ((value[0] > 30) && (value.length == 3)) {
        try
        {
          this.manager.deviceInfo.setAccessoryFirmwareVersion(new String(value, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }
      } else {
        this.manager.deviceInfo.setAccessoryFirmwareVersion(ByteBufferUtil.Bytes2HexString(value));
      }
      this.manager.readNextCharacteristic();
      return;
    }
    if (uuidString.equals(this.manager.uuidConfig.ACCESSORY_HARDWARE_VERSION))
    {
      // Same text-or-hex rule as the firmware version.
      if ((value[0] > 30) && (value.length == 3)) {
        try
        {
          this.manager.deviceInfo.setAccessoryHardwareVersion(new String(value, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }
      } else {
        this.manager.deviceInfo.setAccessoryHardwareVersion(ByteBufferUtil.Bytes2HexString(value));
      }
      this.manager.readNextCharacteristic();
      return;
    }
    if (uuidString.equals(this.manager.uuidConfig.ACCESSORY_MANUFA))
    {
      int length = 0;
      byte[] bytes = value;
      int size = bytes.length;
      for (int index = 0; (index < size) && (bytes[index] != 0); index++) {
        length++;
      }
      try
      {
        // Zero-terminated in the same way as the protocol string and accessory name.
        this.manager.deviceInfo.setAccessoryManufaturer(new String(ByteBufferUtil.bufferCut(value, 0, length), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      this.manager.readNextCharacteristic();
      return;
    }
    if (uuidString.equals(this.manager.uuidConfig.ACCESSORY_MODEL))
    {
      int length = 0;
      byte[] bytes = value;
      int size = bytes.length;
      for (int index = 0; (index < size) && (bytes[index] != 0); index++) {
        length++;
      }
      try
      {
        this.manager.deviceInfo.setAccessoryModelNumber(new String(ByteBufferUtil.bufferCut(value, 0, length), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      this.manager.readNextCharacteristic();
      return;
    }
    if (uuidString.equals(this.manager.uuidConfig.ACCESSORY_SERIAL))
    {
      // The serial number is always stored as hex, with none of the zero-byte trimming used for
      // the text fields.
      this.manager.deviceInfo.setAccessorySerialNumber(ByteBufferUtil.Bytes2HexString(value));
      this.manager.readNextCharacteristic();
      return;
    }
    // An unmatched UUID does not call readNextCharacteristic, so the read chain stops here.
    Log.v("Runtime_iHealthDM", "Invalidate characteristic UUID");
  }
  
  @Override
  public void onCharacteristicChanged(BluetoothDevice device, byte[] value)
  {
    // Notifications are only logged here, and the value is not used.
    Log.p("Runtime_iHealthDM", Log.Level.VERBOSE, "onCharacteristicChanged", new Object[] { device.getAddress().replace(":", "") });
  }
  
  @Override
  public void onScanError(String errorMsg, long errCode)
  {
    // Posts a ScanErrorNotifier to the main looper so the error is delivered on the main thread.
    new Handler(Looper.getMainLooper()).post(new ScanErrorNotifier(this.manager, errorMsg, errCode));
  }
}
