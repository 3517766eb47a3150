/*
 * Finds HS5 scales on the local Wi-Fi network by UDP and later watches them for loss. init must
 * run first, because startCommThread reads the stored context and sendUDPPackage the connectivity
 * manager. Discovery binds a socket to local port 8000, hands it to a WifiCommThread that delivers
 * replies to mCallback, and uses one Timer to send the search command every second; replies are
 * cut into a MAC and a payload for the listeners. Slow broadcast repeats the command every five
 * seconds and counts down a per-MAC counter in mHS5CountMap, shared by the timer and receive
 * threads, reporting a disconnect when it runs out.
 */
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

/**
 * HS5 Wifi设备的UDP发现与断开通知
 * 
 */
class WifiUtil {

	private static final String TAG = "WifiUtil";

	private WifiUtil() {
	}

	public static WifiUtil getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The holder class is initialized on the first getInstance call, and class initialization
	 * makes creating the single instance thread-safe.
	 */
	private static class SingletonHolder {
		static final WifiUtil INSTANCE = new WifiUtil();
	}

	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private BaseCommCallback mBaseCommCallback;

	// 初始化
	public void init(Context context, BaseCommCallback baseCommCallback) {
		if (context == null) {
			throw new NullPointerException("WifiUtil init(), context is null.");
		}
		// Keeps the application context, so the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();

		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mBaseCommCallback = baseCommCallback;
	}

	// UDP通知的监听者
	private Set<OnUDPNotifyListener> mListenerSet = new HashSet<OnUDPNotifyListener>();

	/**
	 * UDP通知Listener
	 * 
	 */
	public interface OnUDPNotifyListener {
		void onNotify(String mac, byte[] datas);
	}

	/**
	 * 添加用户监听
	 */
	public void addOnUDPNotifyListener(OnUDPNotifyListener l) {
		// Being a set, adding the same listener twice registers it once.
		mListenerSet.add(l);
	}

	/**
	 * 移除用户监听
	 */
	public void removeOnUDPNotifyListener(OnUDPNotifyListener l) {
		if (l != null) {
			mListenerSet.remove(l);
		}
	}

	// UDP发送包
	private static final byte[] UDP_SEARCH_COMMAND = new byte[] { (byte) 0xb0, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0xff,
			(byte) 0xd0, (byte) 0xcf };
	// System property naming the host the search command goes to (tests use 127.0.0.1); unset, it is broadcast
	static final String SEARCH_HOST_PROPERTY = "com.ellelor.hs5.searchHost";

	// UDP请求回调
	private UdpSearchCallback mCallback = new UdpSearchCallback() {

		@Override
		public void searchUdpNotify(byte[] datas) {
			// The MAC comes from a fixed window at the end of the reply, indices datas.length - 7
			// to datas.length - 2, so it depends on the reply length, not on its start.
			byte[] tmpData = ByteBufferUtil.bytesCutt(datas.length - 7, datas.length - 2, datas);
			String mac = ByteBufferUtil.Bytes2HexString(tmpData);
			Log.d(TAG, "searchUdpNotify() mac = " + mac);
			
			//has broadcast UDP, so reset the count
			mHS5CountMap.put(mac, 6);
			// In slow broadcast a reply only refreshes the counter and no listener is notified.
			if (isInSlowBroadcast) {
			} else {
				for (OnUDPNotifyListener listener : mListenerSet) {
					// The payload is cut between indices 6 and datas.length - 8, apart from the
					// MAC window.
					tmpData = ByteBufferUtil.bytesCutt(6, datas.length - 8, datas);
					listener.onNotify(mac, tmpData);
				}
			}
		}
	};

	// UDP 接收线程
	private WifiCommThread mWifiCommThread;
	private static final long DISCOVERY_INTERVAL = 1000;
	private static final long BROADCAST_INTERVAL = 5000;
	private Timer mScanTimer = new Timer();
	private TimerTask mScanTask = null;
	private Map<String, Integer> mHS5CountMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Set by startSlowBroadcast and cleared only by stopByDisconnect; while it is set,
	 * startDiscovery and stopDiscovery return at once.
	 */
	private boolean isInSlowBroadcast = false;

	public void startSlowBroadcast(String mac) {
		if (true) {
			Log.d(TAG, "startSlowBroadcast()");
		}
		isInSlowBroadcast = true;
		// Seeds the given MAC at 6, so it is watched even before its first reply.
		mHS5CountMap.put(mac, 6);

		// A TimerTask can be scheduled only once, so the old task is cancelled and a new one
		// built; otherwise both would keep sending on the shared Timer.
		if (mScanTask != null) {
			mScanTask.cancel();
		}

		startCommThread();

		mScanTask = new TimerTask() {
			@Override
			public void run() {
				sendUDPPackage();
				
				// a device that stops answering loses one count per round and is reported disconnected at zero
				Iterator<Map.Entry<String, Integer>> iterator = mHS5CountMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Integer> entry = iterator.next();
					// Starting from 6 with no reply, rounds at 0, 5, 10, 15, 20 and 25 s bring it
					// to 5, 4, 3, 2, 1 and then 0, so the device is reported at about 25 s; any
					// reply resets it to 6.
					int rest = entry.getValue() - 1;
					if (rest > 0) {
						entry.setValue(rest);
					} else {
						if (mBaseCommCallback != null) {
							mBaseCommCallback.onConnectionStateChange(entry.getKey(), "HS5", 2, 0, null);
						}
						// ConcurrentHashMap allows removal through its iterator, and removing the
						// entry means each device is reported once.
						iterator.remove();
					}
				}
			}
		};
		// The first round runs at once, then one every 5000 ms.
		mScanTimer.schedule(mScanTask, 0, BROADCAST_INTERVAL);
	}

	public void stopByDisconnect() {
		if (true) {
			Log.d(TAG, "stopByDisconnect()");
		}
		// Clearing the flag first lets later startDiscovery and stopDiscovery calls take effect
		// again.
		isInSlowBroadcast = false;
		
		stopCommThread();
		if (mScanTask != null) {
			mScanTask.cancel();
		}
		if (mUDPSocket != null) {
			mUDPSocket.close();
		}
	}
	
	public void startCommThread() {
		if (mWifiCommThread != null) {
			mWifiCommThread.stopThread();
		}
		// The old socket is closed before port 8000 is bound again, since a second bind to a port
		// still open fails; a bind failure is only printed.
		try {
			if (mUDPSocket != null) {
				mUDPSocket.close();
			}
			mUDPSocket = new DatagramSocket(8000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		mWifiCommThread = new WifiCommThread(mCallback, mContext, mUDPSocket, wifi);
		mWifiCommThread.start();
	}
	
	public void stopCommThread() {
		if (mWifiCommThread != null) {
			mWifiCommThread.stopThread();
			mWifiCommThread = null;
		}
	}
	
	public WifiCommThread getWifiCommThread() {
		return mWifiCommThread;
	}

	public void startDiscovery() {
		if (true) {
			Log.d(TAG, "startDiscovery()");
		}
		
		// During slow broadcast the socket and timer serve the countdown, so fast discovery is
		// refused rather than replacing it.
		if (isInSlowBroadcast) {
			if (true) {
				Log.d(TAG, "startDiscovery() is in slow broadcast, so not start discovery.");
			}
			return;
		}

		if (mScanTask != null) {
			mScanTask.cancel();
		}

		startCommThread();

		mScanTask = new TimerTask() {
			@Override
			public void run() {
				sendUDPPackage();
			}
		};
		mScanTimer.schedule(mScanTask, 0, DISCOVERY_INTERVAL);
	}

	public void stopDiscovery() {
		if (true) {
			Log.d(TAG, "stopDiscovery()");
		}
		// Leaves slow broadcast running; only stopByDisconnect ends it.
		if (isInSlowBroadcast) {
			if (true) {
				Log.d(TAG, "stopDiscovery() is in slow broadcast, so not stop thread.");
			}
			return;
		}

		stopCommThread();
		if (mScanTask != null) {
			mScanTask.cancel();
		}
		if (mUDPSocket != null) {
			mUDPSocket.close();
		}
	}

	private DatagramSocket mUDPSocket;

	private void sendUDPPackage() {
		// if wifi isn't connect, discovery will return.
		NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Nothing is sent unless Wi-Fi is connected; the timer keeps firing and tries again next
		// round.
		if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
			if (true) {
				Log.d(TAG, "Wifi is disabled, so not send UDP package.");
			}
			return;
		}

		// send udp pack
		if (mUDPSocket == null) {
			Log.e(TAG, "sendUDPPackage() udp package is null.");
			return;
		}

		try {
			InetAddress serverAddress = null;
			serverAddress = InetAddress.getByName(System.getProperty(SEARCH_HOST_PROPERTY, "255.255.255.255"));
			DatagramPacket dp = new DatagramPacket(UDP_SEARCH_COMMAND, UDP_SEARCH_COMMAND.length, serverAddress, 10000);
			mUDPSocket.send(dp);
		} catch (UnknownHostException e) {
		} catch (IOException e2) {
		}
	}
}
