/*
 * Hosts the screens of a connected reader in a drawer layout with injected session, broadcast
 * manager and Gson. onCreate injects first. On a fresh start it either starts a USB connect and
 * login or checks the reader's script at once, then shows the camera page. While the screen is
 * started, a local broadcast receiver reacts to session events: a disconnect closes the screen, a
 * USB connect starts the proxy service and checks the script, an accepted proxy socket opens
 * ProxyActivity, and read-setup changes redraw the menu. The fragment callbacks either set the
 * title, redraw the menu or push a sub-screen.
 */
package com.solvilio.dataman.quicksetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.databinding.DrawerBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.devicelog.DeviceLogFragment;
import com.solvilio.dataman.quicksetup.deviceproxy.DeviceProxyService;
import com.solvilio.dataman.quicksetup.deviceproxy.ProxyActivity;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsDetailsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareDetailsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareUpdateFragment;
import com.solvilio.dataman.quicksetup.history2.HistoryFragment;
import com.solvilio.dataman.quicksetup.miroria.MiroRiaFragment;
import com.solvilio.dataman.quicksetup.model.firmwareupdate.model.Firmware;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsFragment;
import com.solvilio.dataman.quicksetup.share.ShareFragment;
import com.solvilio.dataman.quicksetup.statistics.StatisticsFragment;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesFragment;
import com.solvilio.dataman.quicksetup.targetdecoding.TargetDecodingFragment;
import com.solvilio.dataman.quicksetup.util.DialogUtils;
import com.solvilio.dataman.quicksetup.util.MxConnectUtils;
import com.google.gson.Gson;

import script.formatting.ScriptUpdateController;

/**
 * Main screen of a connected reader: a drawer with the camera page, device settings, history,
 * statistics and share, each shown in flFragmentContainer. It hosts the device screens opened
 * from device settings, returns to the connect screen when the session disconnects and opens the
 * proxy screen when a client connects to the proxy. Its menu follows the reader's read setups.
 */
public class MainActivity extends SingleFragmentActivity<DrawerBinding>
        implements CameraFragment.CameraHost, DeviceSettingsFragment.DeviceSettingsListener,
        DeviceLogFragment.DeviceLogListener, DiagnosticsFragment.Callbacks, DiagnosticsDetailsFragment.DetailsHost,
        FirmwareDetailsFragment.DetailsHost, FirmwareUpdateFragment.UpdateHost, HistoryFragment.HistoryListener,
        MiroRiaFragment.Callbacks, FocusSettingsFragment.FocusSettingsListener,
        MulticodeSettingsFragment.MulticodeSettingsListener, ShareFragment.ShareListener,
        StatisticsFragment.StatisticsListener, SymbologyPreferencesFragment.Callbacks, TargetDecodingFragment.Callbacks {

    /**
     * Intent flag for the USB path. Both onCreate and onStart read it, so the same intent decides
     * the connect and which broadcasts are heard.
     */
    private static final String EXTRA_MX = "mx";

    /**
     * These three are null until inject(this) in onCreate; onStart and the receiver rely on that
     * having run.
     */
    LocalBroadcastManager broadcastManager;
    DeviceSession deviceController;
    Gson gson;

    /**
     * Kept so restoreTitle can reapply the last title set.
     */
    private String title;

    /**
     * Registered only between onStart and onStop, so session events that arrive while the screen
     * is stopped are not seen.
     */
    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any disconnect closes this screen, whatever page or sub-screen is showing.
            if ("ACTION_DMS_DISCONNECTED".equals(intent.getAction())) {
                finish();
            } else if ("ACTION_DMS_CONNECTED".equals(intent.getAction())) {
                // Reachable only on the USB path, because onStart adds this action only when
                // EXTRA_MX is set. The script check runs here because onCreate skipped it on that
                // path.
                startService(new Intent(MainActivity.this, DeviceProxyService.class));
                checkScriptVersion();
                // the page shown while the USB session connected builds its controls now
                Fragment page = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
                // Pages that do not implement Resettable are left as they are.
                if (page instanceof Resettable) {
                    ((Resettable) page).reset();
                }
            } else if ("ACTION_DMS_CONNECTION_ERROR".equals(intent.getAction())) {
                // the USB connect this screen started failed: reported as the connect screen does, then back to it
                DialogUtils.createErrorDialog(MainActivity.this, getString(R.string.error_message_device_connection_failed))
                        .setOnDismissListener(dialog -> finish()).show();
            } else if ("ACTION_SOCKET_CONNECTION_ACCEPTED".equals(intent.getAction())) {
                // Opens the proxy screen without finishing this one.
                startActivity(ProxyActivity.createIntent(MainActivity.this));
            } else {
                // Read setups loaded or another one activated: the menu shows the active setup.
                invalidateOptionsMenu();
            }
        }
    };

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * For a reader that the companion app reports attached over USB: the session connects
     * through the companion.
     */
    public static Intent createMxIntent(Context context) {
        // createMxIntent(ctx) is createIntent(ctx) with EXTRA_MX set to true, which onCreate reads
        // to connect over USB.
        return createIntent(context).putExtra(EXTRA_MX, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, since deviceController is used a few lines below and
        // broadcastManager in onStart.
        QuickSetupApplication.getAppComponent().inject(this);
        setContentViewBinding(R.layout.main_activity);
        setSupportActionBar(binding.toolbar);
        binding.navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);

        // Only on a fresh start. After recreation the fragment manager restores the page, and no
        // reconnect or script check runs.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_MX, false)) {
                // Connect is started before login, and the script check is left to
                // ACTION_DMS_CONNECTED instead of running here.
                deviceController.connectUsb();
                deviceController.loginWithSavedCredentials();
            } else {
                // Without the extra, the script is checked at once against the current session.
                checkScriptVersion();
            }
            // Both paths open on the camera page.
            showPage(CameraFragment.newInstance(), CameraFragment.TAG);
        }
    }

    /**
     * The reader's formatting script is regenerated when an older editor wrote it; a newer one
     * leads to this app's store page.
     */
    private void checkScriptVersion() {
        // A new controller is created for every check, so each ACTION_DMS_CONNECTED starts a check
        // of its own.
        new ScriptUpdateController(this).start(deviceController.getSession(), () -> MxConnectUtils.openPlayStore(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These four actions are heard on every path.
        IntentFilter filter = new IntentFilter("ACTION_DMS_DISCONNECTED");
        filter.addAction("ACTION_SOCKET_CONNECTION_ACCEPTED");
        filter.addAction("ACTION_READSETUPS_UPDATED");
        filter.addAction("ACTION_READSETUP_ACTIVATED");
        if (getIntent().getBooleanExtra(EXTRA_MX, false)) {
            // a USB reader on the companion can be offered to a PC tool once its session is ready; a failed connect is reported
            filter.addAction("ACTION_DMS_CONNECTED");
            filter.addAction("ACTION_DMS_CONNECTION_ERROR");
        }
        broadcastManager.registerReceiver(sessionReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, pairing with the register in onStart.
        broadcastManager.unregisterReceiver(sessionReceiver);
        super.onStop();
    }

    /**
     * Leaving the main screen ends its session; back from a sub-screen only closes that.
     */
    @Override
    public void onBackPressed() {
        // A count of zero means a drawer page is showing, because showPage clears the back stack
        // before each drawer page.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            deviceController.disconnect(true);
        }
        // super still runs, so the activity closes after the disconnect is requested.
        super.onBackPressed();
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        // An id other than the five pages leaves the page as it is, but the drawer still closes.
        int id = item.getItemId();
        if (id == R.id.nav_camera) {
            showPage(CameraFragment.newInstance(), CameraFragment.TAG);
        } else if (id == R.id.nav_device_settings) {
            showPage(DeviceSettingsFragment.newInstance(), DeviceSettingsFragment.class.getSimpleName());
        } else if (id == R.id.nav_result_history) {
            showPage(HistoryFragment.newInstance(), HistoryFragment.class.getSimpleName());
        } else if (id == R.id.nav_statistics) {
            showPage(StatisticsFragment.newInstance(), StatisticsFragment.class.getSimpleName());
        } else if (id == R.id.nav_share) {
            showPage(ShareFragment.newInstance(), ShareFragment.class.getSimpleName());
        }
        binding.drawerLayout.closeDrawers();
        // Returning true tells NavigationView to show the item as selected.
        return true;
    }

    /**
     * A drawer page replaces whatever is shown, sub-screens included.
     */
    private void showPage(Fragment fragment, String tag) {
        // Clearing first means that back from any drawer page reaches the disconnect branch in
        // onBackPressed.
        clearBackStack();
        showFragment(fragment, tag);
    }

    @Override
    public void setTitle(String title) {
        // Stored before display so restoreTitle always shows the latest title.
        this.title = title;
        restoreTitle();
    }

    @Override
    public void restoreTitle() {
        // The action bar exists here because onCreate installs the toolbar as the support action
        // bar.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void resetView() {
        binding.noticeView.setVisibility(View.GONE);
    }

    @Override
    public void setCurrentPage(int pageIndex) {
        // pageIndex is a position in the drawer menu, not an item id; only the check mark moves,
        // and the page is not switched.
        binding.navigationView.getMenu().getItem(pageIndex).setChecked(true);
    }

    @Override
    public void refreshMenu() {
        // This and the following menu callbacks only redraw the options menu so it matches the
        // page's new state.
        invalidateOptionsMenu();
    }

    @Override
    public void refreshToolbar() {
        invalidateOptionsMenu();
    }

    @Override
    public void onReady() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDataLoaded() {
        invalidateOptionsMenu();
    }

    @Override
    public void onTitleChanged(String title) {
        // Routed through setTitle so the title is also kept for restoreTitle.
        setTitle(title);
    }

    @Override
    public void onFocusRefresh() {
        invalidateOptionsMenu();
    }

    @Override
    public void onRefresh() {
        invalidateOptionsMenu();
    }

    @Override
    public void onSymbologySelected(String name) {
        // A chosen symbology's name becomes the title the same way.
        setTitle(name);
    }

    @Override
    public void onSymbologiesChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public void onTargetDecodingChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public void openDiagnostics() {
        // Sub-screens pass true to showFragment, unlike drawer pages, and onBackPressed
        // disconnects only when no back stack entry remains.
        showFragment(DiagnosticsFragment.newInstance(), DiagnosticsFragment.TAG, true);
    }

    @Override
    public void openDeviceLog() {
        showFragment(DeviceLogFragment.newInstance(), DeviceLogFragment.TAG, true);
    }

    @Override
    public void openSymbologies() {
        showFragment(SymbologyPreferencesFragment.newInstance(), SymbologyPreferencesFragment.TAG, true);
    }

    @Override
    public void openMiroRia() {
        showFragment(MiroRiaFragment.newInstance(), MiroRiaFragment.class.getSimpleName(), true);
    }

    @Override
    public void openMulticode() {
        showFragment(MulticodeSettingsFragment.newInstance(), MulticodeSettingsFragment.TAG, true);
    }

    @Override
    public void openFocus() {
        showFragment(FocusSettingsFragment.newInstance(), FocusSettingsFragment.TAG, true);
    }

    @Override
    public void openTargetDecoding() {
        showFragment(TargetDecodingFragment.newInstance(), TargetDecodingFragment.TAG, true);
    }

    @Override
    public void startFirmwareUpdate() {
        showFragment(FirmwareUpdateFragment.newInstance(), FirmwareUpdateFragment.TAG, true);
    }

    @Override
    public void onFirmwareSelected(Firmware firmware) {
        // The Firmware object is passed as JSON text built with the injected Gson, so it must stay
        // serializable by Gson.
        showFragment(FirmwareDetailsFragment.newInstance(gson.toJson(firmware)), FirmwareDetailsFragment.TAG, true);
    }
}
