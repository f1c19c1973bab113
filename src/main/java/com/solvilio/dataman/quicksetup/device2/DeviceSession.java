/*
 * Keeps one connection to a DataMan reader and turns its callbacks into local broadcasts for the
 * rest of the app. connectUsb, connectTcp or connectHost open a DataManSession, then wire up
 * result reading and listeners. login then connects with stored or given credentials and marks the
 * session busy until onReady or onError. onReady runs an optional command script, then restarts
 * the DeviceConfig, or first fetches the device type when no supported config exists. A disconnect
 * requested while busy is deferred and carried out from onReady, and callbacks from a session
 * other than the current one are ignored or closed.
 */
package com.solvilio.dataman.quicksetup.device2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.scanner.reader.decoding.core.results.ResultItem;
import app.scanner.reader.decoding.core.results.ResultList;
import results.ResultReader;

import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.solvilio.dataman.quicksetup.history.HistoryStore;
import com.solvilio.dataman.quicksetup.device.readsetup.ReadSetupManager;
import com.solvilio.dataman.quicksetup.scanresult.ResultXmlParser;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultList;
import com.solvilio.dataman.quicksetup.scanresult.StatsParser;
import com.solvilio.dataman.quicksetup.model.parser.model.CDMStatData;
import com.solvilio.dataman.sdk.DataManSession;
import com.solvilio.dataman.sdk.ResultFlags;
import com.solvilio.dataman.sdk.usb.SolvilioUsb;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceSession implements DataManSession.DisconnectListener, DataManSession.ReadyEventListener, DataManSession.ExceptionListener, DataManSession.ConnectionLostListener, DataManSession.TrainingResultListener, DataManSession.XmlStatisticsListener, ResultReader.ResultListener {

    /**
     * login only overwrites these with non-empty arguments, so loginWithSavedCredentials reuses
     * whatever was last set.
     */
    private String userName = "admin";
    private String password = "";
    private DataManSession device;
    private boolean paused;
    private String deviceType;
    private String deviceName;
    private DeviceConfig deviceConfig;
    private CDMStatData stats;
    /**
     * Guards stats, because the StatsParser callback writes it on an executor thread while
     * getStats reads it on the caller's thread.
     */
    private Object statsLock = new Object();
    private ReadSetupManager mxController = null;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built this
     * object; runDelayed and cancelCallback share it.
     */
    private Handler handler = new Handler();
    private Context context;
    private Gson gson;
    private FirmwareManager firmwareManager;
    private HistoryStore historyStore;
    /**
     * Shared by the ResultReader and the StatsParser jobs.
     */
    private ExecutorService executor;
    private ResultReader resultReader;
    /**
     * Set by login and cleared by onReady or onError; while it is set, disconnect only records
     * pendingRestart instead of closing the session.
     */
    private boolean busy = false;
    private boolean pendingRestart = false;
    private UsbDetachReceiver usbReceiver;

    private static final File SCRIPT_FILE = new File(Environment.getExternalStorageDirectory(),
            "Solvilio" + File.separator + "script.dmcc");

    public DeviceSession(Context context, Gson gson, FirmwareManager firmwareManager, HistoryStore historyStore) {
        // Keeps the application context, so the long-lived session and its receiver registration
        // do not hold on to a shorter-lived caller context.
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.firmwareManager = firmwareManager;
        this.historyStore = historyStore;

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        usbReceiver = new UsbDetachReceiver(this);
        // Registered for the whole lifetime of this object, so detach events are handled even
        // before any session is opened.
        this.context.registerReceiver(usbReceiver, filter);

        executor = Executors.newFixedThreadPool(2);
    }

    private static class UsbDetachReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so the registered receiver does not keep the session reachable by
         * itself.
         */
        private WeakReference<DeviceSession> owner;

        public UsbDetachReceiver(DeviceSession owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DeviceSession ds = owner.get();
            if (ds != null) {
                // A device detach always clears state, but an accessory detach clears it only when
                // no session is currently connected.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ||
                        (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action) && !ds.isConnected())) {
                    ds.disconnectAndClear();
                }
            }
        }
    }

    /**
     * Dereferences mxController without a check, so callers must confirm it is non-null first.
     */
    private void broadcastSetupsUpdated() {
        mxController.loadReadSetups(readSetups -> {

            Intent i = new Intent("ACTION_READSETUPS_UPDATED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        });

    }

    /**
     * Returns a new set on every call, so callers can add flags without changing the set already
     * given to the ResultReader.
     */
    private EnumSet<ResultFlags> buildFeatureSet() {
        EnumSet<ResultFlags> features = EnumSet.of(ResultFlags.READ_XML);
        if (PreferencesUtil.isImageOrRoadRunnerEnabled(context)) {
            features.add(ResultFlags.IMAGE);
            features.add(ResultFlags.IMAGE_GRAPHICS);
        }
        return features;
    }

    private void connectDevice() {

        // Clears the flags first, so a deferred disconnect left over from an earlier session
        // cannot fire on this session's first onReady.
        pendingRestart = false;
        busy = false;
        configureSession();

        device.addConnectionLostListener(this);
        device.addDisconnectListener(this);
        device.addExceptionListener(this);
        device.addReadyEventListener(this);

        // 2 = USB connection, which needs no keep-alive
        if (getConnectionType() == 2) {
            device.stopKeepAlive();
        } else {
            device.startKeepAlive(10000);
        }


    }

    /**
     * 0 before any connect, 1 after connectTcp, 2 after connectUsb.
     */
    private int connectionType = 0;

    public void configureSession() {

        // Stops the previous reader before replacing it, so results are not delivered twice after
        // a reconnect.
        if (resultReader != null) {
            resultReader.stop();
        }

        resultReader = new ResultReader(device, buildFeatureSet(), executor);
        resultReader.addListener(this);

        // The session also needs statistics and training results, which go to onXmlStatistics and
        // onTrainingResult; the reader keeps only the read XML and image flags.
        EnumSet<ResultFlags> features = buildFeatureSet();
        features.add(ResultFlags.XML_STATISTICS);
        features.add(ResultFlags.TRAINING_RESULTS);
        device.setResultTypes(features);
        device.addXmlStatisticsListener(this);
        device.addTrainingResultListener(this);

    }

    private void loadDeviceConfig() {
        if (device != null) {
            // The name arrives asynchronously and stays null until the reply, so early history
            // entries may carry a null device name.
            device.sendCommand("GET DEVICE.NAME", (session, response) -> deviceName = response.getText());
            InputStream is;
            try {
                is = context.getAssets().open("DataManDevices.xml");
                // The callback runs once the config has been built from the bundled device list
                // for deviceType.
                deviceConfig = new DeviceConfig(device, is, deviceType,"", new DeviceConfig.ConfigCallback() {
                    @Override
                    public void onComplete() {

                        if (isDeviceConfigLoaded()) {
                            // Persists the type only when the model is supported, so an
                            // unsupported device never replaces the stored type.
                            PreferencesUtil.getEditor(context).putString("roadRunnerDeviceType", deviceType).commit();
                        }

                        firmwareManager.setDevice(deviceType);
                        // Only these two models get a ReadSetupManager; for every other model
                        // mxController stays null and setup broadcasts are skipped.
                        if ("MX-1500".equals(deviceType) || "MX-1502".equals(deviceType)) {
                            mxController = new ReadSetupManager(DeviceSession.this,  new Handler(Looper.getMainLooper()), 8);
                            broadcastSetupsUpdated();
                        }
                        Intent i = new Intent("ACTION_DMS_CONNECTED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                });
            } catch (Exception e) {
                // Any failure while opening the asset or building the config is reported as
                // unsupported, and the session closes without a restart.
                Intent i = new Intent("ACTION_DMS_NOT_SUPPORTED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                disconnect(false);
            }

        }
    }

    /**
     * Clears local state only and does not close the session, which the detach has already cut.
     */
    private void disconnectAndClear() {
        clearState();
        resetState();
    }

    private void clearState() {
        busy = false;
        pendingRestart = false;
        stats = null;
        if (resultReader != null) {
            resultReader.stop();
        }
    }

    public boolean isConnected() {
        return device != null && device.isConnected();
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isDeviceConfigLoaded() {
        // Also false when a config exists but its model is unsupported, so callers see the same
        // result as before any config was loaded.
        return deviceConfig != null ? deviceConfig.isModelSupported() : false;
    }

    public ReadSetupManager getMxController() {
        return mxController;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasUsbDevices() {
        return SolvilioUsb.listDevices(context).size() > 0;
    }

    private boolean restartAfterDisconnect;

    public boolean reconnectWithCredentials() {
        // Without a loaded config, rebuilds the reader and listeners on the current session before
        // logging in again.
        if (!isDeviceConfigLoaded()) {
            connectDevice();
        }
        return login(userName, password);
    }

    public void resetStats() {
        synchronized (statsLock) {
            stats = new CDMStatData();
        }
    }

    public void requestStats() {
        // Sent with the session's own timeout; a successful reply goes through onXmlStatistics, so
        // a polled result updates stats and broadcasts like a pushed one, while failures are
        // dropped silently.
        getSession().sendCommand("GET DEVICE.STATS", null, getSession().getCommandTimeout(), true, (session, response) -> {

            if (response.getException() == null) {
                onXmlStatistics(session, new String(response.getData()));
            }
        });
    }

    public boolean loginWithSavedCredentials() {
        // Null arguments keep the stored userName and password.
        return login(null, null);
    }

    public void connectUsb() {
        connectionType = 2;
        device = DataManSession.open(context);
        connectDevice();
    }

    public int getConnectionType() {
        return connectionType;
    }

    public DataManSession getSession() {
        return device;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public CDMStatData getStats() {
        synchronized (statsLock) {
            return stats;
        }
    }

    public void runDelayed(Runnable runnable, long millis) {
        handler.postDelayed(runnable, millis);
    }

    public void setPaused(boolean paused) {
        // Only the paused-to-running transition clears the device identity, so the next onReady
        // reloads the config from scratch.
        if (!paused && this.paused) {
            resetState();
        }
        this.paused = paused;
    }

    public void cancelCallback(Runnable callback) {
        handler.removeCallbacks(callback);
    }

    public void connectHost(String host, int port) throws UnknownHostException {
        // The lookup may block and throws before any session is opened when the host cannot be
        // resolved.
        InetAddress ip = InetAddress.getByName(host);
        connectTcp(ip, port);
    }

    @Override
    public void onXmlStatistics(final DataManSession session, final String xml) {
        // Parses off the calling thread; the broadcast carries the parsed data as JSON under the
        // "stat" extra.
        executor.execute(new StatsParser(xml, data -> {
            synchronized (statsLock) {
                stats = data;
            }
            Intent i = new Intent("ACTION_STAT_RECEIVED");
            i.putExtra("stat", gson.toJson(data));
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }));

    }

    public void onStatsUpdated() {

    }

    @Override
    public void onConnectionLost(DataManSession session) {
        // Passes true, so the later onDisconnect also clears deviceConfig, deviceType, deviceName
        // and mxController.
        disconnect(true);
    }

    public void connectTcp(InetAddress ip, int port) {
        connectionType = 1;
        device = DataManSession.open(ip, port);
        connectDevice();
    }

    @Override
    public void onReady(DataManSession dataManSession) {
        busy = false;
        // A disconnect was requested during the connect, so it is carried out now with the restart
        // flag saved at that time.
        if (pendingRestart) {
            pendingRestart = false;
            disconnect(restartAfterDisconnect);
            return;
        }

        // A ready event from a replaced session closes that session and leaves the current state
        // untouched.
        if (device != dataManSession) {
            dataManSession.disconnect();
            return;
        }
        restartAfterDisconnect = false;
        paused = false;

        loadScriptThen(new Runnable() {
            @Override
            public void run() {
                // Reuses the config when the model is already known and supported; otherwise it
                // asks for the type, and loadDeviceConfig builds a new one.
                if (deviceConfig != null && deviceConfig.isModelSupported()) {
                    deviceConfig.setDevice(device);
                    deviceConfig.start(new DeviceConfig.ConfigCallback() {
                        @Override
                        public void onComplete() {
                            if (mxController != null) {
                                broadcastSetupsUpdated();
                            }
                            try {
                                firmwareManager.checkForUpdates();
                            } catch (Exception ignored) {

                            }
                            Intent i = new Intent("ACTION_DMS_CONNECTED");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }
                    });
                } else {
                    dataManSession.sendCommand("GET DEVICE.TYPE", (session, response) -> {
                        deviceType = response.getText();
                        loadDeviceConfig();
                    });
                }
            }
        });

    }

    public boolean login(String username, String password) {
        // Only acts when a session exists and is not yet connected; it returns false otherwise and
        // nothing is sent.
        if (device != null && !device.isConnected()) {

            if (username != null && username.length() > 0) {
                this.userName = username;
            }
            if (password != null && password.length() > 0) {
                this.password = password;
            }

            device.connect(userName, this.password);
            // Marked busy only after connect is issued; onReady or onError clears it.
            busy = true;
            return true;
        }
        return false;
    }

    public void disconnect(boolean restart) {
        // Stored even when the disconnect is deferred, so onReady and onDisconnect later read the
        // latest request.
        restartAfterDisconnect = restart;
        if (device != null) {
            if (busy) {
                pendingRestart = true;
            } else {
                // Stops live image before disconnecting whenever it is enabled.
                if (device.isLiveImageEnabled()) {
                    device.stopLiveImage();
                }
                device.disconnect();
            }
        }
    }

    public void loadScriptThen(final Runnable runnable) {
        try {
            final LineFileReader lineFileReader = new LineFileReader(SCRIPT_FILE);
            // Sends every line of the script as one batch and continues only after the batch
            // completes.
            device.sendBatch(lineFileReader.getLines(), session -> {
                if (runnable != null) {
                    runnable.run();
                }
                // Deleted after the runnable, so the script runs once and later connects skip
                // straight to the runnable.
                lineFileReader.deleteFile();
            });
        } catch (FileNotFoundException e) {
            // A missing script or any other failure still runs the continuation, so connecting
            // never waits on the script.
            if (runnable != null) {
                runnable.run();
            }
        } catch (Exception e) {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Clears the identity of the connected model so the next onReady fetches the device type
     * again.
     */
    public void resetState() {
        deviceConfig = null;
        deviceType = null;
        deviceName = null;
        mxController = null;
    }

    @Override
    public void onError(DataManSession dataManSession, Exception e) {

        // Errors from a replaced session are ignored, so they cannot clear this session's busy
        // flag.
        if (device != dataManSession) {
            return;
        }
        busy = false;
        // Drops any deferred disconnect, because the failed connect produces no onReady to carry
        // it out.
        pendingRestart = false;
        Intent i = new Intent("ACTION_DMS_CONNECTION_ERROR");
        i.putExtra("connectionError", e);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onDisconnect(DataManSession dataManSession) {
        // Ignores disconnects of a replaced session, which would otherwise clear the current one's
        // state.
        if (device != dataManSession) {
            return;
        }
        clearState();
        // Keeps the device identity after a plain disconnect, so a later login can reuse the
        // loaded config.
        if (restartAfterDisconnect) {
            resetState();
        }
        Intent i = new Intent("ACTION_DMS_DISCONNECTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onTrainingResult(DataManSession dataManSession, String s) {
        Intent i = new Intent("ACTION_TRAINING_RESULT_RECEIVED");
        i.putExtra("result", s);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onResult(ResultList resultList) {
        for(ResultItem r : resultList.getItems()){
            switch (r.getKey().getFlags()){
                // Only READ_XML items are handled; other flags fall through the switch without
                // effect.
                case READ_XML:
 
                    try{
                        ScanResultList resultXmlList =  new ResultXmlParser().parse(resultList);
                        // Empty parses are not recorded in history but are still broadcast.
                        if(resultXmlList.size()>0){
                            historyStore.addEntry(resultXmlList ,deviceName);
                        }

                        Intent i = new Intent("ACTION_READRESULT_RECEIVED");
                        i.putExtra("results", resultXmlList);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    } catch (Exception e){
                        // A parse failure is logged and nothing is broadcast for that item.
                        Log.w(DeviceSession.class.getSimpleName(), "Error parsing RESULT XML", e);
                    }

                      break;

            }
        }
    }

    @Override
    public void onResultItem(ResultItem resultItem) {

    }

    public void readSetup(final DataManSession.CommandListener commandListener) {
        // Does nothing when no config is loaded, and the listener is never called in that case.
        if (deviceConfig != null) {
            deviceConfig.resetToDefaults((session, response) -> {

                if (response.getException() == null) {
                    // Checked again because deviceConfig can be cleared by a disconnect while the
                    // reset is in progress.
                    if (deviceConfig != null) {
                        deviceConfig.start(new DeviceConfig.ConfigCallback() {
                            @Override
                            public final void onComplete() {
                                if (mxController != null) {
                                    broadcastSetupsUpdated();
                                }

                                if (commandListener != null) {
                                    commandListener.onResponse(session, response);
                                }
                            }
                        });
                        // Returns so the listener is called once, from the restart callback,
                        // rather than twice.
                        return;
                    }
                }

                // Reached on a failed reset or a cleared config; the response is forwarded
                // unchanged.
                if (commandListener != null) {
                    commandListener.onResponse(session, response);
                }

            });
        }

    }
}
