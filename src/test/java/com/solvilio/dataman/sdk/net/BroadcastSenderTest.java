package com.solvilio.dataman.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute;
import com.solvilio.dataman.sdk.net.packet.PortAttribute;
import com.solvilio.dataman.sdk.net.packet.ModelAttribute;
import com.solvilio.dataman.sdk.net.packet.LoginPacket;
import com.solvilio.dataman.sdk.net.packet.Packet;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest {

    @Test
    public void discoveryAndForceIpReachTheReaderOnLoopback() throws Exception {
        List<Packet> replies = new CopyOnWriteArrayList<>();
        try (ReaderStandIn reader = new ReaderStandIn(0, "admin", "secret")) {
            reader.startDiscovery(System.getProperty("dataman.broadcast"));
            BroadcastSender sender = new BroadcastSender((packet, from) -> replies.add(packet));
            InetAddress broadcast = InetAddress.getByName("255.255.255.255");
            sender.sendQuery(broadcast);
            InetAddress newAddress = InetAddress.getByName("10.0.0.7");
            sender.send(new LoginPacket(reader.mac, newAddress, new IpSettingsAttribute.IpSettings(), "line-4", "admin", "wrong"), broadcast);
            sender.send(new LoginPacket(reader.mac, newAddress, new IpSettingsAttribute.IpSettings(), "line-4", "admin", "secret"), broadcast);
            // Waits up to 5 seconds for two replies. If fewer arrive, the count assertion below
            // fails.
            for (long end = System.currentTimeMillis() + 5000; replies.size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(10);
            sender.close();

            assertEquals(2, replies.size());
            Packet info = replies.get(0);
            assertEquals(1, info.getType());
            // The first reply holds the port at attribute index 0, which must be ModelPortMap's
            // port for the model named at index 1, DM8072.
            assertEquals(ModelPortMap.portForModel("DM8072"), ((PortAttribute) info.getAttributes().get(0)).getPort());
            assertEquals("DM8072", ((ModelAttribute) info.getAttributes().get(1)).getText());
            assertEquals(4, replies.get(1).getType());
            assertTrue((replies.get(1).getVersion() & 0x80) != 0);
            assertEquals("10.0.0.7", reader.settings.get("NETWORK.IP"));
        }
    }

    @Test
    public void wifiAddressBecomesTheSameAddressWhateverItsOctets() throws Exception {
        // Includes addresses ending in octet 0 and with octet 255, next to an ordinary one. Each
        // must come back unchanged from getIpAddress() through intToAddress.
        for (String ip : new String[] {"192.168.1.0", "10.0.200.255", "192.168.1.20"}) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            assertEquals(InetAddress.getByName(ip), IpAddressUtil.intToAddress(info.getIpAddress()));
        }
    }
}
