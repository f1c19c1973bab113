/*
 * Shows a network reader's serial number, name, MAC address, firmware version and IP address as
 * read-only preference summaries, plus an entry that opens ForceIpDialogFragment. The reader is
 * passed as JSON in the arguments and parsed in onCreate with a Gson that onAttach's injection
 * call must set first. Preferences are looked up in onCreatePreferences and filled in onStart,
 * which also installs the click listener.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;
import com.solvilio.dataman.quicksetup.util.PreferenceUtils;
import com.google.gson.Gson;

/**
 * Preference screen showing the details of a network reader.
 */
public class NetworkDeviceInfoFragment extends BaseListenerFragment<NetworkDeviceInfoFragment> {
    public static final String TAG = NetworkDeviceInfoFragment.class.getSimpleName();

    /**
     * Has no methods; onAttach only uses it to require that the host context declares it.
     */
    public interface NetworkDeviceInfoListener {
    }

    private Preference serialNumberPref;
    private Preference namePref;
    private Preference macAddressPref;
    private Preference firmwareVersionPref;
    private Preference ipAddressPref;

    private Preference forceIpPref;

    /**
     * Must be non-null by onStart, which dereferences it; that holds only when the fragment was
     * built through newInstance with a device string.
     */
    private CogNamerDevice device;
    /**
     * Package-private so NetworkDeviceInfoGsonInjector in the same package can assign it.
     */
    Gson gson;

    /**
     * Create a device info page for a network reader.
     *
     * @param serializedDevice This JSON-Serialized version of the CogNamerDevice
     *                         to be displayed
     */
    public static NetworkDeviceInfoFragment newInstance(String serializedDevice) {
        NetworkDeviceInfoFragment fragment = new NetworkDeviceInfoFragment();

        Bundle args = new Bundle();
        // Stored under "device", the key onCreate reads; a String put with putSerializable still
        // comes back through getString.
        args.putSerializable("device", serializedDevice);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Summaries are refreshed each time the fragment starts; getHostAddress gives the dotted
        // form, such as 192.168.1.10.
        PreferenceUtils.setGreySummary(serialNumberPref, device.getSerialNumber());
        PreferenceUtils.setGreySummary(namePref, device.getName());
        PreferenceUtils.setGreySummary(macAddressPref, device.getMacAddressFormatted());
        PreferenceUtils.setGreySummary(firmwareVersionPref, device.getFirmwareVersion());
        PreferenceUtils.setGreySummary(ipAddressPref, device.getIpAddress().getHostAddress());

        forceIpPref.setOnPreferenceClickListener(forceIpClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //
        // If we have any serialized arguments, restore them.
        //
        if (getArguments() != null) {
            String serializedDevice = getArguments().getString("device");
            if (serializedDevice != null)
                this.device = gson.fromJson(serializedDevice, CogNamerDevice.class);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails during attach when the host does not declare the listener interface, before any
        // injection runs.
        if (!(context instanceof NetworkDeviceInfoListener)) {
            throw new RuntimeException(context.getClass() + " must implement " + NetworkDeviceInfoListener.class);
        }

        // Initialize DI components for Gson
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.connect_network_device_info_preference, s);

        // Each key is a string resource that must match a key in the preference XML; a mismatch
        // leaves the field null and makes onStart fail.
        serialNumberPref = findPreference(getString(R.string.key_network_device_serial_number));
        namePref = findPreference(getString(R.string.key_network_device_name));
        macAddressPref = findPreference(getString(R.string.key_network_device_mac_address));
        firmwareVersionPref = findPreference(getString(R.string.key_network_device_firmware_version));
        ipAddressPref = findPreference(getString(R.string.key_network_device_ip_address));

        forceIpPref = findPreference(getString(R.string.key_network_device_force_ip_address));
    }

    /**
     * Serializes the device back to JSON, so the dialog parses its own copy in its onCreate.
     * Showing is skipped when no fragment manager is available, and returning true marks the click
     * handled.
     */
    private Preference.OnPreferenceClickListener forceIpClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (getFragmentManager() != null) {
                ForceIpDialogFragment dialog = ForceIpDialogFragment.newInstance(gson.toJson(device));
                dialog.show(getFragmentManager(), ForceIpDialogFragment.TAG);
            }

            return true;
        }
    };
}
