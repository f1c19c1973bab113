/*
 * Shows one firmware's title and description and, when the button is tapped, downloads its image
 * through FirmwareManager and sends it to the connected reader with a load command. The Firmware
 * arrives as JSON in the arguments and is parsed in onCreate. onStart looks up the battery and
 * external power settings from the device config and calls send() on each; isBatterySufficient
 * reads them later. The tap handler chooses between installing data that is already downloaded,
 * warning before a download when Wi-Fi is off, and downloading directly. progressDialog is shared
 * by the download callbacks, the install callback and onPause, and a self-reposting keep-alive
 * resets the reader's power-off timeout while a download runs.
 */
package com.solvilio.dataman.quicksetup.firmwareupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.ButtonTextBinding;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.IntSetting;
import com.solvilio.dataman.quicksetup.model.firmwareupdate.model.Firmware;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.solvilio.dataman.quicksetup.util.AsyncExecutor;
import com.solvilio.dataman.quicksetup.util.DialogUtils;
import com.solvilio.dataman.sdk.DataManSession;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

/**
 * onAttach throws unless the attaching context implements DetailsHost; the host is reached through
 * listener, which is used only in onResume.
 */
public class FirmwareDetailsFragment extends BaseBindingFragment<ButtonTextBinding,FirmwareDetailsFragment.DetailsHost> {
    public static final String TAG = FirmwareDetailsFragment.class.getSimpleName();

    /**
     * Filled in onAttach by the application component, before onCreate parses the arguments with
     * gson; FirmwareDetailsFragmentInjector can set the same three fields directly.
     */
    @Inject DeviceSession reader;
    @Inject FirmwareManager firmwareManager;
    @Inject Gson gson;

    /**
     * Parsed from the "firmware" argument in onCreate; it stays null if that argument is missing,
     * and showFirmwareDetails in onStart needs it.
     */
    private Firmware firmware;
    /**
     * Downloaded image; while it is non-null the next button tap goes straight to install instead
     * of downloading, and its length goes into the load command.
     */
    private byte[] firmwareData;
    /**
     * Replaced each time a dialog is built; callbacks copy it into a local before checking it, and
     * onPause dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Looked up in onStart; if the config or a key is absent they keep their earlier values, and
     * with both null isBatterySufficient returns false without any dialog.
     */
    private IntSetting batteryCharge;
    private BoolSetting externalPower;

    /**
     * Sends one power-off reset now, then reposts itself on the calling thread's looper every
     * 10000 ms (10 s) while isDownloading reports true; the first run that finds no download sends
     * a last reset and stops.
     */
    private void startKeepAlive() {
        resetPowerOffTimeout();
        if (firmwareManager.isDownloading()) {
            new Handler().postDelayed(() -> startKeepAlive(), 10000);
        }
    }

    /**
     * External power wins outright; otherwise the charge must exceed 30, so 31 passes while 30
     * fails and shows a warning with the threshold and the charge.
     */
    private boolean isBatterySufficient() {
        if ((externalPower != null) && externalPower.getValue()) {
            return true;
        } else if (batteryCharge != null) {
            int charge = batteryCharge.getValue();
            boolean result = charge > 30;
            if (!result) {
                DialogUtils.createMessageDialog(getActivity(),
                        getString(R.string.settings_firmware_update),
                        getString(R.string.firmwareupdate_battery_charge_warning,
                                30, charge))
                        .show();
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Reads the Wi-Fi network's info from ConnectivityManager; it is called only when no
     * downloaded data is held yet.
     */
    private boolean isWifiConnected() {
        return ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    private void startDownload() {
        progressDialog = createProgressDialog(getString(R.string.firmwareupdate_downloading_firmware));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        // Cancel stops the download through FirmwareManager and closes the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.dialog_cancel),
                (dialog, which) -> {
                    firmwareManager.cancelDownload();
                    dialog.dismiss();
                });
        progressDialog.show();

        // Keeps the screen on during the transfer. onPause() clears this flag.
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        firmwareManager.downloadFirmware(firmware,
                new AsyncExecutor.Callback<Integer, byte[]>() {
                    @Override
                    public void onProgress(Integer progress) {
                        ProgressDialog dialog = progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            dialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onResult(byte[] data) {
                        // The download has ended: releasing it lets a later tap install or
                        // download again, and ends the keep-alive.
                        firmwareManager.cancelDownload();
                        firmwareData = data;
                        ProgressDialog dialog = progressDialog;
                        if (data != null) {
                            if (isBatterySufficient()) {
                                // The same dialog becomes an indeterminate install indicator;
                                // Cancel is disabled because its handler only cancels the
                                // download.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                                    dialog.setIndeterminate(true);
                                    dialog.setCancelable(false);
                                    dialog.setMessage(getString(R.string.firmwareupdate_updating_firmware_onreader));
                                }

                                // We can start install immediately
                                startInstall();
                            } else {
                                // The data is kept and the button relabelled, so a later tap takes
                                // the install path and checks the battery again.
                                binding.updateButton.setText(R.string.firmwareupdate_button_install);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        } else {
                            // A null result has already cleared firmwareData, so the next tap
                            // downloads again; only the dialog is closed here.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Logs the error and releases the download; firmwareData is left as it
                        // was.
                        Log.w(getClass().getSimpleName(), "Download Error", e);
                        firmwareManager.cancelDownload();
                        // Nothing is shown or dismissed when getContext() returns null.
                        if (getContext() != null) {
                            DialogUtils.createErrorDialog(getContext(),
                                    getString(R.string.firmwareupdate_download_failed))
                                    .show();

                            ProgressDialog dialog = progressDialog;
                            if ((dialog != null) && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });

        // Started once the download counts as running, so the keep-alive repeats until it ends.
        startKeepAlive();
    }

    /**
     * Sends the load command with the image as its payload, and only when the session reports
     * connected; otherwise it returns after the power-off reset without sending anything.
     */
    private void startInstall() {
        resetPowerOffTimeout();
        DataManSession session = reader.getSession();
        if (session.isConnected()) {
            session.sendCommand(buildLoadCommand(firmwareData.length), firmwareData,
                    300000, false, (sender, result) -> {
                        ProgressDialog dialog = progressDialog;
                        if (result.getException() != null) {
                            dialog.dismiss();
                            DialogUtils.createErrorDialog(getActivity(),
                                    getString(R.string.firmwareupdate_failed, result.getException().getMessage()))
                                    .show();
                        } else {
                            dialog.setMessage(getString(R.string.firmwareupdate_waiting_for_reader));
                        }
                    });
        }
    }

    /**
     * Skipped without notice when the reader is disconnected or has no session; it runs before
     * install and on each keep-alive run.
     */
    private void resetPowerOffTimeout() {
        if (reader.isConnected() && reader.getSession() != null) {
            // Send keep-alive command
            reader.getSession().sendCommand("POWER.POWEROFF-RESET-TIMEOUT");
        }
    }

    /**
     * Renders the title in bold, then two line breaks, then the description, all passed through as
     * HTML; firmware must have been parsed in onCreate.
     */
    private void showFirmwareDetails() {
        String title = firmware.getTitle();

        String description = firmware.getDescription();

        binding.descriptionView.setText(
                Html.fromHtml("<b>" + title + "</b><br><br>" + description));
    }

    /**
     * Cancels any download, clears keep-screen-on and closes the progress dialog. Exceptions from
     * dismiss are swallowed so super.onPause() always runs.
     */
    @Override
    public void onPause() {
        firmwareManager.cancelDownload();

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ProgressDialog dialog = progressDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Sets this screen's title on the host, then calls restoreTitle.
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.firmwareupdate_firmware_details));
            listener.restoreTitle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; with no device config the battery fields keep their earlier values,
        // but the details are still rendered.
        DeviceConfig deviceConfig = reader.getDeviceConfig();

        if (deviceConfig != null) {
            // The casts assume the config returns these setting types for these keys; send() is
            // called on each setting it finds, ahead of any later getValue() in the battery check.
            batteryCharge = (IntSetting) deviceConfig.getSetting("battery.charge");
            externalPower = (BoolSetting) deviceConfig.getSetting("power.external");

            if (batteryCharge != null) {
                batteryCharge.send();
            }
            if (externalPower != null) {
                externalPower.send();
            }
        }

        showFirmwareDetails();
    }

    /**
     * The firmware travels as JSON under the "firmware" argument key and is parsed back in onCreate().
     */
    public static FirmwareDetailsFragment newInstance(String firmwareJson) {
        FirmwareDetailsFragment fragment = new FirmwareDetailsFragment();
        Bundle args = new Bundle();
        args.putString("firmware", firmwareJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DetailsHost)) {
            throw new RuntimeException(context.getClass() + " must implement " + DetailsHost.class);
        }

        // Injection happens here, so the fields are ready before onCreate uses gson.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or a missing "firmware" key leave firmware null.
        if (getArguments() != null) {
            String firmwareJson = getArguments().getString("firmware");
            if (firmwareJson != null) {
                firmware = gson.fromJson(firmwareJson, Firmware.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflateBinding(inflater, R.layout.firmware_details_fragment, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets a long description scroll inside the text view.
        binding.descriptionView.setMovementMethod(new ScrollingMovementMethod());

        binding.updateButton.setOnClickListener(v -> {
            // Taps are ignored while a download runs; otherwise the scenarios below choose between
            // install and download.
            if (!firmwareManager.isDownloading()) {
                if (firmwareData != null) {
                    // If the battery check fails nothing starts; the check itself may have shown
                    // the warning.
                    if (isBatterySufficient()) {
                        // Scenario 2: Firmware already downloaded, ready to install
                        progressDialog = createProgressDialog(
                                getString(R.string.firmwareupdate_updating_firmware_onreader));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(100);
                        progressDialog.show();

                        startInstall();
                    }
                } else {
                    // Continue starts the same download as on Wi-Fi; Cancel only closes the
                    // warning.
                    if (!isWifiConnected()) {
                        // Scenario 3: Not on WiFi, show warning
                        DialogUtils.createTwoButtonDialog(
                                getActivity(),
                                getString(R.string.settings_firmware_update),
                                getString(R.string.firmwareupdate_wifi_warning),
                                getString(R.string.dialog_continue), (dialog, which) -> startDownload(),
                                getString(R.string.dialog_cancel), (dialog, which) -> dialog.dismiss())
                                .show();
                    } else {
                        // Scenario 1: on Wifi, start download
                        startDownload();
                    }
                }
            }
        });
    }

    private String buildLoadCommand(long size) {
        // Current local time as yyyy.MM.dd HH:mm:ss; Locale.US keeps the digits ASCII whatever the
        // device locale is.
        String date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new Date());
        // For a 1048576-byte image this gives FIRMWARE.LOAD 1048576, followed by the quoted
        // timestamp and two fixed quoted fields.
        return "FIRMWARE.LOAD " + size + " \"" + date + "\" \"qsa\" \"qsa\"";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, where the menu is cleared so this screen
        // shows no menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    /**
     * Horizontal dialog starting at 0; it is cancelable by default and a cancel stops the
     * download, but both callers here turn cancelable off afterwards.
     */
    private ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(message);
        dialog.setOnCancelListener(dialog1 -> {
            firmwareManager.cancelDownload();
        });
        dialog.setCancelable(true);
        dialog.setProgress(0);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return dialog;
    }

    /**
     * Implemented by the hosting activity; onResume calls setTitle and then restoreTitle.
     */
    public interface DetailsHost {
        void setTitle(String title);
        void restoreTitle();
    }
}
