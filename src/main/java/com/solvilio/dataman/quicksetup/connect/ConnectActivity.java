/*
 * Screen for choosing a reader to connect to. It hosts ConnectFragment and swaps in about,
 * settings, web and device-info fragments, runs network discovery and sorts found devices into two
 * lists, and starts host connections through DeviceSession. The outcome arrives later as local
 * broadcasts: connected opens the main screen, not-supported or error shows a dialog, and a login
 * failure asks for a password and reconnects. System broadcasts for MX attach, USB attach and
 * connectivity changes, plus a two-second USB poll, are active only between onResume and onPause.
 * The last host and port are kept in fields and in preferences.
 */
package com.solvilio.dataman.quicksetup.connect;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solvilio.dataman.quicksetup.MainActivity;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.SingleFragmentActivity;
import com.solvilio.dataman.quicksetup.databinding.ToolbarBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.PreferencesUtil;
import com.solvilio.dataman.quicksetup.discovery.DeviceDiscovery;
import com.solvilio.dataman.quicksetup.fragments.AboutFragment;
import com.solvilio.dataman.quicksetup.fragments.AppSettingsFragment;
import com.solvilio.dataman.quicksetup.fragments.WebViewFragment;
import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;
import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDeviceScope;
import com.solvilio.dataman.quicksetup.util.DialogUtils;
import com.solvilio.dataman.quicksetup.util.MxConnectUtils;
import com.solvilio.dataman.quicksetup.util.UsbDeviceFinder;
import com.solvilio.dataman.sdk.MXConnectPackages;
import com.solvilio.dataman.sdk.error.LoginFailedException;
import com.solvilio.dataman.sdk.usb.SolvilioUsb;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ConnectActivity extends SingleFragmentActivity<ToolbarBinding>
        implements ConnectFragment.ConnectCallbacks,
                NetworkDeviceInfoFragment.NetworkDeviceInfoListener,
                AboutFragment.AboutView,
                AppSettingsFragment.AppSettingsView,
                WebViewFragment.WebPageView,
                DeviceDiscovery.DeviceListener,
                DeviceTypeDialogFragment.DeviceTypeListener {
    /**
     * Set by ConnectActivityMembersInjector through the inject call at the start of onCreate;
     * package-visible so that injector can assign them.
     */
    DeviceSession connectionManager;
    LocalBroadcastManager broadcastManager;
    Gson gson;
    private Handler handler;
    private ConnectivityReceiver connectivityReceiver;
    private NotSupportedReceiver dmsNotSupportedReceiver;
    private ConnectionErrorReceiver connectionErrorReceiver;
    private DmsConnectedReceiver dmsConnectedReceiver;
    private MxAttachedReceiver mxReceiver;
    private UsbAttachReceiver usbReceiver;
    private DeviceDiscovery deviceDiscovery;
    private ProgressDialog progressDialog;
    /**
     * Assigned only after connectHost and startConnecting return without throwing;
     * showPasswordDialog reuses these for its retry. Until then port is 23 and host is null.
     */
    private int port;
    private String host;
    /**
     * Set by MxAttachedReceiver and cleared at the start of each connectToHost.
     */
    private boolean mxAttached;
    private Runnable usbPollTask;

    /**
     * Handler() binds to the looper of the constructing thread, the main thread for an activity,
     * so the poll runs on the UI thread and can show dialogs.
     */
    public ConnectActivity() {
        this.handler = new Handler();
        this.port = 23;
        this.mxAttached = false;
        // Polls every two seconds until a USB reader or accessory is attached
        this.usbPollTask = () -> {
            final UsbAccessory[] usbAccessories = SolvilioUsb.listAccessories(this);
            // Reschedules itself only while nothing is attached; once a device or accessory
            // appears, the loop stops until the next onResume posts it again. It then shows the
            // keyboard-mode message if UsbDeviceFinder reports a connected reader, otherwise the
            // MX Connect missing dialog when no MXConnect package is installed; with a package
            // installed and no such reader, nothing is shown.
            if (SolvilioUsb.listDevices(this).size() <= 0 && usbAccessories.length <= 0) {
                this.handler.postDelayed(this.usbPollTask, 2000L);
            } else if (UsbDeviceFinder.isConnected(this)) {
                DialogUtils.createMessageDialog(this, this.getString(R.string.dialog_title_info), this.getString(R.string.usb_reader_in_keyboard_mode)).show();
            } else if (!MXConnectPackages.isAnyPackageInstalled(this)) {
                MxConnectUtils.showMxConnectMissingDialog(this);
            }
        };
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Injection runs first so the injected fields are set before any later step of onCreate or
        // a callback can read them.
        QuickSetupApplication.getAppComponent().inject(this);
        super.onCreate(savedInstanceState);
        this.setContentViewBinding(R.layout.connect_activity);
        this.overridePendingTransition(R.anim.slide_up, R.anim.anim_stay);
        this.setSupportActionBar(this.binding.toolbar);
        // On recreation the fragment manager restores the existing ConnectFragment, so a new one
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            this.showFragment(ConnectFragment.newInstance(), ConnectFragment.TAG);
        }
        (this.progressDialog = new ProgressDialog(this)).setCancelable(false);
        this.progressDialog.setIndeterminate(true);
        // Discovery is created here but not started; it starts when device type 1 is chosen or
        // connectivity changes, and stops in onStop.
        this.deviceDiscovery = DeviceDiscovery.create(this, this);
    }
    
    @Override
    protected void onPause() {
        // Undoes onResume: receivers are dropped and the pending poll is cancelled so it can't
        // fire while hidden, and the progress dialog is closed. A DMS result sent while paused is
        // not delivered to this activity.
        this.unregisterReceivers();
        this.handler.removeCallbacks(this.usbPollTask);
        this.progressDialog.dismiss();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are recreated on every resume, and the first USB check runs two seconds later
        // rather than immediately.
        this.registerReceivers();
        this.handler.postDelayed(this.usbPollTask, 2000L);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        // Discovery is stopped here, later than the receivers, which go in onPause.
        if (this.deviceDiscovery != null) {
            this.deviceDiscovery.stopDiscovery();
        }
        super.onStop();
    }
    
    @Override
    public void showAbout() {
        this.showFragment(AboutFragment.newInstance(), AboutFragment.TAG, true);
    }
    
    @Override
    public void openAppSettings() {
        this.showFragment(AppSettingsFragment.newInstance(), AppSettingsFragment.TAG, true);
    }
    
    @Override
    public void openUrl(final String url) {
        this.showFragment(WebViewFragment.newInstance("file:///android_asset/legal.html", this.getString(R.string.about_legal)), WebViewFragment.TAG, true);
    }
    
    public static Intent createIntent(final Context context) {
        return new Intent(context, ConnectActivity.class);
    }
    
    @Override
    public void showDeviceSelector() {
        // The chosen type comes back through onDeviceTypeSelected.
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        DeviceTypeDialogFragment.newInstance().show(supportFragmentManager, DeviceTypeDialogFragment.TAG);
    }
    
    @Override
    public void onDeviceTypeSelected(final int deviceType) {
        // Nothing happens unless ConnectFragment is attached. Every type refreshes the fragment's
        // mode UI; only type 1 also restarts discovery, clears both lists and sends a probe.
        final Fragment fragment = this.findFragment(ConnectFragment.TAG);
        if (fragment != null && fragment.isAdded() && fragment instanceof ConnectFragment) {
            final ConnectFragment connectFragment = (ConnectFragment)fragment;
            connectFragment.refreshModeUi();
            if (deviceType == 1) {
                if (this.deviceDiscovery != null) {
                    this.deviceDiscovery.startDiscovery(true, true);
                    connectFragment.updateDevices(new ArrayList(), new ArrayList());
                }
                this.onRefreshRequested();
            }
        }
    }
    
    @Override
    public void onRefreshRequested() {
        if (this.deviceDiscovery != null) {
            this.deviceDiscovery.probe(true);
        }
    }
    
    @Override
    public void setTitle(final String title) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title);
        }
    }
    
    @Override
    public void onDeviceFound(final CogNamerDevice device) {
        // The two lists obtained from the fragment are edited and handed back through
        // updateDevices; after the call the device is in exactly one of them.
        final Fragment fragment = this.findFragment(ConnectFragment.TAG);
        if (fragment != null && fragment.isAdded() && fragment instanceof ConnectFragment) {
            final ConnectFragment connectFragment = (ConnectFragment)fragment;
            final List<CogNamerDevice> configuredDevs = connectFragment.getConfiguredDevices();
            final List<CogNamerDevice> unconfiguredDevs = connectFragment.getMisconfiguredDevices();
            // Sort the device into one of the two lists by its network scope
            if (device.getScope() == CogNamerDeviceScope.LinkLocal || device.getScope() == CogNamerDeviceScope.SubnetLocal) {
                // Example: a device first reported with another scope sits in the misconfigured
                // list; reported again as SubnetLocal, it is removed there and added to the
                // configured list. Presence is tested with contains, so this relies on how
                // CogNamerDevice defines equality.
                if (unconfiguredDevs.contains(device)) {
                    unconfiguredDevs.remove(device);
                }
                if (!configuredDevs.contains(device)) {
                    configuredDevs.add(device);
                }
            }
            else {
                if (configuredDevs.contains(device)) {
                    configuredDevs.remove(device);
                }
                if (!unconfiguredDevs.contains(device)) {
                    unconfiguredDevs.add(device);
                }
            }
            connectFragment.updateDevices(configuredDevs, unconfiguredDevs);
        }
    }
    
    @Override
    public void showDeviceInfo(final CogNamerDevice device) {
        // The fragment receives the device only as the JSON string produced by the injected Gson.
        final String json = this.gson.toJson(device);
        this.showFragment(NetworkDeviceInfoFragment.newInstance(json), NetworkDeviceInfoFragment.TAG, true);
    }
    
    @Override
    public void connectToHost(final String host, final int port, final String password) {
        // The MX flag is cleared first so this connection's success opens the main screen. Host
        // and port are persisted with commit, which writes synchronously on the UI thread. An
        // exception from any of these steps is logged and shown as the generic failure dialog;
        // failures reported later arrive through ConnectionErrorReceiver instead.
        try {
            this.mxAttached = false;
            this.connectionManager.connectHost(host, port);
            this.startConnecting(password);
            this.host = host;
            this.port = port;
            final SharedPreferences.Editor settings = PreferencesUtil.getEditor(this);
            settings.putString("host", host);
            settings.putInt("port", port);
            settings.commit();
        }
        catch (Exception ex) {
            Log.e(ConnectActivity.class.getSimpleName(), "Unable to connect to device", ex);
            DialogUtils.createErrorDialog(this, this.getString(R.string.error_message_device_connection_failed)).show();
        }
    }
    
    private void startConnecting(final String password) {
        // A null or empty password uses the session's saved credentials; any other password is
        // sent with a null first argument. The login result isn't returned here but comes back as
        // a DMS broadcast, so the indeterminate dialog stays up until a receiver or onPause closes
        // it.
        if (password == null || password.length() <= 0) {
            this.connectionManager.loginWithSavedCredentials();
        }
        else {
            this.connectionManager.login(null, password);
        }
        this.progressDialog.setMessage(this.getString(R.string.progress_dialog_connect));
        this.progressDialog.show();
    }
    
    private void onConnectionFailed(final Throwable error) {
        // A LoginFailedException only closes the progress dialog and asks for a password. Any
        // other error, or a null one since null is never an instance, turns off reboot mode on an
        // attached ConnectFragment, unpauses the session and shows the generic failure dialog.
        Log.e(ConnectActivity.class.getSimpleName(), "Failed to connect", error);
        this.progressDialog.dismiss();
        if (error instanceof LoginFailedException) {
            this.showPasswordDialog();
        }
        else {
            final Fragment fr = this.findFragment(ConnectFragment.TAG);
            if (fr != null && fr.isAdded() && fr instanceof ConnectFragment) {
                ((ConnectFragment)fr).setRebootMode(false);
            }
            this.connectionManager.setPaused(false);
            DialogUtils.createErrorDialog(this, this.getString(R.string.error_message_device_connection_failed)).show();
        }
    }
    
    @Override
    public void navigateBack() {
    }
    
    private void openMainScreen() {
        // onStatsUpdated is called on every successful connect, MX or not; only the activity start
        // depends on the flag.
        this.progressDialog.dismiss();
        this.connectionManager.onStatsUpdated();
        // Once an MX device has attached, the MX screen is already open, so the main screen is
        // skipped. A network connect clears the flag.
        if (!this.mxAttached) {
            this.startActivity(MainActivity.createIntent(this));
        }
    }
    
    private void openMxScreen() {
        this.startActivity(MainActivity.createMxIntent(this));
    }
    
    private void showUnsupportedDevice() {
        this.progressDialog.dismiss();
        DialogUtils.createErrorDialog(this, this.getString(R.string.device_currently_not_supported)).show();
    }
    
    /**
     * MX attach, USB attach and connectivity are registered with the system; the three DMS actions
     * are registered on broadcastManager. Each must be unregistered on the channel it was registered with.
     */
    private void registerReceivers() {
        // Each call creates fresh receivers and keeps them in fields because unregisterReceivers
        // needs the same instances, so this must be paired with unregisterReceivers, as onResume
        // and onPause do.
        this.registerReceiver(this.mxReceiver = new MxAttachedReceiver(), new IntentFilter("com.solvilio.mxconnect.action.MX_ATTACHED"));
        this.dmsConnectedReceiver = new DmsConnectedReceiver();
        this.broadcastManager.registerReceiver(this.dmsConnectedReceiver, new IntentFilter("ACTION_DMS_CONNECTED"));
        this.dmsNotSupportedReceiver = new NotSupportedReceiver();
        this.broadcastManager.registerReceiver(this.dmsNotSupportedReceiver, new IntentFilter("ACTION_DMS_NOT_SUPPORTED"));
        this.connectionErrorReceiver = new ConnectionErrorReceiver();
        this.broadcastManager.registerReceiver(this.connectionErrorReceiver, new IntentFilter("ACTION_DMS_CONNECTION_ERROR"));
        final IntentFilter usbFilter = new IntentFilter();
        // Both USB attach actions share one filter and one receiver, which tells them apart by
        // action.
        usbFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        usbFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        this.registerReceiver(this.usbReceiver = new UsbAttachReceiver(), usbFilter);
        this.registerReceiver(this.connectivityReceiver = new ConnectivityReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
    
    private void showPasswordDialog() {
        // Connect re-enters connectToHost with the stored host and port and the typed text; an
        // empty entry makes startConnecting fall back to saved credentials. Cancel only closes the
        // dialog.
        final View passwordView = View.inflate(this, R.layout.connect_req_password_dialog, null);
        final EditText passwordEdit = passwordView.findViewById(R.id.password);
        new AlertDialog.Builder(this).setTitle(R.string.error_dialog_title).setView(passwordView).setPositiveButton(R.string.connect, (dialog, which) -> this.connectToHost(this.host, this.port, passwordEdit.getText().toString())).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss()).show();
    }
    
    private void unregisterReceivers() {
        // Each receiver is released through the channel it was registered on and its field nulled,
        // so a repeated call, or one before any registration, does nothing instead of throwing for
        // an unknown receiver.
        if (this.connectivityReceiver != null) {
            this.unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }
        if (this.usbReceiver != null) {
            this.unregisterReceiver(this.usbReceiver);
            this.usbReceiver = null;
        }
        if (this.connectionErrorReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.connectionErrorReceiver);
            this.connectionErrorReceiver = null;
        }
        if (this.dmsNotSupportedReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.dmsNotSupportedReceiver);
            this.dmsNotSupportedReceiver = null;
        }
        if (this.dmsConnectedReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.dmsConnectedReceiver);
            this.dmsConnectedReceiver = null;
        }
        if (this.mxReceiver != null) {
            this.unregisterReceiver(this.mxReceiver);
            this.mxReceiver = null;
        }
    }
    
    /**
     * The receivers are inner classes so they can call the activity's private handlers; each
     * checks the intent action before acting.
     */
    private class DmsConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("ACTION_DMS_CONNECTED".equals(intent.getAction())) {
                Log.d(DmsConnectedReceiver.class.getSimpleName(), "DMS connected");
                ConnectActivity.this.openMainScreen();
            }
        }
    }
    
    private class NotSupportedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("ACTION_DMS_NOT_SUPPORTED".equals(intent.getAction())) {
                ConnectActivity.this.showUnsupportedDevice();
            }
        }
    }
    
    private class ConnectionErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!"ACTION_DMS_CONNECTION_ERROR".equals(intent.getAction())) {
                return;
            }
            // The error travels as a Serializable extra under connectionError; a missing extra
            // gives null, which onConnectionFailed treats as a generic failure.
            final Throwable thr = (Throwable)intent.getSerializableExtra("connectionError");
            ConnectActivity.this.onConnectionFailed(thr);
        }
    }
    
    private class MxAttachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.solvilio.mxconnect.action.MX_ATTACHED".equals(intent.getAction())) {
                Log.d(MxAttachedReceiver.class.getSimpleName(), "MX device connected");
                // The flag is set before the MX screen opens, so a DMS connected broadcast that
                // follows skips the main screen.
                ConnectActivity.this.mxAttached = true;
                ConnectActivity.this.openMxScreen();
            }
        }
    }
    
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                return;
            }
            // With ConnectFragment attached, the Wi-Fi status is refreshed; if discovery exists,
            // both lists are emptied and discovery is stopped and started again, so devices from
            // the previous network don't remain listed.
            final Fragment fragment = ConnectActivity.this.findFragment(ConnectFragment.TAG);
            if (fragment != null && fragment.isAdded() && fragment instanceof ConnectFragment) {
                final ConnectFragment connectFragment = (ConnectFragment)fragment;
                connectFragment.updateWifiStatus();
                if (ConnectActivity.this.deviceDiscovery != null) {
                    connectFragment.updateDevices(new ArrayList(), new ArrayList());
                    ConnectActivity.this.deviceDiscovery.stopDiscovery();
                    ConnectActivity.this.deviceDiscovery.startDiscovery(true, true);
                }
            }
        }
    }
    
    private class UsbAttachReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only a reader that UsbDeviceFinder recognizes triggers the keyboard-mode message; an
            // unknown device or any other action leaves isSupported false and nothing is shown.
            boolean isSupported = false;
            if ("android.hardware.usb.action.USB_ACCESSORY_ATTACHED".equals(intent.getAction())) {
                final UsbAccessory accessory = intent.getParcelableExtra("accessory");
                isSupported = UsbDeviceFinder.isSupportedAccessory(accessory);
            }
            else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())) {
                final UsbDevice device = intent.getParcelableExtra("device");
                isSupported = UsbDeviceFinder.isSupportedDevice(device);
            }
            if (isSupported) {
                DialogUtils.createMessageDialog(ConnectActivity.this, ConnectActivity.this.getString(R.string.dialog_title_info), ConnectActivity.this.getString(R.string.usb_reader_in_keyboard_mode)).show();
            }
        }
    }
}
