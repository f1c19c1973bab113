/*
 * Frames attributes into a datagram and parses them back. serialize writes an 8-byte header of
 * four magic bytes, the 0x04 codec byte, version, type and flags. A varint body length follows,
 * then each attribute's serialize output in list order. parse checks the magic and codec byte,
 * creates the subclass for the type code and copies version and flags. It then skips the body
 * length and calls Attribute.read until the bounded stream runs out. Any exception makes it return
 * null.
 */
package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.StreamCodec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Base packet class for the COGNAMER protocol.
 */
public class Packet extends StreamCodec {

  protected int type = 0x0;
  protected int version = 0;
  protected int flags = 0;

  /**
   * Package-private and returned live by getAttributes, so callers and subclass constructors
   * append to the same list that serialize walks.
   */
  ArrayList<Attribute> attributes = new ArrayList<>();

  Packet() {
  }

  public int getType() { return type; }
  public int getVersion() { return version; }
  public ArrayList<Attribute> getAttributes() { return attributes; }

  public void setFlags(int flags) { this.flags = flags; }
  public void setVersion(int version) { this.version = version; }

  public byte[] serialize() {
    byte[] header_bytes = new byte[8];

    header_bytes[0] = 0x43;
    header_bytes[1] = 0x47;
    header_bytes[2] = 0x4E;
    header_bytes[3] = 0x4D;

    header_bytes[4] = 0x04;
    header_bytes[5] = (byte)this.version;
    // Type and flags are cut to one byte each in the header.
    header_bytes[6] = (byte)this.type;
    header_bytes[7] = (byte)this.flags;

    int length = 0;
    // The attributes must fit in 512 bytes in total; a larger set makes arraycopy throw.
    byte[] bytes = new byte[512];

    for (Attribute a : attributes) {
      byte[] bytes_attribute = a.serialize();
      System.arraycopy(bytes_attribute, 0, bytes, length, bytes_attribute.length);
      length += bytes_attribute.length;
    }

    // Copy into new array without trailing '0' bytes...
    byte[] subset_bytes = new byte[length];
    System.arraycopy(bytes, 0, subset_bytes, 0, length);

    // The length counts only the attribute bytes, not the header.
    byte[] byte_length = StreamCodec.encodeVarint(length);
    byte[] buffer = new byte[8 + byte_length.length + length];

    System.arraycopy(header_bytes, 0, buffer, 0, 8);
    System.arraycopy(byte_length, 0, buffer, 8, byte_length.length);
    System.arraycopy(subset_bytes, 0, buffer, 8 + byte_length.length, length);

    return buffer;
  }

  public static Packet parse(byte[] buffer, int length) {
    // Bounding the stream by length ignores any buffer bytes past it.
    ByteArrayInputStream stream = new ByteArrayInputStream(buffer, 0, length);

    try {
      // "CGNM" header bytes
      long magic = StreamCodec.readUint32(stream);
      // The constant equals the four header bytes serialize writes, read least significant byte
      // first.
      if (magic != 0x4D4E4743) {
        return null;
      }

      long codec_supported = StreamCodec.readUint8(stream);
      if (codec_supported != 0x04) {
        return null;
      }

      // Version is read as one byte, while type and flags are read as varints.
      int version = (int)StreamCodec.readUint8(stream);
      int type = (int)StreamCodec.readVarint(stream);
      int flags = (int)StreamCodec.readVarint(stream);

      Packet packet = null;

      switch (type) {
        case 0:
          packet = new HelloPacket();
          break;
        case 1:
          packet = new InfoPacket();
          break;
        case 2:
          packet = new QueryPacket();
          break;
        case 3:
          packet = new ExtendedInfoPacket();
          break;
        case 4:
          packet = new LoginPacket();
          break;
        case 5:
          packet = new AuthPacket();
          break;
        case 6:
          packet = new MacPacket();
          break;
        case 7:
          packet = new DataPacket();
          break;
        case 8:
          packet = new AddressPacket();
          break;
        case 9:
          packet = new CredentialsPacket();
          break;
        case 10:
          packet = new AckPacket();
          break;
        case 11:
          packet = new ResetPacket();
          break;
        default:
          // Unknown types keep their code, so the caller can still inspect them.
          packet = new Packet();
          packet.type = type;
          break;
      }

      packet.version = version;
      packet.flags = flags;
      // The body length is read and discarded; the loop relies on the end of the stream instead.
      StreamCodec.readVarint(stream);

      while (stream.available() > 0) {
        Attribute attribute = Attribute.read(stream);
        // An attribute that fails to read is dropped, and the packet is still returned.
        if (attribute != null)
          packet.attributes.add(attribute);
      }

      return packet;
    } catch (Exception e) {
      return null;
    }
  }
}
