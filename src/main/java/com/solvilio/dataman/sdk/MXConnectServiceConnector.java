/*
 * Links a device session to the MX Connect app's service through Android Messenger IPC.
 * connectImpl starts and binds the service, onServiceConnected registers a reply handler, and
 * connectImpl then waits on connectLock until MessageHandler gets a client-connected or
 * connection-failed message, or the wait times out. Outgoing bytes go as data messages. Incoming
 * data messages are appended to a ByteArrayOutputStream that readImplWithTimeout drains from
 * readOffset, waking on readLock. handleDisconnect, reached from service loss, a disconnected
 * message or disconnectImpl, sets readOffset to -1 and wakes waiters so pending reads return -1.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.error.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Class for controlling MX Connect service.
 */
class MXConnectServiceConnector extends BaseConnector {

    private Context context;
    /**
     * connectImpl waits here. MessageHandler notifies on 1001 and 1005, and handleDisconnect
     * notifies too.
     */
    private final Object connectLock = new Object();
    /**
     * Readers wait here for new data. MessageHandler notifies after each data message, and
     * handleDisconnect notifies on close.
     */
    private final Object readLock = new Object();
    private Messenger serviceMessenger;
    private Messenger replyMessenger;
    /**
     * True while the service is bound. disconnectImpl does nothing unless it is set.
     */
    private boolean connected = false;
    /**
     * Set only by a 1001 message on the handler thread and read by connectImpl on another thread,
     * hence volatile.
     */
    private volatile boolean clientConnected = false;

    /**
     * Holds received bytes not yet read. Its monitor also guards readOffset.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(65536); //64KB
    /**
     * Index of the next unread byte in buffer. -1 marks a closed connection until connectImpl sets
     * it back to 0.
     */
    private int readOffset = 0;

    private boolean fullDisconnect = false;

    /**
     * Constructor, initializes connection parameters.
     *
     * @param context        Context
     * @param fullDisconnect Value sent to the service as the full disconnect flag on disconnect
     */
    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    // Binder listener
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The reply handler is created here, so service replies run on this callback's thread
        // looper. Registration is sent at once so the service knows where to reply.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            connected = true;
            serviceMessenger = new Messenger(service);
            replyMessenger = new Messenger(new MessageHandler((MXConnectServiceConnector.this)));
            registerEventReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the service is treated like a closed connection, so blocked reads and a
            // waiting connect wake up.
            serviceMessenger = null;
            connected = false;
            handleDisconnect();
        }
    };

    /**
     * Unbinds and disconnects service.
     */
    private void unbindService() {
        if (serviceConnection != null) {
            try {
                // Errors from unbinding are ignored, so this can run again, as the 1002 path and
                // disconnectImpl may both call it.
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            log("unbindService", "Service unbound");
        }
        connected = false;
    }

    /**
     * Registers event receiver to the service.
     */
    private void registerEventReceiver() {
        // 100: register event receiver
        Message msg = Message.obtain(null, 100, 0, 0);
        // replyTo lets the service send replies to MessageHandler. The package name identifies
        // this app as the client.
        msg.replyTo = replyMessenger;
        Bundle data = new Bundle();
        data.putString("package_name", context.getApplicationContext().getPackageName());
        msg.setData(data);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Called when connection is closed.
     */
    private void handleDisconnect() {
        log("MXConnectServiceConnector.terminate", "");
        clientConnected = false;

        // Reset buffer
        synchronized (buffer) {
            // -1 makes every later readImplWithTimeout return -1 until the next connectImpl.
            readOffset = -1;
        }

        // Without these notifies, a read waiting with timeout 0 or connectImpl waiting for 1001
        // would sleep through the disconnect.
        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    @Override
    protected void writeImpl(byte[] buffer, int offset, int len) throws IOException, InterruptedException {
        Bundle data = new Bundle();
        // Only the requested slice is sent: offset 2, len 3 on a 10-byte array sends bytes 2 to 4.
        // The whole array is sent as is only when offset is 0 and len covers it.
        if (offset > 0 || len + offset < buffer.length) {
            byte[] tempBuffer = Arrays.copyOfRange(buffer, offset, len + offset);
            data.putByteArray("data", tempBuffer);
        } else {
            data.putByteArray("data", buffer);
        }
        try {
            // 102: write data
            sendMessageToServer(102, data);
        } catch (Exception e) {
            throw new IOException("Failed to send IPC message");
        }
        // Pauses one millisecond after each message. An interrupt here reaches write, which
        // reports false.
        Thread.sleep(1);
    }

    @Override
    protected void disconnectImpl() throws ProtocolException {
        if (connected) {
            log("MXConnectServiceConnector.disconnectImpl", "");
            // 101: disconnect client
            Message msg = Message.obtain(null, 101, 0, 0);
            msg.replyTo = replyMessenger;
            Bundle data = new Bundle();
            data.putString("package_name", context.getApplicationContext().getPackageName());
            // Tells the service the full disconnect choice made in the constructor.
            data.putBoolean("full_disconnect", fullDisconnect);
            msg.setData(data);
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                // A failed send still runs the finally block, so unbinding and cleanup happen
                // before the ProtocolException reaches the caller.
                throw new ProtocolException(e.getMessage());
            } finally {
                if (clientConnected) {
                    unbindService();
                }
                // Runs on every path, so readers and connectImpl are released even when the send
                // failed.
                handleDisconnect();
            }
        }
    }

    /**
     * These messages carry no replyTo. A RemoteException is logged and rethrown so writeImpl can
     * report the failure.
     */
    private void sendMessageToServer(int messageType, Bundle data) throws RemoteException {
        Message message = Message.obtain(null, messageType);
        if (data != null) {
            message.setData(data);
        }
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }

    //Handles messages from MX Connect
    private static class MessageHandler extends Handler {

        /**
         * Held weakly so the handler does not keep the connector alive. Messages arriving after it
         * is collected are dropped.
         */
        private WeakReference<MXConnectServiceConnector> connectorRef;

        public MessageHandler(MXConnectServiceConnector connector) {
            this.connectorRef = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message msg) {
            MXConnectServiceConnector connector = connectorRef.get();
            if (connector == null) {
                return;
            }

            switch (msg.what) {
                case 102: // data
                    // Bytes are appended under the buffer lock that readers also take. A null
                    // payload throws there and is only logged.
                    byte[] data = msg.getData().getByteArray("data");
                    synchronized (connector.buffer) {
                        try {
                            connector.buffer.write(data);
                        } catch (Exception e) {
                            connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                        }
                    }

                    if (data != null) {
                        connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + data.length);
                    }
                    // Wakes a reader waiting for data. It then checks buffer again itself.
                    synchronized (connector.readLock) {
                        connector.readLock.notify();
                    }
                    break;
                case 1002: // disconnected
                    connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                    // The service reported the connection closed, so the binding is released and
                    // readers are woken with -1.
                    connector.unbindService();
                    connector.handleDisconnect();
                    break;
                case 1001: // client connected
                    // Set under connectLock so connectImpl cannot check the flag and begin waiting
                    // after this notify.
                    synchronized (connector.connectLock) {
                        connector.clientConnected = true;
                        connector.connectLock.notify();
                    }
                    break;
                case 1005: // connection failed
                    connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                    // Ends connectImpl's wait early. It then sees clientConnected false and fails.
                    synchronized (connector.connectLock) {
                        connector.clientConnected = false;
                        connector.connectLock.notify();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    protected int connectImpl(int timeout) throws ProtocolException {
        long tStart = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl", "timeout=" + timeout);

        // 0 waits up to 15000 ms for the service. connect still treats its own 0 as no limit for
        // authentication.
        if (timeout == 0)
            timeout = 15000;

        // Clears the -1 marker and any bytes left from an earlier connection before the new one
        // starts.
        synchronized (buffer) {
            readOffset = 0;
            buffer.reset();
        }

        String serviceClassName = "com.solvilio.mxconnect.service.MXConnectService";
        ComponentName listenerService = new ComponentName(MXConnectPackages.getServicePackage(context), serviceClassName);

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(listenerService);
        ComponentName ret = null;

        try {
            // From Android 8.0 a service started from the background must be started as
            // foreground. A null result means no matching service was found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ret = context.startForegroundService(serviceIntent);
            else
                ret = context.startService(serviceIntent);

            if (ret == null) {
                throw new ProtocolException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }

            // onServiceConnected runs later and registers the reply handler. The 1001 reply
            // follows only after that.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            log("MXConnectServiceConnector.connectImpl", "Service bound");
            synchronized (connectLock) {
                // Checked first because 1001 may already have arrived. The wait can also end
                // through 1005, a disconnect or the timeout, so clientConnected is checked again below.
                if (!clientConnected)
                    connectLock.wait(timeout);
            }

            // Reached after a 1005 message, a disconnect or the timeout expiring without a 1001
            // message.
            if (!clientConnected) {
                log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
                throw new ProtocolException("The device might be busy or offline.");
            }
        } catch (InterruptedException e) {
            // An interrupt fails the connect. The service is unbound in finally.
            log("connectImpl", "Interrupted: " + e.getMessage());
            throw new ProtocolException("Interrupted while connecting via MX Connect.");
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception from starting or binding the service is reported as a
            // ProtocolException.
            throw new ProtocolException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // Every failed path releases the binding. A successful connect keeps it for later
            // messages.
            if (!clientConnected)
                unbindService();
        }

        // Elapsed milliseconds. connect subtracts this from its timeout.
        return (int) (System.currentTimeMillis() - tStart);
    }

    /**
     * Sends the level as message 103. Failures are ignored, so a missing service does not stop the
     * caller.
     */
    protected void sendBatteryLevel(int level) {
        Bundle data = new Bundle();
        data.putInt("battery_percentage", level);

        try {
            // 103: battery level
            sendMessageToServer(103, data);
        } catch (Exception e) {
        }
    }

    /**
     * The caller must hold the buffer lock. With 10 bytes buffered, readOffset 4 and exlen 8, len
     * becomes 6, bytes 4 to 9 are copied and readOffset reaches 10.
     */
    private int readBuffered(final byte[] inbuffer, int offset, int exlen) {
        byte[] data = buffer.toByteArray();
        int len = exlen;

        if (readOffset + len > data.length) {
            len = data.length - readOffset;
        }

        System.arraycopy(data, readOffset, inbuffer, offset, len);
        readOffset += len;

        // Once everything is read, the stream is emptied so it does not keep growing with old
        // data. An empty buffer returns 0 here.
        if (readOffset >= data.length) {
            buffer.reset();
            readOffset = 0;
        }

        return len;
    }

    @Override
    protected int readImpl(final byte[] buffer, int offset, int len) {
        // Timeout 0 lets the wait below block until data arrives, a disconnect happens or the
        // thread is interrupted.
        return readWithTimeout(buffer, offset, len, 0);
    }

    @Override
    protected int readImplWithTimeout(final byte[] inbuffer, int offset, int len, int timeout) {
        if (len == 0)
            return 0;

        log("MXConnectServiceConnector.readImpl", "timeout=" + timeout);

        int readLen;

        try {
            // Returns on data, the -1 marker or an interrupt, and with 0 once a positive timeout
            // expires with nothing buffered.
            while (true) {
                // Buffer can be already available
                synchronized (buffer) {
                    // A closed connection is reported before any leftover bytes are read.
                    if (readOffset == -1)
                        return -1;

                    readLen = readBuffered(inbuffer, offset, len);

                    if (readLen > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        return readLen;
                    }
                }

                // Checked again under readLock, which the handler takes to notify after adding
                // data, so data arriving since the check above is not missed.
                synchronized (readLock) {
                    if (buffer.size() == 0 && readOffset != -1) {
                        // With timeout 0, wait blocks until notified.
                        readLock.wait(timeout);
                        // Only a positive timeout that ends with nothing buffered returns 0.
                        // Otherwise the loop runs again and picks up data or the -1 marker.
                        if (timeout > 0 && buffer.size() == 0 && readOffset != -1)
                            return 0;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Just get out
        }

        // Reached only after an interrupt, which ends the read the same way a closed connection
        // does.
        return -1;
    }
}
