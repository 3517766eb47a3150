package com.ellelor.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedDevice;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BP3M over classic Bluetooth: Bp3mControl, A1InsSet_Bp3m, IdentifyIns and BtCommProtocol over
 * BtCommThread.
 */
@RunWith(RobolectricTestRunner.class)
public class Bp3mControlTest {

    @Test
    public void idpsThenIdentifyThenBattery() throws Exception {
        PlayedDevice device = PlayedDevice.overClassic("8CDE521100B1", "BP3M");
        device.connect("BP3M");
        Bp3mControl control = device.manager.getBp3mControl(device.mac);

        // IDPS: protocol string, accessory name, firmware, hardware, manufacturer, model
        device.take(0xF1);
        byte[] idps = new byte[70];
        put(idps, 0, "com.jiuan.BPV20");
        put(idps, 16, "BP3M");
        put(idps, 32, "\u0001\u0000\u0002\u0001\u0000\u0000");
        put(idps, 38, "iHealth");
        put(idps, 54, "BP3M 11070");
        device.reply(0xF0, idps);
        assertTrue(device.identify(0xA1, false, true));
        assertTrue(device.reached(1));

        control.getBattery();
        device.take(0x20);
        device.reply(0x20, (byte) 80);

        assertEquals(80, device.last("battery_bp").getInt("battery"));
        device.close();
    }

    private static void put(byte[] bytes, int at, String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(value, 0, bytes, at, value.length);
    }
}
