/*
 * Round-trip tests for the packet classes: serialize() a packet, pass the bytes and their length
 * to Packet.parse, and inspect the result.
 */
package com.solvilio.dataman.sdk.net.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class PacketTest {

    @Test
    public void helloPacketSerializesAndParsesBack() {
        byte[] mac = {0x00, 0x1d, 0x2a, 0x01, 0x02, 0x03};
        HelloPacket hello = new HelloPacket(mac);
        hello.setVersion(0x80);
        byte[] wire = hello.serialize();

        Packet parsed = Packet.parse(wire, wire.length);
        assertTrue(parsed instanceof HelloPacket);
        assertEquals(0x80, parsed.getVersion());
        assertEquals(1, parsed.getAttributes().size());
        MacAttribute attribute = (MacAttribute) parsed.getAttributes().get(0);
        assertArrayEquals(mac, attribute.getValue());
        // Upper-casing makes the check independent of the letter case toMacString uses for the hex
        // pairs.
        assertEquals("00:1D:2A:01:02:03", attribute.toMacString().toUpperCase());
    }

    @Test
    public void bufferWithoutMagicIsRejected() {
        byte[] wire = new HelloPacket(new byte[6]).serialize();
        // Overwriting the first byte breaks the expected start of the packet, so parse returns
        // null instead of a packet.
        wire[0] = 'X';
        assertNull(Packet.parse(wire, wire.length));
    }

    @Test
    public void loginOfAUserWithAnUmlautKeepsThePassword() throws Exception {
        byte[] wire = new LoginPacket(new byte[6], InetAddress.getByName("10.0.0.7"), new IpSettingsAttribute.IpSettings(), "line-4", "j\u00f6rg", "secret").serialize();
        // The user name holds the non-ASCII ö. The password at attribute index 4 must still parse
        // back as secret.
        assertEquals("secret", ((CredentialsAttribute) Packet.parse(wire, wire.length).getAttributes().get(4)).getPassword());
    }
}
