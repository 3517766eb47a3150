/*
 * Opens a classic Bluetooth RFCOMM connection to one device on its own thread and hands the
 * connected socket to a communication thread owned by the manager. run tries the PIN-based socket
 * first when needReadEE is set; otherwise, or if that path fails, it falls back to createSocket's
 * secure, insecure and reflective attempts. Only the socket field carries the result between these
 * steps, because run checks the socket's connected state rather than the returned booleans.
 * Failures are reported through the manager's connection callback with state 3. The reflective
 * attempt is bounded by a ConnectTimeoutTask timer, which createSocket cancels once that attempt
 * ends.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.ellelor.communication.base.bt.BtCommThread;
import com.ellelor.communication.base.bt.BtCommThreadEE;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class ConnectThread
  extends Thread
{
  private BluetoothSocket socket;
  private BluetoothDevice device;
  private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private String mType;
  /**
   * Selects the PIN-based socket and BtCommThreadEE. run clears it when that path fails, so
   * createIOStream then builds a plain BtCommThread instead.
   */
  private boolean needReadEE = false;
  final iHealthDevicesManager manager;
  
  public ConnectThread(iHealthDevicesManager manager, BluetoothDevice device, String mType, boolean needReadEE)
  {
    this.manager = manager;
    this.device = device;
    this.mType = mType;
    this.needReadEE = needReadEE;
  }
  
  /**
   * Set by connectTimeout and cancelled and cleared in createSocket's finally block once the
   * reflective connect returns or throws.
   */
  private Timer timerSocket = null;
  private TimerTask timerTaskSocket = null;
  
  /**
   * Schedules a one-shot ConnectTimeoutTask on a new Timer after delay ms, e.g. 10000L gives ten
   * seconds. The task reports a failed state for mac and type unless createSocket cancels it
   * first.
   */
  private void connectTimeout(String mac, String type, long delay)
  {
    this.timerSocket = new Timer();
    this.timerTaskSocket = new ConnectTimeoutTask(this, mac, type);
    this.timerSocket.schedule(this.timerTaskSocket, delay);
  }
  
  @Override
  public void run()
  {
    super.run();
    try
    {
      if (this.needReadEE)
      {
        if (!createSocketEE(this.device))
        {
          Log.v("Runtime_iHealthDM", "create ee socket -- continue create Socket");
          this.needReadEE = false;
          createSocket(this.device);
        }
      }
      else
      {
        createSocket(this.device);
      }
      // The socket field decides the outcome, not the booleans returned above. A connected socket
      // goes on to stream setup; otherwise state 3 is sent with error 0 for a bonded device and
      // error 1 for an unbonded one.
      if ((this.socket != null) && this.socket.isConnected())
      {
        Log.v("Runtime_iHealthDM", "createIOStream()");
        createIOStream();
      }
      else if (this.device.getBondState() == BluetoothDevice.BOND_BONDED)
      {
        this.manager.connectionCallback.onConnectionStateChange(this.device.getAddress().replace(":", ""), this.mType, 3, 0, null);
      }
      else
      {
        this.manager.connectionCallback.onConnectionStateChange(this.device.getAddress().replace(":", ""), this.mType, 3, 1, null);
      }
    }
    catch (Exception e)
    {
      // Any exception escaping the steps above, including from createIOStream's setup beyond its
      // own IOException handling, is reported as state 3 with error 0.
      Log.e("Runtime_iHealthDM", "createSocket() -- Exception: " + e);
      this.manager.connectionCallback.onConnectionStateChange(this.device.getAddress().replace(":", ""), this.mType, 3, 0, null);
    }
  }
  
  /**
   * Tries up to three sockets in turn: a secure RFCOMM socket, then, only for a bonded device, an
   * insecure one, then one from the hidden createInsecureRfcommSocket on channel 6. A success in
   * either of the first two attempts falls through to the 300 ms wait and the isConnected check.
   * The third attempt returns methodFound directly.
   */
  private boolean createSocket(BluetoothDevice device)
  {
    try
    {
      this.socket = device.createRfcommSocketToServiceRecord(this.uuid);
      this.socket.connect();
    }
    catch (Exception e1)
    {
      Log.w("Runtime_iHealthDM", "createSocket() -- e1:" + e1);
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        try
        {
          this.socket = device.createInsecureRfcommSocketToServiceRecord(this.uuid);
          this.socket.connect();
        }
        catch (Exception e2)
        {
          Log.w("Runtime_iHealthDM", "createSocket() -- e2:" + e2);
          if (device.getBondState() == BluetoothDevice.BOND_BONDED)
          {
            // A device whose name contains BG5 returns false here, before the timer is armed, so
            // it never gets the reflective attempt.
            if (device.getName().contains("BG5")) {
              return false;
            }
            // Armed before the reflective connect, which can block. If that connect has not
            // returned within 10 s, the task reports state 3 while this thread keeps waiting.
            connectTimeout(device.getAddress().replace(":", ""), this.mType, 10000L);
            boolean methodFound = false;
            try
            {
              // fall back to the hidden channel-based insecure socket
              Method method = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { Integer.TYPE });
              if (method != null)
              {
                methodFound = true;
                this.socket = ((BluetoothSocket)method.invoke(device, 6));
                this.socket.connect();
              }
              else
              {
                Log.e("Runtime_iHealthDM", "createSocket() -- (m==null)");
              }
            }
            catch (Exception e3)
            {
              Log.e("Runtime_iHealthDM", "createSocket() -- e3:" + e3);
              return methodFound;
            }
            finally
            {
              // Runs on every exit from the reflective attempt, so the timeout cannot fire after
              // connect has already returned or thrown.
              if (this.timerSocket != null)
              {
                this.timerSocket.cancel();
                this.timerSocket = null;
              }
              if (this.timerTaskSocket != null)
              {
                this.timerTaskSocket.cancel();
                this.timerTaskSocket = null;
              }
            }
            return methodFound;
          }
          else
          {
            return false;
          }
        }
      } else {
        return false;
      }
    }
    // Gives the connection time to settle before isConnected is read.
    SystemClock.sleep(300L);
    if ((this.socket != null) && (this.socket.isConnected())) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds a socket through the hidden createRfcommSocket on channel 10, sets a 4-byte PIN through
   * the hidden setPin, and then connects. Each caught reflective or I/O exception is printed and
   * yields false, which makes run fall back to createSocket. Other exceptions propagate to run's
   * catch.
   */
  private boolean createSocketEE(BluetoothDevice device)
  {
    try
    {
      Method createMethod = device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
      this.socket = ((BluetoothSocket)createMethod.invoke(device, 10));
      // the pin is the last four bytes of the MAC address
      byte[] macBytes = ByteBufferUtil.hexStringToByte(device.getAddress().replace(":", ""));
      byte[] pin = new byte[4];
      pin[0] = macBytes[(macBytes.length - 4)];
      pin[1] = macBytes[(macBytes.length - 3)];
      pin[2] = macBytes[(macBytes.length - 2)];
      pin[3] = macBytes[(macBytes.length - 1)];
      Method setPinMethod = device.getClass().getMethod("setPin", new Class[] { byte[].class });
      setPinMethod.invoke(device, new Object[] { pin });
      // The PIN has been set on the device before connect is called.
      this.socket.connect();
      SystemClock.sleep(300L);
      if ((this.socket != null) && (this.socket.isConnected())) {
        return true;
      }
      return false;
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Wraps the connected socket in a communication thread, starts it, waits 500 ms, and then
   * registers it with the manager under the colon-free address and device name. The thread class
   * follows needReadEE as run left it, so a failed PIN path ends here with a BtCommThread. An
   * IOException from either constructor is reported as state 3 with error 0, and nothing is
   * registered.
   */
  private void createIOStream()
  {
    BtCommThread commThread;
    if (this.needReadEE) {
      try
      {
        // The EE thread is stored in the manager's own field. The plain thread stays local and is
        // only passed to handleBtConnected.
        this.manager.btCommThreadEE = new BtCommThreadEE(this.manager.context, this.device, this.socket, this.manager.connectionCallback);
        this.manager.btCommThreadEE.start();
        SystemClock.sleep(500L);
        this.manager.handleBtConnected(this.manager.btCommThreadEE, this.device.getAddress().replace(":", ""), this.device.getName(), this.needReadEE);
      }
      catch (IOException e)
      {
        Log.w("Runtime_iHealthDM", "createIOStream -- e: " + e);
        this.manager.connectionCallback.onConnectionStateChange(this.device.getAddress().replace(":", ""), this.mType, 3, 0, null);
      }
    } else {
      try
      {
        commThread = new BtCommThread(this.manager.context, this.device, this.mType, this.socket, this.manager.connectionCallback);
        commThread.start();
        SystemClock.sleep(500L);
        String mac = this.device.getAddress().replace(":", "");
        this.manager.handleBtConnected(commThread, mac, this.device.getName(), this.needReadEE);
      }
      catch (IOException e)
      {
        Log.w("Runtime_iHealthDM", "createIOStream -- e: " + e);
        this.manager.connectionCallback.onConnectionStateChange(this.device.getAddress().replace(":", ""), this.mType, 3, 0, null);
      }
    }
  }
}
