/*
 * Shows the app settings preference screen, built from the app_settings_preference XML. Its one
 * handled entry is an image-sending checkbox. onAttach checks that the host implements
 * AppSettingsView, then has the app component inject a local broadcast manager and a device
 * session. Clicking the checkbox stores the choice, reconfigures a connected session and
 * broadcasts the change. The checkbox is disabled when the stored roadRunnerMode flag is set.
 */
package com.solvilio.dataman.quicksetup.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.PreferencesUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppSettingsFragment extends BaseListenerFragment<AppSettingsFragment.AppSettingsView>
{
    public static final String TAG = AppSettingsFragment.class.getSimpleName();

    /**
     * Both fields stay null until inject runs in onAttach, and the click handler uses them without
     * checks.
     */
    LocalBroadcastManager broadcastManager;
    DeviceSession deviceSession;
    private CheckBoxPreference imageSendingPreference;

    public static AppSettingsFragment newInstance()
    {
        return new AppSettingsFragment();
    }

    public AppSettingsFragment()
    {
        super();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (listener != null)
        {
            listener.setTitle(getString(R.string.app_settings));
            listener.navigateBack();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof AppSettingsFragment.AppSettingsView))
            throw new RuntimeException(context.getClass() + " must implement " + AppSettingsFragment.AppSettingsView.class);
        // Injection only runs after the host check passes. broadcastManager and deviceSession are
        // set from outside through their package-private fields.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Drops all menu items while this screen shows, so no host actions appear over the
        // settings.
        menu.clear();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        setPreferencesFromResource(R.xml.app_settings_preference, s);

        // The checkbox stays unlocked when getActivity() is null or the key has never been stored.
        boolean roadRunnerMode = false;
        if (getActivity() != null)
        {
            roadRunnerMode = PreferencesUtil.getPreferences(getActivity()).getBoolean("roadRunnerMode", false);
        }

        // findPreference returns null when the key is absent from the preference XML, so this key
        // string must match that resource.
        imageSendingPreference = findPreference(getString(R.string.key_image_sending));
        imageSendingPreference.setOnPreferenceClickListener(preference -> {
            // The checkbox has already toggled when the click listener runs, so isChecked gives
            // the new value.
            final boolean enabled = ((CheckBoxPreference) preference).isChecked();
            // Store the user preference.
            PreferencesUtil.getEditor(getActivity())
                    .putBoolean("enableImageSending", enabled)
                    .commit();
            // commit writes synchronously, so the stored value is already updated when
            // configureSession runs and when receivers get the broadcast. A session that is not
            // connected is left alone.
            if (deviceSession.isConnected()) {
                deviceSession.configureSession();
            }
            // Broadcast an intent with the settings change
            Intent intent = new Intent("enable_image_sending_change");
            intent.putExtra("enabled", enabled);
            broadcastManager.sendBroadcast(intent);

            // Returning true marks the click as handled.
            return true;
        });
        // The option is locked in Road Runner mode.
        imageSendingPreference.setEnabled(!roadRunnerMode);

        // The checkbox is on when nothing has been stored yet. If getActivity() is null it is left as set
        // before.
        if (getActivity() != null)
        {
            // Extract the user preference.
            imageSendingPreference.setChecked(PreferencesUtil.getPreferences(getActivity())
                    .getBoolean("enableImageSending", true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The preference list view built by the superclass gets an opaque white background before
        // it is returned.
        View retVal = super.onCreateView(inflater, container, savedInstanceState);
        retVal.setBackgroundColor(getResources().getColor(android.R.color.white));
        return retVal;
    }

    /**
     * Host callbacks. The fragment sets its title and calls navigateBack on each resume.
     */
    public interface AppSettingsView
    {
        void setTitle(String title);
        void navigateBack();
    }
}
