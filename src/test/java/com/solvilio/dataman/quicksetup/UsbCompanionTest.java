/*
 * Robolectric tests of reaching a reader over USB. AppDriver.plugUsb adds a USB device with the
 * two given ids, installCompanion registers a CompanionServiceStandIn under a package, and
 * attachUsb delivers the companion's attach to the connect screen. The tests check the dialogs,
 * sessions, services and proxy traffic that follow, and the commands the reader receives. setUp
 * builds a USB reader and the launcher's controller, which one test restarts, and tearDown closes
 * the reader. Dialog checks compare against the dialog that was latest before acting, so only a
 * new dialog counts.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.deviceproxy.DeviceProxyService;
import com.solvilio.dataman.quicksetup.deviceproxy.ProxyActivity;
import com.solvilio.dataman.sdk.MXConnectPackages;
import com.solvilio.dataman.sdk.usb.SolvilioUsb;
import com.solvilio.dataman.sdk.net.packet.Packet;

import standin.CompanionServiceStandIn;
import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbCompanionTest {

    private ReaderStandIn reader;
    /**
     * The controller is kept so the connect screen can be restarted after the main screen ends;
     * activity is its ConnectActivity.
     */
    private ActivityController<? extends Activity> connect;
    private ConnectActivity activity;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.usbReader();
        connect = AppDriver.launcher();
        activity = (ConnectActivity) connect.get();
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    /**
     * Advances the main looper clock by two seconds, running delayed tasks such as the connect
     * screen's USB poll that a plain idle would leave waiting.
     */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The proxy service start that the main screen asks for once a USB session is ready, or null. */
    private static Intent proxyStart() {
        // Drains the recorded service starts in order, so every start looked at is used up,
        // including those of other services.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(DeviceProxyService.class.getName())) return i;
        }
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** B12: a reader on USB without the companion app asks to install it from the store. */
    @Test
    public void usbReaderWithoutCompanionAsksToInstallIt() {
        AppDriver.plugUsb(0x1447, 0x8060);
        poll();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("MX Connect missing", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the store intent instead of opening it, so its action and data can
        // be read.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.solvilio.mxconnect", store.getDataString());
    }

    /** B12: a reader in keyboard mode gets the notice, from the poll and from the attach broadcast; other USB devices don't. */
    @Test
    public void readerInKeyboardModeGetsTheNotice() {
        AppDriver.plugUsb(0x1447, 0x80A1);
        poll();
        Dialog polled = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.usb_reader_in_keyboard_mode), message(polled));
        polled.dismiss();

        // Another device with the same first id arrives by broadcast; the latest dialog staying
        // the dismissed one shows it got no notice.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, AppDriver.plugUsb(0x1447, 0x8061)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(polled, ShadowDialog.getLatestDialog());
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, AppDriver.plugUsb(0x1447, 0x80A1)));
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard-mode device arriving by broadcast brings the notice back as a dialog that
        // is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.usb_reader_in_keyboard_mode), message(ShadowDialog.getLatestDialog()));
    }

    /** B13, C2, H2, H7: the companion's attach broadcast opens the main screen, whose session logs in through the companion and reports the battery. */
    @Test
    public void attachedReaderConnectsThroughTheCompanion() {
        CompanionServiceStandIn companion = AppDriver.installCompanion(CompanionServiceStandIn.PACKAGE, reader);
        // With the companion installed, the same device that asked for the install before must
        // raise no new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        AppDriver.plugUsb(0x1447, 0x8060);
        poll();
        assertEquals(shown, ShadowDialog.getLatestDialog());

        MainActivity main = AppDriver.attachUsb(connect, companion);
        DeviceSession session = main.deviceController;
        Intent[] proxy = new Intent[1];
        // proxy caches the first DeviceProxyService start found, because proxyStart uses starts up
        // and a later round would no longer see it. The wait ends once that start exists and the
        // companion reports battery level 80.
        AppDriver.idleUntil(() -> (proxy[0] != null || (proxy[0] = proxyStart()) != null) && companion.batteryLevel == 80);
        assertTrue(session.isConnected());
        assertEquals(2, session.getConnectionType());
        // containsAll checks that each command reached the reader, in any order.
        assertTrue(reader.commands.containsAll(List.of("SET COM.DMCC-RESPONSE 1", "GET DEVICE.TYPE", "GET BATTERY.CHARGE")));
        assertFalse(main.isFinishing());

        // the camera page, shown before the session was ready, has its controls, and a trigger reads
        AppDriver.idleUntil(() -> main.findViewById(R.id.trigger) != null);
        AppDriver.trigger(main);
        assertEquals("STANDIN-0001", ((TextView) main.findViewById(R.id.read_string)).getText().toString());
    }

    /** C2, C8: a USB connect that the companion refuses is reported, and the main screen returns to the connect screen. */
    @Test
    public void refusedUsbConnectIsReportedAndReturns() throws Exception {
        CompanionServiceStandIn companion = AppDriver.installCompanion(CompanionServiceStandIn.PACKAGE, reader);
        reader.close(); // the companion can't reach it and answers 1005
        Dialog shown = ShadowDialog.getLatestDialog();
        MainActivity main = AppDriver.attachUsb(connect, companion);
        // Waits for any dialog other than the one latest before the attach, which must carry the
        // connection-failed message.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != shown);
        assertEquals(main.getString(R.string.error_message_device_connection_failed), message(ShadowDialog.getLatestDialog()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button then makes the main screen finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** C2: a USB reader that never answers the login is reported once the login times out. */
    @Test
    public void silentUsbReaderIsReportedAfterTheLoginTimeout() throws Exception {
        // A loopback server socket with backlog 1 that never accepts or writes, so a connection is
        // queued and the login gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompanionServiceStandIn companion = AppDriver.installCompanion(CompanionServiceStandIn.PACKAGE, reader);
            // Points the companion at the silent socket instead of the reader, so only the login
            // timeout can end the attempt.
            companion.readerPort = silent.getLocalPort();
            Dialog shown = ShadowDialog.getLatestDialog();
            MainActivity main = AppDriver.attachUsb(connect, companion);
            AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != shown);
            assertEquals(main.getString(R.string.error_message_device_connection_failed), message(ShadowDialog.getLatestDialog()));
        }
    }

    /** C1, C8, B5: back from the main screen ends its session; a reader then added by IP on the same connect screen opens the main screen, alone. */
    @Test
    public void backEndsTheSessionAndAReaderByIpThenConnectsAlone() throws Exception {
        MainActivity main = AppDriver.attachUsb(connect, AppDriver.installCompanion(CompanionServiceStandIn.PACKAGE, reader));
        AppDriver.idleUntil(() -> main.deviceController.isConnected());
        // Back must end the session, seen as the reader's client count dropping to 0.
        main.onBackPressed();
        AppDriver.idleUntil(() -> reader.clients.get() == 0);
        assertTrue(main.isFinishing());
        // restart, start and resume bring the same connect activity back to the foreground.
        connect.restart().start().resume();
        try (ReaderStandIn second = AppDriver.reader()) {
            // A second reader connects from the same ConnectActivity instance. It must have
            // exactly one client while the first reader stays at zero, so no old USB session comes
            // back alongside it.
            assertTrue(AppDriver.connect(activity, second).deviceController.isConnected());
            assertEquals(1, second.clients.get());
            assertEquals(0, reader.clients.get());
        }
    }

    /** H9: which companion package serves, and which USB devices and accessories count as readers. */
    @Test
    public void companionAndUsbDetection() {
        // No package counts until one is installed. A test-config package then serves alone, and
        // once the CompanionServiceStandIn package is also installed that one is preferred.
        assertFalse(MXConnectPackages.isAnyPackageInstalled(activity));
        AppDriver.installCompanion("com.solvilio.mxconnect.appconfigtest", reader);
        assertTrue(MXConnectPackages.isAnyPackageInstalled(activity));
        assertEquals("com.solvilio.mxconnect.appconfigtest", MXConnectPackages.getServicePackage(activity));
        AppDriver.installCompanion(CompanionServiceStandIn.PACKAGE, reader);
        assertEquals(CompanionServiceStandIn.PACKAGE, MXConnectPackages.getServicePackage(activity));

        // Three devices mixing two id values; only the one with 0x1447 first and 0x8090 second is
        // listed, so both ids must match.
        AppDriver.plugUsb(0x1447, 0x8090);
        AppDriver.plugUsb(0x1447, 0x1234);
        AppDriver.plugUsb(0x1234, 0x8090);
        assertEquals(1, SolvilioUsb.listDevices(activity).size());
        assertEquals(0x8090, SolvilioUsb.listDevices(activity).values().iterator().next().getProductId());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
        // The two accessories differ only in the manufacturer string, so only that string decides
        // whether an accessory is listed.
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Other", "MX-1000 Emulated Keyboard", null, "1", null, "1"));
        assertEquals(0, SolvilioUsb.listAccessories(activity).length);
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Solvilio", "MX-1000 Emulated Keyboard", null, "1", null, "1"));
        assertEquals(1, SolvilioUsb.listAccessories(activity).length);
    }

    /** G1, G2: the proxy announces the USB reader on UDP, and a PC tool's TCP connection reaches the reader through the companion. */
    @Test
    public void proxyRelaysAPcToolToTheUsbReader() throws Exception {
        String broadcast = System.getProperty("dataman.broadcast");
        System.setProperty("dataman.broadcast", "127.0.0.3");
        ServiceController<DeviceProxyService> proxy = null;
        // Reuse-address must be set before binding, hence the unbound constructor. The 5 s timeout
        // keeps receive from blocking forever if nothing is announced on port 1069.
        try (DatagramSocket udp = new DatagramSocket(null)) {
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress("127.0.0.3", 1069));
            udp.setSoTimeout(5000);
            MainActivity main = AppDriver.attachUsb(connect, AppDriver.installCompanion(CompanionServiceStandIn.PACKAGE, reader));
            Intent[] start = new Intent[1];
            AppDriver.idleUntil(() -> (start[0] = proxyStart()) != null);
            // The service is built from the very start intent the app sent, then registered for
            // binding on that intent, so the app's bindService reaches this instance.
            proxy = Robolectric.buildService(DeviceProxyService.class, start[0]).create().startCommand(0, 1);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(start[0], start[0].getComponent(), proxy.get().onBind(start[0]));
            DatagramPacket announced = new DatagramPacket(new byte[1024], 1024);
            udp.receive(announced);
            // The first datagram must parse as a Packet of type 3.
            assertEquals(3, Packet.parse(announced.getData(), announced.getLength()).getType());

            Socket[] client = new Socket[1];
            // A refused connect returns false, so the wait repeats until the proxy accepts on port
            // 44444.
            AppDriver.idleUntil(() -> {
                try {
                    client[0] = new Socket(InetAddress.getLoopbackAddress(), 44444);
                    return true;
                } catch (IOException e) {
                    return false; // not listening yet
                }
            });
            try (Socket tool = client[0]) {
                Intent[] next = new Intent[1];
                // The tool's connection makes the main screen start ProxyActivity. Building it
                // exposes the proxy state, which must report a connection before the tool sends
                // anything.
                AppDriver.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
                TextView state = Robolectric.buildActivity(ProxyActivity.class, next[0]).setup().get().findViewById(R.id.tvProxyState);
                AppDriver.idleUntil(() -> state.getText().toString().startsWith("Connected to "));
                // A login line, an empty line and a framed GET DEVICE.NAME, in ASCII with CRLF
                // endings.
                tool.getOutputStream().write("admin\r\n\r\n||0:7;1>GET DEVICE.NAME\r\n".getBytes(StandardCharsets.US_ASCII));
                InputStream in = tool.getInputStream();
                StringBuilder got = new StringBuilder();
                // Each round reads only the bytes available, so it never blocks, until the framed
                // reply with the device name arrives. An I/O error is rethrown unchecked because
                // the lambda cannot throw a checked exception.
                AppDriver.idleUntil(() -> {
                    try {
                        while (in.available() > 0) got.append((char) in.read());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return got.toString().endsWith("||:7[0]STANDIN-8072\r\n");
                });
                // The login confirmation must come before the command reply.
                assertTrue(got.toString().startsWith("Login succeeded\r\n"));
                tool.getOutputStream().write("||0:8;1>SET DEVICE.NAME LAST\r\n".getBytes(StandardCharsets.US_ASCII));
                tool.close(); // the tool's last command, then it hangs up: the command still reaches the reader
                Thread.sleep(500); // the proxy reads both before the main thread runs again
                // The wait ends once the reader's DEVICE.NAME is LAST, showing that the command
                // sent just before hang-up was relayed.
                AppDriver.idleUntil(() -> "LAST".equals(reader.settings.get("DEVICE.NAME")));
            }
        } finally {
            System.setProperty("dataman.broadcast", broadcast);
            // proxy is still null if the test failed before the service was built.
            if (proxy != null) proxy.destroy();
        }
    }
}
