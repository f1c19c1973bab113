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

    public interface NetworkDeviceInfoListener {
    }

    private Preference serialNumberPref;
    private Preference namePref;
    private Preference macAddressPref;
    private Preference firmwareVersionPref;
    private Preference ipAddressPref;

    private Preference forceIpPref;

    private CogNamerDevice device;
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
        args.putSerializable("device", serializedDevice);
        fragment.m(args);

        return fragment;
    }


    @Override
    public void Z() {
        super.Z();

        PreferenceUtils.setGreySummary(serialNumberPref, device.getSerialNumber());
        PreferenceUtils.setGreySummary(namePref, device.getName());
        PreferenceUtils.setGreySummary(macAddressPref, device.getMacAddressFormatted());
        PreferenceUtils.setGreySummary(firmwareVersionPref, device.getFirmwareVersion());
        PreferenceUtils.setGreySummary(ipAddressPref, device.getIpAddress().getHostAddress());

        forceIpPref.setOnPreferenceClickListener(forceIpClickListener);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        g(true);

        //
        // If we have any serialized arguments, restore them.
        //
        if (k() != null) {
            String serializedDevice = k().getString("device");
            if (serializedDevice != null)
                this.device = gson.fromJson(serializedDevice, CogNamerDevice.class);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof NetworkDeviceInfoListener)) {
            throw new RuntimeException(context.getClass() + " must implement " + NetworkDeviceInfoListener.class);
        }

        // Initialize DI components for Gson
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void a(Bundle bundle, String s) {
        a(R.xml.connect_network_device_info_preference, s);

        serialNumberPref = a(c(R.string.key_network_device_serial_number));
        namePref = a(c(R.string.key_network_device_name));
        macAddressPref = a(c(R.string.key_network_device_mac_address));
        firmwareVersionPref = a(c(R.string.key_network_device_firmware_version));
        ipAddressPref = a(c(R.string.key_network_device_ip_address));

        forceIpPref = a(c(R.string.key_network_device_force_ip_address));
    }

    private Preference.OnPreferenceClickListener forceIpClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (s() != null) {
                ForceIpDialogFragment dialog = ForceIpDialogFragment.newInstance(gson.toJson(device));
                dialog.a(s(), ForceIpDialogFragment.TAG);
            }

            return true;
        }
    };
}
