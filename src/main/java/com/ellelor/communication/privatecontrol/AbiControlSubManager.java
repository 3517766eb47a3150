package com.ellelor.communication.privatecontrol;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.ins.InsCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ABI units of a connection: an arm (upper) unit and a leg (lower) unit measure together.
 * Each unit gets its AbiControlSub when its IDPS names it; the units that identified are paired,
 * and each is told that zeroing (0x50) or pressurising (0x3F) is done only when every paired unit
 * is done.
 */
public class AbiControlSubManager {

    /**
     * One instance for the whole process, so the pairing state covers every ABI unit of every
     * connection.
     */
    private static final AbiControlSubManager INSTANCE = new AbiControlSubManager();

    public static AbiControlSubManager getInstance() {
        return INSTANCE;
    }

    private final Map<String, AbiControlSub> controls = new ConcurrentHashMap<>();
    private final Set<String> upUnits = ConcurrentHashMap.newKeySet();
    private final Set<String> downUnits = ConcurrentHashMap.newKeySet();
    private final Set<String> zeroed = ConcurrentHashMap.newKeySet();
    private final Set<String> zeroReleased = ConcurrentHashMap.newKeySet();
    private final Set<String> pressed = ConcurrentHashMap.newKeySet();
    private final Set<String> pressureReleased = ConcurrentHashMap.newKeySet();

    private AbiControlSubManager() {
    }

    /**
     * All three entry points build the same control. A unit's side is recorded only by
     * addAbiControlSubUp or addAbiControlSubDown, not here.
     */
    public void createControlUp(Context context, BaseComm baseComm, BaseCommProtocol protocol, String userName,
                                String mac, String type, String abiType, InsCallback insCallback,
                                BaseCommCallback commCallback) {
        createControl(context, baseComm, protocol, userName, mac, type, abiType, insCallback, commCallback);
    }

    public void createControlDown(Context context, BaseComm baseComm, BaseCommProtocol protocol, String userName,
                                  String mac, String type, String abiType, InsCallback insCallback,
                                  BaseCommCallback commCallback) {
        createControl(context, baseComm, protocol, userName, mac, type, abiType, insCallback, commCallback);
    }

    public void createControlUnkonwn(Context context, BaseComm baseComm, BaseCommProtocol protocol, String userName,
                                     String mac, String type, String abiType, InsCallback insCallback,
                                     BaseCommCallback commCallback) {
        createControl(context, baseComm, protocol, userName, mac, type, abiType, insCallback, commCallback);
    }

    /** Builds the unit's control on the link's protocol and starts its identification. */
    private void createControl(Context context, BaseComm baseComm, BaseCommProtocol protocol, String userName,
                               String mac, String type, String abiType, InsCallback insCallback,
                               BaseCommCallback commCallback) {
        AbiControlSub control = new AbiControlSub(context, baseComm, protocol, userName, mac, type, abiType,
                insCallback, commCallback);
        // Registered before init, so getAbiControlSub(mac) already returns it while init runs. A
        // second control for the same mac replaces the first.
        controls.put(mac, control);
        control.init();
    }

    /** The control of the ABI unit with this mac, or null. */
    public AbiControlSub getAbiControlSub(String mac) {
        return controls.get(mac);
    }

    public void addAbiControlSubUp(String mac) {
        upUnits.add(mac);
    }

    public void addAbiControlSubDown(String mac) {
        downUnits.add(mac);
    }

    /** The unit has disconnected: it no longer pairs with the others. */
    public void removeAbiControlSub(String mac) {
        // Every set is cleared so that a leftover done or released mark cannot count toward the
        // next pairing.
        controls.remove(mac);
        upUnits.remove(mac);
        downUnits.remove(mac);
        zeroed.remove(mac);
        zeroReleased.remove(mac);
        pressed.remove(mac);
        pressureReleased.remove(mac);
    }

    public void setZore(String mac) {
        zeroed.add(mac);
    }

    public boolean notNeedWaitZore(String mac) {
        return release(mac, zeroed, zeroReleased);
    }

    public void setPressure(String mac) {
        pressed.add(mac);
    }

    public boolean notNneedWaitPressure(String mac) {
        return release(mac, pressed, pressureReleased);
    }

    /**
     * True when every paired unit is done; once each of them has been let go the step starts
     * afresh for the next measurement.
     */
    private synchronized boolean release(String mac, Set<String> done, Set<String> released) {
        // The asking unit is always included, so a unit that has not yet been recorded as up or
        // down still waits for its own step.
        Set<String> units = ConcurrentHashMap.newKeySet();
        units.addAll(upUnits);
        units.addAll(downUnits);
        units.add(mac);
        // E.g. up {A}, down {B}: with only A done, A gets false. Once both are done, A gets true
        // and is released. B then gets true, everyone is released, and both sets are emptied.
        if (!done.containsAll(units)) {
            return false;
        }
        released.add(mac);
        // Until the last paired unit is let go, a unit that asks again still gets true.
        if (released.containsAll(units)) {
            done.removeAll(units);
            released.removeAll(units);
        }
        return true;
    }
}
