/*
 * Shows the device's read setups in a dialog list where the user can switch each setup's enabled
 * flag or tap a row to make it the active setup. The adapter asks the injected DeviceSession's
 * controller for the list on every call, so each controller callback only has to call
 * notifyDataSetChanged to redraw. When enabling or disabling succeeds, the code sends CONFIG.SAVE
 * to the device. When a setup is activated, the code clears the device config listener and sends
 * the local broadcast ACTION_READSETUP_ACTIVATED. Injection in onAttach has to happen before
 * onCreateDialog binds the adapter.
 */
package com.solvilio.dataman.quicksetup.readsetup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import javax.inject.Inject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device.readsetup.ReadSetup;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public class ReadSetupsDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = ReadSetupsDialog.class.getSimpleName();

    @Inject
    DeviceSession deviceSession;

    @Inject
    LocalBroadcastManager broadcastManager;

    /**
     * Every call reads straight from deviceSession, so notifyDataSetChanged is all that is needed to
     * redraw after a change. Rows are identified by position.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // With no controller the count is 0, so getView is never called; getView itself calls
            // the controller without a null check and relies on this.
            if (deviceSession.getMxController() != null)
                return deviceSession.getMxController().getReadSetups().size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused; inflating against the parent with attach set to false
			// applies the list's layout params without adding the row twice.
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.read_setups_item, parent, false);

            ReadSetup setup = deviceSession.getMxController().getReadSetups().get(position);

			CheckBox enabledView = convertView.findViewById(R.id.enabled);
			// The listener and tag are set again on every bind because a recycled CheckBox may
			// still carry the setup of another row; checkListener reads the setup back from this
			// tag.
			enabledView.setOnClickListener(checkListener);
			enabledView.setTag(setup);

            TextView nameView = convertView.findViewById(R.id.name);
            nameView.setText(setup.getName());


            // Mark the currently active read setup
            if (deviceSession.getMxController().getActiveReadSetup().getIndex() == setup.getIndex())
				convertView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
			else
				convertView.findViewById(R.id.selected).setVisibility(View.INVISIBLE);

			// The checked state is always set in both cases, so a recycled CheckBox never keeps
			// the state of an earlier row.
			if (setup.isEnabled())
				enabledView.setChecked(true);
			else
				enabledView.setChecked(false);

            return convertView;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection must run before the adapter or the listeners touch deviceSession.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    public static ReadSetupsDialog newInstance() {
        return new ReadSetupsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * By the time onClick runs the CheckBox has already toggled, so isChecked() is the requested
     * new value. The callback redraws whether or not the change failed, so the box resyncs to the
     * controller's state. The configuration is saved only when the error e is null.
     */
    public View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			ReadSetup setup = (ReadSetup) v.getTag();
			CheckBox enabledCheck = (CheckBox)v;

            deviceSession.getMxController().setReadSetupEnabled(setup, enabledCheck.isChecked(), e -> {
                adapter.notifyDataSetChanged();
                if (e == null) {
                    deviceSession.getSession().sendCommand("CONFIG.SAVE");
                }
            });
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// A null root is passed because the AlertDialog supplies the container for its custom
		// view.
		View view = inflater.inflate(R.layout.read_setups_dialog, null);

		ListView listView = view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.readsetups_title);
		builder.setView(view);
		// The close button dismisses the dialog and ignores any exception dismiss throws.
		builder.setNegativeButton(getString(R.string.dialog_close), (di, i) -> {
            try {
                di.dismiss();
            } catch (Exception ignored) { }
        });
		return builder.create();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the controller's list directly, matching the adapter's
        // position-based ids. The callback runs its steps whatever error e holds.
        deviceSession.getMxController().setActiveReadSetup(deviceSession.getMxController().getReadSetups().get(position), e -> {
            deviceSession.getDeviceConfig().setListener(null);
            Intent intent = new Intent("ACTION_READSETUP_ACTIVATED");

            broadcastManager.sendBroadcast(intent);
            adapter.notifyDataSetChanged();
        });
    }
}
