package com.ellelor.communication.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.wifi.UdpSearchCallback;
import com.ellelor.communication.base.wifi.WifiCommThread;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class WifiDiscovery {

  private static final byte[] DISCOVERY_PACKET = new byte[]{
      (byte) 0xB0,(byte) 0x04,(byte) 0x00,(byte) 0x00,(byte) 0xFF,(byte) 0xD0,(byte) 0xCF
  };

  // Callback of device discovered.
  public interface DeviceFoundListener {
    void onDeviceFound(String mac, byte[] broInfo);
  }

  /**
   * The holder class loads on the first getInstance call, so class initialization creates the
   * single instance lazily and only once.
   */
  private static abstract class InstanceHolder {
    static final WifiDiscovery instance = new WifiDiscovery();
  }

  private WifiDiscovery() {}

  public static WifiDiscovery getInstance() {
    return InstanceHolder.instance;
  }

  private Context mContext;
  // Listeners in order to call back to User.
  private Set<DeviceFoundListener> mListeners = new HashSet<DeviceFoundListener>();

  private ConnectivityManager mConnectivityManager;

  // Socket for UDP.
  private DatagramSocket mSocket;

  private UdpSearchCallback mUdpSearchCallback = new UdpSearchCallback() {
    @Override
    public void searchUdpNotify(byte[] datas) {
      // A packet must hold at least the header before the info and the MAC near its end.
      if(datas == null || datas.length < 13) {
        Log.d("WifiUtil", "searchUdpNotify() packet too short, ignored.");
        return;
      }
      // The MAC sits near the end of the received packet.
      String searchMac = ByteBufferUtil.Bytes2HexString(ByteBufferUtil.bytesCutt(datas.length - 7, datas.length - 2, datas));
      Log.d("WifiUtil", "searchUdpNotify() mac = " + searchMac);
      // For a 20-byte reply, the MAC comes from bytesCutt(13, 18, datas) and the info from
      // bytesCutt(6, 12, datas). Each reply resets that MAC's countdown to 6 ticks.
      mMacCountdown.put(searchMac, (int)6);

      // In slow broadcast a reply only refreshes the countdown and no listener is called.
      if(!mSlowBroadcasting) {
        for(DeviceFoundListener mListener : mListeners) {
          mListener.onDeviceFound(searchMac, ByteBufferUtil.bytesCutt(6, datas.length - 8, datas));
        }
      }
    }
  };

  // Communication thread.
  private WifiCommThread mCommThread;
  // Timer.
  private Timer mTimer = new Timer();
  private TimerTask mTimerTask = null;
  /**
   * Maps a MAC string to its remaining 5-second ticks. It is a concurrent map because the reply
   * callback writes to it while the Timer thread iterates and removes entries.
   */
  private Map mMacCountdown = new ConcurrentHashMap();
  // Callback for connection state changes.
  private BaseCommCallback mCommCallback;

  /**
   * While true, startDiscovery and stopDiscovery return early, and only stopByDisconnect clears
   * it.
   */
  private boolean mSlowBroadcasting = false;

  /**
   * Send UDP package.
   */
  private void sendUdpPacket() {
    // Send UDP only Wifi is connected.
    NetworkInfo.State wifiState = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
    // Nothing is sent unless Wi-Fi reports CONNECTED.
    if( wifiState != NetworkInfo.State.CONNECTED) {
      Log.d("WifiUtil", "Wifi is disabled, so not send UDP package.");
      return;
    }

    if(mSocket == null) {
      Log.e("WifiUtil", "sendUDPPackage() udp package is null.");
      return;
    }
    try{
      // Any failure to resolve or send is ignored, and the next timer tick simply sends again.
      InetAddress mBroadcastAddr = InetAddress.getByName("255.255.255.255");
      //創建一個broadcast UDP packet
      DatagramPacket mBroadcastPacket = new DatagramPacket(DISCOVERY_PACKET, DISCOVERY_PACKET.length, mBroadcastAddr, 10000);
      //透過socket寄送UDP封包出去
      mSocket.send(mBroadcastPacket);
    } catch(UnknownHostException e) {
    } catch(IOException e) {
    }
  }

  // **********************
  // WiFi start/stop.
  // **********************
  public void init(Context context, BaseCommCallback mCommCallback) {
    if(context == null){
      throw new NullPointerException("WifiUtil init(), context is null.");
    }
    // Only the application context is kept, because this singleton outlives any caller.
    this.mContext = context.getApplicationContext();
    mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.mCommCallback = mCommCallback;
  }

  public void addListener(DeviceFoundListener listener) {
    mListeners.add(listener);
  }

  // **********************
  // Slow broadcast start/stop
  // **********************
  public void startSlowBroadcast(String realMac) {
    Log.d("WifiUtil", "startSlowBroadcast()");
    mSlowBroadcasting = true;
    // Seeding realMac means it is reported even if it never replies. Starting at 6, the immediate
    // first tick makes it 5, and the tick at 25 s makes it 0 and reports it.
    mMacCountdown.put(realMac, (int)6);
    // The previous task is cancelled so that only one periodic task runs, while the Timer itself
    // is reused.
    if(mTimerTask != null) {
      mTimerTask.cancel();
    }
    // Start Discovery Thread.
    startCommThread();
    // Start a task to send discovery packet frequently.
    mTimerTask = new TimerTask() {

      @Override
      public void run() {
        sendUdpPacket();
        // Check whether the MAC is still online or not every 5 seconds.
        // If the MAC has not been found for 30 seconds, set its status to disconnected.
        Iterator<Map.Entry<String, Integer>> it = mMacCountdown.entrySet().iterator();
        while(it.hasNext()){
          Map.Entry<String, Integer> entry = it.next();
          int countDown = entry.getValue().intValue();
          countDown --;
          if(countDown > 0) {
            entry.setValue(Integer.valueOf(countDown));
          }else {
            if(mCommCallback != null) {
              mCommCallback.onConnectionStateChange(entry.getKey(), "HS5", 2, 0, null);
            }
            // The iterator removes the entry, and a later reply re-adds it with 6 ticks.
            it.remove();
          }
        }
      }
    };
    // Start TimerTask.
    mTimer.schedule(mTimerTask, 0, 5 * 1000);
  }

  public void stopByDisconnect() {
    Log.d("WifiUtil", "stopByDisconnect()");
    mSlowBroadcasting = false;
    // Clearing slow mode first lets discovery start and stop again. The Timer is not cancelled, so
    // either mode can be restarted later.
    stopCommThread();
    if(mTimerTask != null) {
      mTimerTask.cancel();
    }
    if(mSocket != null) {
      mSocket.close();
    }
  }

  // **********************
  // Data communication thread start/stop.
  // **********************
  public void startCommThread() {
    // The old thread is stopped before the socket it was given is closed and replaced.
    if(mCommThread != null) {
      mCommThread.stopThread();
    }

    try {
      if(mSocket != null) {
        mSocket.close();
      }
      mSocket = new DatagramSocket(8000);
    } catch (SocketException e1) {
      e1.printStackTrace();
    }

    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The new thread gets the reply callback and the freshly bound socket.
    mCommThread = new WifiCommThread(mUdpSearchCallback, mContext, mSocket, wifiManager);
    mCommThread.start();
  }

  public void stopCommThread() {
    if(mCommThread != null) {
      mCommThread.stopThread();
      mCommThread = null;
    }
  }

  public WifiCommThread getCommThread() {
    return mCommThread;
  }

  // **********************
  // Discovery start/stop.
  // **********************
  public void startDiscovery() {
    Log.d("WifiUtil", "startDiscovery()");
    // Refusing here keeps the 5-second task and its MAC countdown from being replaced by the
    // 1-second task.
    if(mSlowBroadcasting){
      Log.d("WifiUtil", "startDiscovery() is in slow broadcast, so not start discovery.");
      return;
    }
    if(mTimerTask != null) {
      mTimerTask.cancel();
    }
    startCommThread();

    mTimerTask = new TimerTask(){
      @Override
      public void run() {
        sendUdpPacket();
      }
    };
    // The first packet goes out at once, then one every second.
    mTimer.schedule(mTimerTask, 0, 1 * 1000);
  }

  public void stopDiscovery() {
    Log.d("WifiUtil", "stopDiscovery()");
    // This leaves a running slow broadcast untouched; only stopByDisconnect ends it.
    if(mSlowBroadcasting){
      Log.d("WifiUtil", "stopDiscovery() is in slow broadcast, so not stop thread.");
      return;
    }
    stopCommThread();
    if(mTimerTask != null) {
      mTimerTask.cancel();
    }
    if(mSocket != null) {
      mSocket.close();
    }
  }

}
