/*
 * Searches the USB devices the system currently lists and returns the first one whose vendor and
 * product ids match a fixed set, or null. findKnownUsbDevice checks nine vendor/product pairs and
 * findSpecialUsbDevice checks one. DiscoveryManager reports a hit from the first as DBP3M and a
 * hit from the second as DECG3_USB.
 */
package com.ellelor.communication.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class UsbDeviceFinder {
    static UsbDevice findKnownUsbDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // When several matching devices are attached, the one met first in the map's iteration
        // order is returned.
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            int vid = entry.getValue().getVendorId();
            int pid = entry.getValue().getProductId();

            // Each pair needs both vendor and product id to match on the same device before the
            // loop moves to the next entry.
            if (vid == 0x045e && pid == 0x02b0) {
                return entry.getValue();
            }

            if (vid == 0x0403 && pid == 0x6001) {
                return entry.getValue();
            }

            if (vid == 0x0403 && pid == 0x6014) {
                return entry.getValue();
            }

            if (vid == 0x0403 && pid == 0x6010) {
                return entry.getValue();
            }

            if (vid == 0x0403 && pid == 0x6011) {
                return entry.getValue();
            }

            if (vid == 0x0403 && pid == 0x6015) {
                return entry.getValue();
            }

            if (vid == 0x0584 && pid == 0xb020) {
                return entry.getValue();
            }

            if (vid == 0x067b && pid == 0x2303) {
                return entry.getValue();
            }

            if (vid == 0x067b && pid == 0xb020) {
                return entry.getValue();
            }
        }

        return null;
    }

    public static UsbDevice findSpecialUsbDevice(Context context) {
        UsbDevice usbDevice = null;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A missing USB service yields null here instead of a search.
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            if (!deviceList.isEmpty()) {
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext()) {
                    usbDevice = deviceIterator.next();

                    // Both conditions must hold: product id 4 together with vendor id 0x2e30.
                    if (usbDevice.getProductId() == 4) {
                        if (usbDevice.getVendorId() == 0x2e30) {
                            return usbDevice;
                        }
                    }
                }
            }
        }
        return null;
    }
}
