/*
 * Builds a type 0x01 packet describing a device. It adds port, model, description, firmware,
 * serial, host name, address, MAC, IP settings and a service map, in that fixed order. The service
 * map always includes the cognamer-udp entry, while telnet and http are added only when their
 * ports are not -1.
 */
package com.solvilio.dataman.sdk.net.packet;

import java.net.InetAddress;
import java.util.HashMap;

public class InfoPacket extends Packet {

  /**
   * Package-private, so outside code uses the full constructor while Packet.parse builds the empty
   * packet and fills it.
   */
  InfoPacket() {
    this.type = 0x01;
  }

  public void addDescription(String description) {
    NameAttribute nameAttribute = new NameAttribute(description);
    this.attributes.add(nameAttribute);
  }

  public InfoPacket(int port, String model, String description, String firmware, String serial, String name, InetAddress address, byte[] mac, IpSettingsAttribute.IpSettings settings,
                    long telnet_port, long http_port) {
    this();

    this.attributes.add(new PortAttribute(port));
    this.attributes.add(new ModelAttribute(model));
    this.attributes.add(new DescriptionAttribute(description));
    this.attributes.add(new FirmwareAttribute(firmware));
    this.attributes.add(new SerialAttribute(serial));
    this.attributes.add(new HostAttribute(name));
    this.attributes.add(new AddressAttribute(address));
    this.attributes.add(new MacAttribute(mac));
    this.attributes.add(new IpSettingsAttribute(settings));

    HashMap<String, Long> services = new HashMap<>();
    // This entry is present whatever ports the caller passes.
    services.put("cognamer-udp", (long)1069);

    // -1 means the service is not offered
    if (telnet_port != -1) {
      services.put("telnet", telnet_port);
    }

    if (http_port != -1) {
      // When both ports are -1, the map holds only the cognamer-udp entry.
      services.put("http", http_port);
    }

    this.attributes.add(new MapAttribute(services));
  }
}
