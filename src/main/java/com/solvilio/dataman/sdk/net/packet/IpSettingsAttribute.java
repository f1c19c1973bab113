package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.IpAddressUtil;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * Payload is one flags byte, three 4-byte addresses, a length byte and the ASCII host name. For
 * host "cam1" that is 1 + 12 + 1 + 4 = 18 bytes.
 */
public class IpSettingsAttribute extends Attribute {

	public static class IpSettings {

		private boolean enabled = true;
		private boolean persistent = false;
		private InetAddress subnetMask;
		private InetAddress gateway;
		private InetAddress ipAddress;
		private String hostName = "";

		/**
		 * Data must hold at least the flags byte. If only that byte is present, the address and
		 * host fields keep their constructor defaults.
		 */
		static IpSettings fromBytes(byte[] data) {

			IpSettings result = new IpSettings();

			LinkedList<Byte> cache = new LinkedList<Byte>();

			for (int i = 0; i < data.length; i++) {
				cache.add(data[i]);
			}

			Byte value = cache.pollFirst();

			// Bit 0 of the flags byte is enabled and bit 1 is persistent. For example, 0x03 sets
			// both.
			result.enabled = 1 == (value.byteValue() & 1);
			result.persistent = 2 == (value.byteValue() & 2);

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
					result.gateway = InetAddress.getByAddress(addressValue);

					addressValue = Attribute.pollBytes(cache, 4);
					IpAddressUtil.reverseBytes(addressValue);
					result.ipAddress = InetAddress.getByAddress(addressValue);

					result.hostName = Attribute.pollString(cache);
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
				gateway = InetAddress.getByName("0.0.0.0");
				ipAddress = InetAddress.getByName("0.0.0.0");
			} catch (Exception e) {
				// Ignore - will not happen.
			}
		}

		public InetAddress getIpAddress() {
			return ipAddress;
		}

		public InetAddress getGateway() {
			return gateway;
		}

		public InetAddress getSubnetMask() {
			return subnetMask;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public boolean isPersistent() {
			return persistent;
		}

		public void setSubnetMask(InetAddress subnetMask) {
			this.subnetMask = subnetMask;
		}

		public String getHostName() {
			return hostName;
		}

		byte[] toBytes() {

			LinkedList<Byte> cache = new LinkedList<Byte>();

			// Flags must mirror the bit layout that fromBytes decodes.
			byte flags = enabled ? (byte) 1 : 0;
			flags = (byte) (persistent ? flags | 2 : flags);
			cache.add(flags);

			Attribute.addBytes(cache, encodeAddress(subnetMask));
			Attribute.addBytes(cache, encodeAddress(gateway));
			Attribute.addBytes(cache, encodeAddress(ipAddress));

			// One length byte precedes the host name bytes, matching the read in fromBytes.
			Attribute.addByte(cache, (byte) hostName.length());

			try {
				Attribute.addBytes(cache, hostName.getBytes("US-ASCII"));
			} catch (Exception e) {
				// Ignore.
			}

			return Attribute.toByteArray(cache);
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setGateway(InetAddress gateway) {
			this.gateway = gateway;
		}
	}

	public IpSettingsAttribute() {
		// Fixes the attribute type code for IP settings packets.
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
