/*
 * Maps USB product IDs of supported devices to constants; SolvilioUsb.listDevices resolves each
 * attached device's ID through fromProductId and keeps only devices that resolve to a constant.
 */
package com.solvilio.dataman.sdk.usb;

/** USB product IDs of the supported devices. */
enum UsbProductType {
	DM7500_COM(0x00008000), DM7500_HID(0x00008001), DM7500_COM_ESD(0x00008002),

	DM7x0_COM(0x00008010), DM7x0_HID(0x00008011), DM7x0_COM_ESD(0x00008012),

	DM100_COM(0x00008020), DM100_HID(0x00008021), DM100_COM_ESD(0x00008022),

	DM60_COM(0x00008030), DM60_HID(0x00008031), DM60_COM_ESD(0x00008032),

	DM8x00_COM(0x00008060), DM8x00_HID(0x00008061), DM8x00_COM_ESD(0x00008062),

	DM8050_COM(0x00008060), DM8050_HID(0x00008061), DM8050_COM_ESD(0x00008062),

	BASE_HID(0x00008071), BASE_COM(0x00008073), BASE_COM_ESD(0x00008074),

	DM300_COM(0x00008080), DM300_HID(0x00008081), DM300_COM_ESD(0x00008082),

	DM50_COM(0x00008090), DM50_HID(0x00008091), DM50_COM_ESD(0x00008092),

	DM9x00_COM(0x000080A0), DM9x00_HID(0x000080A1), DM9x00_COM_ESD(0x000080A2),

	DMAE50_COM(0x000080B0), DMAE50_HID(0x000080B1), DMAE50_COM_ESD(0x000080B2);

	/**
	 * Compared against UsbDevice.getProductId(); set once by the constructor.
	 */
	private int productId;

	UsbProductType(int productId) {
		this.productId = productId;
	}

	/**
	 * Linear scan over every constant; returns null when none matches, e.g. 0x8003.
	 */
	static UsbProductType fromProductId(int id) {

		// values() follows declaration order, so an ID shared by two constants, such as 0x8060,
		// resolves to the earlier one, DM8x00_COM.
		for (UsbProductType product : UsbProductType.values()) {
			if (product.productId == id) {
				return product;
			}
		}

		return null;
	}
}
