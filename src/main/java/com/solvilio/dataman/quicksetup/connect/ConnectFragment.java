/*
 * Shows the discovered devices and starts connections in three ways: by tapping a listed device,
 * by entering an address in a dialog, or by an automatic reconnect after a reboot wait.
 * Preferences hold the road runner flag, the road runner device type and the last host, port and
 * password, while DeviceSession's paused flag selects reboot mode. refreshModeUi picks the list or
 * road runner layout and then enters or leaves reboot mode, which posts or cancels the delayed
 * rebootTimeout on the shared handler. Every outward action goes through the ConnectCallbacks
 * listener, which is null-checked at each use.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.DeviceListBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectFragment extends BaseBindingFragment<DeviceListBinding, ConnectFragment.ConnectCallbacks> implements DeviceAdapter.DeviceClickListener {

    /**
     * The host context must implement this, as onAttach enforces.
     */
    public interface ConnectCallbacks {
        void setTitle(String title);

        void connectToHost(String remoteIp, int remotePort, String password);

        void showDeviceInfo(CogNamerDevice device);

        void onRefreshRequested();

        void showDeviceSelector();

        void showAbout();
    }

    public static final String TAG = ConnectFragment.class.getSimpleName();

    private DeviceAdapter deviceAdapter;
    /**
     * One instance serves both sorts in updateDevices.
     */
    private final DeviceNameComparator comparator = new DeviceNameComparator();
    /**
     * Bound to the Looper of the thread that constructs the fragment. It carries only
     * rebootTimeout posts, so removeCallbacks cancels the pending reconnect.
     */
    private Handler handler = new Handler();
    /**
     * Inserted into the reboot message. It is null until refreshModeUi first runs, then holds the
     * road runner type name or the session's device name.
     */
    private String deviceType = null;

    SharedPreferences preferences;

    WifiManager wifiManager;

    DeviceSession deviceSession;

    /**
     * The flag is read afresh on each call, so a value stored by DeviceTypeDialogFragment takes
     * effect on the next refresh. An unset key counts as false.
     */
    private boolean isRoadRunnerMode() {
        return preferences.getBoolean("roadRunnerMode", false);
    }

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    @Override
    public void onPause() {
        // The pending reconnect is cancelled first so it cannot fire after this point. A paused
        // session is then taken out of reboot mode, which also clears its paused flag while getActivity() is
        // non-null.
        handler.removeCallbacks(rebootTimeout);
        if (deviceSession.isPaused()) {
            setRebootMode(false);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.connect_activity_title));
        }
        // This re-applies reboot mode from deviceSession.isPaused(), so a session that is still
        // paused posts its timeout again.
        refreshModeUi();

        // The device selector opens on resume only in normal mode, and only when no reboot wait is
        // pending.
        if (!isRoadRunnerMode()) {
            if (!deviceSession.isPaused()) {
                if (listener != null) {
                    listener.showDeviceSelector();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that lacks ConnectCallbacks fails at attach time, before injection, instead of
        // later at a callback.
        if (context instanceof ConnectCallbacks) {
            QuickSetupApplication.getAppComponent().inject(this);
        }
        else {
            throw new RuntimeException(context.getClass() + " must implement " + ConnectCallbacks.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.menu_refresh:
            // Fresh empty lists drop every row (getItemCount becomes 0) before the listener is
            // asked for new results, so old devices are not shown in the meantime.
            deviceAdapter.setDevices(new ArrayList<>(), new ArrayList<>());
            if (listener != null) {
                listener.onRefreshRequested();
            }
            return true;
        case R.id.menu_add_device:
            // Seeds the dialog with the last saved values: an empty host, port 23 and no password
            // when nothing has been saved yet.
            String lastPw = preferences.getString("password", null);
            showAddDeviceDialog(preferences.getString("host", ""),
                preferences.getInt("port", 23),
                lastPw);
            return true;
        case R.id.menu_about:
            if (listener != null) {
                listener.showAbout();
            }
            return true;
        case R.id.menu_connect_another_device:
            // While a reboot wait is pending, or when there is no listener, this item falls
            // through to the superclass handler.
            if (deviceSession.isPaused() == false) {
                if (listener != null) {
                    listener.showDeviceSelector();
                    return true;
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    // When the reboot wait is over: reconnect to the saved host, or just leave reboot mode in road runner mode.
    private Runnable rebootTimeout = () -> {
        // This runs 25000 ms (25 s) after setRebootMode(true) unless setRebootMode(false) or onPause()
        // cancels it. If no host was ever saved, the host passed is null.
        if (!isRoadRunnerMode()) {
            if (listener != null) {
            listener.connectToHost(preferences.getString("host", null),
                    preferences.getInt("port", 23),
                    null);
            }
        }
        else {
            setRebootMode(false);
        }
    };

    /**
     * This is the only place that posts rebootTimeout. Leaving reboot mode cancels the post and,
     * while attached, clears the session's paused flag. Both branches rebuild the options menu, so
     * onCreateOptionsMenu picks the menu for the new state.
     */
    public void setRebootMode(boolean rebootMode) {
        binding.rebootModeLayout.setVisibility(rebootMode ? View.VISIBLE : View.GONE);
        binding.deviceList.setEnabled(!rebootMode);
        if (rebootMode) {
            // The type name comes from the most recent refreshModeUi call.
            binding.messageText.setText(getString(R.string.rebootmode_text, deviceType));
            handler.postDelayed(rebootTimeout, 25000);
        }
        else {
            handler.removeCallbacks(rebootTimeout);
            // The paused flag is only cleared while the fragment is attached. onPause runs this
            // before super.onPause, while the activity is still available.
            if (getActivity() != null) {
                deviceSession.setPaused(false);
            }
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns the adapter's own list object, or null before onViewCreated has built the adapter.
     */
    public List<CogNamerDevice> getConfiguredDevices() {
        if (deviceAdapter != null) {
            return deviceAdapter.getConfiguredDevices();
        }
        return null;
    }

    public List<CogNamerDevice> getMisconfiguredDevices() {
        if (deviceAdapter != null) {
            return deviceAdapter.getMisconfiguredDevices();
        }
        return null;
    }

    public void updateWifiStatus() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // The checks run in order: Wi-Fi off, then not associated with any network (network id
        // -1), then connected.
        if (wifiManager.isWifiEnabled() == false) {
            binding.wifiInfoText.setText(R.string.wireless_disabled);
        }
        else if (info.getNetworkId() == -1) {
            binding.wifiInfoText.setText(R.string.wireless_not_connected);
        }
        else {
            String ssid = info.getSSID();
            // The SSID is reported wrapped in double quotes when it is UTF-8 text. For example, a
            // reported "Lab", quotes included, becomes Lab before it goes into the text.
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
            {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // The formatted resource string is rendered as HTML, so markup in the resource is
            // applied around the SSID.
            binding.wifiInfoText.setText(Html.fromHtml(String.format(getString(R.string.wireless_network), ssid)));
        }
    }

    /**
     * Needs the view binding. In road runner mode the list is hidden and disabled, and the
     * container shows the stored type, which defaults to Acme. Otherwise the session's device name
     * is used and the list is shown. It then syncs reboot mode with the paused flag, which posts
     * the timeout again for a paused session.
     */
    public void refreshModeUi() {
        if (isRoadRunnerMode()) {
            deviceType = preferences.getString("roadRunnerDeviceType", "Acme");
            binding.container.setVisibility(View.VISIBLE);
            binding.deviceList.setVisibility(View.GONE);
            binding.deviceList.setEnabled(false);
            binding.statusText.setText(getString(R.string.roadrunner_mode, deviceType));
        }
        else {
            deviceType = deviceSession.getDeviceName();
            binding.container.setVisibility(View.GONE);
            binding.deviceList.setVisibility(View.VISIBLE);
            binding.deviceList.setEnabled(true);
        }

        if (deviceSession.isPaused()) {
            setRebootMode(true);
        }
        else {
            setRebootMode(false);
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateBinding(inflater, R.layout.connect_fragment, container);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        binding.deviceList.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        binding.deviceList.addItemDecoration(divider);

        // The adapter exists only from here on, so updateDevices and the item handlers need the
        // view to have been created first.
        deviceAdapter = new DeviceAdapter(getContext());
        deviceAdapter.setListener(this);
        binding.deviceList.setAdapter(deviceAdapter);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Road runner mode and a pending reboot wait both use the road runner menu resource; all
        // other states use the normal menu.
        if (isRoadRunnerMode() || deviceSession.isPaused()) {
            inflater.inflate(R.menu.connect_roadrunner_mode_menu, menu);
        }
        else {
            inflater.inflate(R.menu.connect_menu, menu);
        }
    }

    @Override
    public void onItemClicked(int position) {
        // Connects with no password, using the listed device's IP address and port.
        CogNamerDevice device = deviceAdapter.getDeviceAt(position);
        if (device != null) {
            if (listener != null) {
                listener.connectToHost(device.getIpAddress().getHostAddress(), device.getPort(), null);
            }
        }
    }

    public void updateDevices(List<CogNamerDevice> configuredDevices, List<CogNamerDevice> misconfiguredDevices) {
        // Sorts the caller's lists in place by name. The adapter then keeps these same list
        // objects.
        Collections.sort(configuredDevices, comparator);
        Collections.sort(misconfiguredDevices, comparator);
        deviceAdapter.setDevices(configuredDevices, misconfiguredDevices);

        // The Wi-Fi status text is shown only when neither kind of device was found.
        if (configuredDevices.size() == 0 && misconfiguredDevices.size() == 0) {
            binding.wifiInfoText.setVisibility(View.VISIBLE);
        }
        else {
            binding.wifiInfoText.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private void showAddDeviceDialog(String lastHost, int lastPort, String lastPw) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View addDialog = getLayoutInflater().inflate(R.layout.connect_dialog, null);

        EditText hostEdit = addDialog.findViewById(R.id.hostEdit);
        EditText portEdit = addDialog.findViewById(R.id.portEdit);
        EditText passwordEdit = addDialog.findViewById(R.id.passwordEdit);

        hostEdit.setText(lastHost);
        portEdit.setText(String.valueOf(lastPort));
        passwordEdit.setText(lastPw);

        builder.setView(addDialog);
        builder.setTitle(R.string.connect_add_device);
        // No listener is set here. A click listener is attached after show() instead, which
        // replaces the default behaviour of dismissing the dialog, so invalid input leaves the
        // dialog open.
        builder.setPositiveButton(R.string.connect, null);
        builder.setNegativeButton(R.string.dialog_cancel, (dlg, which) -> {
            dlg.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            SharedPreferences.Editor e = preferences.edit();
            // Counts the valid fields. Entries are committed and the connection is started only
            // when both host and port are valid (count 2).
            int count = 0;

            // The host must match Patterns.IP_ADDRESS, a numeric IPv4 address, so a host name is
            // not saved.
            if ((hostEdit.getText().length() == 0)
                || (!Patterns.IP_ADDRESS.matcher(hostEdit.getText()).matches())) {
            }
            else {
                e.putString("host", hostEdit.getText().toString());
                count++;
            }

            if (portEdit.getText().length() == 0) {
            }
            else {
                try {
                    int port = Integer.parseInt(portEdit.getText().toString());
                    // Accepts ports 1 to 65534: 23 and 8080 pass, while 0 and 65535 are rejected.
                    // Non-numeric text throws NumberFormatException, which is caught below, so
                    // count stays short.
                    if ((port <= 0) || (port >= 65535)) {
                    }
                    else {
                        e.putInt("port", port);
                        count++;
                    }
                }
                catch (Exception ex) {
                }
            }

            // An empty field removes the saved password, but the removal is only written if the
            // commit below runs.
            if (passwordEdit.getText().length() == 0) {
                e.remove("password");
            }
            else {
                e.putString("password", passwordEdit.getText().toString());
            }

            if (count == 2) {
                // commit writes synchronously, before the dialog closes and the connection is
                // requested.
                e.commit();
                dialog.dismiss();
                if (listener != null) {
                // The port is parsed again from the same text that parsed above. A blank password
                // is passed as an empty string, not null.
                listener.connectToHost(hostEdit.getText().toString(),
                    Integer.parseInt(portEdit.getText().toString()),
                    passwordEdit.getText().toString());
                }
            }
        });
    }

    @Override
    public void onInfoClicked(int position) {
        // Uses the same position mapping as onItemClicked, but opens the device details instead of
        // connecting.
        CogNamerDevice device = deviceAdapter.getDeviceAt(position);
        if (device != null) {
            if (listener != null) {
            listener.showDeviceInfo(device);
            }
        }
    }
}
