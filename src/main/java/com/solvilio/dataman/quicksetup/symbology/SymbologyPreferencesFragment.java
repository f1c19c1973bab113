/*
 * Shows the device's symbology enable flags as checkboxes and keeps the two in step while the
 * screen is shown. onResume() calls reset() when the session is connected, and reset() copies each
 * BoolSetting value into its checkbox and attaches both listeners. From then on a click writes the
 * checkbox state to the setting, and a setting change is written back to the checkbox. onStop()
 * removes the setting listener from every key's setting again.
 */
package com.solvilio.dataman.quicksetup.symbology;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.Setting;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device.readsetup.ReadSetupManager;
import com.solvilio.dataman.quicksetup.readsetup.ReadSetupsDialog;

/**
 * Preference screen with one checkbox per symbology key. Each checkbox writes to the device
 * BoolSetting of the same key, and changes to that setting are passed back to the checkbox through
 * setChecked().
 */
public class SymbologyPreferencesFragment extends BaseListenerFragment<SymbologyPreferencesFragment.Callbacks>
        implements Resettable
{
    

    /**
     * Each key is used twice: to find the checkbox with findPreference(key) and to find the device setting with
     * getSetting(key). A key missing on either side is skipped, not reported.
     */
    private static final String[] SYMBOLOGY_KEYS = 
    {
            "symbol.datamatrix",
            "symbol.qr",
            "symbol.maxicode",
            "symbol.azteccode",
            "symbol.dotcode",
            "symbol.upc-ean",
            "symbol.pharmacode",
            "symbol.codabar",
            "symbol.msi",
            "symbol.i2o5",
            "symbol.c25",
            "symbol.c39",
            "symbol.c93",
            "symbol.c128",
            "symbol.pdf417",
            "symbol.micropdf417",
            "symbol.databar",
            "symbol.ean-ucc",
            "symbol.postnet",
            "symbol.planet",
            "symbol.4state-jap",
            "symbol.4state-aus",
            "symbol.4state-upu",
            "symbol.4state-imb"
    };
    
    /**
     * Runs after the checkbox has toggled itself, so isChecked() already holds the new state,
     * which is copied into the device setting of the same key. Returning true marks the click as
     * handled. When the device reports no setting for the key it returns false, and the
     * preference's default click handling goes on.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = (preference) -> {
        
        DeviceConfig config = this.session.getDeviceConfig();
        
        CheckBoxPreference checkBox = (CheckBoxPreference) preference;
        Setting setting = (BoolSetting)config.getSetting(preference.getKey());
        if (setting != null)
        {
            setting.setValue(checkBox.isChecked());
            return true;
        }
        
        return false;
    };
    
    /**
     * Finds the checkbox whose key equals the setting's name. setChecked() does not fire the click
     * listener, so this update is not written back to the device and no loop forms.
     */
    private Setting.ChangeListener symbologyChangeListener = (newSetting) -> {
        
        if (newSetting != null)
        {
            CheckBoxPreference checkBox = findPreference(newSetting.getName());
            if (checkBox != null) {
                checkBox.setChecked(((BoolSetting) newSetting).getValue());
            }
        }
    };

    public static final String TAG = SymbologyPreferencesFragment.class.getSimpleName();
    
    //injected dependencies
    DeviceSession session;

    public static final SymbologyPreferencesFragment newInstance()
    {
        return new SymbologyPreferencesFragment();
    }
    
    // update the title and, when connected, the shown values
    @Override
    public void onResume()
    {
        super.onResume();
        
        // listener may be null
        if (listener != null)
        {
            listener.onSymbologySelected(getString(R.string.settings_symbology));
            listener.onSymbologiesChanged();
        }

        // Without a connection the checkboxes keep their current state.
        if (session.isConnected())
        {
            reset();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // Fails at attach time if the host does not implement Callbacks. Injection follows, so
        // session is set before onCreate() and onResume() read it.
        if (!(context instanceof Callbacks))
        {
            throw new RuntimeException(context.getClass() + " must implement " +
                    Callbacks.class);
        }

        /* Inject dependencies. */
        QuickSetupApplication.getAppComponent().inject(this);
    }

    // stop listening to the symbology settings
    @Override
    public void onStop()
    {
        // Mirrors reset(): the listener is removed from every setting it could have been added to,
        // before super.onStop() runs.
        DeviceConfig config = session.getDeviceConfig();
        if (config != null)
        {
            for (String key : SYMBOLOGY_KEYS)
            {
                BoolSetting setting = (BoolSetting)config.getSetting(key);
                if (setting != null) {
                    setting.removeListener(symbologyChangeListener);
                }
            }
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Needed for onCreateOptionsMenu() to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The resource must hold CheckBoxPreferences keyed with the SYMBOLOGY_KEYS strings.
        // findPreference() returns null for a missing key, and reset() then skips it.
        setPreferencesFromResource(R.xml.symbologies_preference, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Drops items added earlier by the host or another screen, so only this fragment's menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.device_settings_menu, menu);

        // show the "read setup" item when the device has several read setups
        ReadSetupManager manager = session.getMxController();
        // With exactly one read setup the item keeps the visibility set in the menu resource. With
        // two or more it is shown and titled with the active setup's name.
        if (manager != null && manager.getActiveReadSetup() != null &&
                manager.getReadSetups().size() > 1)
        {
            MenuItem item = menu.findItem(R.id.action_readsetup);
            item.setVisible(true);
            item.setTitle(manager.getActiveReadSetup().getName());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_readsetup)
        {
            // The dialog opens only when getFragmentManager() is non-null. super.onOptionsItemSelected() is called either way.
            if (getFragmentManager() != null)
                ReadSetupsDialog.newInstance().show(getFragmentManager(), ReadSetupsDialog.TAG);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the device config is null. For each key that has a checkbox, a present
     * setting is copied into it and gets the change listener. The click listener is attached
     * either way, so a checkbox without a setting still toggles, but its click is not consumed.
     */
    @Override
    public void reset()
    {
        DeviceConfig config = session.getDeviceConfig();
        if (config != null)
        {
            for (String key : SYMBOLOGY_KEYS)
            {
                CheckBoxPreference checkBox = findPreference(key);
                BoolSetting setting = (BoolSetting) config.getSetting(key);
                
                if (checkBox != null)
                {
                    if (setting != null)
                    {
                        if (setting.getValue())
                        {
                            checkBox.setChecked(true);
                        }
                        else
                        {
                            checkBox.setChecked(false);
                        }
                        setting.addListener(symbologyChangeListener);
                    }
                    
                    checkBox.setOnPreferenceClickListener(preferenceClickListener);
                }
            }
        }
    }
    
    /**
     * onSymbologySelected receives the screen title, and onSymbologiesChanged is called without
     * data on each resume.
     */
    public interface Callbacks
    {
        void onSymbologiesChanged();
        void onSymbologySelected(String name);
    }
}
