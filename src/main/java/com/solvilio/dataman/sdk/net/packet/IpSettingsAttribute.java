/*
 * The attribute keeps only the encoded bytes in value, and IpSettings is the editable form.
 * setSettings encodes a settings object with toBytes, and getSettings decodes a new one with
 * fromBytes on every call, so changes to a returned object reach the attribute only through
 * another setSettings. Both directions write addresses in reversed byte order and the flags in
 * bits 0 and 1.
 */
package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.IpAddressUtil;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * Payload is one flags byte, three 4-byte addresses, a length byte and the ASCII domain. For
 * domain "cam1" that is 1 + 12 + 1 + 4 = 18 bytes.
 */
public class IpSettingsAttribute extends Attribute {

	public static class IpSettings {

		/**
		 * Defaults used when nothing is decoded: DHCP on, link-local off, an empty domain, and the
		 * addresses set in the constructor.
		 */
		private boolean dhcpEnabled = true;
		private boolean linkLocal = false;
		private InetAddress subnetMask;
		private InetAddress defaultGateway;
		private InetAddress dnsServer;
		private String domain = "";

		/**
		 * Data must hold at least the flags byte. If only that byte is present, the address and
		 * domain fields keep their constructor defaults.
		 */
		static IpSettings fromBytes(byte[] data) {

			IpSettings result = new IpSettings();

			LinkedList<Byte> cache = new LinkedList<Byte>();

			// The bytes are copied into a list so the Attribute poll helpers can consume them from
			// the front in order.
			for (int i = 0; i < data.length; i++) {
				cache.add(data[i]);
			}

			// Empty data makes pollFirst return null, and the next line then throws
			// NullPointerException.
			Byte value = cache.pollFirst();

			// Bit 0 of the flags byte is DHCP enabled and bit 1 is link-local. For example, 0x03 sets
			// both.
			result.dhcpEnabled = 1 == (value.byteValue() & 1);
			result.linkLocal = 2 == (value.byteValue() & 2);

			if (cache.size() > 0) {

				// A parse failure is swallowed. Fields read before it keep their parsed values and
				// the rest keep their defaults.
				try {
					// Addresses are stored with their bytes in reverse order.
					byte[] addressValue = Attribute.pollBytes(cache, 4);
					IpAddressUtil.reverseBytes(addressValue);
					result.subnetMask = InetAddress.getByAddress(addressValue);

					addressValue = Attribute.pollBytes(cache, 4);
					IpAddressUtil.reverseBytes(addressValue);
					result.defaultGateway = InetAddress.getByAddress(addressValue);

					addressValue = Attribute.pollBytes(cache, 4);
					IpAddressUtil.reverseBytes(addressValue);
					result.dnsServer = InetAddress.getByAddress(addressValue);

					result.domain = Attribute.pollString(cache);
				} catch (Exception ex) {
					// Ignore.
				}
			}

			return result;
		}

		private byte[] encodeAddress(InetAddress address) {

			if (address == null)
				return new byte[] { 0, 0, 0, 0 };

			byte[] value = address.getAddress();
			return new byte[] { value[3], value[2], value[1], value[0] };
		}

		public IpSettings() {

			try {
				subnetMask = InetAddress.getByName("255.255.0.0");
				defaultGateway = InetAddress.getByName("0.0.0.0");
				dnsServer = InetAddress.getByName("0.0.0.0");
			} catch (Exception e) {
				// Ignore - will not happen.
			}
		}

		public InetAddress getDnsServer() {
			return dnsServer;
		}

		public InetAddress getDefaultGateway() {
			return defaultGateway;
		}

		public InetAddress getSubnetMask() {
			return subnetMask;
		}

		public boolean isDhcpEnabled() {
			return dhcpEnabled;
		}

		public boolean isLinkLocal() {
			return linkLocal;
		}

		public void setSubnetMask(InetAddress subnetMask) {
			this.subnetMask = subnetMask;
		}

		public String getDomain() {
			return domain;
		}

		byte[] toBytes() {

			LinkedList<Byte> cache = new LinkedList<Byte>();

			// Flags must mirror the bit layout that fromBytes decodes.
			byte flags = dhcpEnabled ? (byte) 1 : 0;
			// With DHCP on and link-local on, flags is 1 | 2 = 3.
			flags = (byte) (linkLocal ? flags | 2 : flags);
			cache.add(flags);

			Attribute.addBytes(cache, encodeAddress(subnetMask));
			Attribute.addBytes(cache, encodeAddress(defaultGateway));
			Attribute.addBytes(cache, encodeAddress(dnsServer));

			// One length byte precedes the domain bytes, matching the read in fromBytes.
			Attribute.addByte(cache, (byte) domain.length());

			try {
				Attribute.addBytes(cache, domain.getBytes("US-ASCII"));
			} catch (Exception e) {
				// Ignore.
			}

			return Attribute.toByteArray(cache);
		}

		public void setDhcpEnabled(boolean dhcpEnabled) {
			this.dhcpEnabled = dhcpEnabled;
		}

		public void setDefaultGateway(InetAddress defaultGateway) {
			this.defaultGateway = defaultGateway;
		}
	}

	public IpSettingsAttribute() {
		// Fixes the attribute type code for IP settings attributes.
		type = 36;
	}

	public void setSettings(IpSettings settings) {

		value = settings.toBytes();
	}

	public IpSettings getSettings() {
		return IpSettings.fromBytes(value);
	}

	public IpSettingsAttribute(IpSettings settings) {
		this();

		setSettings(settings);
	}
}
