/*
 * Finds devices on the Wi-Fi subnet by broadcasting queries through a BroadcastSender and turning
 * each matching reply into a CogNamerDevice for a listener. A factory resolves the Wi-Fi network
 * interface, and the constructor picks a broadcast-capable address on it. startDiscovery opens the
 * sender with a reply callback and probes; probe sends the subnet query and can add a delayed
 * global request; stopDiscovery closes the sender. The discovery field doubles as the "running"
 * flag that startDiscovery, probe, sendBroadcastRequest and stopDiscovery all check, and listener
 * calls are posted to the handler's thread.
 */
package com.solvilio.dataman.quicksetup.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;
import com.solvilio.dataman.sdk.net.BroadcastSender;
import com.solvilio.dataman.sdk.net.IpAddressUtil;
import com.solvilio.dataman.sdk.net.PacketListener;
import com.solvilio.dataman.sdk.net.packet.PortAttribute;
import com.solvilio.dataman.sdk.net.packet.ExtendedInfoPacket;
import com.solvilio.dataman.sdk.net.packet.InfoPacket;
import com.solvilio.dataman.sdk.net.packet.Packet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

public class DeviceDiscovery {

    /**
     * Application context, kept so the reply callback can reach the WifiManager for DHCP info; it
     * stays null when null is passed.
     */
    private Context context;
    private DeviceListener listener;
    /**
     * Broadcast-capable, non-loopback address of the chosen interface; probe sends its query to
     * this address's broadcast address.
     */
    private InterfaceAddress interfaceAddress;
    /**
     * Open sender while discovery runs, null otherwise.
     */
    private BroadcastSender discovery;
    private Handler handler;

    public DeviceDiscovery(Context context,
                           NetworkInterface networkInterface, Handler handler, DeviceListener listener) {
        // Without a handler, listener calls are posted to the main looper.
        if (handler != null) {
            this.handler = handler;
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        // Find a valid interface address
        for (InterfaceAddress addr : networkInterface.getInterfaceAddresses()) {
            if (addr.getBroadcast() != null && !addr.getAddress().isLoopbackAddress()) {
                interfaceAddress = addr;
            }
        }
        // If no address qualifies, the constructor throws, so the object is never built.
        if (interfaceAddress == null) {
            throw new IllegalArgumentException(
                    "No InterfaceAddress is available on the specified NetworkInterface");
        } else {
            this.listener = listener;
        }
    }

    /**
     * Returns null when Wi-Fi is off or when anything fails. This includes a null interface
     * lookup, which makes the constructor throw, and the constructor's own
     * IllegalArgumentException.
     */
    public static DeviceDiscovery create(Context context, Handler handler,
                                         DeviceListener listener) {
        WifiManager manager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(
                        IpAddressUtil.intToAddress(manager.getConnectionInfo().getIpAddress()));
                return new DeviceDiscovery(context, networkInterface, handler, listener);
            } catch (Exception ex) {
            }
        }

        return null;
    }

    private void sendBroadcastRequest() {
        // Does nothing if stopDiscovery ran during the delay before this call; send failures are
        // dropped without notice.
        if (discovery != null) {
            try {
                // Build broadcast packet with request version bit
                Packet pkt = new DiscoveryRequest();

                // Add the port attribute
                pkt.getAttributes().add(new PortAttribute(1280));

                InetAddress destination = InetAddress.getByName("255.255.255.255");
                discovery.send(pkt, destination);
            } catch (Exception e) {
            }
        }
    }

    public static DeviceDiscovery create(Context context, DeviceListener listener) {
        return create(context, null, listener);
    }

    /**
     * Only one session runs at a time; a second call while running only logs a warning.
     */
    public void startDiscovery(final boolean includeExtendedPackets, final boolean sendOnce) {
        if (discovery != null) {
            Log.w(DeviceDiscovery.class.getSimpleName(),
                    "Device discovery is already in progress");
            return;
        }

        // Runs for every packet the sender receives. Type 1 always passes, type 3 passes only when
        // includeExtendedPackets is true, and every other type is ignored.
        PacketListener.PacketCallback callback = new PacketListener.PacketCallback() {
            @Override
            public void onPacketArrived(final Packet packet, 
                                        InetSocketAddress socketAddress) {

                // If this is an IP device packet
                if (packet.getType() == 1 ||
                        (includeExtendedPackets &&
                                packet.getType() == 3)) {

                    WifiManager manager = (WifiManager) context.getSystemService(
                            Context.WIFI_SERVICE);
                    // Create a new Device instance
                    final CogNamerDevice device;
                    // Type 1 is read as an InfoPacket and type 3 as an ExtendedInfoPacket, each
                    // paired with the current DHCP info.
                    if (packet.getType() == 1) {
                        device = new CogNamerDevice(
                                (InfoPacket)packet, manager.getDhcpInfo());
                    } else {
                        device = new CogNamerDevice(
                                (ExtendedInfoPacket)packet, manager.getDhcpInfo());
                    }

                    // Report only devices whose type has both 0x400 and 0x100 bits set
                    if ((device.getDeviceType() & 0x0500) == 1280) {

                        if (listener != null) {
                            // Posting moves the listener call onto the handler's thread, whatever
                            // thread delivered the packet.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceFound(device);
                                }
                            });
                        }
                    }
                }
            }
        };

        try {
            // A sender failure is rethrown as IllegalArgumentException carrying only the original
            // message. discovery stays null, so a later start can retry.
            discovery = new BroadcastSender(callback);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        probe(sendOnce);
    }

    /**
     * Can be called again while running to re-probe; does nothing before startDiscovery or after
     * stopDiscovery.
     */
    public void probe(boolean sendOnce) {
        // Exit immediately if we are not open
        if (interfaceAddress == null || discovery == null) {
            return;
        }

        InetAddress broadcastIp = interfaceAddress.getBroadcast();
        discovery.sendQuery(broadcastIp);

        if (sendOnce) {
            // Send the version request to the global broadcast address after a short delay
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendBroadcastRequest();
                }
            }, 500);
        }
    }

    public void stopDiscovery() {
        // Clearing the field lets startDiscovery open a new session later.
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
    }

    /**
     * Callback for notifying about discovery events.
     */
    public interface DeviceListener {
        /**
         * Called when a matching device is found.
         *
         * @param device Device that was found.
         */
        void onDeviceFound(CogNamerDevice device);
    }
}
