/*
 * Shows a preference screen with the reader's current firmware version and lists of stable and
 * development firmware held by FirmwareManager; tapping an entry hands the chosen Firmware to the
 * host. onCreatePreferences looks up the three preferences that the rest of the fragment fills.
 * onStart registers a local broadcast receiver, then either builds the lists from what the manager
 * already holds or requests a fresh list through showConnectingState. Broadcasts about device
 * support and download errors update the screen until onStop unregisters the receiver. Each entry
 * carries its firmware id in its key with an "i" prefix, which firmwareSelectListener strips to
 * look the firmware up again.
 */
package com.solvilio.dataman.quicksetup.firmwareupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device.StringSetting;
import com.solvilio.dataman.quicksetup.model.firmwareupdate.model.Firmware;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.FirmwareVersion;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.solvilio.dataman.quicksetup.util.DialogUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * onAttach throws unless the context implements UpdateHost; the host gets title updates and the
 * selected firmware.
 */
public class FirmwareUpdateFragment extends BaseListenerFragment<FirmwareUpdateFragment.UpdateHost> {
    public static final String TAG = FirmwareUpdateFragment.class.getSimpleName();

    @Inject LocalBroadcastManager localBroadcastManager;
    @Inject FirmwareManager firmwareManager;
    @Inject DeviceSession reader;

    /**
     * Parsed from the device's version setting in onStart; each firmware's parsed version is
     * compared with it to mark the installed one.
     */
    private FirmwareVersion currentVersion;
    /**
     * The three preferences are looked up by key in onCreatePreferences and filled by the methods
     * below.
     */
    private Preference currentVersionPreference;
    private PreferenceCategory availableFirmwarePreferences;
    private PreferenceCategory preReleasePreferences;
    /**
     * Non-null only between registerUpdateReceiver and unregisterUpdateReceiver.
     */
    private FirmwareUpdateReceiver updateReceiver;

    private Preference.OnPreferenceClickListener developmentToggleListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Replaces the whole pre-release category, the toggle row included, with one row per
            // development firmware.
            List<Firmware> prereleases =
                    firmwareManager.getFirmwaresOfType("development");
            preReleasePreferences.removeAll();
            addFirmwarePreferences(prereleases, preReleasePreferences);
            return true;
        }
    };

    private Preference.OnPreferenceClickListener firmwareSelectListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey() != null) {
                // addFirmwarePreferences builds keys as "i" plus the id, so "i42" yields id 42;
                // the placeholder rows have no key and no listener.
                int id = Integer.valueOf(preference.getKey().substring(1));
                Firmware firmware = firmwareManager.getFirmwareById(id);
                // An unknown id or a detached host makes the tap do nothing; the click is still
                // reported as handled.
                if (firmware != null && listener != null) {
                    listener.onFirmwareSelected(firmware);
                }
            }

            return true;
        }
    };

    private void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            // Clearing the field makes a second call a no-op.
            localBroadcastManager.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }

    /**
     * Clears both categories and shows one placeholder row: a progress layout if the device is
     * supported, otherwise the not-supported text. The list request is issued before that
     * clearing. A failed request empties the available list and shows an error, unless the
     * fragment has left its activity by then.
     */
    private void showConnectingState() {
        Preference connectingPreference = new Preference(getActivity());
        connectingPreference.setIconSpaceReserved(false);

        if (firmwareManager.isDeviceSupported()) {
            connectingPreference.setLayoutResource(R.layout.progress_preference);
        } else {
            connectingPreference.setTitle(R.string.firmwareupdate_notsupported);
        }

        firmwareManager.updateFirmwareList(error -> {
            // On success both categories are rebuilt from the manager's lists;
            // populateFirmwareList checks for an attached activity itself.
            if (error == null) {
                populateFirmwareList();
            } else if (getActivity() != null) {
                availableFirmwarePreferences.removeAll();

                DialogUtils.createErrorDialog(getActivity(),
                        getString(R.string.firmwareupdate_unable_to_connect))
                        .show();
            }
        });

        availableFirmwarePreferences.removeAll();
        preReleasePreferences.removeAll();
        availableFirmwarePreferences.addPreference(connectingPreference);
    }

    /**
     * Does nothing when getActivity() returns null. A null stable list yields a single "no firmware" row. A
     * development toggle is added only when at least one development firmware exists.
     */
    private void populateFirmwareList() {
        if (getActivity() == null) {
            return;
        }

        // Lists the manager already holds; null means none are loaded, which is handled
        // differently from an empty list.
        List<Firmware> stableFw = firmwareManager.getFirmwaresOfType("stable");
        List<Firmware> developmentFw = firmwareManager.getFirmwaresOfType("development");

        // A null stable list gets its placeholder here, while an empty one gets the placeholder
        // added by addFirmwarePreferences.
        if (stableFw == null) {
            availableFirmwarePreferences.removeAll();
            Preference fwPref = new Preference(getActivity());
            fwPref.setIconSpaceReserved(false);
            fwPref.setTitle(R.string.firmwareupdate_no_firmware_available);
            availableFirmwarePreferences.addPreference(fwPref);

            // When the device is unsupported, the current-version row's summary is replaced with
            // the not-supported text.
            if (!firmwareManager.isDeviceSupported()) {
                currentVersionPreference.setSummary(getString(R.string.firmwareupdate_notsupported));
            }
        } else {
            addFirmwarePreferences(stableFw, availableFirmwarePreferences);
        }

        // Cleared on every rebuild, so the toggle returns in place of any development list shown
        // earlier.
        preReleasePreferences.removeAll();

        if (developmentFw != null && developmentFw.size() > 0) {
            Preference preReleaseToggle = new Preference(getActivity());
            preReleaseToggle.setIconSpaceReserved(false);
            preReleaseToggle.setKey(getString(R.string.key_show_pre_release_firmwares));
            preReleaseToggle.setTitle(R.string.firmwareupdate_show_development_fw);
            preReleaseToggle.setOnPreferenceClickListener(developmentToggleListener);
            preReleasePreferences.addPreference(preReleaseToggle);
        } else {
            Preference fwPref = new Preference(getActivity());
            fwPref.setIconSpaceReserved(false);
            fwPref.setTitle(R.string.firmwareupdate_no_firmware_available);
            preReleasePreferences.addPreference(fwPref);
        }
    }

    public static FirmwareUpdateFragment newInstance() {
        return new FirmwareUpdateFragment();
    }

    /**
     * Handles the not-supported broadcast by overwriting the current-version summary only; the
     * lists stay as they are.
     */
    private void showNotSupported() {
        currentVersionPreference.setSummary(getString(R.string.firmwareupdate_notsupported));
    }

    /**
     * Handles the supported broadcast by showing the placeholder again and issuing a fresh list
     * request.
     */
    private void onDeviceSupported() {
        showConnectingState();
    }

    /**
     * Registered in onStart() and removed in onStop(), so broadcasts reach the fragment only between those
     * calls.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvilio.quicksetup.ACTION_FIRMWARE_UPDATE_AVAILABLE");
        filter.addAction("com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_NOT_SUPPORTED");
        filter.addAction("com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_SUPPORTED");
        filter.addAction("com.solvilio.quicksetup.ACTION_FIRMWARE_GENERAL_DOWNLOAD_ERROR");
        updateReceiver = new FirmwareUpdateReceiver();
        localBroadcastManager.registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            // Sets the firmware update title on the host, then calls restoreTitle.
            listener.setTitle(getString(R.string.settings_firmware_update));
            listener.restoreTitle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerUpdateReceiver();

        // Without a device config nothing below runs: the version row keeps its XML state and no
        // list is built or requested.
        if (reader.getDeviceConfig() != null) {
            StringSetting current =
                    (StringSetting) reader.getDeviceConfig().getSetting("device.firmware-ver");

            if (current != null) {
                String currentVersionString = current.getValue();
                String displayVersion = null;
                // If parsing or formatting throws, the raw setting value is shown and
                // currentVersion keeps whatever it last held.
                try {
                    currentVersion = FirmwareVersion.parse(currentVersionString);
                    displayVersion = currentVersion.toDisplayString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                currentVersionPreference.setSummary(displayVersion != null ? displayVersion : currentVersionString);
            } else {
                // With no version setting the row is hidden.
                currentVersionPreference.setVisible(false);
            }

            // A null stable list means nothing is loaded yet, so a request is made; otherwise the
            // screen is rebuilt from the held lists without one.
            if (firmwareManager.getFirmwaresOfType("stable") == null) {
                try {
                    // If building the connecting state throws, the reader's device type is passed
                    // to setDevice instead.
                    showConnectingState();
                } catch (Exception e) {
                    String deviceType = reader.getDeviceType();
                    firmwareManager.setDevice(deviceType);
                }
            } else {
                populateFirmwareList();
            }
        }
    }

    @Override
    public void onStop() {
        // Unregistered on every stop, so each start registers a new receiver.
        unregisterUpdateReceiver();
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes onPrepareOptionsMenu run, and that method clears the menu so this screen shows no
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof UpdateHost)) {
            throw new RuntimeException(context.getClass() + " must implement " + UpdateHost.class);
        }

        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    private void showConnectionError(Throwable e) {
        // Dismissing the error dialog pops the back stack and leaves this screen, but only while
        // the fragment is still attached to an activity.
        AlertDialog.Builder builder = DialogUtils.createErrorDialog(getActivity(),
                getString(R.string.firmwareupdate_unable_to_connect));
        builder.setOnDismissListener(dialog -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        builder.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The keys must match those in this XML; a missing one leaves its field null.
        setPreferencesFromResource(R.xml.firmware_update_preference, rootKey);
        currentVersionPreference =
                findPreference(getString(R.string.key_current_firmware_version));
        availableFirmwarePreferences =
                findPreference(getString(R.string.key_available_firmware_versions));
        preReleasePreferences =
                findPreference(getString(R.string.key_pre_release_firmware_versions));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
    }

    /**
     * Does nothing when detached; otherwise it rebuilds the category from scratch with one
     * clickable row per firmware, keyed "i" plus its id.
     */
    private void addFirmwarePreferences(List<Firmware> firmwares, PreferenceCategory category) {
        if (getActivity() == null) {
            return;
        }

        category.removeAll();

        for (int i = 0; i < firmwares.size(); i++) {
            Firmware firmware = firmwares.get(i);
            Preference fwPref = new Preference(getActivity());
            fwPref.setIconSpaceReserved(false);
            fwPref.setTitle(firmware.getTitle());
            fwPref.setOnPreferenceClickListener(firmwareSelectListener);
            fwPref.setKey("i" + firmware.getId()); // add an i (denoting an id)
            // A row is marked as current when its parsed version equals the device's; with no
            // parsed current version no row is marked.
            if (currentVersion != null && firmware.getParsedVersion() != null
                    && firmware.getParsedVersion().equals(currentVersion)) {
                fwPref.setSummary(R.string.firmwareupdate_current);
            }
            category.addPreference(fwPref);
        }

        // An empty list still leaves one visible row, the not-available placeholder.
        if (firmwares.size() == 0) {
            Preference fwPref = new Preference(getActivity());
            fwPref.setIconSpaceReserved(false);
            fwPref.setTitle(R.string.firmwareupdate_no_firmware_available);
            category.addPreference(fwPref);
        }
    }

    /**
     * Implemented by the hosting activity: onResume drives the title calls, and
     * firmwareSelectListener passes on the tapped firmware.
     */
    public interface UpdateHost {
        void setTitle(String title);
        void onFirmwareSelected(Firmware firmware);
        void restoreTitle();
    }

    /**
     * Receives broadcasts only between onStart and onStop; each handled action maps to one screen
     * update.
     */
    private class FirmwareUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_SUPPORTED":
                    onDeviceSupported();
                    break;
                case "com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_NOT_SUPPORTED":
                    showNotSupported();
                    break;
                case "com.solvilio.quicksetup.ACTION_FIRMWARE_GENERAL_DOWNLOAD_ERROR":
                    // The error is read as a Serializable extra and cast to Throwable before the
                    // dialog is shown.
                    Throwable error = (Throwable) intent.getSerializableExtra("error");
                    showConnectionError(error);
                    break;
            }
        }
    }
}
