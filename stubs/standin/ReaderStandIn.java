package standin;

import com.solvilio.dataman.sdk.net.ModelPortMap;
import com.solvilio.dataman.sdk.net.packet.AddressAttribute;
import com.solvilio.dataman.sdk.net.packet.Attribute;
import com.solvilio.dataman.sdk.net.packet.CredentialsAttribute;
import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute;
import com.solvilio.dataman.sdk.net.packet.MacAttribute;
import com.solvilio.dataman.sdk.net.packet.HelloPacket;
import com.solvilio.dataman.sdk.net.packet.InfoPacket;
import com.solvilio.dataman.sdk.net.packet.Packet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for a DataMan barcode reader (the device the SDK talks to), on loopback only.
 * TCP: the DMCC login (user line, password line, then "Login succeeded" or "Login failed"),
 * command frames "||0:id;1>CMD\r\n" answered "||:id[status]text\r\n" (binary replies: the byte
 * count as text, then the bytes), settings in a map (a SET is what the next GET returns), and
 * unasked frames "||::rid[status]len\r\n<bytes>" for a read result after TRIGGER ON.
 * UDP 1069: CogNamer discovery (query, hello, force-IP and credentials packets).
 */
public class ReaderStandIn implements Closeable {

    /** Status codes of the protocol: OK, invalid command. */
    public static final int OK = 0, INVALID_COMMAND = 101;

    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Every command text received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** The raw bytes that followed the last FIRMWARE.LOAD or SET FORMAT.SCRIPT. */
    public volatile byte[] lastPayload = new byte[0];
    /** Binary replies by command text (e.g. "GET DEVICE.LOG", "CONFIG.SEND"): the reader's files. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Commands (their exact text) answered as invalid and left undone, as a reader refuses a value. */
    public final java.util.Set<String> refused = ConcurrentHashMap.newKeySet();
    /** Holds each reply back this long (a busy reader). */
    public volatile int replyDelayMs;
    public final byte[] mac = {0x00, 0x1d, 0x2a, 0x01, 0x02, 0x03};
    public final byte[] jpeg = makeJpeg();
    /** The read counts DEVICE.STATS reports (a trigger with an empty READ.STRING is a no-read); STATISTICS.RESET zeroes them. */
    public volatile int goodReads, noReads;
    /** The clients logged in now: a client that hangs up is no longer counted. */
    public final AtomicInteger clients = new AtomicInteger();

    private static final Pattern FRAME = Pattern.compile("\\|\\|\\d?(?::(\\d+))?(?:;[^>]*)?>(.*)");
    private final String user, password;
    private final ServerSocket server;
    private DatagramSocket udp;
    private volatile OutputStream out;
    private int resultId;

    public ReaderStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        String[][] defaults = {{"DEVICE.TYPE", "DM8072"}, {"DEVICE.NAME", "STANDIN-8072"}, {"DEVICE.VARIANT", "DM8072"},
                {"DEVICE.SERIAL-NUMBER", "1A2B3C4D"}, {"DEVICE.FIRMWARE-VER", "6.1.0"}, {"DATA.RESULT-TYPE", "0"},
                {"LIVEIMG.MODE", "0"}, {"FORMAT.MODE", "0"}, {"BATTERY.CHARGE", "80"}, {"READ.STRING", "STANDIN-0001"},
                {"TUNE.STATUS", "OFF"}, {"TRAINED-CODE.INFO", "Untrained"}, {"SETUP.PROG-TARGET", "0"}};
        for (String[] d : defaults) settings.put(d[0], d[1]);
        for (int i = 0; i < 8; i++) settings.put("SETUP.NAME." + i, "Setup " + i); // read setups: name and enable per target
        for (int i = 0; i < 8; i++) settings.put("SETUP.ENABLE." + i, i < 2 ? "ON" : "OFF");
        thread(this::acceptLoop);
    }

    /**
     * Gives every setting of the model's descriptor (the app's DataManDevices.xml format) a value,
     * as a real reader has one for each: range start for numbers, the first enum value, ON, or the
     * setting's name for text. Settings already in the map keep theirs.
     */
    public ReaderStandIn withDescriptor(java.io.File descriptors) throws Exception {
        org.w3c.dom.NodeList properties = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptors)
                .getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            org.w3c.dom.Element p = (org.w3c.dom.Element) properties.item(i);
            if (!((org.w3c.dom.Element) p.getParentNode().getParentNode()).getAttribute("type").equals(settings.get("DEVICE.TYPE"))) continue;
            String type = p.getAttribute("type"), range = p.getAttribute("range");
            String value = type.equals("bool") ? "ON" : type.equals("enum") ? ((org.w3c.dom.Element) p.getElementsByTagName("item").item(0)).getAttribute("value")
                    : type.equals("string") ? p.getAttribute("name") : range.split("\\.\\.")[0];
            settings.putIfAbsent(p.getAttribute("name").toUpperCase(), value);
        }
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Answers CogNamer packets on host:1069 (a loopback address other than the client's, e.g. 127.0.0.2). */
    public void startDiscovery(String host) throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, 1069));
        thread(this::discoveryLoop);
    }

    /** Pushes an unasked frame to the connected client: "||::rid[status]len\r\n" then the bytes. */
    public void push(int status, int responseId, byte[] data) throws IOException {
        send("||::" + responseId + "[" + status + "]" + data.length + "\r\n", data);
    }

    /** Pushes an unasked text-only frame (read string 1, training 7): "||::rid[status]text\r\n". */
    public void push(int status, int responseId, String text) throws IOException {
        send("||::" + responseId + "[" + status + "]" + text + "\r\n", null);
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (udp != null) udp.close();
        OutputStream o = out;
        if (o != null) o.close();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "reader-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                thread(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String u = readLine(in), p = readLine(in);
            if (!user.equals(u) || !password.equals(p)) {
                s.getOutputStream().write(ascii("Login failed\r\n"));
                s.shutdownOutput();
                while (in.read() >= 0) { } // until the client hangs up, so no unread byte resets the link
                return;
            }
            out = s.getOutputStream();
            send("Login succeeded\r\n", null);
            clients.incrementAndGet();
            try {
                for (String line; (line = readLine(in)) != null; ) {
                    Matcher m = FRAME.matcher(line);
                    if (m.matches()) command(m.group(1), m.group(2), in);
                }
            } finally {
                clients.decrementAndGet();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private void command(String id, String text, DataInputStream in) throws IOException, InterruptedException {
        commands.add(text);
        String[] w = text.split(" ", 3);
        String verb = w[0].toUpperCase(), key = w.length > 1 ? w[1].toUpperCase() : "";
        if (key.matches("SETUP\\.(NAME|ENABLE)")) key += "." + settings.get("SETUP.PROG-TARGET");
        if (verb.equals("FIRMWARE.LOAD") || (verb.equals("SET") && key.equals("FORMAT.SCRIPT"))) {
            byte[] payload = new byte[Integer.parseInt((verb.equals("SET") ? w[2] : w[1]).split(" ")[0])];
            in.readFully(payload);
            lastPayload = payload;
        }
        Thread.sleep(replyDelayMs);
        byte[] binary = null;
        int status = OK;
        String reply = "";
        if (refused.contains(text)) {
            status = INVALID_COMMAND;
        } else if (files.containsKey(text.toUpperCase())) {
            binary = files.get(text.toUpperCase());
        } else if (verb.equals("GET") && key.equals("DEVICE.STATS")) {
            binary = statistics();
        } else if (verb.equals("GET") && key.equals("FORMAT.SCRIPT")) {
            binary = lastPayload;
        } else if (verb.equals("GET") && settings.containsKey(key)) {
            reply = settings.get(key);
        } else if (verb.equals("SET") && w.length > 2) {
            settings.put(key, w[2]);
        } else if (verb.equals("CONFIG.SEND") || verb.equals("DEVICE.BACKUP")) {
            binary = ascii(verb + " of " + settings.get("DEVICE.NAME"));
        } else if (verb.equals("IMAGE.SEND") || verb.equals("IMAGE.FETCH") || verb.equals("LIVEIMG.SEND")) {
            binary = jpeg;
        } else if (!verb.equals("TRIGGER") && !verb.equals("FIRMWARE.LOAD") && !verb.matches(
                "COM\\.BUFFER-START-SEND|CONFIG\\.(SAVE|DEFAULT)|REBOOT|STATISTICS\\.RESET|TRAIN\\..*|TUNE\\..*")) {
            status = INVALID_COMMAND;
        }
        if (binary != null) reply = String.valueOf(binary.length);
        send("||" + (id != null ? ":" + id : "") + "[" + status + "]" + reply + "\r\n", binary);
        int mask = Integer.parseInt(settings.get("DATA.RESULT-TYPE").trim());
        if (verb.equals("STATISTICS.RESET")) goodReads = noReads = 0;
        if (verb.equals("TRAIN.CODE")) settings.put("TRAINED-CODE.INFO", key.equals("ON") ? settings.get("READ.STRING") : "Untrained");
        if (text.equalsIgnoreCase("TRIGGER ON")) readResult(mask);
        if (verb.equals("TRAIN.CODE") && (mask & 32) != 0) push(7, resultId, key.equals("OFF") ? "Untrained" // the trained code, as GET TRAINED-CODE.INFO
                : "<training><status>done</status><command>" + verb + "</command></training>");
    }

    /** A read result in the frames DATA.RESULT-TYPE asks for (1 string, 2 XML, 4 statistics, 8 image, 16 graphics, 64 quality). */
    private void readResult(int mask) throws IOException {
        int rid = ++resultId;
        String code = settings.get("READ.STRING");
        boolean good = !code.isEmpty();
        if (good) goodReads++; else noReads++;
        if ((mask & 1) != 0) push(1, rid, code);
        if ((mask & 2) != 0) push(3, rid, ascii("<result id=\"" + rid + "\" image_id=\"" + rid + "\"><general><status>" + (good ? "GOOD READ" : "NO READ") + "</status>"
                + "<symbology>DataMatrix</symbology><full_string encoding=\"base64\">"
                + Base64.getEncoder().encodeToString(ascii(code)) + "</full_string></general></result>"));
        if ((mask & 4) != 0) push(4, rid, statistics());
        if ((mask & 8) != 0) push(5, rid, jpeg);
        if ((mask & 16) != 0) push(6, rid, ascii("<svg xmlns=\"http://www.w3.org/2000/svg\" id=\"" + rid + "\" width=\"64\" height=\"48\"><g id=\"" + rid + "\">"
                + "<polygon id=\"result_" + rid + "\" points=\"8,8 56,8 56,40 8,40\" stroke=\"lime\" fill=\"none\"/></g></svg>"));
        if ((mask & 64) != 0) push(10, rid, ascii("<quality><symbol id=\"" + rid + "\"><grade>A</grade></symbol></quality>"));
    }

    private byte[] statistics() {
        return ascii("<statistics><good_reads>" + goodReads + "</good_reads><bad_reads>" + noReads + "</bad_reads></statistics>");
    }

    private synchronized void send(String header, byte[] data) throws IOException {
        OutputStream o = out;
        if (o == null) return;
        o.write(ascii(header));
        if (data != null) o.write(data);
        o.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return null;
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
                udp.receive(dgram);
                Packet reply = answer(Packet.parse(dgram.getData(), dgram.getLength()));
                if (reply != null) {
                    byte[] bytes = reply.serialize();
                    udp.send(new DatagramPacket(bytes, bytes.length, dgram.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Query (2) gets an info packet; hello (0) a hello; force-IP (4) and credentials (9) to this MAC are echoed when user and password match, else ignored. */
    private Packet answer(Packet packet) throws IOException {
        if (packet == null) return null;
        if (packet.getType() == 2) {
            String type = settings.get("DEVICE.TYPE");
            IpSettingsAttribute.IpSettings ip = new IpSettingsAttribute.IpSettings();
            return new InfoPacket(ModelPortMap.portForModel(type), type, settings.get("DEVICE.VARIANT"), settings.get("DEVICE.FIRMWARE-VER"),
                    settings.get("DEVICE.SERIAL-NUMBER"), settings.get("DEVICE.NAME"), InetAddress.getLoopbackAddress(), mac, ip, getPort(), -1);
        }
        MacAttribute target = find(packet, MacAttribute.class);
        if (target == null || !Arrays.equals(target.getValue(), mac)) return null;
        if (packet.getType() == 0) {
            Packet hello = new HelloPacket(mac);
            hello.setVersion(0x80);
            return hello;
        }
        if (packet.getType() != 4 && packet.getType() != 9) return null;
        CredentialsAttribute login = find(packet, CredentialsAttribute.class);
        if (login == null || !user.equals(login.getUser()) || !password.equals(login.getPassword())) return null;
        AddressAttribute address = find(packet, AddressAttribute.class);
        if (address != null) settings.put("NETWORK.IP", address.getAddress().getHostAddress());
        packet.setVersion(0x80);
        return packet;
    }

    private static <T extends Attribute> T find(Packet packet, Class<T> type) {
        for (Attribute a : packet.getAttributes()) if (type.isInstance(a)) return type.cast(a);
        return null;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] makeJpeg() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, ((x / 8 + y / 8) % 2) * 0xFFFFFF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Runs the stand-in: [port [user [password [device type]]]], defaults 2323 admin "" DM8072; discovery on -Ddataman.broadcast. */
    public static void main(String[] args) throws Exception {
        ReaderStandIn reader = new ReaderStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2323,
                args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "");
        if (args.length > 3) reader.settings.put("DEVICE.TYPE", args[3]);
        java.io.File descriptors = new java.io.File("src/main/assets/DataManDevices.xml");
        if (descriptors.isFile()) reader.withDescriptor(descriptors);
        String host = System.getProperty("dataman.broadcast");
        if (host != null) reader.startDiscovery(host);
        System.out.println("Reader stand-in on 127.0.0.1:" + reader.getPort() + (host != null ? ", discovery on " + host + ":1069" : ""));
        Thread.currentThread().join();
    }
}
