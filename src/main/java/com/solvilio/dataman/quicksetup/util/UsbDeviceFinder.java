/*
 * Decides whether a USB device or accessory is one this app supports. Devices need a fixed vendor
 * id plus a listed product id, and accessories need a fixed manufacturer string plus a listed
 * model. isConnected asks the system UsbManager for attached devices and accessories and returns
 * true if either search finds a match. The vendor value is written out in both isSupportedDevice
 * and findDevice, so a change has to touch both.
 */
package com.solvilio.dataman.quicksetup.util;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class UsbDeviceFinder {

    /**
     * Product ids accepted under the fixed vendor id; both isSupportedDevice and isConnected read
     * this list.
     */
    private static final int[] productIds = {
            0x80A1,
    };

    private static final String[] accessoryModels = {
            "MX-1000 Emulated Keyboard"
    };

    public static boolean isSupportedDevice(UsbDevice device) {
        // Both the vendor id and one listed product id must match; a matching product id alone is
        // not enough.
        if (device.getVendorId() == 0x1447) {
            for (int pid : productIds) {
                if (pid == device.getProductId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupportedAccessory(UsbAccessory accessory) {
        // The manufacturer must match exactly, case included, before any model is compared.
        // Calling equals on the constant means a null manufacturer simply fails the test.
        if ("Solvilio".equals(accessory.getManufacturer())) {
            for (String model : accessoryModels) {
                if (model.equals(accessory.getModel())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isConnected(Context context) {
        UsbDevice dev = findDevice(context, productIds);
        UsbAccessory acc = findAccessory(context, accessoryModels);

        return dev != null || acc != null;
    }

    /**
     * Helper method to find a UsbDevice for any of the given product IDs
     */
    private static UsbDevice findDevice(Context context, int[] pids) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Returns the first matching device; isConnected only checks whether the result is null.
        for (UsbDevice device : deviceList.values()) {
            if (0x1447 == device.getVendorId()) {
                for (int pid : pids) {
                    if (pid == device.getProductId()) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Helper method to find a UsbAccessory for any of the given models.
     */
    private static UsbAccessory findAccessory(Context context, String[] models) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accs = usbManager.getAccessoryList();
        // getAccessoryList returns null when no accessory is attached, so the loop must not run in
        // that case.
        if (accs == null) return null;

        for (UsbAccessory acc : accs) {
            if ("Solvilio".equals(acc.getManufacturer())) {
                for (String model : models) {
                    if (model.equals(acc.getModel())) {
                        return acc;
                    }
                }
            }
        }
        return null;
    }
}
