package com.solvilio.dataman.sdk.net;

import java.math.BigInteger;
import java.net.InetAddress;

public final class IpAddressUtil {

	// converts an address packed into an int in little-endian order; returns null if it cannot be built
	public static InetAddress intToAddress(int ipAddress) {
		final BigInteger bi = BigInteger.valueOf(ipAddress);
		// toByteArray gives minimal big-endian two's complement. 0x0100A8C0 reverses to
		// 192.168.0.1. Any length other than 4 makes getByAddress throw, which returns null.
		final byte[] localBytes = bi.toByteArray();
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
	public static void reverseBytes(byte [] fix) {
		if(null == fix)
		{
			return;
		}
		
		for (int i = 0, j = fix.length-1; j > i; i++, j--) {
			byte t = fix[j];
			fix[j] = fix[i];
			fix[i] = t;
		}
	}
}
