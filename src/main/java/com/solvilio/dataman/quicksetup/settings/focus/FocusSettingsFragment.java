/*
 * Shows one switch for the device's mid-range autofocus and keeps it in step with the device over
 * its command session. Turning the switch sends a SET command, then CONFIG.SAVE, then a GET whose
 * reply sets the switch. The same GET runs on start and on reset, so the switch reflects the
 * device's answer rather than a stored preference. The controller must be injected in onAttach
 * before onStart issues the first read.
 */
package com.solvilio.dataman.quicksetup.settings.focus;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public class FocusSettingsFragment extends BaseListenerFragment<FocusSettingsFragment.FocusSettingsListener> implements Resettable {

    /**
     * Stores the tag used to identify this fragment.
     */
    public static final String TAG = FocusSettingsFragment.class.getSimpleName();

    DeviceSession controller;

    private SwitchPreference focusSwitch;

    /**
     * Returns true at once so the switch shows the new state straight away; the read-back after
     * the save then corrects it if the device did not take the value.
     */
    private Preference.OnPreferenceChangeListener midRangeChangeListener = ((preference, newValue) -> {
        String command;
        if ((Boolean) newValue) {
            command = "SET FOCUS.AUTOFOCUS.MID-RANGE" + " ON";
        } else {
            command = "SET FOCUS.AUTOFOCUS.MID-RANGE" + " OFF";
        }

        controller.getSession().sendCommand(command, (session, result) -> {
            // The save is chained inside the callback so it follows the SET's reply. The SET
            // result is not inspected here; the refresh below decides the switch state.
            session.sendCommand("CONFIG.SAVE");
            refreshFocusState();
        });

        return true;
    });

    public interface FocusSettingsListener {
        void setTitle(String title);

        void onFocusRefresh();
    }

    public static final FocusSettingsFragment newInstance() {
        return new FocusSettingsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            listener.setTitle(getString(R.string.imager_settings_focus));
            listener.onFocusRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshFocusState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof FocusSettingsListener)) {
            throw new RuntimeException(context.getClass() + " must implement " + FocusSettingsListener.class);
        }

        // Fills the controller field, which the refresh in onStart depends on.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    void refreshFocusState() {
        controller.getSession().sendCommand("GET FOCUS.AUTOFOCUS.MID-RANGE", (session, result) -> {
            String txt = result.getText();
            // Any error, missing text or reply other than exactly "ON" (so "on" or "ON " as well)
            // leaves the switch off.
            if (result.getException() != null || txt == null || !txt.equals("ON")) {
                focusSwitch.setChecked(false);
            } else {
                focusSwitch.setChecked(true);
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.focus_settings_preference, rootKey);

        // Must run before the refresh in onStart, which sets this switch.
        focusSwitch = findPreference(getString(R.string.key_middle_range_mode));
        focusSwitch.setOnPreferenceChangeListener(midRangeChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);

    }

    @Override
    public void reset() {
        // Reset re-reads the device value instead of restoring a default.
        refreshFocusState();
    }
}
