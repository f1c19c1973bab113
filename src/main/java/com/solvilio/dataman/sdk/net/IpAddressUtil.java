package com.solvilio.dataman.sdk.net;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public final class IpAddressUtil {

	// converts an address packed into an int in little-endian order; returns null if it cannot be built
	public static InetAddress intToAddress(int ipAddress) {
		// Four big-endian bytes, whatever the octets. 0x0100A8C0 reverses to 192.168.0.1.
		final byte[] localBytes = ByteBuffer.allocate(4).putInt(ipAddress).array();
		reverseBytes(localBytes);
		
        try {
			return InetAddress.getByAddress(localBytes);
		} catch (Exception e) { 
			return null;
		}
	}
	
	/**
	 * Reverses in place. A null array is ignored.
	 */
	public static void reverseBytes(byte [] bytes) {
		if(null == bytes)
		{
			return;
		}
		
		for (int i = 0, j = bytes.length-1; j > i; i++, j--) {
			byte t = bytes[j];
			bytes[j] = bytes[i];
			bytes[i] = t;
		}
	}
}
