/*
 * Reads and writes one type-length-value attribute and gives subclasses helpers for building and
 * consuming values in a byte list. read takes a varint type and a varint length from the stream
 * and copies that many value bytes. It then creates the subclass for the type code and passes the
 * bytes through setValue, so subclasses that override setValue, such as CredentialsAttribute,
 * decode the payload there. serialize writes the same three parts back, so Packet.serialize can
 * join attributes end to end and Packet.parse can call read until the stream is empty.
 */
package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.StreamCodec;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * Type-length-value attribute carried in a packet.
 */
public class Attribute extends StreamCodec {

  /**
   * Wire type code, set by each subclass constructor; 0 is the code read maps to NoOpAttribute.
   */
  protected int type = 0;
  /**
   * Raw payload; when it is null, getLength reports 0.
   */
  protected byte[] value;

  protected Attribute() {
  }

  public void setValue(byte[] value) { this.value = value; }
  public int getLength() { return this.value != null ? this.value.length : 0; }
  public int getType() { return this.type; }

  public static Attribute read(InputStream stream) {
    int type;
    int length;

    try {
      type = (int)StreamCodec.readVarint(stream);
      length = (int)StreamCodec.readVarint(stream);
      // Rejects lengths that went negative in the cast and lengths larger than what remains, so a
      // truncated attribute returns null instead of being read short.
      if (length < 0 || length > stream.available())
        return null;
    } catch (Exception e) {
      return null;
    }

    byte[] array = new byte[length];

    try {
      stream.read(array, 0, length);
    } catch (Exception e) {
      return null;
    }

    Attribute attribute;

    switch (type) {
      case 0x00:
        attribute = new NoOpAttribute();
        break;
      case 0x01:
        attribute = new FlagAttribute();
        break;
      case 0x02:
        attribute = new CredentialsAttribute();
        break;
      case 0x20:
        attribute = new PortAttribute();
        break;
      case 0x21:
        attribute = new MacAttribute();
        break;
      case 0x22:
        attribute = new HostAttribute();
        break;
      case 0x23:
        attribute = new AddressAttribute();
        break;
      case 0x24:
        attribute = new IpSettingsAttribute();
        break;
      case 0x25:
        attribute = new ModelAttribute();
        break;
      case 0x26:
        attribute = new SerialAttribute();
        break;
      case 0x27:
        attribute = new FirmwareAttribute();
        break;
      case 0x28:
        attribute = new DescriptionAttribute();
        break;
      case 0x29:
        attribute = new PresenceAttribute();
        break;
      case 0x2A:
        attribute = new StatusAttribute();
        break;
      case 0x2B:
        attribute = new MapAttribute();
        break;
      case 0x2C:
        attribute = new EndAttribute();
        break;
      case 0x2D:
        attribute = new NameAttribute();
        break;
      // Unknown codes keep their number, so the attribute serializes back with the same type.
      default:
        attribute = new Attribute();
        attribute.type = type;
        break;
    }

    // Goes through setValue rather than the field so that a subclass can decode its payload at
    // read time.
    attribute.setValue(array);

    return attribute;
  }

  /**
   * Output is varint(type), varint(length), then the value bytes; value must be non-null here even
   * though getLength tolerates null.
   */
  public byte[] serialize() {
    byte[] bytesType = StreamCodec.encodeVarint(this.type);
    byte[] bytesLength = StreamCodec.encodeVarint(this.getLength());
    byte[] bytesValue = this.value;
    byte[] buffer = new byte[bytesType.length + bytesLength.length + bytesValue.length];

    System.arraycopy(bytesType, 0, buffer, 0, bytesType.length);
    System.arraycopy(bytesLength, 0, buffer, bytesType.length, bytesLength.length);
    System.arraycopy(bytesValue, 0, buffer, bytesType.length + bytesLength.length, bytesValue.length);
    return buffer;
  }

  /**
   * Removes length bytes from the front of the list. The list must hold that many, because
   * pollFirst returns null on an empty list and unboxing null throws.
   */
  protected static byte[] pollBytes(LinkedList<Byte> bytes, int length) {
    byte[] array = new byte[length];

    for (int i = 0; i < length; i++) {
      array[i] = bytes.pollFirst().byteValue();
    }

    return array;
  }

  protected static void addByte(LinkedList<Byte> bytes, byte b) {
    bytes.add(Byte.valueOf(b));
  }

  protected static void addBytes(LinkedList<Byte> bytes, byte[] array) {
    for (byte b : array) {
      bytes.add(Byte.valueOf(b));
    }
  }

  protected static byte[] toByteArray(LinkedList<Byte> bytes) {
    byte[] array = new byte[bytes.size()];

    for (int i = 0; i < bytes.size(); i++) {
      array[i] = bytes.get(i).byteValue();
    }

    return array;
  }

  // Length-prefixed ASCII string
  protected static String pollString(LinkedList<Byte> bytes) {
    // The prefix is a single byte read unsigned, so strings run from 0 to 255 bytes; a prefix of
    // 0x05 consumes the next five bytes.
    int length = bytes.pollFirst().byteValue() & 0xFF;
    byte[] buffer = pollBytes(bytes, length);
    String s = "";

    // If decoding fails, the empty string is returned, but the bytes have already been removed
    // from the list.
    try {
      s = new String(buffer, "US-ASCII");
    } catch (Exception e) {
    }

    return s;
  }
}
