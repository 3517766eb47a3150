package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;

/**
 * Runs one discovery as a list of states, one after the other, on the looper of the thread that
 * calls enter (DiscoveryUtil's scan thread). WIFI_DISCOVERY starts the HS5 search, which runs
 * beside the following states until STOP. STOP ends the run and calls the stop listener once.
 */
class DiscoveryStateMachine {

    private static final String TAG = "DiscoveryStateMachine";

    /** One BLE scan between the classic rounds; two of them fill the long scan. */
    static final long BLE_DISCOVERY_TIME = 5000;
    /** The whole BLE scan of a discovery, as long as the sdk stack's scan (BleScanner.SCAN_PERIOD). */
    static final long BLE_DISCOVERY_LONG_TIME = 10000;
    /** One classic inquiry, which Android runs for about 12 s. */
    static final long BT_DISCOVERY_TIME = 12000;
    /** Pause between two scans. */
    static final long IDLE_TIME = 1000;
    /** Stands for the long BLE scan where Bluetooth is not used (HS5 search, USB), so the same length. */
    static final long IDLE_LONG_TIME = BLE_DISCOVERY_LONG_TIME;

    enum DiscoveryState {
        BLE_DISCOVERY,
        BLE_DISCOVERY_LONG,
        BT_DISCOVERY,
        IDLE,
        IDLE_LONG,
        WIFI_DISCOVERY,
        STOP
    }

    interface OnStopListener {
        void onStop();
    }

    private final OnStopListener mOnStopListener;
    /** The mask the discovery was started with (0 for a start by DiscoveryTypeEnum); the states decide what runs. */
    private final long mTypeMask;
    private Handler mHandler;
    private WifiUtil mWifiUtil;
    private BleComm mBleComm;
    private DiscoveryState[] mStates;
    /**
     * This is the index of the state to enter next. It is advanced before that state runs, so it
     * sits one past mCurrentState.
     */
    private int mIndex;
    private DiscoveryState mCurrentState;
    /**
     * It is read and written only under this object's lock, and only finish() clears it.
     */
    private boolean isRunning = false;
    /**
     * It is true from WIFI_DISCOVERY until finish(), which is the only place that stops the HS5
     * search.
     */
    private boolean isWifiDiscovering = false;

    DiscoveryStateMachine(OnStopListener listener, long typeMask) {
        this.mOnStopListener = listener;
        this.mTypeMask = typeMask;
    }

    /**
     * The isRunning check drops a pending run that reached the lock after stop() or STOP had
     * already ended the run.
     */
    private final Runnable mNextStateRunnable = new Runnable() {
        @Override
        public void run() {
            boolean stopped;
            synchronized (DiscoveryStateMachine.this) {
                if (!isRunning) {
                    return;
                }
                exitState(mCurrentState);
                stopped = nextState();
            }
            // The listener is called after the lock is released, so it never runs while this
            // object is locked.
            if (stopped) {
                notifyStop();
            }
        }
    };

    /**
     * A null or empty state list ends the run at once, and the stop listener is called before this
     * returns.
     */
    void enter(WifiUtil wifiUtil, BleComm bleComm, DiscoveryState[] states) {
        boolean stopped;
        synchronized (this) {
            Log.d(TAG, "enter() states = " + Arrays.toString(states) + ", typeMask = " + mTypeMask);
            Looper looper = Looper.myLooper();
            // Without a looper on the calling thread, the state timers run on the main looper.
            mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
            mWifiUtil = wifiUtil;
            mBleComm = bleComm;
            mStates = states;
            mIndex = 0;
            isRunning = true;
            stopped = nextState();
        }
        if (stopped) {
            notifyStop();
        }
    }

    synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Ends the run early: stops the scan that runs and the HS5 search, then calls the stop
     * listener, as STOP does.
     */
    void stop() {
        synchronized (this) {
            if (!isRunning) {
                return;
            }
            Log.d(TAG, "stop() in state " + mCurrentState);
            mHandler.removeCallbacks(mNextStateRunnable);
            exitState(mCurrentState);
            finish();
        }
        notifyStop();
    }

    /**
     * Enters the next state and schedules the one after it. Returns true when the run has ended
     * (STOP, or the end of the list), so the caller calls the stop listener outside the lock.
     */
    private boolean nextState() {
        // A list without STOP ends here after its last state, and this also stops the HS5 search.
        if (mStates == null || mIndex >= mStates.length) {
            finish();
            return true;
        }
        mCurrentState = mStates[mIndex++];
        Log.d(TAG, "state " + mCurrentState);
        // WIFI_DISCOVERY keeps time 0, so the next state is entered as soon as the looper reaches
        // it.
        long time = 0;
        switch (mCurrentState) {
            case BLE_DISCOVERY:
                time = BLE_DISCOVERY_TIME;
                if (mBleComm != null) {
                    mBleComm.scan(true, time);
                }
                break;
            case BLE_DISCOVERY_LONG:
                time = BLE_DISCOVERY_LONG_TIME;
                if (mBleComm != null) {
                    mBleComm.scan(true, time);
                }
                break;
            case BT_DISCOVERY:
                time = BT_DISCOVERY_TIME;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    try {
                        adapter.startDiscovery();
                    } catch (SecurityException e) {
                        Log.e(TAG, "startDiscovery() not permitted: " + e.getMessage());
                    }
                }
                break;
            case IDLE:
                time = IDLE_TIME;
                break;
            case IDLE_LONG:
                time = IDLE_LONG_TIME;
                break;
            case WIFI_DISCOVERY:
                // The search goes on beside the next states, until STOP.
                if (mWifiUtil != null) {
                    mWifiUtil.startDiscovery();
                    isWifiDiscovering = true;
                }
                break;
            case STOP:
                finish();
                return true;
        }
        // Every state but STOP posts this same Runnable object, so removeCallbacks in stop()
        // cancels whichever one is pending.
        mHandler.postDelayed(mNextStateRunnable, time);
        return false;
    }

    /**
     * Stops what the state started, when it ends.
     */
    private void exitState(DiscoveryState state) {
        // mCurrentState is null until the first state of the first run has been entered.
        if (state == null) {
            return;
        }
        switch (state) {
            case BLE_DISCOVERY:
            case BLE_DISCOVERY_LONG:
                if (mBleComm != null) {
                    mBleComm.scan(false);
                }
                break;
            case BT_DISCOVERY:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    try {
                        adapter.cancelDiscovery();
                    } catch (SecurityException e) {
                        Log.e(TAG, "cancelDiscovery() not permitted: " + e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void finish() {
        // mWifiUtil cannot be null here, because the flag is set only after mWifiUtil was checked.
        if (isWifiDiscovering) {
            isWifiDiscovering = false;
            mWifiUtil.stopDiscovery();
        }
        // With STOP as the current state, a later exitState does nothing.
        mCurrentState = DiscoveryState.STOP;
        isRunning = false;
    }

    private void notifyStop() {
        Log.d(TAG, "onStop()");
        if (mOnStopListener != null) {
            mOnStopListener.onStop();
        }
    }
}
