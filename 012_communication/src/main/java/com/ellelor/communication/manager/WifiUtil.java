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

class WifiUtil {

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final WifiUtil instance = new WifiUtil();
    }

    public static WifiUtil getInstance() {
        return InstanceHolder.instance;
    }

    private WifiUtil() {
    }

    public void init2(Context context, BaseCommCallback callback) {
        if (context == null) {
            throw new NullPointerException("WifiUtil init(), context is null.");
        }

        appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        commCallback = callback;
    }

    /**
     * UDP 返回数据回调接口
     */
    public interface UdpDataListener {
        void onUdpData(String mac, byte[] datas);
    }

    /**
     * 添加数据回调监听.
     */
    public void addListener(UdpDataListener listener) {
        listeners.add(listener);
    }

    /**
     * 开始慢速广播，超时未响应的设备报告为断开
     */
    public void startSlowBroadcast2(String mac) {
        Log.d(TAG, "startSlowBroadcast()");
        slowBroadcasting = true;

        // With a five-second period, a MAC that gets no reply goes 6→5 at t=0, then 4, 3, 2, 1,
        // and hits 0 at t=25s, when it is reported and removed; any reply resets it to 6.
        macTtl.put(mac, 6);

        // Only one broadcast task may run on the shared timer, so the previous one, from either
        // mode, is cancelled first; cancelling a task leaves the Timer usable.
        if (broadcastTask != null) {
            broadcastTask.cancel();
        }

        startCommThread();

        broadcastTask = new TimerTask() {
            @Override
            public void run() {
                sendUdpPackage();

                // macTtl is a ConcurrentHashMap, so this timer-thread loop can update and remove
                // entries while the comm thread's callback puts new ones.
                Iterator<Map.Entry<String, Integer>> iterator = macTtl.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> pair = iterator.next();
                    int ttl = pair.getValue() - 1;
                    if (ttl > 0) {
                        pair.setValue(ttl);
                    } else {
                        if (commCallback != null) {
                            commCallback.onConnectionStateChange(pair.getKey(),
                                    "HS5",
                                    2,
                                    0,
                                    null);
                        }
                        iterator.remove();
                    }
                }
            }
        };
        // The first send happens at once, with no delay.
        timer.schedule(broadcastTask, 0, 5 * 1000);

    }

    /**
     * 停止慢速广播
     */
    public void stopByDisconnect2() {
        Log.d(TAG, "stopByDisconnect()");
        // Clearing the flag first means later startDiscovery2 and stopDiscovery2 calls are no
        // longer ignored; macTtl entries are kept and resume counting on the next slow broadcast.
        slowBroadcasting = false;

        stopCommThread();

        if (broadcastTask != null) {
            broadcastTask.cancel();
        }

        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Create one udp socket and one udp recieve and send thread.
     */
    public void startCommThread() {
        // The old thread is stopped and its socket closed before port 8000 is bound again, because
        // a second bind on that port would fail while the old socket is open.
        if (commThread != null) {
            commThread.stopThread();
        }

        try {
            if (socket != null) {
                socket.close();
            }
            socket = new DatagramSocket(8000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        WifiManager wifi = (WifiManager) appContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        commThread = new WifiCommThread(searchCallback, appContext, socket, wifi);
        commThread.start();
    }

    /**
     * Stop comm thread.
     */
    public void stopCommThread() {
        if (commThread != null) {
            commThread.stopThread();
            commThread = null;
        }
    }

    /**
     * Returns the wifi comm thread.
     */
    public WifiCommThread getCommThread() {
        return commThread;
    }

    public void startDiscovery2() {
        Log.d(TAG, "startDiscovery()");
        // While slow broadcast is active, it owns the task, socket and thread, so discovery must
        // not replace them.
        if (slowBroadcasting) {
            Log.d(TAG, "startDiscovery() is in slow broadcast, so not start discovery.");
            return;
        }
        if (broadcastTask != null) {
            broadcastTask.cancel();
        }

        startCommThread();

        broadcastTask = new TimerTask() {
            @Override
            public void run() {
                sendUdpPackage();
            }
        };
        timer.schedule(broadcastTask, 0, 1000);
    }

    public void stopDiscovery2() {
        Log.d(TAG, "stopDiscovery()");
        if (slowBroadcasting) {
            Log.d(TAG, "stopDiscovery() is in slow broadcast, so not stop thread.");
            return;
        }

        stopCommThread();

        if (broadcastTask != null) {
            broadcastTask.cancel();
        }

        if (socket != null) {
            socket.close();
        }
    }

    private void sendUdpPackage() {
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // When Wi-Fi is not connected, the tick does nothing, but the timer keeps firing and tries
        // again on the next period.
        if (wifiNetwork.getState() != NetworkInfo.State.CONNECTED) {
            Log.d(TAG, "Wifi is disabled, so not send UDP package.");
            return;
        }

        if (socket == null) {
            Log.e(TAG, "sendUDPPackage() udp package is null.");
            return;
        }

        // Send errors are swallowed, because an exception escaping a TimerTask would cancel the
        // shared java.util.Timer and end both broadcast modes.
        try {
            InetAddress serverAddress;
            DatagramPacket packet;

            serverAddress = InetAddress.getByName("255.255.255.255");
            packet = new DatagramPacket(discoveryPacket, discoveryPacket.length, serverAddress, 10000);
            socket.send(packet);

        } catch (UnknownHostException e) {
        } catch (IOException e) {
        }
    }


    private boolean slowBroadcasting;
    private ConnectivityManager connectivityManager;
    private Context appContext;
    private BaseCommCallback commCallback;
    private DatagramSocket socket;
    private Set<UdpDataListener> listeners = new HashSet<UdpDataListener>();
    private WifiCommThread commThread;
    private static final String TAG = "WifiUtil";
    /**
     * Fixed 7-byte request sent unchanged on every broadcast tick.
     */
    private final static byte[] discoveryPacket = {(byte) 0xB0, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xD0, (byte) 0xCF};
    private UdpSearchCallback searchCallback = new UdpSearchCallback() {
        @Override
        public void searchUdpNotify(byte[] datas) {
            // The MAC is cut from the tail of the reply, starting seven bytes before the end, and
            // hex-encoded to serve as the key in macTtl and for the listeners.
            String mac = ByteBufferUtil.Bytes2HexString(ByteBufferUtil.bytesCutt(datas.length - 7, datas.length - 2, datas));


            Log.d(TAG, "searchUdpNotify() mac = " + mac);

            // Every reply refreshes the TTL in both modes, so devices found during discovery are
            // also counted down once slow broadcast starts.
            macTtl.put(mac, 6);

            // 慢速广播期间不向监听者报告 UDP 数据
            if (!slowBroadcasting) {
                for (UdpDataListener listener : listeners) {
                    // Listeners get the reply body from offset 6 up to length-8, without the
                    // framing at both ends.
                    listener.onUdpData(mac, ByteBufferUtil.bytesCutt(0x06, datas.length - 8, datas));
                }
            }
        }
    };

    private Timer timer = new Timer();
    private TimerTask broadcastTask = null;
    /**
     * Maps a hex MAC string to the number of slow-broadcast ticks left before that device is
     * reported as disconnected.
     */
    private Map<String, Integer> macTtl = new ConcurrentHashMap<String, Integer>();
}
