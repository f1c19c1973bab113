/*
 * Makes the phone announce itself on the local network as the device described by the session's
 * DeviceConfig, answers that device's discovery packets, and hands one TCP client at a time to a
 * bound component. onStartCommand copies identity fields from the config, broadcasts an
 * ExtendedInfoPacket and then an InfoPacket three times each, starts listener threads on ports
 * 44444 and 2323, and registers a receiver that re-announces when the Wi-Fi address changes.
 * Incoming discovery packets reach onPacketArrived and are answered through the same
 * BroadcastSender. The two listeners share connectionState and the client fields. A bound
 * component reads the client streams through ProxyBinder after the accepted-connection local
 * broadcast, and ends the session with interruptListener.
 */
package com.solvilio.dataman.quicksetup.deviceproxy;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.StringSetting;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.sdk.net.BroadcastSender;
import com.solvilio.dataman.sdk.net.IpAddressUtil;
import com.solvilio.dataman.sdk.net.ModelPortMap;
import com.solvilio.dataman.sdk.net.PacketListener;
import com.solvilio.dataman.sdk.net.packet.Attribute;
import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute;
import com.solvilio.dataman.sdk.net.packet.MacAttribute;
import com.solvilio.dataman.sdk.net.packet.DataPacket;
import com.solvilio.dataman.sdk.net.packet.ExtendedInfoPacket;
import com.solvilio.dataman.sdk.net.packet.HelloPacket;
import com.solvilio.dataman.sdk.net.packet.InfoPacket;
import com.solvilio.dataman.sdk.net.packet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceProxyService extends Service implements PacketListener.PacketCallback {
    /**
     * Created once in onStartCommand and used by every outgoing send, including delayed
     * PacketSendTask runs; closed in onDestroy.
     */
    private BroadcastSender packetSender;
    /**
     * Both server sockets are assigned inside the listener threads' run methods; onDestroy closes
     * them so that a blocking accept() throws and the thread ends.
     */
    private ServerSocket telnetServerSocket;
    private ServerSocket setupToolServerSocket;
    /**
     * Streams and host name of the currently accepted client; whichever listener accepts next
     * overwrites them, and ProxyBinder reads them.
     */
    private OutputStream clientOutput;
    private InputStream clientInput;
    private String remoteHost;

    /**
     * Identity values copied from DeviceConfig on each onStartCommand and placed into every
     * InfoPacket and ExtendedInfoPacket.
     */
    private String firmwareVersion;
    private String serialNumber;
    private String deviceName;
    /**
     * First non-loopback IPv4 address found; ConnectivityReceiver replaces it when Wi-Fi comes up
     * with a different one.
     */
    private InetAddress localAddress;
    /**
     * Bytes parsed from device.mac-address; sent in HelloPacket and DataPacket replies and matched
     * by containsOwnMac.
     */
    private byte[] macAddress;
    private String deviceModel;
    private String deviceType;
    /**
     * Whatever ModelPortMap.portForModel returns for deviceType; passed as the first argument of
     * both announcement packets.
     */
    private int deviceTypeCode;

    private SetupToolListenerThread setupToolListener;
    private TelnetListenerThread telnetListener;

    /**
     * Holds the service only weakly, so a registered receiver does not keep a destroyed service
     * reachable; a cleared reference turns onReceive into a no-op.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        private WeakReference<DeviceProxyService> serviceRef;

        public ConnectivityReceiver(DeviceProxyService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            DeviceProxyService service = serviceRef.get();
            if (service != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                            // findLocalAddress scans all interfaces, not only Wi-Fi. An unchanged
                            // or missing address sends nothing.
                            final InetAddress newLocalAddress = service.findLocalAddress();
                            if (newLocalAddress != null && !newLocalAddress.equals(service.localAddress)) {
                                // localAddress must be updated before buildSearchResponse, because
                                // the packet copies it at construction; swapping the two steps
                                // would announce the old address.
                                service.localAddress = newLocalAddress;
                                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                                InfoPacket response = service.buildSearchResponse();
                                InetAddress responseAddress = service.findBroadcastAddress();
                                // One packet object is sent three times, 500 ms apart, to the
                                // subnet broadcast address found after the change.
                                scheduler.schedule(new DeviceProxyService.PacketSendTask(service, response, responseAddress), 0, TimeUnit.MILLISECONDS);
                                scheduler.schedule(new DeviceProxyService.PacketSendTask(service, response, responseAddress), 500, TimeUnit.MILLISECONDS);
                                scheduler.schedule(new DeviceProxyService.PacketSendTask(service, response, responseAddress), 1000, TimeUnit.MILLISECONDS);
                                scheduler.shutdown(); // the scheduled sends still run, then its thread ends
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 0 while no client is held, 1 while the SetupTool listener holds one, 2 while the Telnet
     * listener holds one; each listener claims it only from 0 and resets it to 0 after closing its
     * client.
     */
    private volatile int connectionState = 0;

    private final IBinder binder = new ProxyBinder();

    /**
     * The getters return whatever the fields hold at call time, so they describe the current
     * client only after ACTION_SOCKET_CONNECTION_ACCEPTED has been sent.
     */
    public class ProxyBinder extends Binder {
        InputStream getInputStream() {
            return DeviceProxyService.this.clientInput;
        }

        OutputStream getOutputStream() {
            return DeviceProxyService.this.clientOutput;
        }

        String getRemoteHost() {
            return DeviceProxyService.this.remoteHost;
        }

        void interruptListener() {
            // Interrupting the chosen listener wakes it from the wait() that holds the session
            // open, after which it closes the client socket and resets connectionState. Any state
            // other than 1, including 0, selects the Telnet listener.
            Thread listener = connectionState == 1 ? setupToolListener : telnetListener;
            if (listener != null) {
                listener.interrupt();
            }
        }
    }

    private ConnectivityReceiver connectivityReceiver;
    DeviceSession deviceManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate and therefore before any onStartCommand, which reads
        // deviceManager without a null check; deviceManager is never assigned in this class.
        QuickSetupApplication.getAppComponent().inject(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (packetSender != null) {
            packetSender.close();
        }
        
        if (setupToolListener != null) {
            Log.i("USBTest", "DeviceProxyService: Shutting down ListenerThread");
            // cancel() stops the accept loop at its next check, interrupt() wakes a thread blocked
            // in wait(), and closing the server socket makes a blocking accept() throw. All three
            // are needed because the thread may be in either blocking call.
            setupToolListener.cancel();
            setupToolListener.interrupt();
            if (setupToolServerSocket != null) {
                try {
                    setupToolServerSocket.close();
                } catch (IOException e) {
                    Log.i("USBTest", "DeviceProxyService: Exception while closing socket");
                }
            }
        }
        
        if (telnetListener != null) {
            Log.i("USBTest", "DeviceProxyService: Shutting down ListenerThread");
            telnetListener.cancel();
            telnetListener.interrupt();
            if (telnetServerSocket != null) {
                try {
                    telnetServerSocket.close();
                } catch (IOException e) {
                    Log.i("USBTest", "DeviceProxyService: Exception while closing socket");
                }
            }
        }

        try {
            if (connectivityReceiver != null) {
                // unregisterReceiver throws if the receiver is not registered; the exception is
                // swallowed so that super.onDestroy still runs.
                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is returned on every path, so the system does not recreate the service
        // after killing it.
        int result = START_NOT_STICKY;

        DeviceConfig config = deviceManager.getDeviceConfig();
        // Without a config nothing is announced or started, and listeners from an earlier start
        // are left running.
        if (config == null) {
            return result;
        }

        // Each setting is looked up twice and cast to StringSetting, and a missing key leaves its
        // field null. deviceModel always receives the same string as deviceType.
        deviceType = config.getSetting("device.type") != null ? ((StringSetting)config.getSetting("device.type")).getValue() : null;
        deviceModel = deviceType;
        this.deviceTypeCode = ModelPortMap.portForModel(this.deviceType);

        firmwareVersion = config.getSetting("device.firmware-ver") != null ? ((StringSetting)config.getSetting("device.firmware-ver")).getValue() : null;
        serialNumber = config.getSetting("device.serial-number") != null ? ((StringSetting)config.getSetting("device.serial-number")).getValue() : null;
        deviceName = config.getSetting("device.name") != null ? ((StringSetting)config.getSetting("device.name")).getValue() : null;
        this.macAddress = config.getSetting("device.mac-address") != null ? parseMacAddress(((StringSetting)config.getSetting("device.mac-address")).getValue()) : null;
        localAddress = findLocalAddress();

        // The sender, listeners and receiver are each created only once. Later starts refresh the
        // identity fields but send no new announcements.
        if (packetSender == null) {
            try {
                // If the BroadcastSender constructor throws, packetSender stays null and the next
                // onStartCommand tries again.
                packetSender = new BroadcastSender(this);

                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                ExtendedInfoPacket extendedInfoPacket = buildBroadcastPacket();
                InetAddress broadcastAddress = InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 });
                // One scheduler thread sends the ExtendedInfoPacket at 0, 500 and 1000 ms, then
                // the InfoPacket at 1500, 2000 and 2500 ms. Both packets are built now, so they
                // carry the fields read above.
                scheduler.schedule(new PacketSendTask(this, extendedInfoPacket, broadcastAddress), 0, TimeUnit.MILLISECONDS);
                scheduler.schedule(new PacketSendTask(this, extendedInfoPacket, broadcastAddress), 500, TimeUnit.MILLISECONDS);
                scheduler.schedule(new PacketSendTask(this, extendedInfoPacket, broadcastAddress), 1000, TimeUnit.MILLISECONDS);

                InfoPacket response = buildSearchResponse();
                InetAddress responseAddress = findBroadcastAddress();
                scheduler.schedule(new PacketSendTask(this, response, responseAddress), 1500, TimeUnit.MILLISECONDS);
                scheduler.schedule(new PacketSendTask(this, response, responseAddress), 2000, TimeUnit.MILLISECONDS);
                scheduler.schedule(new PacketSendTask(this, response, responseAddress), 2500, TimeUnit.MILLISECONDS);
                scheduler.shutdown(); // the scheduled sends still run, then its thread ends
            } catch (Exception e) {
                Log.i("USBTest", "Sending initial packets failed: " + e.getMessage());
            }
        }

        // A listener whose run has already ended, for example because its port could not be bound,
        // keeps its field non-null and is not restarted.
        if (setupToolListener == null) {
            Log.i("USBTest", "Starting ListenerThread for SetupTool");
            setupToolListener = new SetupToolListenerThread();
            setupToolListener.start();
        }
        
        if (telnetListener == null) {
            Log.i("USBTest", "Starting ListenerThread for Telnet");
            telnetListener = new TelnetListenerThread();
            telnetListener.start();
        }

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        return result;
    }
    
    /**
     * Finds the interface that owns the Wi-Fi IP reported by WifiManager and returns the first
     * broadcast address among its addresses; IPv6 entries have none, so the result is the IPv4
     * one. If no interface matches, getByInetAddress returns null and the loop throws, which is
     * logged and gives null.
     */
    private InetAddress findBroadcastAddress() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(IpAddressUtil.intToAddress(wifiManager.getConnectionInfo().getIpAddress()));
            for(InterfaceAddress ptr : networkInterface.getInterfaceAddresses()){
                if (ptr.getBroadcast() != null && !ptr.getAddress().isLoopbackAddress()) {
                    return ptr.getBroadcast();
                }
            }
        } catch (Exception e) {
            Log.i(DeviceProxyService.class.getSimpleName(), "Getting broadcast address failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address in the order NetworkInterface lists interfaces,
     * which need not be the Wi-Fi interface. Returns null when there is none or enumeration fails.
     */
    private InetAddress findLocalAddress() {
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface)en.nextElement();
                for(Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress;
                    }
                }
            }
        } catch (Exception e) {
            Log.i(DeviceProxyService.class.getSimpleName(), "Getting local ip address failed: " + e.getMessage());
        }
        return null;
    }

    private InetAddress findSubnetMask() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(IpAddressUtil.intToAddress(wifiManager.getConnectionInfo().getIpAddress()));
            for(InterfaceAddress ptr : networkInterface.getInterfaceAddresses()){
                if (ptr.getBroadcast() != null && !ptr.getAddress().isLoopbackAddress()) {
                    int mask = lowBitsMask(ptr.getNetworkPrefixLength());
                    String maskStr = formatIpAddress(mask);
                    return InetAddress.getByName(maskStr);
                }
            }
        } catch (Exception e) {
            Log.i(DeviceProxyService.class.getSimpleName(), "Getting broadcast address failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Built fresh on every call, so it reflects the current fields and mask; only the subnet mask
     * is set in the IP settings. The two long values equal the ports the Telnet (2323) and
     * SetupTool (44444) listeners bind.
     */
    private InfoPacket buildSearchResponse() {
        IpSettingsAttribute.IpSettings settings = new IpSettingsAttribute.IpSettings();
        settings.setSubnetMask(findSubnetMask());
        InfoPacket response = new InfoPacket(deviceTypeCode, deviceType, deviceModel, firmwareVersion, serialNumber, deviceName, localAddress, macAddress, settings, 2323L, 44444L);
        response.addDescription("gmodem");
        return response;
    }

    private void sendPacket(Packet packet, InetSocketAddress address, int version) {

        InetAddress target = address.getAddress();

        if ((version & 0x40) == 0x40) {
            try {
                target = InetAddress.getByName("255.255.255.255");
            } catch (Exception e) {
                // do nothing
            }
            packet.setVersion(packet.getVersion() | 0x40);
        }

        packetSender.send(packet, target);
    }

    @Override
    public void onPacketArrived(Packet packet, InetSocketAddress address) {
        // Types 1, 3 and 9 are ignored, 0, 2 and 7 get their own replies, and every other type is
        // echoed back.
        switch(packet.getType()) {
            case 0: {
                // Type 0 is answered with a HelloPacket carrying this device's MAC.
                HelloPacket hello = new HelloPacket(macAddress);
                hello.setVersion(0x80);
                sendPacket(hello, address, packet.getVersion());
                break;
            }

            case 1: {
                break;
            }

            case 2: {
                sendPacket(buildSearchResponse(), address, packet.getVersion());
                break;
            }

            case 3: {
                break;
            }

            case 7: {
                // Only packets naming this device's MAC are answered; others are dropped without a
                // reply.
                if (containsOwnMac(packet)) {
                    DataPacket pkt = new DataPacket(macAddress);
                    pkt.setVersion(0x80);
                    // Flag 0 means the device session is connected and 1 means it is not. The
                    // IDENTIFY.FLASH command goes to the device only in the connected case, after
                    // the reply.
                    pkt.setFlags(deviceManager.isConnected() ? 0x0 : 0x1);
                    sendPacket(pkt, address, packet.getVersion());

                    if (deviceManager.isConnected()) {
                        deviceManager.getSession().sendCommand("IDENTIFY.FLASH");
                    }
                }
                break;
            }

            case 9: {
                break;
            }

            default: {
                // The received packet itself is changed and sent back with flags 0x2. Its version
                // is set to 0x80 before being passed on, so the 0x40 test in sendPacket is false
                // here and the echo goes to the sender's address.
                packet.setVersion(0x80);
                packet.setFlags(0x2);
                sendPacket(packet, address, packet.getVersion());
                break;
            }
        }
    }

    /**
     * Same contents as buildSearchResponse, but as an ExtendedInfoPacket; used only for the three
     * limited-broadcast announcements in onStartCommand.
     */
    private ExtendedInfoPacket buildBroadcastPacket() {
        IpSettingsAttribute.IpSettings settings = new IpSettingsAttribute.IpSettings();
        settings.setSubnetMask(findSubnetMask());
        ExtendedInfoPacket packet = new ExtendedInfoPacket(deviceTypeCode, deviceType, deviceModel, firmwareVersion, serialNumber, deviceName, localAddress, macAddress, settings, 2323L, 44444L);
        packet.addDescription("gmodem");
        return packet;
    }

    /**
     * Compares the bytes of each MacAttribute with macAddress by content. A packet with no
     * MacAttribute gives false, and so does a null macAddress against a non-null value.
     */
    private boolean containsOwnMac(Packet packet) {
        for (Attribute attr : packet.getAttributes()) {
            if (attr instanceof MacAttribute && Arrays.equals(((MacAttribute)attr).getValue(), macAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects hyphen-separated hex pairs, so "00-1A-2B-3C-4D-5E" becomes 0x00, 0x1A, 0x2B, 0x3C,
     * 0x4D, 0x5E, and "FF" becomes -1 through byteValue. Fewer than six groups leave the trailing
     * bytes zero, more than six throw ArrayIndexOutOfBoundsException, and a non-hex group throws
     * NumberFormatException.
     */
    private byte[] parseMacAddress(String macAddress) {
        byte[] bytes = new byte[6];
        String[] bytesStr = macAddress.split("-");
        for (int i = 0; i < bytesStr.length; i++) {
            bytes[i] = (Integer.decode("0x" + bytesStr[i])).byteValue();
        }
        return bytes;
    }

    /**
     * Prints the low byte first. Each >>>= shifts addr in place before the next group is read, and
     * Java evaluates the concatenation left to right, so 0x00FFFFFF becomes 255.255.255.0.
     */
    private String formatIpAddress(int addr) {
        return (addr & 0xFF) + "." + ((addr >>>= 8) & 0xFF) + "." + ((addr >>>= 8) & 0xFF) + "." + ((addr >>>= 8) & 0xFF);
    }

    /**
     * Shifts in one set bit per count: 3 gives 0b111 = 7, 24 gives 0x00FFFFFF, 32 or more gives -1
     * (all ones), and 0 or less gives 0.
     */
    private int lowBitsMask(short bits) {
        int mask = 0;

        while(bits-- > 0) {
            mask = (mask << 1) + 1;
        }

        return mask;
    }

    /**
     * The weak reference lets the service be collected while sends are still pending, and a
     * cleared reference drops the send. packetSender is read when the task runs, not when it is
     * scheduled.
     */
    private static class PacketSendTask implements Runnable {
        private WeakReference<DeviceProxyService> serviceRef;
        private Packet packet;
        private InetAddress address;

        public PacketSendTask(DeviceProxyService service, Packet packet, InetAddress address) {
            serviceRef = new WeakReference<>(service);
            this.packet = packet;
            this.address = address;
        }

        @Override
        public void run() {
            DeviceProxyService service = serviceRef.get();
            if (service != null) {
                service.packetSender.send(packet, address);
            }
        }
    }
    
    /**
     * Thread that waits for connections on the SetupTool TCP listening port.
     */
    class SetupToolListenerThread extends Thread {

        /**
         * cancel() sets it from onDestroy, and the loop checks it once per pass, only after
         * accept() returns; this is why onDestroy also closes the server socket.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            Log.i("USBTest", "SetupToolListenerThread canceled");
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Log.i("USBTest", "SetupToolListenerThread running");
                // Binding happens on this thread; if port 44444 cannot be bound, the IOException
                // ends run.
                setupToolServerSocket = new ServerSocket(44444);
                while (!cancelled) {
                    Log.i("USBTest", "SetupToolListenerThread: ServerSocket is listening");
                    Socket clientSocket = setupToolServerSocket.accept();
                    // Claims the shared slot only when no client is held; while the Telnet
                    // listener holds one, the new socket is closed at once.
                    if (connectionState == 0) {
                        connectionState = 1;
                        Log.i("USBTest", "SetupToolListenerThread: Connection accepted");
                        // Reads on clientInput throw SocketTimeoutException after 10 seconds
                        // without data.
                        clientSocket.setSoTimeout(10000);
                        clientOutput = clientSocket.getOutputStream();
                        clientInput = clientSocket.getInputStream();

                        try {
                            InetSocketAddress sockAddr = (InetSocketAddress) clientSocket.getRemoteSocketAddress();
                            // getHostName may perform a reverse lookup on this thread; any failure
                            // records N/A.
                            remoteHost = sockAddr.getHostName();
                        } catch (Exception e) {
                            remoteHost = "N/A";
                        }
                        
                        Intent intent = new Intent("ACTION_SOCKET_CONNECTION_ACCEPTED");
                        // Tells local receivers in this app that the streams can now be fetched
                        // through ProxyBinder.
                        LocalBroadcastManager.getInstance(DeviceProxyService.this).sendBroadcast(intent);

                        try {
                            // Block until the binder interrupts this thread
                            synchronized (this) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            Log.i("USBTest", "SetupToolListenerThread interrupted");
                        }

                        // Closing the socket also closes the streams handed out by the binder, and
                        // resetting the state afterwards frees the slot for the next client of
                        // either listener.
                        if (clientSocket != null && !clientSocket.isClosed()) {
                            clientSocket.close();
                        }

                        connectionState = 0;
                    } else {
                        Log.i("USBTest", "SetupToolListenerThread: Already connected via telnet, closing immediately");
                        clientSocket.close();
                    }
                }

                Log.i("USBTest", "SetupToolListenerThread finished, exiting");

            } catch (IOException e) {
                // Also reached when onDestroy closes setupToolServerSocket while accept() is
                // blocking.
                Log.i("USBTest", "SetupToolListenerThread: ServerSocket failed, exiting" + e.getMessage());
            } catch (Exception e) {
                Log.i("USBTest", "SetupToolListenerThread error, exiting: " + e.getMessage());
            }
        }
    }
    
    /**
     * Runs the same accept, claim and wait cycle as the SetupTool listener, but on port 2323,
     * storing state 2, with no read timeout; both threads write the same client fields, and
     * connectionState decides which one holds the session.
     */
    class TelnetListenerThread extends Thread {

        private volatile boolean cancelled = false;

        public void cancel() {
            Log.i("USBTest","TelnetListenerThread canceled");
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Log.i("USBTest", "TelnetListenerThread running");
                telnetServerSocket = new ServerSocket(2323);
                while (!cancelled) {
                    Log.i("USBTest", "TelnetListenerThread: ServerSocket is listening");
                    Socket clientSocket = telnetServerSocket.accept();
                    if (connectionState == 0) {
                        connectionState = 2;
                        Log.i("USBTest", "TelnetListenerThread: Connection accepted");
                        // A timeout of 0 disables the read timeout, so a read on a quiet Telnet
                        // client blocks until data arrives or the socket closes.
                        clientSocket.setSoTimeout(0);
                        clientOutput = clientSocket.getOutputStream();
                        clientInput = clientSocket.getInputStream();

                        try {
                            InetSocketAddress sockAddr = (InetSocketAddress) clientSocket.getRemoteSocketAddress();
                            remoteHost = sockAddr.getHostName();
                        } catch (Exception e) {
                            remoteHost = "N/A";
                        }

                        Intent intent = new Intent("ACTION_SOCKET_CONNECTION_ACCEPTED");
                        LocalBroadcastManager.getInstance(DeviceProxyService.this).sendBroadcast(intent);

                        try {
                            // Block until the binder interrupts this thread
                            synchronized (this) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            Log.i("USBTest", "TelnetListenerThread interrupted");
                        }

                        if (clientSocket != null && !clientSocket.isClosed()) {
                            clientSocket.close();
                        }

                        connectionState = 0;
                    } else {
                        // The slot is held by the SetupTool listener here, because this thread
                        // resets its own state 2 before accepting again.
                        Log.i("USBTest", "TelnetListenerThread: Already connected via SetupTool, closing immediately");
                        clientSocket.close();
                    }
                }

                Log.i("USBTest", "TelnetListenerThread finished, exiting");

            } catch (IOException e) {
                // Also reached when onDestroy closes telnetServerSocket while accept() is
                // blocking.
                Log.i("USBTest", "TelnetListenerThread: ServerSocket failed, exiting" + e.getMessage());
            } catch (Exception e) {
                Log.i("USBTest", "TelnetListenerThread error, exiting: " + e.getMessage());
            }
        }
    }
}
