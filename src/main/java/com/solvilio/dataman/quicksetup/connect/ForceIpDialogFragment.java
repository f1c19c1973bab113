/*
 * Lets the user change a network reader's DHCP, IP address, subnet mask and gateway from a dialog,
 * then broadcasts the change. The reader arrives as a JSON string in the arguments and is parsed
 * in onCreate with an injected Gson. bindViews then fills the fields and records the reader's
 * original settings. The OK handler checks the three addresses and closes the dialog when nothing
 * changed; otherwise it shows a progress dialog and sends an addressed request and a credentials
 * request through one BroadcastSender. That sender calls back onPacketArrived, where a matching
 * reply closes the sender, the progress dialog and the host activity.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;
import com.solvilio.dataman.quicksetup.discovery.AddressedRequest;
import com.solvilio.dataman.quicksetup.discovery.CredentialsRequest;
import com.solvilio.dataman.sdk.net.BroadcastSender;
import com.solvilio.dataman.sdk.net.PacketListener;
import com.solvilio.dataman.sdk.net.packet.Packet;
import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute.IpSettings;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForceIpDialogFragment extends DialogFragment implements PacketListener.PacketCallback {


    /**
     * Used by callers as the fragment manager tag when showing this dialog.
     */
    public static final String TAG = ForceIpDialogFragment.class.getSimpleName();

    private EditText macAddressEdit;
    private Switch dhcpSwitch;
    private EditText ipAddressEdit;
    private EditText subnetMaskEdit;
    private EditText gatewayEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;

    /**
     * Copy of the reader's settings taken in bindViews; the OK handler compares the edited values
     * against it and skips sending when nothing changed. Stays false and null when no device was
     * passed.
     */
    private boolean originalDhcp;
    private InetAddress originalIpAddress;
    private InetAddress originalSubnetMask;
    private InetAddress originalGateway;

    /**
     * Parsed from the "device" argument in onCreate, so it is set before onCreateDialog calls
     * bindViews; stays null when no argument was given.
     */
    private CogNamerDevice device;

    /**
     * Shared by the OK handler, the 5 s timeout and onPacketArrived; whichever of the last two
     * runs first dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Created anew on each send and closed by Cancel, by the timeout or by a matching reply; null
     * until the first send.
     */
    private BroadcastSender sender;


    /**
     * The JSON string is stored under "device", the same key onCreate reads back with getString,
     * so the two must change together.
     */
    public static ForceIpDialogFragment newInstance(String serializedDevice) {
        ForceIpDialogFragment dialog = new ForceIpDialogFragment();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putSerializable("device", serializedDevice);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.connect_ip_assign_dialog, null);

        // device has already been parsed at this point because onCreateDialog runs after onCreate.
        bindViews(rootView);

        // The OK listener is null here and attached in the show listener instead. A listener set
        // on the button itself replaces the builder's dismiss-on-click, so invalid input leaves
        // the dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.dialog_ok, null)
                .setNegativeButton(R.string.dialog_cancel, (dialog1, which) -> {
                    // Closing the sender ends any wait for a reply before the dialog is cancelled.
                    if (null != sender)
                        sender.close();

                    ForceIpDialogFragment.this.onCancel(dialog1);
                })
                .setTitle(getString(R.string.connect_forceipaddress))
                .setView(rootView)
                .create();

        dialog.setOnShowListener(dialog1 -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener((View dialogButtonView) -> {
                try {
                    // These checks run before InetAddress.getByName, so it only receives
                    // dotted-quad literals, which it parses rather than looking up as host names;
                    // each failure shows a toast and keeps the dialog open.
                    if (!isValidIpAddress(ipAddressEdit.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.invalid_ip_address), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!isValidIpAddress(subnetMaskEdit.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.invalid_subnet_mask), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!isValidIpAddress(gatewayEdit.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.invalid_default_gateway), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // All four values must match the copy to count as unchanged; toggling DHCP
                    // alone, for example, still sends.
                    if ((originalDhcp == dhcpSwitch.isChecked()) &&
                            originalIpAddress.equals(InetAddress.getByName(ipAddressEdit.getText().toString())) &&
                            originalSubnetMask.equals(InetAddress.getByName(subnetMaskEdit.getText().toString())) &&
                            originalGateway.equals(InetAddress.getByName(gatewayEdit.getText().toString()))) {
                        //No change, no info was sent. Close dialog.
                        ForceIpDialogFragment.this.dismiss();

                        return;
                    }

                    // The assigned IP address is not put into ipSettings; it travels as its own
                    // argument to sendForceIpPacket.
                    IpSettings ipSettings = new IpSettings();
                    ipSettings.setDhcpEnabled(dhcpSwitch.isChecked());
                    ipSettings.setSubnetMask(InetAddress.getByName(subnetMaskEdit.getText().toString()));
                    ipSettings.setDefaultGateway(InetAddress.getByName(gatewayEdit.getText().toString()));

                    // Not cancelable, so it stays up until a matching reply arrives or the timeout
                    // below dismisses it.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.progress_dialog_force_ip));
                    progressDialog.show();
                    // Without a reply (e.g. a wrong password) the wait ends after 5 s, so the entry can be corrected or cancelled.
                    dialogButtonView.postDelayed(() -> {
                        if (null != sender)
                            sender.close();
                        progressDialog.dismiss();
                    }, 5000);

                    // Inside the lambda, this is the fragment itself, so replies to both requests
                    // come back to onPacketArrived.
                    sender = new BroadcastSender(this);

                    // The addressed request goes first and the credentials request second, both
                    // broadcast on the same sender.
                    sendForceIpPacket(sender, device.getMacAddress(), InetAddress.getByName(ipAddressEdit.getText().toString()), ipSettings,
                            device.getName(), usernameEdit.getText().toString(), passwordEdit.getText().toString());

                    sendCredentials(sender, device.getMacAddress(),
                            usernameEdit.getText().toString(), passwordEdit.getText().toString());
                } catch (Exception e) {
                    // Do nothing
                }
            });

        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Initialize DI components for Gson
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // If we have any serialized arguments, restore them.
        //
        if (getArguments() != null) {
            String serializedDevice = getArguments().getString("device");
            if (serializedDevice != null)
                this.device = gson.fromJson(serializedDevice, CogNamerDevice.class);
        }
    }

    /**
     * Package-private so ForceIpDialogGsonInjector in the same package can assign it; onCreate
     * needs it, and onAttach's injection call runs before that.
     */
    Gson gson;

    /**
     * Packs the target MAC, new address, settings, name and credentials into one AddressedRequest.
     * It sends this to the limited broadcast address, so the packet reaches every host on the
     * local link rather than the reader's current IP. A failure is only logged.
     */
    private void sendForceIpPacket(
            BroadcastSender sender,
            byte[] macAddress, InetAddress assignedIpAddress, IpSettings ipSettings,
            String name, String userName, String password) {
        try {
            InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");

            AddressedRequest forceIpRequest = new AddressedRequest(macAddress, assignedIpAddress, ipSettings, name, userName, password);
            sender.send(forceIpRequest, broadcastAddress);
        } catch (Exception e) {
            Log.d(ForceIpDialogFragment.class.getSimpleName(), "Error resolving IP address");
        }
    }

    private void bindViews(View parent) {
        macAddressEdit = parent.findViewById(R.id.edit_macaddress);
        dhcpSwitch = parent.findViewById(R.id.dhcp_switch);
        ipAddressEdit = parent.findViewById(R.id.edit_ipaddress);
        subnetMaskEdit = parent.findViewById(R.id.edit_subnetmask);
        gatewayEdit = parent.findViewById(R.id.edit_gateway);
        usernameEdit = parent.findViewById(R.id.edit_username);
        passwordEdit = parent.findViewById(R.id.edit_password);

        dhcpSwitch.setOnClickListener(dhcpClickListener);

        if (device != null) {
            // The MAC selects the target reader, so it is shown but cannot be edited.
            macAddressEdit.setEnabled(false);

            originalDhcp = device.isDhcpEnabled();
            originalIpAddress = device.getIpAddress();
            originalSubnetMask = device.getSubnetMask();
            originalGateway = device.getDefaultGateway();

            if (device.isDhcpEnabled()) {
                dhcpSwitch.setChecked(true);
                ipAddressEdit.setEnabled(false);
                subnetMaskEdit.setEnabled(false);
                gatewayEdit.setEnabled(false);
            }
            else {
                dhcpSwitch.setChecked(false);
            }

            macAddressEdit.setText(device.getMacAddressFormatted());
            ipAddressEdit.setText(device.getIpAddress().getHostAddress());
            subnetMaskEdit.setText(device.getSubnetMask().getHostAddress());
            gatewayEdit.setText(device.getDefaultGateway().getHostAddress());
        }
        else {
            ipAddressEdit.setText("0.0.0.0");
            subnetMaskEdit.setText("0.0.0.0");
            gatewayEdit.setText("0.0.0.0");
        }
    }

    /**
     * Enables the address fields only while DHCP is off. It reacts to clicks, so the setChecked
     * calls in bindViews do not trigger it, which is why bindViews sets the enabled state itself.
     */
    private View.OnClickListener dhcpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dhcpSwitch.isChecked()) {
                ipAddressEdit.setEnabled(false);
                subnetMaskEdit.setEnabled(false);
                gatewayEdit.setEnabled(false);
            }
            else {
                ipAddressEdit.setEnabled(true);
                subnetMaskEdit.setEnabled(true);
                gatewayEdit.setEnabled(true);
            }
        }
    };

    /**
     * Sends the user name and password for the given MAC as a separate broadcast request; any
     * exception is dropped without logging.
     */
    public void sendCredentials(BroadcastSender sender,
                                byte[] macAddress, String userName,
                                String password) {
        try {
            InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");

            CredentialsRequest credentialsRequest = new CredentialsRequest(macAddress, userName, password);
            sender.send(credentialsRequest, broadcastAddress);
        } catch (Exception ex) {
            // NOP
        }
    }

    /**
     * Called by the BroadcastSender for each incoming packet. A matching reply finishes the
     * hosting activity, not just this dialog; other packets are ignored and leave the timeout to
     * end the wait.
     */
    @Override
    public void onPacketArrived(Packet packet, InetSocketAddress address) {
        // Close once a reply of type 9 or 4 arrives with the 0x80 version flag set.
        if ((packet.getVersion() & 0x80) == 128) {
            if (((packet.getType() == 9)) || (packet.getType() == 4)) {
                if (null != sender) {
                    sender.close();
                }

                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                getActivity().finish();
            }
        }
    }

    private boolean isValidIpAddress(String ipAddress) {
        String[] groups = null;
        Pattern p = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
        Matcher m = p.matcher(ipAddress);

        if (m.matches()) {
            // The pattern has four capture groups, so a successful match always fills four
            // entries, which the loop below indexes as 0 to 3.
            int count = m.groupCount();
            groups = new String[count];
            for (int i = 0; i < count; i++) {
                groups[i] = m.group(i + 1);
            }
        }

        if (groups == null) {
            return false;
        }

        for (int i = 0; i <= 3; i++) {
            String ipSegment = groups[i];
            if (ipSegment == null || ipSegment.length() == 0) {
                return false;
            }

            try {
                if (Integer.parseInt(ipSegment) > 255) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }

            if ((ipSegment.length() > 1) && ipSegment.startsWith("0")) {
                return false;
            }
        }

        return true;
    }
}
