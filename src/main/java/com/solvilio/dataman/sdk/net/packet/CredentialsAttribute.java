/*
 * Holds a user name and password as a type 0x02 attribute. Each is scrambled with CodecUtil and
 * written as a length-prefixed string. The two-argument constructor only builds the payload; the
 * user and password fields are filled only when setValue decodes a payload, as Attribute.read
 * does.
 */
package com.solvilio.dataman.sdk.net.packet;

import com.solvilio.dataman.sdk.net.StreamCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class CredentialsAttribute extends Attribute {

  private String user;
  private String password;

  public String getUser() { return user; }
  public String getPassword() { return password; }

  public CredentialsAttribute() {
    // Builds a default payload, which Attribute.read then replaces through setValue.
    this("admin", "");
  }

  @Override
  public void setValue(byte[] value) {
    super.setValue(value);

    ByteArrayInputStream stream = new ByteArrayInputStream(value);

    try {
      // Each field is a varint length followed by that many characters, then descrambled. An
      // exception stops decoding and leaves any later field as it was.
      user = StreamCodec.readString(stream, (int)StreamCodec.readVarint(stream));
      user = CodecUtil.decodeString(user);

      password = StreamCodec.readString(stream, (int)StreamCodec.readVarint(stream));
      password = CodecUtil.decodeString(password);
    } catch (Exception e) {
    }
  }

  public CredentialsAttribute(String user, String password) {
    this.type = 0x02;

    // The seed is random, so the same credentials serialize differently each time; an empty
    // password gives an empty field.
    byte[] userBytes = CodecUtil.encodeString(user);
    byte[] passwordBytes = CodecUtil.encodeString(password);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {
      stream.write(StreamCodec.encodeString(new String(userBytes, "UTF-8")));
      stream.write(StreamCodec.encodeString(new String(passwordBytes, "UTF-8")));

      this.value = stream.toByteArray();
    } catch (Exception e) {
    }
  }
}
