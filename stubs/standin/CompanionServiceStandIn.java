package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stands in for the companion app "MX Connect" (its service com.solvilio.mxconnect.service.MXConnectService),
 * which the SDK binds to reach a reader on USB. Messenger protocol: 100 registers the sender's replyTo and opens
 * the link to the reader (answer 1001, or 1005 when the reader can't be reached); 102 carries bytes ("data") both
 * ways; 101 closes the link; 103 reports the reader's battery level ("battery_percentage"); 1002 tells the client
 * that the reader hung up. The USB link is a TCP connection to the reader stand-in on 127.0.0.1, so the reader's
 * login and DMCC stream pass through it unchanged. attach() sends the broadcast the companion sends when a reader
 * is plugged in.
 */
public class CompanionServiceStandIn extends Service {

    public static final String PACKAGE = "com.solvilio.mxconnect", SERVICE = "com.solvilio.mxconnect.service.MXConnectService";

    /** The reader's port on 127.0.0.1: where the USB reader is. */
    public volatile int readerPort;
    /** The last level reported with message 103, -1 before any. */
    public volatile int batteryLevel = -1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private volatile Messenger client;
    private volatile Socket link;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Announces an attached reader, as the companion does when one is plugged in. */
    public void attach() {
        sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_ATTACHED"));
    }

    private boolean handle(Message msg) {
        switch (msg.what) {
            case 100:
                close();
                client = msg.replyTo;
                Messenger registered = client;
                new Thread(() -> relay(registered), "companion-stand-in").start();
                break;
            case 101:
                client = null;
                close();
                break;
            case 102:
                byte[] data = msg.getData().getByteArray("data");
                try {
                    link.getOutputStream().write(data);
                } catch (IOException | RuntimeException e) {
                    // no link: the bytes are lost, as on an unplugged cable
                }
                break;
            case 103:
                batteryLevel = msg.getData().getInt("battery_percentage");
                break;
            default:
                return false;
        }
        return true;
    }

    /** Opens the link for this client and passes what the reader sends back as 102 until it hangs up. */
    private void relay(Messenger to) {
        Socket s;
        try {
            s = new Socket(InetAddress.getLoopbackAddress(), readerPort);
        } catch (IOException e) {
            reply(to, 1005, null);
            return;
        }
        link = s;
        reply(to, 1001, null);
        try (Socket closing = s) {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                Bundle data = new Bundle();
                data.putByteArray("data", Arrays.copyOf(buffer, n));
                reply(to, 102, data);
            }
        } catch (IOException e) {
            // the link was closed
        }
        if (client == to) reply(to, 1002, null);
    }

    private static void reply(Messenger to, int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        if (data != null) msg.setData(data);
        try {
            to.send(msg);
        } catch (Exception e) {
            // the client is gone
        }
    }

    private void close() {
        Socket s = link;
        link = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
