/*
 * Connects a client socket held by DeviceProxyService to a messenger-based service, carrying bytes
 * both ways. onStart binds DeviceProxyService. When it connects, the activity takes the socket
 * streams, tears down any active device session, then binds the messenger service and sends a
 * connect request (what 100). After reply 1001, startThreads runs a writer thread that reads
 * socket bytes and posts them as what-102 messages. Incoming 102 replies are written to the socket
 * on a single-thread executor. The streams, serviceMessenger, executor and writerThread fields are
 * shared across the main thread, the writer thread and the executor. onStop unbinds both
 * connections, unregisters the receiver, signals the writer and shuts the executor down.
 */
package com.solvilio.dataman.quicksetup.deviceproxy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.BaseActivity;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.SingleTextBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.util.MxConnectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public class ProxyActivity extends BaseActivity<SingleTextBinding> {

    /**
     * Created and registered in onStart, then unregistered and cleared in onStop.
     */
    private DisconnectReceiver disconnectReceiver;
    /**
     * Read only by the writer thread. Taken from proxyBinder when DeviceProxyService connects.
     */
    private InputStream socketInput;
    /**
     * Written only by tasks on the executor, which handle what-102 replies.
     */
    private OutputStream socketOutput;
    /**
     * Filled by the app component in onCreate before super.onCreate, or set directly by
     * ActivitySessionInjector. It must be non-null by the time proxyConnection connects.
     */
    @Inject DeviceSession deviceSession;

    /**
     * Set in startThreads. The thread clears it itself when its read loop ends.
     */
    private SocketToDeviceWriterThread writerThread;
    /**
     * Null until messengerConnection connects, and reset to null on service disconnect. While it
     * is null, each send method's catch block swallows the exception, so nothing is sent.
     */
    private Messenger serviceMessenger;
    /**
     * Passed as replyTo on the connect and disconnect requests, so the service's replies reach
     * ProxyMessageHandler.
     */
    private Messenger replyMessenger;
    DeviceProxyService.ProxyBinder proxyBinder;
    /**
     * Cleared in onStop. A later onStart then sees null and finishes the activity instead of
     * rebinding.
     */
    private ServiceConnection proxyConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("USBTest", "Service connected");
            proxyBinder = (DeviceProxyService.ProxyBinder) service;
            // These streams belong to the proxy service's socket. They are captured before any
            // messenger traffic, so both directions have them once data starts to flow.
            socketInput = proxyBinder.getInputStream();
            socketOutput = proxyBinder.getOutputStream();
            // keep the screen on while in proxy mode
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // fully disconnect an active device session first; the messenger service is bound once the disconnect is reported
            if (deviceSession.isConnected()) {
                Intent in = MxConnectUtils.createMxConnectServiceIntent(ProxyActivity.this);
                in.putExtra("full_disconnect", true);
                startService(in);
                // The MXConnect service gets the full_disconnect request before the session
                // disconnects. DisconnectReceiver then calls bindMessengerService once the disconnect
                // is broadcast.
                deviceSession.getSession().disconnect();
            } else {
                // With no session to tear down, the messenger service can be bound right away.
                bindMessengerService();
            }
            // connected
            binding.proxyStateView.setText(getString(R.string.proxy_connected_to, proxyBinder.getRemoteHost()));
        }
        @Override public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Reached from proxyConnection or from DisconnectReceiver. bindService with flags 0 does not
     * create the service, so the startService call before it makes sure there is a running
     * instance to attach to. If binding fails, the status text changes and the activity finishes
     * after 500 ms.
     */
    private void bindMessengerService() {
        // connect to mxconnect messenger service
        Intent in = MxConnectUtils.createMxConnectServiceIntent(this);
        startService(in);
        if (!bindService(in, messengerConnection, 0)) {
            binding.proxyStateView.setText(R.string.proxy_disconnecting);
            finishAfterDelay(500);
        }
    }

    /**
     * Sends what 101 with this package's name and full_disconnect=true, with replies routed to
     * ProxyMessageHandler. It runs from a main-thread post when the writer thread ends.
     */
    private void sendDisconnectMessage() {
        Message msg = Message.obtain(null, 101, 0, 0);
        msg.replyTo = replyMessenger;
        Bundle data = new Bundle();
        data.putString("package_name", getApplicationContext().getPackageName());
        data.putBoolean("full_disconnect", true);
        msg.setData(data);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
        }
    }

    /**
     * Sends what 100 with only the package name. The reply decides the next step in
     * ProxyMessageHandler: 1001 starts the data threads, while 1005 or 1002 finish the activity.
     */
    private void sendConnectMessage() {
        Message msg = Message.obtain(null, 100, 0, 0);
        msg.replyTo = replyMessenger;
        Bundle data = new Bundle();
        data.putString("package_name", getApplicationContext().getPackageName());
        msg.setData(data);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
        }
    }

    private ServiceConnection messengerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Proxy", "Service connected " + name);
            serviceMessenger = new Messenger(service);
            // The Handler is built on the thread running this callback, which is the main thread.
            // So all replies, including the 102 data messages, are handled there.
            replyMessenger = new Messenger(new ProxyMessageHandler(ProxyActivity.this));
            sendConnectMessage();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            Log.d("Proxy", "Service disconnected " + name);
            // After this, any send attempt throws inside its try and is dropped. The activity
            // closes after 500 ms.
            serviceMessenger = null;
            finishAfterDelay(500);
        }
    };

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. Once the activity is collected, messages are ignored.
     */
    private static class ProxyMessageHandler extends Handler {
        private WeakReference<ProxyActivity> activityRef;
        public ProxyMessageHandler(ProxyActivity parent) {
            activityRef = new WeakReference<>(parent);
        }
        @Override public void handleMessage(Message msg) {
            ProxyActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case 1001:
                    Log.d("Proxy", "MXC Connected");
                    activity.startThreads();
                    break;
                case 1005:
                    Log.d("Proxy", "MXC Connection failed");
                    activity.finishAfterDelay(500);
                    break;
                case 1002:
                    Log.d("Proxy", "MXC Disconnected");
                    activity.finishAfterDelay(500);
                    break;

                // Carries device bytes under "data". The write goes to the executor so a blocking
                // socket write never stalls the main thread. If the executor is still null (no
                // 1001 yet) or already shut down, execute throws, the outer catch fires, and that
                // chunk is dropped.
                case 102: {
                    byte[] data = msg.getData().getByteArray("data");
                    // The stream is read now, on the main thread, and captured for the task rather
                    // than read again later from the activity.
                    final OutputStream socketWriter = activity.socketOutput;
                    Log.d("Proxy", "MXC Read size: " + data.length);
                    try {
                        activity.executor.execute(() -> {
                            try {
                                socketWriter.write(data, 0, data.length);
                            } catch (Exception e) {
                                Log.d("Proxy", "SOCKET Write failed", e);
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * One thread means socket writes happen in the order their 102 messages arrived. Created in
     * startThreads, stopped with shutdownNow in onStop.
     */
    private ExecutorService executor;

    /**
     * Runs on the main thread when reply 1001 arrives. The executor is created before the writer
     * starts, so incoming 102 data has somewhere to go.
     */
    private void startThreads() {
        Log.i("USBTest", "Starting Threads");
        executor = Executors.newSingleThreadExecutor();
        writerThread = new SocketToDeviceWriterThread();
        writerThread.start();
    }

    /**
     * Back presses only show a toast. The activity leaves through the finish paths or onStop.
     */
    @SuppressLint("MissingSuperCall") @Override public void onBackPressed() {
        Toast.makeText(this, R.string.proxy_back_notallowed, Toast.LENGTH_SHORT).show();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Injection happens before super.onCreate, so deviceSession is set before any lifecycle
        // code can reach it.
        QuickSetupApplication.getAppComponent().inject(this);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_up, R.anim.anim_stay);
        setContentViewBinding(R.layout.proxy_activity);
        setTitle(R.string.device_proxy_mode);
        binding.proxyStateView.setText(R.string.proxy_connecting);
    }

    @Override protected void onStart() {
        super.onStart();
        disconnectReceiver = new DisconnectReceiver();
        // The receiver is registered before DeviceProxyService is bound. The disconnect that
        // proxyConnection may trigger then cannot broadcast before anyone is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, new IntentFilter("ACTION_DMS_DISCONNECTED"));
        Log.i("USBTest", "Receiver registered");
        Intent i = new Intent(this, DeviceProxyService.class);
        // Flags 0 attach only to an already running DeviceProxyService. If there is none,
        // bindService returns false and the activity finishes after 500 ms.
        if (proxyConnection == null || !bindService(i, proxyConnection, 0)) {
            binding.proxyStateView.setText(R.string.proxy_disconnecting);
            finishAfterDelay(500);
        }
    }

    @Override protected void onStop() {
        Log.i("USBTest", "Unbinding sevice");
        if (proxyConnection != null) {
            unbindService(proxyConnection);
            proxyConnection = null;
        }
        if (messengerConnection != null) {
            // unbindService throws if the connection was never bound, which happens when
            // bindMessengerService was not reached.
            try {
                unbindService(messengerConnection);
            } catch (Exception e) {
            }
            messengerConnection = null;
        }
        if (disconnectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }

        if (writerThread != null) {
            // The flag is checked only between reads, so a read blocked on socketInput keeps the
            // thread running until it returns. When the loop ends with this flag set, the thread
            // stops DeviceProxyService instead of finishing the activity.
            writerThread.stopRequested = true;
        }

        if (executor != null) {
            // shutdownNow discards socket writes that are still queued.
            executor.shutdownNow();
        }

        Log.i("USBTest", "SocketToDeviceWriterThread: waking up ListenerThread");
        if (proxyBinder != null) {
            proxyBinder.interruptListener();
        }
        super.onStop();
    }

    /**
     * new Handler() uses the calling thread's looper. Every caller here runs on the main thread,
     * so finish also runs there.
     */
    private void finishAfterDelay(int delayMillis) {
        Handler handler = new Handler();
        handler.postDelayed(() -> finish(), delayMillis);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ProxyActivity.class);
    }

    // Reads from the client socket and forwards the data to MXConnect
    private class SocketToDeviceWriterThread extends Thread {
        public volatile boolean stopRequested = false;
        private Handler handler;

        public SocketToDeviceWriterThread() {
            handler = new Handler();
        }

        @Override
        public void run() {
            Log.i("USBTest", "SocketToDeviceWriterThread started");
            // Each read takes up to 4096 bytes into a reused buffer. The filled part is copied so
            // the next read cannot overwrite data still waiting in a post. For example, a 10-byte
            // read gives a 10-byte toSend, sent as what 102.
            byte[] buffer = new byte[4096];
            int bytes = 0;

            while (!stopRequested) {
                try {
                    // Read data from the client socket
                    bytes = socketInput.read(buffer, 0, 4096);
                    // Zero counts as data here and sends an empty message. Only -1, meaning end of
                    // stream, ends the loop.
                    if (bytes >= 0) {
                        final byte[] toSend = Arrays.copyOfRange(buffer, 0, bytes);
                        handler.post(() -> {
                            Bundle data = new Bundle();
                            data.putByteArray("data", toSend);
                            sendMessage(102, data);
                        });
                    } else {
                        Log.i("USBTest", "SocketToDeviceWriterThread: no more bytes left in the socket");
                        break;
                    }
                } catch (IOException e) {
                    Log.w("USBTest", "SocketToDeviceWriterThread failed: error while reading from client socket (IOException)", e);
                    break;
                } catch (Exception e) {
                    Log.w("USBTest", "Exception: Failed to read from buffer!", e);
                    break;
                }
            }

            // end
            Log.i("USBTest", "SocketToDeviceWriterThread: closing ProxyActivity");
            // signal end
            writerThread = null;
            // disconnect MXConnect, after the sends already posted
            handler.post(() -> sendDisconnectMessage());
            // exit, or stop the proxy service if stopping was requested
            handler.post(() -> {
                // stopRequested is false when the socket closed or a read failed on its own; then
                // the activity closes after 1 s. It is true when onStop asked the thread to stop.
                if (!stopRequested) {
                    finishAfterDelay(1000);
                } else {
                    stopService(new Intent(ProxyActivity.this, DeviceProxyService.class));
                }
            });
            Log.i("ProxyActivity", "SocketToDeviceWriterThread finished");

        }
    }


    /**
     * Sends a message without replyTo. Any exception, including a null serviceMessenger, is
     * swallowed and the message is lost.
     */
    private void sendMessage(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        if (data != null)
            msg.setData(data);
        try {
            serviceMessenger.send(msg);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the disconnect broadcast that proxyConnection waits for after tearing down the
     * device session. It then binds the messenger service.
     */
    private class DisconnectReceiver extends BroadcastReceiver {
        public DisconnectReceiver() {
        }
        @Override public void onReceive(Context context, Intent intent) {
            if (!"ACTION_DMS_DISCONNECTED".equals(intent.getAction())) {
                return;
            }
            Log.i("USBTest", "ACTION_DMS_DISCONNECTED received");
            bindMessengerService();
        }
    };
}
