/*
 * Drives the ABI pairing in AbiControlSubManager. handOver builds a played BLE unit, creates its
 * arm, leg or unknown control, and checks that identification gives the host one connected state.
 * The main test steps an arm and a leg through zeroing, pressure and result. It checks that
 * neither unit is sent its next command until both have reported, and that an arm that disconnects
 * is no longer waited for. The other test leaves a battery request unanswered and polls for the
 * timeout the host hears.
 */
package com.ellelor.communication.privatecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.manager.PlayedDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ABI: an arm and a leg unit, each handed over to its AbiControlSub (AbiInsSet, IdentifyIns) on
 * the link its IDPS came over, measure together.
 */
@RunWith(RobolectricTestRunner.class)
public class AbiControlSubTest {

    /**
     * The BLE service each unit is played over; it is only passed to PlayedDevice.overBle.
     */
    private static final String SERVICE = "636f6d2e-6a69-7561-6e2e-425056323400";
    /**
     * Reply data for the pressure reports; its eight bytes 1 to 8 come back as the pulse_wave
     * array checked below.
     */
    private static final byte[] WAVE_AT_PRESSURE = {0x08, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 1};

    private PlayedDevice handOver(String mac, String abiType) {
        PlayedDevice device = PlayedDevice.overBle(mac, SERVICE);
        // The protocol is given 0xA1, the same value passed to identify below.
        BleCommProtocol2 protocol = new BleCommProtocol2(device.context, device.ble, mac, (byte) 0xA1, null);
        AbiControlSubManager manager = AbiControlSubManager.getInstance();
        // The abi type picks the factory: arm goes to createControlUp, leg to createControlDown,
        // anything else to createControlUnkonwn.
        if (abiType.equals("abi_arm")) {
            manager.createControlUp(device.context, device.ble, protocol, "user", mac, "BP3M", abiType,
                    device.insCallback, device.connectionCallback);
        } else if (abiType.equals("abi_leg")) {
            manager.createControlDown(device.context, device.ble, protocol, "user", mac, "BP3M", abiType,
                    device.insCallback, device.connectionCallback);
        } else {
            manager.createControlUnkonwn(device.context, device.ble, protocol, "user", mac, "BP3M", abiType,
                    device.insCallback, device.connectionCallback);
        }
        assertTrue(device.identify(0xA1, false, true));
        // Exactly one state, 1, reached the host for this mac after the hand-over.
        assertEquals(Collections.singletonList(1), device.states());
        return device;
    }

    @Test
    public void armAndLegGoOnOnlyWhenBothAreReady() throws Exception {
        PlayedDevice arm = handOver("A4C1380000A1", "abi_arm");
        PlayedDevice leg = handOver("A4C1380000A2", "abi_leg");
        AbiControlSubManager.getInstance().getAbiControlSub(arm.mac).startMeasure();
        AbiControlSubManager.getInstance().getAbiControlSub(leg.mac).startMeasure();
        // Each startMeasure first writes a 0x31 command.
        arm.take(0x31);
        leg.take(0x31);

        // zeroing done: the arm waits for the leg, then each is told on its next report
        arm.reply(0x30, (byte) 1);
        // The leg hasn't reported zeroing yet, so the arm gets no answer.
        assertFalse(arm.hasCommand());
        leg.reply(0x30, (byte) 1);
        // Both have now reported, so the leg gets 0x50 at once, while the arm only gets it on its
        // next report.
        leg.take(0x50);
        arm.reply(0x30, (byte) 1);
        arm.take(0x50);
        // pressure reached, the same way
        leg.reply(0x3C, WAVE_AT_PRESSURE);
        assertFalse(leg.hasCommand());
        // The arm reports pressure with 0x3D where the leg uses 0x3C; both then get 0x3F in the
        // same wait-for-both way as zeroing.
        arm.reply(0x3D, WAVE_AT_PRESSURE);
        arm.take(0x3F);
        leg.reply(0x3C, WAVE_AT_PRESSURE);
        leg.take(0x3F);
        arm.reply(0x36, (byte) 40, (byte) 80, (byte) 70, (byte) 0, (byte) 0);
        leg.reply(0x36, (byte) 50, (byte) 90, (byte) 72, (byte) 0, (byte) 0);

        assertEquals(120, arm.last("online_result_bp").getInt("high_pressure"));
        assertEquals(140, leg.last("online_result_bp").getInt("high_pressure"));
        assertEquals("[1,2,3,4,5,6,7,8]", arm.last("online_pulse_wave_bp").getString("pulse_wave"));
        assertEquals("BP3M", leg.last("zero_over_bp").getString("type"));

        // the arm disconnects and another arm pairs with the leg: the gone arm is not waited for
        arm.connectionCallback.onConnectionStateChange(arm.mac, "BP3M", 2, 0, null);
        PlayedDevice arm2 = handOver("A4C1380000A4", "abi_arm");
        AbiControlSubManager.getInstance().getAbiControlSub(arm2.mac).startMeasure();
        AbiControlSubManager.getInstance().getAbiControlSub(leg.mac).startMeasure();
        arm2.take(0x31);
        leg.take(0x31);
        arm2.reply(0x30, (byte) 1);
        leg.reply(0x30, (byte) 1);
        // The leg gets 0x50 as soon as it and the new arm have zeroed, so the disconnected arm no
        // longer counts.
        leg.take(0x50);
        // Closes the three played units, then reports the leg and the second arm disconnected as
        // was done for the first arm.
        arm.close();
        arm2.close();
        leg.close();
        leg.connectionCallback.onConnectionStateChange(leg.mac, "BP3M", 2, 0, null);
        arm2.connectionCallback.onConnectionStateChange(arm2.mac, "BP3M", 2, 0, null);
    }

    @Test
    public void anUnansweredBatteryRequestTimesOutToTheHost() throws Exception {
        PlayedDevice unit = handOver("A4C1380000A3", "abi_unknown");
        AbiControlSubManager.getInstance().getAbiControlSub(unit.mac).getBattery();
        unit.take(0x20);

        // Polls up to 60 times, about 6 seconds, for the first action the host hears.
        for (int i = 0; i < 60 && unit.actions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The timeout description names the type and the method that went unanswered.
        assertEquals("BP3M getBatteryLevel() method is timeout.",
                unit.last("action_communication_timeout").getString("communication_timeout_description"));
        unit.close();
    }
}
