/*
 * Wraps an IP address as a type 0x23 attribute. The address bytes are stored in the order
 * IpAddressUtil.reverseBytes gives them, and a copy is reversed again when the address is read
 * back.
 */
package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.IpAddressUtil;

import java.net.InetAddress;

public class AddressAttribute extends Attribute {

  public AddressAttribute() {
    this.type = 0x23;
  }

  public void setAddress(InetAddress address) {
    byte[] array = address.getAddress();
    IpAddressUtil.reverseBytes(array);
    this.value = array;
  }

  public InetAddress getAddress() {
    try {
      // Works on a clone so that repeated reads never flip the stored bytes in place; a null or
      // badly sized value throws and yields null.
      byte[] swapped = this.value.clone();
      IpAddressUtil.reverseBytes(swapped);
      return InetAddress.getByAddress(swapped);
    } catch (Exception e) {
      return null;
    }
  }

  public AddressAttribute(InetAddress address) {
    this();

    this.setAddress(address);
  }
}
