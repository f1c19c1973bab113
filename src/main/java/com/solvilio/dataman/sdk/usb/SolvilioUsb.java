package com.solvilio.dataman.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that filter the Android USB lists down to supported hardware.
 */
public class SolvilioUsb {

	private static final EnumSet<UsbProductType> supportedProducts = EnumSet
			.allOf(UsbProductType.class);

	private static String manufacturer = "Solvilio";

	/**
	 * Lists all USB accessories of the supported manufacturer attached to the Android device.
	 * 
	 * @param context
	 *            The current context
	 * @return The list of USB accessories attached to the Android device.
	 */
	public static UsbAccessory[] listAccessories(Context context) {

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();

		List<UsbAccessory> retList = new ArrayList<UsbAccessory>();

		if (accessories != null) {
			for (UsbAccessory accessory : accessories) {
				// The manufacturer must match exactly, case included.
				if (manufacturer.equals(accessory.getManufacturer())) {
					retList.add(accessory);
				}
			}
		}

		return retList.toArray(new UsbAccessory[retList.size()]);
	}

	/**
	 * Lists all supported USB devices attached to the Android device.
	 * 
	 * @param context
	 *            The current context
	 * @return The list of USB devices attached to the Android device.
	 */
	public static HashMap<String, UsbDevice> listDevices(Context context) {

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

		HashMap<String, UsbDevice> retList = new HashMap<String, UsbDevice>();

		for (Map.Entry<String, UsbDevice> device : devices.entrySet()) {
			// fromProductId gives null for an unknown ID, and EnumSet.contains(null) is false, so
			// such devices are skipped.
			if (device.getValue().getVendorId() == 5191
					&& supportedProducts
							.contains(UsbProductType.fromProductId(device.getValue().getProductId()))) {
				retList.put(device.getKey(), device.getValue());
			}
		}

		return retList;
	}
}
