/*
 * Shows one diagnostics result as a read-only preference screen whose summaries hold the collected
 * values. The result arrives as a JSON string in the fragment arguments, put there by newInstance.
 * The lifecycle runs the steps in order: onAttach injects Gson, onCreate parses the JSON into
 * diagnosticsResult, onCreatePreferences inflates the preference XML and looks up every preference
 * by its string key, and onResume calls populateViews to write the values. A null value in a
 * present section shows a fallback text, while a missing section leaves its preferences as the XML
 * defines them.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.DiagnosticsResult;
import com.solvilio.dataman.quicksetup.util.DateFormats;
import com.google.gson.Gson;

import javax.inject.Inject;

/**
 * The host activity must implement DetailsHost, which onAttach checks; the interface declares no
 * methods, so the check is the only thing the host is asked for.
 */
public class DiagnosticsDetailsFragment extends BaseListenerFragment<DiagnosticsDetailsFragment.DetailsHost> {
    /**
     * DiagnosticsFragment uses this as the tag when it puts this fragment into its container.
     */
    public static final String TAG = DiagnosticsDetailsFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the JSON and onCreate reads it back.
     */
    public static final String DIAGNOSTICS_RESULT_JSON = "json";

    public interface DetailsHost {
    }

    /**
     * Keeping the JSON in the arguments Bundle rather than in a field means it is available again
     * when the framework recreates the fragment, because fragment arguments are kept with its
     * saved state.
     */
    public static final DiagnosticsDetailsFragment newInstance(String diagnosticsResultJson) {
        DiagnosticsDetailsFragment fragment = new DiagnosticsDetailsFragment();
        Bundle args = new Bundle();
        args.putString(DIAGNOSTICS_RESULT_JSON, diagnosticsResultJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set by the app component in onAttach, which runs before onCreate needs it for parsing.
     */
    @Inject Gson gson;
    /**
     * Stays null when there are no arguments or no JSON under DIAGNOSTICS_RESULT_JSON;
     * populateViews then only shows an error toast.
     */
    private DiagnosticsResult diagnosticsResult;
    /**
     * All preference fields are assigned in onCreatePreferences, and each matches one key in
     * R.xml.diagnostics_preference.
     */
    private Preference dateTimePref;
    private Preference manufacturerPref;
    private Preference modelNumberPref;
    private Preference batteryLevelPref;
    private Preference batteryStatusPref;
    private Preference androidVersionPref;
    private Preference  basebandPref;
    private Preference  kernelVersionPref;
    private Preference  buildNumberPref;
    private Preference  qsaVersionPref;
    private Preference  mxKeyboardVersionPref;
    private Preference  mxConnectVersionPref;
    private Preference  mxBrowserVersionPref;
    private Preference  deviceTypePref;
    private Preference  serialNumberPref;
    private Preference  deviceNamePref;
    private Preference  illuminationTypePref;
    private Preference  lensTypePref;
    private Preference  firmwareVersionPref;
    private Preference  featureKeysPref;
    private Preference  configPref;
    private Preference  backupPref;
    private Preference  heapStatsPref;
    private Preference  internalBatteryPref;
    private Preference  externalBatteryPref;
    private Preference batteryManagementLogPref;
    private Preference deviceLogPref;
    private Preference mxConnectLogPref;

    /**
     * Writes each non-null section of the result into its preferences. App versions fall back to
     * the not-installed text; every other missing value falls back to not-available, except the
     * external battery, which has its own text.
     */
    private void populateViews(){
        if(diagnosticsResult != null){
            String na = getString(R.string.not_available);
            String notInstalled = getString(R.string.not_installed);
            dateTimePref.setSummary(diagnosticsResult.getDateTime().format(DateFormats.getIsoOffsetFormat()));
            // Each section is checked before use, so a null section skips its preferences entirely
            // and they keep the summary they already had.
            if(diagnosticsResult.getPhone() != null ) {
                manufacturerPref.setSummary(diagnosticsResult.getPhone().getManufacturer() != null ? diagnosticsResult.getPhone().getManufacturer() : na);
                modelNumberPref.setSummary(diagnosticsResult.getPhone().getModelNumber() != null ? diagnosticsResult.getPhone().getModelNumber() : na);
                // The level is shown with a percent sign appended, so a level of 85 becomes "85%",
                // while a null level shows the not-available text with no sign.
                batteryLevelPref.setSummary(diagnosticsResult.getPhone().getBatteryLevel() != null ? diagnosticsResult.getPhone().getBatteryLevel()  + "%": na);
                batteryStatusPref.setSummary(diagnosticsResult.getPhone().getBatteryStatus() != null ? diagnosticsResult.getPhone().getBatteryStatus() : na);
            }
            if(diagnosticsResult.getOperatingSystem() != null ) {
                androidVersionPref.setSummary(diagnosticsResult.getOperatingSystem().getVersion() != null ? diagnosticsResult.getOperatingSystem().getVersion() : na);
                basebandPref.setSummary(diagnosticsResult.getOperatingSystem().getBasebandVersion() != null ? diagnosticsResult.getOperatingSystem().getBasebandVersion() : na);
                kernelVersionPref.setSummary(diagnosticsResult.getOperatingSystem().getKernelVersion() != null ? diagnosticsResult.getOperatingSystem().getKernelVersion() : na);
                buildNumberPref.setSummary(diagnosticsResult.getOperatingSystem().getBuildNumber() != null ? diagnosticsResult.getOperatingSystem().getBuildNumber() : na);
            }
            if(diagnosticsResult.getApps() != null) {
                // A null app info object leaves that app's summary untouched, whereas a present
                // object with a null version shows the not-installed text.
                if (diagnosticsResult.getApps().getQuickSetupAppInfo() != null) {
                    qsaVersionPref.setSummary(diagnosticsResult.getApps().getQuickSetupAppInfo().getVersion() != null ? diagnosticsResult.getApps().getQuickSetupAppInfo().getVersion() : notInstalled);
                }
                if (diagnosticsResult.getApps().getMxKeyboardAppInfo() != null) {
                    mxKeyboardVersionPref.setSummary(diagnosticsResult.getApps().getMxKeyboardAppInfo().getVersion() != null ? diagnosticsResult.getApps().getMxKeyboardAppInfo().getVersion() : notInstalled);
                }
                if (diagnosticsResult.getApps().getMxConnectAppInfo() != null) {
                    mxConnectVersionPref.setSummary(diagnosticsResult.getApps().getMxConnectAppInfo().getVersion() != null ? diagnosticsResult.getApps().getMxConnectAppInfo().getVersion() : notInstalled);
                    // The MX Connect log file name comes from the MX Connect app info, so it is
                    // written only when that object is present.
                    mxConnectLogPref.setSummary(diagnosticsResult.getApps().getMxConnectAppInfo().getLogFileName() != null ? diagnosticsResult.getApps().getMxConnectAppInfo().getLogFileName() : na);
                }
                if (diagnosticsResult.getApps().getMxBrowserAppInfo() != null) {
                    mxBrowserVersionPref.setSummary(diagnosticsResult.getApps().getMxBrowserAppInfo().getVersion() != null ? diagnosticsResult.getApps().getMxBrowserAppInfo().getVersion() : notInstalled);
                }
            }
            if(diagnosticsResult.getScanner() != null) {
                deviceTypePref.setSummary(diagnosticsResult.getScanner().getDeviceType() != null ? diagnosticsResult.getScanner().getDeviceType() : na);
                serialNumberPref.setSummary(diagnosticsResult.getScanner().getSerialNumber() != null ? diagnosticsResult.getScanner().getSerialNumber() : na);
                deviceNamePref.setSummary(diagnosticsResult.getScanner().getDeviceName() != null ? diagnosticsResult.getScanner().getDeviceName() : na);
                // The literal text "null" is treated the same as a real null here and for the lens
                // type, so a value of "null" shows the not-available text rather than the word
                // itself.
                illuminationTypePref.setSummary(diagnosticsResult.getScanner().getIllumination() != null && !diagnosticsResult.getScanner().getIllumination().equals("null") ? diagnosticsResult.getScanner().getIllumination() : na);
                lensTypePref.setSummary(diagnosticsResult.getScanner().getLensType() != null && !diagnosticsResult.getScanner().getLensType().equals("null") ? diagnosticsResult.getScanner().getLensType() : na);
                firmwareVersionPref.setSummary(diagnosticsResult.getScanner().getFirmwareVersion() != null ? diagnosticsResult.getScanner().getFirmwareVersion() : na);
                featureKeysPref.setSummary(diagnosticsResult.getScanner().getFeatureKeys() != null ? diagnosticsResult.getScanner().getFeatureKeys() : na);
                configPref.setSummary(diagnosticsResult.getScanner().getConfigFileName() != null ? diagnosticsResult.getScanner().getConfigFileName() : na);
                backupPref.setSummary(diagnosticsResult.getScanner().getBackupFileName() != null ? diagnosticsResult.getScanner().getBackupFileName() : na);
                heapStatsPref.setSummary(diagnosticsResult.getScanner().getHeapStatsFile() != null ? diagnosticsResult.getScanner().getHeapStatsFile() : na);
                // The internal battery gets a not-available default before the battery info check,
                // so it has a value even when battery info is null; the external battery and
                // battery management log get no default and keep their earlier summary in that
                // case.
                internalBatteryPref.setSummary(na);
                if(diagnosticsResult.getScanner().getBatteryInfo() != null){
                    internalBatteryPref.setSummary(diagnosticsResult.getScanner().getBatteryInfo().getInternalBatteryInfoFile() != null ? diagnosticsResult.getScanner().getBatteryInfo().getInternalBatteryInfoFile() : na);
                    // A missing grip battery file is shown with the no-external-battery text
                    // instead of not-available.
                    externalBatteryPref.setSummary(diagnosticsResult.getScanner().getBatteryInfo().getGripBatteryInfoFile() != null ? diagnosticsResult.getScanner().getBatteryInfo().getGripBatteryInfoFile() : getString(R.string.no_external_battery));
                    batteryManagementLogPref.setSummary(diagnosticsResult.getScanner().getBatteryInfo().getBatteryManagementLogFile() != null ? diagnosticsResult.getScanner().getBatteryInfo().getBatteryManagementLogFile() : na);
                }
                deviceLogPref.setSummary(diagnosticsResult.getScanner().getDeviceLogFile() != null ? diagnosticsResult.getScanner().getDeviceLogFile() : na);
            }
        } else {
            // Reached when onCreate produced no result; the preferences are left as inflated.
            Toast.makeText(getActivity(), R.string.diagnostics_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // populateViews needs both the result parsed in onCreate() and the preferences looked up in
        // onCreatePreferences.
        populateViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException naming the host class that lacks the interface.
        if (!(context instanceof DiagnosticsDetailsFragment.DetailsHost)) {
            throw new RuntimeException(context.getClass() + " must implement " + DiagnosticsDetailsFragment.DetailsHost.class);
        }
        // Injection happens after super.onAttach and before onCreate, which parses with gson.
        QuickSetupApplication.getAppComponent().inject(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the arguments and the stored string may be absent; either case leaves
        // diagnosticsResult null.
        if(getArguments() != null){
            String json = getArguments().getString(DIAGNOSTICS_RESULT_JSON);
            if(json != null ) {
                // The JSON is written by gson.toJson in DiagnosticsFragment.showDiagnostics, so
                // both sides must map DiagnosticsResult the same way.
                diagnosticsResult = gson.fromJson(json, DiagnosticsResult.class);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the screen from XML, starting at rootKey when one is given.
        setPreferencesFromResource(R.xml.diagnostics_preference, rootKey);
        // Each key string must match a key in the XML so the lookup returns the preference that
        // populateViews later writes to.
        dateTimePref = findPreference(getString(R.string.key_datetime));
        manufacturerPref = findPreference(getString(R.string.key_manufacturer));
        modelNumberPref = findPreference(getString(R.string.key_model_num));
        batteryLevelPref = findPreference(getString(R.string.key_battery_level));
        batteryStatusPref = findPreference(getString(R.string.key_battery_status));
        androidVersionPref = findPreference(getString(R.string.key_android_version));
        basebandPref = findPreference(getString(R.string.key_base_band));
        kernelVersionPref = findPreference(getString(R.string.key_kernel_version));
        buildNumberPref = findPreference(getString(R.string.key_build_number));
        qsaVersionPref = findPreference(getString(R.string.key_qsa_version));
        mxKeyboardVersionPref = findPreference(getString(R.string.key_mxkeyboard_version));
        mxConnectVersionPref = findPreference(getString(R.string.key_mxconnect_version));
        mxBrowserVersionPref = findPreference(getString(R.string.key_mxbrowser_version));
        deviceTypePref = findPreference(getString(R.string.key_device_type));
        serialNumberPref = findPreference(getString(R.string.key_serial_number));
        deviceNamePref = findPreference(getString(R.string.key_device_name));
        illuminationTypePref = findPreference(getString(R.string.key_illumination_type));
        lensTypePref = findPreference(getString(R.string.key_lens_type));
        firmwareVersionPref = findPreference(getString(R.string.key_firmware_version));
        featureKeysPref = findPreference(getString(R.string.key_feature_keys));
        configPref = findPreference(getString(R.string.key_config));
        backupPref = findPreference(getString(R.string.key_backup));
        heapStatsPref = findPreference(getString(R.string.key_heap_stats));
        internalBatteryPref = findPreference(getString(R.string.key_internal_battery));
        externalBatteryPref = findPreference(getString(R.string.key_external_battery));
        batteryManagementLogPref = findPreference(getString(R.string.key_battery_management_log));
        deviceLogPref = findPreference(getString(R.string.key_device_log));
        mxConnectLogPref = findPreference(getString(R.string.key_mxconnect_log));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the fragment's root view white after it has been created inside
        // DiagnosticsFragment's container.
        view.setBackgroundColor(Color.WHITE);
    }

}
