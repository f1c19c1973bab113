/*
 * Lets the user pick a device type. Choice 0 turns road runner mode on and choice 1 turns it off;
 * either choice is stored in preferences and followed by a session reset. The list preselects the
 * stored mode. After any choice the activity receives the chosen index if it implements
 * DeviceTypeListener, and the dialog closes; cancel closes it with no change.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public class DeviceTypeDialogFragment extends DialogFragment {

    public static final String TAG = DeviceTypeDialogFragment.class.getSimpleName();

    public interface DeviceTypeListener {
        void onDeviceTypeSelected(int deviceType);
    }

    SharedPreferences preferences;

    DeviceSession deviceSession;

    private boolean isRoadRunnerMode() {
        return preferences.getBoolean("roadRunnerMode", false);
    }

    public static DeviceTypeDialogFragment newInstance() {
        return new DeviceTypeDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection runs for every host, unlike ConnectFragment, which first requires its
        // callbacks.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 leaves the list without a preselected entry
        int selectedItem = -1;

        // Nothing is preselected until a mode has been stored. A stored true selects 0 and a
        // stored false selects 1.
        if (preferences.contains("roadRunnerMode")) {
            selectedItem = 1;

            if (isRoadRunnerMode()) {
                selectedItem = 0;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_device);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.device_selector_device_types), selectedItem, (dialog, which) -> {
            if (which == 0) {
                // commit stores the mode synchronously, so the activity and a later refreshModeUi
                // read the new value.
                preferences.edit().putBoolean("roadRunnerMode", true).commit();
                deviceSession.resetState();
            } else if (which == 1) {
                preferences.edit().putBoolean("roadRunnerMode", false).commit();
                deviceSession.resetState();
            }

            // Choices other than 0 and 1 change no preference but are still passed on.
            if (getActivity() instanceof DeviceTypeListener) {
                ((DeviceTypeListener) getActivity()).onDeviceTypeSelected(which);
            }

            dismiss();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dismiss();
        });

        return builder.create();
    }

}
