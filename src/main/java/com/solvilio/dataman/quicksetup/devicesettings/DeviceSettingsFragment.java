/*
 * Shows the connected reader's settings as a preference screen and writes the user's edits back to
 * the reader. onCreatePreferences looks up each preference from the XML and attaches click and
 * change listeners. On start, with the reader connected, reset() runs updateFromDevice, which
 * pulls typed Setting objects out of the session's DeviceConfig, fills in summaries and
 * visibility, and attaches Setting.ChangeListeners. It then restarts the config through
 * requeryDeviceConfig. onStop unregisters the broadcast receivers and detaches those listeners,
 * while the Setting fields keep their last values. Clicks that open other screens go to the host's
 * DeviceSettingsListener; reader mode, save and reboot are sent straight to the session as text
 * commands whose replies arrive in callbacks.
 */
package com.solvilio.dataman.quicksetup.devicesettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.device.BoolSetting;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device.EnumSetting;
import com.solvilio.dataman.quicksetup.device.IntSetting;
import com.solvilio.dataman.quicksetup.device.Setting;
import com.solvilio.dataman.quicksetup.device.StringSetting;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.FirmwareVersion;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.solvilio.dataman.quicksetup.device.readsetup.ReadSetupManager;
import com.solvilio.dataman.quicksetup.network.NetworkInfo;
import com.solvilio.dataman.quicksetup.readsetup.ReadSetupsDialog;
import com.solvilio.dataman.quicksetup.util.DialogUtils;
import com.solvilio.dataman.quicksetup.util.NumberPickerDialogs;
import com.solvilio.dataman.quicksetup.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This view displays all device settings.
 */
public class DeviceSettingsFragment extends BaseListenerFragment<DeviceSettingsFragment.DeviceSettingsListener>
        implements Resettable {

    /**
     * Holds the fragment only through a WeakReference, so while registered on the activity it does
     * not keep the fragment reachable. Once the fragment is collected, get() returns null and the
     * broadcast is dropped.
     */
    private static class BatteryReceiver extends BroadcastReceiver {
        private WeakReference<DeviceSettingsFragment> fragmentRef;

        public BatteryReceiver(DeviceSettingsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs for each broadcast delivered through the activity registration made in
         * registerReceivers, whose filter lists only the battery-charge action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the battery-charge action re-queries the device config; other actions reaching
            // this receiver do nothing.
            if ("com.solvilio.mxconnect.status.BATTERY_CHARGE".equals(intent.getAction())) {
                // A null here means the fragment is already gone, so there is nothing to refresh.
                DeviceSettingsFragment dsf = fragmentRef.get();
                if (null != dsf) {
                    dsf.requeryDeviceConfig();
                }
            }
        }
    }

    /**
     * Registered with the LocalBroadcastManager for the firmware-update-available action. It
     * ignores the intent's contents and writes the summary on every delivery. It relies on
     * firmwareUpdatePref, which onCreatePreferences assigns.
     */
    private class FirmwareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            firmwareUpdatePref.setSummary(getString(R.string.firmwareupdate_newfirmware_available));
        }
    }

    /**
     * Callbacks to the host activity; onAttach(Context) enforces that the host implements this.
     */
    public interface DeviceSettingsListener {
        void openDiagnostics();

        void openDeviceLog();

        void openSymbologies();

        void openMiroRia();

        void openMulticode();

        void openFocus();

        void openTargetDecoding();

        /**
         * Called from firmwareClickListener after the pending-update summary has been cleared.
         */
        void startFirmwareUpdate();

        /**
         * setTitle and refreshMenu are called together from onResume each time the screen returns
         * to the foreground.
         */
        void setTitle(String title);

        void refreshMenu();
    }

    public final static String TAG = DeviceSettingsFragment.class.getSimpleName();

    /**
     * No method here checks it for null before use, so it must be set before onStart; onAttach
     * calls inject(this) on the app component.
     */
    DeviceSession readerController;
    /**
     * Carries only the firmware receiver; the battery receiver is registered on the activity
     * instead.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Only isUpdateAvailable is read, in updateFromDevice, to seed the firmware-update summary
     * when the settings load.
     */
    FirmwareManager firmwareManager;

    /**
     * Each preference below is assigned once in onCreatePreferences and later dereferenced with no
     * null check, so every key must exist in the XML.
     */
    private Preference triggerTimeoutPref;
    private Preference triggerBurstPref;
    private PreferenceCategory imagerCategory;
    private Preference focusPref;
    private Preference symbologiesPref;
    private Preference multicodePref;
    private Preference miroRiaPref;
    private ListPreference readerModePref;
    private Preference targetDecodingPref;
    private ListPreference powerOffTimeoutPref;
    private CheckBoxPreference beeperPref;

    private Preference deviceTypePref;
    private Preference serialNumberPref;
    private Preference deviceNamePref;
    private Preference ipAddressPref;
    private Preference macAddressPref;
    private Preference firmwareVersionPref;
    private Preference firmwareUpdatePref;
    private Preference batteryChargePref;
    private Preference deviceLogPref;
    private Preference diagnosticsPref;
    private Preference rebootPref;
    private Preference resetPref;

    /**
     * Non-null only between registerReceivers and unregisterReceivers; the null checks on
     * unregistering turn a repeated call into a no-op.
     */
    private FirmwareReceiver firmwareReceiver;
    private BatteryReceiver batteryReceiver;

    /**
     * Replaced on each updateFromDevice by looking up keys in the DeviceConfig. Any of them is
     * null when the reader does not report that key, so each use checks for null first.
     */
    private EnumSetting triggerTypeSetting;
    private IntSetting timeoutSetting;
    private IntSetting intervalSetting;
    private IntSetting burstSetting;

    /**
     * Shown only as grey read-only summaries by updateDeviceInfo and its helpers; nothing here
     * writes them.
     */
    private StringSetting deviceTypeSetting;
    private StringSetting serialNumberSetting;
    private StringSetting deviceNameSetting;
    private StringSetting ipAddressSetting;
    private StringSetting macAddressSetting;
    private StringSetting firmwareVersionSetting;

    /**
     * Battery level and external power both feed updateBatterySummary, so the same
     * batterySettingListener is added to and removed from both.
     */
    private IntSetting batterySetting;
    private BoolSetting externalPowerSetting;
    private IntSetting powerOffSetting;
    private BoolSetting beeperSetting;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Trigger
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceChangeListener triggerTypeChangeListener = (preference, newValue) -> {
        // newValue is the chosen entry value as a string, and setTriggerType also uses it as an
        // index into trigger_types, so entry values must parse as ints within that array's range.
        // A non-numeric value throws NumberFormatException. Returning false stops ListPreference
        // from storing the value itself; updateTriggerType selects the entry through setValueIndex
        // instead.
        int valueIndex = Integer.valueOf((String) newValue);
        setTriggerType(valueIndex);
        return false; // update the preference manually
    };

    private Preference.OnPreferenceClickListener triggerIntervalClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // No dialog appears when the reader has no interval setting. The picker is bounded by
            // the setting's own getMin and getMax.
            if (null != intervalSetting) {
                NumberPickerDialogs.showIntegerPickerDialog(getActivity(), getString(R.string.settings_triggertypeinterval),
                        getString(R.string.settings_musec_unit),
                        intervalSetting.getValue(), intervalSetting.getMin(), intervalSetting.getMax(), false,
                        newValue -> {
                            // Checked again inside the callback because updateFromDevice may
                            // replace the field, possibly with null, while the dialog is open.
                            if (null != intervalSetting) {
                                intervalSetting.setValue(newValue);
                                preference.setSummary(String.valueOf(newValue) + " " + getString(R.string.settings_musec_unit));
                            }
                        });
            }
            // The click counts as handled even when no dialog was shown.
            return true;
        }
    };

    private Preference.OnPreferenceClickListener triggerTimeoutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Same flow as the interval picker, but with the millisecond unit for both the dialog
            // and the summary.
            if (null != timeoutSetting) {
                NumberPickerDialogs.showIntegerPickerDialog(getActivity(), getString(R.string.settings_triggertypetimeout),
                        getString(R.string.settings_msec_unit),
                        timeoutSetting.getValue(), timeoutSetting.getMin(), timeoutSetting.getMax(), false,
                        newValue -> {
                            // Re-checked because the field can be reassigned while the picker is
                            // open.
                            if (null != timeoutSetting) {
                                timeoutSetting.setValue(newValue);
                                preference.setSummary(String.valueOf(newValue) + " " + getString(R.string.settings_msec_unit));
                            }
                        });
            }
            return true;
        }
    };

    private Preference.OnPreferenceClickListener triggerBurstClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // A burst length is a plain count, so the dialog gets a null unit and the summary
            // shows only the number.
            if (null != burstSetting) {
                NumberPickerDialogs.showIntegerPickerDialog(getActivity(), getString(R.string.settings_triggertypeburstimages), null,
                        burstSetting.getValue(), burstSetting.getMin(), burstSetting.getMax(), false,
                        newValue -> {
                            if (null != burstSetting) {
                                burstSetting.setValue(newValue);
                                preference.setSummary(String.valueOf(newValue));
                            }
                        });
            }
            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Imager
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener focusClickListener = preference -> {
        // Screens that open elsewhere go through the host listener; when the listener is null the
        // click is still consumed and nothing opens.
        if (null != listener) {
            listener.openFocus();
        }

        return true;
    };

    private Preference.OnPreferenceClickListener symbologiesClickListener = preference -> {
        if (null != listener) {
            listener.openSymbologies();
        }

        return true;
    };

    private Preference.OnPreferenceClickListener miroRiaClickListener = preference -> {
        if (null != listener) {
            listener.openMiroRia();
        }

        return true;
    };

    private Preference.OnPreferenceChangeListener readerModeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, final Object newValue) {
            // Captured before the change, because ListPreference has not stored newValue yet; the
            // failure callback restores this value.
            int oldValue = Integer.parseInt(((ListPreference) preference).getValue());
            // Used both in the command text and as an index in setReaderMode. For example,
            // choosing the entry whose value is "1" sends "SET 2D.ALGORITHM 1", and on success
            // selects index 1 and its reader_modes label.
            int mxModeValue = Integer.parseInt((String) newValue);

            // This listener returns true at once, before the device answers. If the SET fails, the
            // callback restores the old value captured above; only a successful SET is followed by
            // CONFIG.SAVE. In this class a non-null command.getException() always takes the failure path.
            readerController.getSession().sendCommand("SET 2D.ALGORITHM " + mxModeValue,
                    (session, command) -> {
                        if (null != command.getException()) {
                            setReaderMode(oldValue);
                        } else {
                            setReaderMode(mxModeValue);
                            // Sent without a callback, so the outcome of the save is not checked
                            // here.
                            session.sendCommand("CONFIG.SAVE");
                        }
                    });

            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Multicode
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener multicodeClickListener = preference -> {
        if (null != listener) {
            listener.openMulticode();
        }

        return true;
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Target Decoding
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener targetDecodingClickListener = preference -> {
        if (null != listener) {
            listener.openTargetDecoding();
        }

        return true;
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Firmware
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener firmwareClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Cleared before handing off, so the "new firmware available" note stays gone until
            // FirmwareReceiver or a later updateFromDevice sets it again.
            firmwareUpdatePref.setSummary(null);
            if (null != listener) {
                listener.startFirmwareUpdate();
            }

            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Reset Device
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener resetClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // When the reader is disconnected or has no config, the click is consumed silently and
            // no dialog appears.
            if (true == readerController.isConnected() && null != readerController.getDeviceConfig()) {
                DialogUtils.createTwoButtonDialog(
                        getActivity(), getString(R.string.settings_reset_device),
                        getString(R.string.settings_reset_device_question),
                        getString(R.string.dialog_yes),
                        (dialog, which) -> readerController.readSetup((session, command) -> {
                            // On failure an error dialog is shown, but the settings are re-read
                            // and the device config re-queried either way.
                            if (null != command.getException()) {
                                DialogUtils.createErrorDialog(getActivity(), getString(R.string.settings_reset_device_fail));
                            }
                            // The settings are re-read first so the fields point at current
                            // Setting objects, then the config is restarted.
                            updateFromDevice();
                            requeryDeviceConfig();
                        }),
                        getString(R.string.dialog_no),
                        (dialog, which) -> dialog.dismiss()).show();
            }
            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Reboot Device
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener rebootClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Ask the user for confirmation.
            if (readerController.getDeviceConfig() != null && readerController.getDeviceConfig().isSaved()) {
                // When getDeviceConfig().isSaved() reports true, the user gets three choices: save
                // then reboot, cancel, or reboot without saving.
                DialogUtils.createThreeButtonDialog(getActivity(),
                        getString(R.string.settings_reboot_device),
                        getString(R.string.settings_reboot_save_message),
                        getString(R.string.settings_reboot_save_savereboot),
                        (dialog, which) -> readerController.getSession().sendCommand("CONFIG.SAVE",
                                (session, command) -> {
                                    // Only a successful CONFIG.SAVE clears the saved flag and
                                    // reboots; a failed save closes the dialog and does nothing
                                    // further.
                                    if (null == command.getException()) {
                                        readerController.getDeviceConfig().clearSaved();
                                        rebootDevice();
                                    }
                                }),
                        getString(R.string.dialog_cancel),
                        (dialog, which) -> dialog.dismiss(),
                        getString(R.string.settings_reboot_save_reboot),
                        (dialog, which) -> {
                            // Rebooting without saving also clears the flag, so the next reboot
                            // click shows the two-button dialog unless something sets the flag
                            // again.
                            readerController.getDeviceConfig().clearSaved();
                            rebootDevice();
                        }
                ).show();
            } else {
                // Reached when the config is missing or isSaved() is false. "Yes" reboots at once,
                // with no save step.
                DialogUtils.createTwoButtonDialog(getActivity(),
                        getString(R.string.settings_reboot_device),
                        getString(R.string.settings_reboot_device_question),
                        getString(R.string.dialog_yes),
                        (dialog, which) -> rebootDevice(),
                        getString(R.string.dialog_no),
                        (dialog, which) -> {
                            //nothing
                        }).show();
            }
            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Device Log
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener deviceLogClickListener = preference -> {
        if (null != listener) {
            listener.openDeviceLog();
        }

        return true;
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Diagnostics
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Preference.OnPreferenceClickListener diagnosticsClickListener = preference -> {
        if (null != listener) {
            listener.openDiagnostics();
        }

        return true;
    };

    /**
     * Keeps the UI in step with changes to the setting. The value is cast to String and parsed as
     * an int index, so it must be a numeric string.
     */
    private Setting.ChangeListener triggerTypeSettingListener = new Setting.ChangeListener() {
        @Override
        public void onChanged(Setting<?> setting) {
            if (null != triggerTypeSetting) {
                setTriggerType(Integer.parseInt((String) triggerTypeSetting.getValue()));
            }
        }
    };

    /**
     * The timeout, interval and burst listeners only redraw their summaries; they never write back
     * to the reader.
     */
    private Setting.ChangeListener timeoutSettingListener = setting -> updateTimeoutSummary();

    private Setting.ChangeListener intervalSettingListener = setting -> updateIntervalSummary();

    //region burst

    private Setting.ChangeListener burstSettingListener = setting -> updateBurstSummary();

    //endregion burst

    //region battery
    private Setting.ChangeListener batterySettingListener = setting -> updateBatterySummary();

    /**
     * Rebuilds the whole power-off list, since a new device value may need its own entry inserted.
     */
    private Setting.ChangeListener powerOffSettingListener = setting -> updatePowerOffTimeout();

    /**
     * Shows the box unchecked when the reader has no beeper setting.
     */
    private Setting.ChangeListener beeperSettingListener = setting -> beeperPref.setChecked(beeperSetting != null ? beeperSetting.getValue() : false);

    private Preference.OnPreferenceChangeListener powerOffChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The entry value is a number string that is compared with the device value as an int.
            // It is written only when it differs. Returning false, when it is equal or the setting
            // is absent, leaves the ListPreference unchanged.
            int value = Integer.parseInt((String) newValue);
            if (null != powerOffSetting && value != powerOffSetting.getValue()) {
                powerOffSetting.setValue(value);
                return true;
            }
            return false;
        }
    };

    private Preference.OnPreferenceChangeListener beeperChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returns true even without a setting, so the box toggles without a device write.
            // updateFromDevice disables the box in that case.
            boolean value = (Boolean) newValue;
            if (null != beeperSetting) {
                beeperSetting.setValue(value);
            }
            return true;
        }
    };
    //endregion battery

    private void updateTriggerType() {
        // All three trigger-related preferences are first set to setVisible(false); then only the ones
        // matching the trigger value get setVisible(true). 0 gets timeout; 3 gets timeout, burst and
        // interval; 4 and 5 get interval; any other value gets none.
        triggerTimeoutPref.setVisible(false);
        triggerBurstPref.setVisible(false);
        triggerIntervalPref.setVisible(false);
        // A null value falls back to 0, which shows only the timeout preference. When
        // triggerTypeSetting itself is null, all three stay hidden and no summary is updated.
        int triggerType = 0;
        if (null != triggerTypeSetting) {
            triggerType = triggerTypeSetting.getValue() != null ? Integer.parseInt((String) triggerTypeSetting.getValue()) : 0;
            if (0 == triggerType) {
                triggerTimeoutPref.setVisible(true);
            } else if (3 == triggerType) { //burst
                triggerTimeoutPref.setVisible(true);
                triggerBurstPref.setVisible(true);
                triggerIntervalPref.setVisible(true);
            } else if (4 == triggerType) {
                triggerIntervalPref.setVisible(true);
            } else if (5 == triggerType) {
                triggerIntervalPref.setVisible(true);
            }
            // Indexed by the raw trigger value, so that value must be a valid index into
            // trigger_types; for example, 3 shows the fourth label.
            String[] triggerArray = getResources().getStringArray(R.array.trigger_types);
            triggerTypePref.setSummary(triggerArray[triggerType]);
            try {
                if (null != triggerTypeSetting) {
                    // Picks the entry by the value's position in getValues(), which can differ
                    // from triggerType when the reader's value list is not 0..n-1. A value that is
                    // not found gives -1, and setValueIndex(-1) or unset entries would throw; the
                    // catch absorbs that.
                    triggerTypePref.setValueIndex(triggerTypeSetting.getValues().indexOf(triggerTypeSetting.getValue()));
                }
            } catch (Exception e) {
                // not too bad, we just don't have the correct index selected
            }
            // Refreshed after the visibility changes; each one does nothing when its setting is
            // null.
            updateTimeoutSummary();
            updateBurstSummary();
            updateIntervalSummary();
        }
    }

    /**
     * Assigned in onCreatePreferences along with the other preferences.
     */
    private ListPreference triggerTypePref;
    private Preference triggerIntervalPref;

    /**
     * Formats as "<value> <ms unit>", for example "500 " followed by the millisecond unit string.
     */
    private void updateTimeoutSummary() {
        if (null != timeoutSetting) {
            triggerTimeoutPref.setSummary(String.valueOf(timeoutSetting.getValue()) + " " + getString(R.string.settings_msec_unit));
        }
    }

    /**
     * Same format as the timeout summary, but with the microsecond unit string.
     */
    private void updateIntervalSummary() {
        if (null != intervalSetting) {
            triggerIntervalPref.setSummary(String.valueOf(intervalSetting.getValue()) + " " + getString(R.string.settings_musec_unit));
        }
    }

    /**
     * Shows the bare count with no unit.
     */
    private void updateBurstSummary() {
        if (null != burstSetting) {
            triggerBurstPref.setSummary(String.valueOf(burstSetting.getValue()) + "");
        }
    }

    /**
     * The GET serves only as a capability probe; its reply text is ignored. Any error hides the
     * imager category and the focus preference, and success shows both.
     */
    private void queryAutofocus() {
        readerController.getSession().sendCommand("GET FOCUS.AUTOFOCUS.MID-RANGE",
                (session, command) -> {
                    if (null == command.getException()) {
                        imagerCategory.setVisible(true);
                        focusPref.setVisible(true);
                    } else {
                        imagerCategory.setVisible(false);
                        focusPref.setVisible(false);
                    }
                });
    }

    /**
     * Two chained queries: the variant check decides whether the algorithm is read at all.
     */
    private void queryReaderMode() {
        readerController.getSession().sendCommand("GET DEVICE.VARIANT",
                (session, command) -> {
                    // The reader-mode query runs only for the "MX-1502 DL" variant. Other
                    // variants, or a failed variant query, get setVisible(false).
                    if (null == command.getException() && "MX-1502 DL".equals(command.getText())) {
                        readerController.getSession().sendCommand("GET 2D.ALGORITHM",
                                (innerSession, command1) -> {
                                    if (null == command1.getException()) {
                                        // The reply text must be a plain integer; anything else
                                        // throws inside the callback.
                                        int value = Integer.valueOf(command1.getText());
                                        setReaderMode(value);
                                        // If the inner GET fails, visibility is not touched and
                                        // the preference keeps its state, hidden from
                                        // onCreatePreferences unless it was shown earlier.
                                        readerModePref.setVisible(true);
                                    }
                                });

                    } else {
                        readerModePref.setVisible(false);
                    }
                });
    }

    /**
     * The same int is the list index and the reader_modes index, so device values must map
     * one-to-one onto positions: 2 selects the third entry and its label.
     */
    private void setReaderMode(int readerMode) {
        readerModePref.setValueIndex(readerMode);
        String[] readerModes = getResources().getStringArray(R.array.reader_modes);
        readerModePref.setSummary(readerModes[readerMode]);
    }

    /**
     * Rebuilds the entry lists from resources on every call, so a custom entry inserted before
     * does not pile up. When the reader lacks the setting, the preference is hidden.
     */
    private void updatePowerOffTimeout() {
        if (null != powerOffSetting) {
            int powerOffValue = powerOffSetting.getValue();
            ArrayList<String> entries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.device_settings_power_off_timeouts)));
            ArrayList<String> entryValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.device_settings_power_off_timeout_values)));

            // The value arrays must be ascending and the same length as the label arrays. With
            // values 30, 60, 300 and a device value of 90, the loop passes 30 and 60 and stops at
            // 300 with uiIndex 2, so "90 <sec unit>" is inserted there. A device value of 600
            // reaches the last index with 600 > 300, giving uiIndex 3, an append.
            int uiIndex = 0;
            for (int i = 0; i < entryValues.size(); i++) {
                int entryValue = Integer.parseInt(entryValues.get(i));
                if (powerOffValue == entryValue) {
                    uiIndex = i;
                    break;
                } else if (powerOffValue < entryValue || i == entryValues.size() - 1) {
                    uiIndex = powerOffValue > entryValue ? i + 1 : i;
                    // Labels and values are inserted at the same index to keep the two lists
                    // aligned.
                    entries.add(uiIndex, powerOffValue + " " + getString(R.string.settings_sec_unit));
                    entryValues.add(uiIndex, String.valueOf(powerOffValue));
                    break;
                }
            }
            powerOffTimeoutPref.setEntries(entries.toArray(new String[entries.size()]));
            powerOffTimeoutPref.setEntryValues(entryValues.toArray(new String[entryValues.size()]));
            powerOffTimeoutPref.setValueIndex(uiIndex);
        } else {
            powerOffTimeoutPref.setVisible(false);
        }
    }

    /**
     * Device type, serial number and name are hidden when absent. A null firmware setting leaves
     * its preference untouched.
     */
    private void updateDeviceInfo() {
        if (null != deviceTypeSetting) {
            PreferenceUtils.setGreySummary(deviceTypePref, deviceTypeSetting.getValue());
        } else {
            deviceTypePref.setVisible(false);
        }
        if (null != serialNumberSetting) {
            PreferenceUtils.setGreySummary(serialNumberPref, serialNumberSetting.getValue());
        } else {
            serialNumberPref.setVisible(false);
        }
        if (null != deviceNameSetting) {
            PreferenceUtils.setGreySummary(deviceNamePref, deviceNameSetting.getValue());
        } else {
            deviceNamePref.setVisible(false);
        }
        if (null != firmwareVersionSetting) {
            String firmwareVersion = firmwareVersionSetting.getValue();
            String firmwareDisplayString = null;
            try {
                // Any parse failure leaves firmwareDisplayString null, so the raw version string
                // is shown instead.
                firmwareDisplayString = FirmwareVersion.parse(firmwareVersion).toDisplayString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.setGreySummary(firmwareVersionPref, null != firmwareDisplayString ? firmwareDisplayString : firmwareVersion);
        }
        // These helpers apply their own rules, and for IP address that rule depends on whether the
        // device config is loaded.
        updateIpAddress();
        updateMacAddress();
        updateBatterySummary();
    }

    private void updateIpAddress() {
        String ipAddr = getString(R.string.not_available);
        // With the device config loaded, the address comes from NetworkInfo rather than the
        // device setting. A null or empty result in either branch shows "not available".
        if (readerController.isDeviceConfigLoaded()) {
            ipAddr = NetworkInfo.getIpAddress();
            if (null == ipAddr || ipAddr.isEmpty()) {
                ipAddr = getString(R.string.not_available);
            }
        } else {
            if (null != ipAddressSetting && null != ipAddressSetting.getValue() && false == ipAddressSetting.getValue().isEmpty()) {
                ipAddr = ipAddressSetting.getValue();
            }
        }
        PreferenceUtils.setGreySummary(ipAddressPref, ipAddr);
    }

    /**
     * Hidden rather than shown as "not available" when the reader reports no MAC address.
     */
    private void updateMacAddress() {
        if (null != macAddressSetting) {
            PreferenceUtils.setGreySummary(macAddressPref, macAddressSetting.getValue());
        } else {
            macAddressPref.setVisible(false);
        }
    }

    private void updateMiroRiaVisibility() {
        if (!readerController.isDeviceConfigLoaded()) {
            // Only ever sets setVisible(false); nothing in this class sets it back to setVisible(true).
            miroRiaPref.setVisible(false);
        }
    }

    /**
     * For example, a value of 85 with external power on gives "85% (" plus the external-power
     * label in lower case plus ")". Without a battery level, external power alone shows the label
     * as is; with neither, the preference is hidden.
     */
    private void updateBatterySummary() {
        if (null != batterySetting) {
            StringBuilder summary = new StringBuilder();

            summary.append(batterySetting.getValue());
            summary.append('%');
            if (null != externalPowerSetting && externalPowerSetting.getValue()) {
                summary
                        .append(" (")
                        .append(getString(R.string.settings_battery_charge_external_power).toLowerCase())
                        .append(')');
            }
            PreferenceUtils.setGreySummary(batteryChargePref, summary.toString());
        } else if (null != externalPowerSetting && externalPowerSetting.getValue()) {
            PreferenceUtils.setGreySummary(batteryChargePref, getString(R.string.settings_battery_charge_external_power));
        } else {
            batteryChargePref.setVisible(false);
        }
    }

    /**
     * Takes no arguments; all state comes from the injected session once the fragment starts.
     */
    public static DeviceSettingsFragment newInstance() {
        return new DeviceSettingsFragment();
    }

    private void rebootDevice() {
        // The callback does not check command.getException(), so the pause and disconnect steps below run
        // whether or not REBOOT reported an error.
        readerController.getSession().sendCommand("REBOOT",
                (session, command) -> {
                    // Pause the device and clear it from the connection list.
                    boolean usbConnection = readerController.getConnectionType() == 2;
                    readerController.setPaused(true);

                    if (!usbConnection) {
                        readerController.disconnect(false);
                        if (null != getActivity()) {
                            getActivity().finish();
                        }
                    }
                });
    }

    /**
     * Restarts the config only when connected and a config exists, and passes no completion
     * callback. It is called from onResume, reset, the battery broadcast and the reset-device
     * dialog.
     */
    private void requeryDeviceConfig() {
        DeviceConfig config = readerController.getDeviceConfig();
        if (readerController.isConnected() && config != null) {
            config.start(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DeviceSettingsListener)) {
            throw new RuntimeException(context.getClass() + " must implement " + DeviceSettingsListener.class);
        }
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onResume() {
        // On a fresh, connected start the config is re-queried twice: once through reset in
        // onStart and once here.
        super.onResume();
        if (null != listener) {
            listener.setTitle(getString(R.string.item_device_settings));
            listener.refreshMenu();
        }
        requeryDeviceConfig();
    }

    //region System Settings

    private void registerReceivers() {
        firmwareReceiver = new FirmwareReceiver();
        broadcastManager.registerReceiver(firmwareReceiver, new IntentFilter("com.solvilio.quicksetup.ACTION_FIRMWARE_UPDATE_AVAILABLE"));
        Activity a = getActivity();
        if (null != a) {
            batteryReceiver = new BatteryReceiver(this);
            a.registerReceiver(batteryReceiver, new IntentFilter("com.solvilio.mxconnect.status.BATTERY_CHARGE"));
        }
    }

    /**
     * Fields are nulled so the next onStart creates fresh receivers. The battery receiver goes
     * through whichever activity is attached now.
     */
    private void unregisterReceivers() {
        if (null != firmwareReceiver) {
            broadcastManager.unregisterReceiver(firmwareReceiver);
            firmwareReceiver = null;
        }
        if (null != batteryReceiver) {
            Activity a = getActivity();
            if (null != a) {
                a.unregisterReceiver(batteryReceiver);
            }
            batteryReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceivers();
        if (readerController.isConnected()) {
            reset();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceivers();
        if (null != triggerTypeSetting) {
            triggerTypeSetting.removeListener(triggerTypeSettingListener);
        }
        if (null != timeoutSetting) {
            timeoutSetting.removeListener(timeoutSettingListener);
        }
        if (null != intervalSetting) {
            intervalSetting.removeListener(intervalSettingListener);
        }
        if (null != burstSetting) {
            burstSetting.removeListener(burstSettingListener);
        }
        if (null != batterySetting) {
            batterySetting.removeListener(batterySettingListener);
        }
        if (null != externalPowerSetting) {
            externalPowerSetting.removeListener(batterySettingListener);
        }
        if (null != powerOffSetting) {
            powerOffSetting.removeListener(powerOffSettingListener);
        }
        if (null != beeperSetting) {
            beeperSetting.removeListener(beeperSettingListener);
        }
    }

    //endregion

    private void setTriggerType(int valueIndex) {
        // Stores the index as a decimal string, then sets the summary and recomputes visibility;
        // updateTriggerType sets the summary again from the stored value.
        if (null != triggerTypeSetting) {
            triggerTypeSetting.setValidValue(String.format("%d", valueIndex));
        }
        String[] triggerArray = getResources().getStringArray(R.array.trigger_types);
        triggerTypePref.setSummary(triggerArray[valueIndex]);
        updateTriggerType();
    }

    /**
     * Needs an attached activity. The setting fields are refreshed only when connected with a
     * config, but the visibility and update steps below run whenever a config exists, possibly
     * with fields from an earlier load.
     */
    private void updateFromDevice() {
        if (null != getActivity()) {
            if (readerController.isConnected()) {
                DeviceConfig config = readerController.getDeviceConfig();
                if (null != config) {
                    // These casts throw ClassCastException if the config returns a different
                    // Setting subtype for a key.
                    triggerTypeSetting = (EnumSetting) config.getSetting("trigger.type");
                    timeoutSetting = (IntSetting) config.getSetting("decoder.timeout");
                    intervalSetting = (IntSetting) config.getSetting("camera.interval");
                    burstSetting = (IntSetting) config.getSetting("camera.burst-length");

                    deviceTypeSetting = (StringSetting) config.getSetting("device.type");
                    serialNumberSetting = (StringSetting) config.getSetting("device.serial-number");
                    deviceNameSetting = (StringSetting) config.getSetting("device.name");
                    ipAddressSetting = (StringSetting) config.getSetting("net-local.ip-address");
                    macAddressSetting = (StringSetting) config.getSetting("device.mac-address");
                    firmwareVersionSetting = (StringSetting) config.getSetting("device.firmware-ver");

                    batterySetting = (IntSetting) config.getSetting("battery.charge");
                    externalPowerSetting = (BoolSetting) config.getSetting("power.external");
                    powerOffSetting = (IntSetting) config.getSetting("power.poweroff-timeout");
                    beeperSetting = (BoolSetting) config.getSetting("beeper.enabled");

                    // Update trigger types array, based on what reader supports.
                    if (null != triggerTypeSetting) {
                        // The list shows only the types the reader reports, with the reader's
                        // values as entry values.
                        triggerTypePref.setEntries(triggerTypeSetting.getDisplayNames());
                        triggerTypePref.setEntryValues(triggerTypeSetting.getValueArray());
                        triggerTypePref.setVisible(true);
                    } else {
                        triggerTypePref.setVisible(false);
                    }
                }
            }
            // Multicode, diagnostics and firmware update all appear only once the device config is
            // loaded.
            if (null != readerController.getDeviceConfig()) {
                if (readerController.isDeviceConfigLoaded()) {
                    multicodePref.setVisible(true);
                } else {
                    multicodePref.setVisible(false);
                }

                if (readerController.isDeviceConfigLoaded()) {
                    diagnosticsPref.setVisible(true);
                } else {
                    diagnosticsPref.setVisible(false);
                }

                if (readerController.isDeviceConfigLoaded()) {
                    firmwareUpdatePref.setVisible(true);
                    // This seeds the summary at load time; later notices arrive through
                    // FirmwareReceiver.
                    if (firmwareManager.isUpdateAvailable()) {
                        firmwareUpdatePref.setSummary(getString(R.string.firmwareupdate_newfirmware_available));
                    } else {
                        firmwareUpdatePref.setSummary(null);
                    }
                } else {
                    firmwareUpdatePref.setVisible(false);
                }

                updateTriggerType();
                // Both queries are asynchronous; their callbacks change visibility after this
                // method returns.
                queryAutofocus();
                queryReaderMode();
                updateDeviceInfo();
                updatePowerOffTimeout();
                updateMiroRiaVisibility();

                // Listeners are attached only after the UI has been filled, so change callbacks
                // redraw on top of current values.
                if (null != triggerTypeSetting) {
                    triggerTypeSetting.addListener(triggerTypeSettingListener);
                }
                if (null != timeoutSetting) {
                    timeoutSetting.addListener(timeoutSettingListener);
                }
                if (null != intervalSetting) {
                    intervalSetting.addListener(intervalSettingListener);
                }
                if (null != burstSetting) {
                    burstSetting.addListener(burstSettingListener);
                }
                if (null != batterySetting) {
                    batterySetting.addListener(batterySettingListener);
                }
                if (null != externalPowerSetting) {
                    externalPowerSetting.addListener(batterySettingListener);
                }
                if (null != powerOffSetting) {
                    powerOffSetting.addListener(powerOffSettingListener);
                }

                if (null != beeperSetting) {
                    beeperSetting.addListener(beeperSettingListener);
                    beeperPref.setChecked(beeperSetting.getValue());
                } else {
                    // Disabled rather than hidden when the reader has no beeper setting.
                    beeperPref.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The assignments below require the XML to declare these keys with ListPreference,
        // PreferenceCategory and CheckBoxPreference types.
        setPreferencesFromResource(R.xml.device_settings_preference, rootKey);
        // Each result is cast to its field's type, so a mismatched XML element fails with
        // ClassCastException here.
        triggerTypePref = findPreference(getString(R.string.key_trigger_types));
        triggerIntervalPref = findPreference(getString(R.string.key_trigger_interval));
        triggerTimeoutPref = findPreference(getString(R.string.key_trigger_timeout));
        triggerBurstPref = findPreference(getString(R.string.key_trigger_burst_length));

        imagerCategory = findPreference(getString(R.string.key_imager_settings_category));
        // The imager category, focus and reader-mode preferences start at setVisible(false) until the
        // asynchronous device queries answer.
        imagerCategory.setVisible(false);
        focusPref = findPreference(getString(R.string.key_focus));
        focusPref.setVisible(false);
        focusPref.setOnPreferenceClickListener(focusClickListener);

        // Symbologies, multicode, the data-formatting entry and target decoding start with the
        // visibility set in the XML; updateFromDevice and updateMiroRiaVisibility may hide some of
        // them later.
        symbologiesPref = findPreference(getString(R.string.key_symbologies));

        multicodePref = findPreference(getString(R.string.key_multicode));

        miroRiaPref = findPreference(getString(R.string.key_data_formatting_settings));

        readerModePref = findPreference(getString(R.string.key_reader_mode_settings));
        readerModePref.setVisible(false);

        targetDecodingPref = findPreference(getString(R.string.key_target_decoding_settings));

        powerOffTimeoutPref = findPreference(getString(R.string.key_poweroff_timeout));

        beeperPref = findPreference(getString(R.string.key_enable_beeper));

        deviceTypePref = findPreference(getString(R.string.key_settings_device_type));
        serialNumberPref = findPreference(getString(R.string.key_settings_serial_number));
        deviceNamePref = findPreference(getString(R.string.key_settings_device_name));
        ipAddressPref = findPreference(getString(R.string.key_settings_ip_address));
        macAddressPref = findPreference(getString(R.string.key_settings_mac_address));
        firmwareVersionPref = findPreference(getString(R.string.key_settings_firmware_version));
        firmwareUpdatePref = findPreference(getString(R.string.key_settings_firmware_update));
        batteryChargePref = findPreference(getString(R.string.key_settings_battery_charge));
        deviceLogPref = findPreference(getString(R.string.key_settings_device_log));
        diagnosticsPref = findPreference(getString(R.string.key_settings_diagnostics));
        rebootPref = findPreference(getString(R.string.key_reboot_device));
        resetPref = findPreference(getString(R.string.key_reset_device));

        // All listeners are attached here once; the setting-driven listeners are attached
        // separately in updateFromDevice.
        deviceLogPref.setOnPreferenceClickListener(deviceLogClickListener);
        diagnosticsPref.setOnPreferenceClickListener(diagnosticsClickListener);

        triggerTypePref.setOnPreferenceChangeListener(triggerTypeChangeListener);
        triggerIntervalPref.setOnPreferenceClickListener(triggerIntervalClickListener);
        triggerTimeoutPref.setOnPreferenceClickListener(triggerTimeoutClickListener);
        triggerBurstPref.setOnPreferenceClickListener(triggerBurstClickListener);

        symbologiesPref.setOnPreferenceClickListener(symbologiesClickListener);

        multicodePref.setOnPreferenceClickListener(multicodeClickListener);

        miroRiaPref.setOnPreferenceClickListener(miroRiaClickListener);

        readerModePref.setOnPreferenceChangeListener(readerModeChangeListener);

        targetDecodingPref.setOnPreferenceClickListener(targetDecodingClickListener);

        powerOffTimeoutPref.setOnPreferenceChangeListener(powerOffChangeListener);

        beeperPref.setOnPreferenceChangeListener(beeperChangeListener);

        firmwareUpdatePref.setOnPreferenceClickListener(firmwareClickListener);

        rebootPref.setOnPreferenceClickListener(rebootClickListener);
        resetPref.setOnPreferenceClickListener(resetClickListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (null != batterySetting) {
            batterySetting.send();
        }
        if (null != externalPowerSetting) {
            externalPowerSetting.send();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Only the read-setup item is handled here; its opening dialog is shown as a child of
        // getFragmentManager().
        switch (menuItem.getItemId()) {
            case R.id.action_readsetup:
                // The read-setup dialog needs getFragmentManager() to be non-null; the item always falls through to
                // the superclass, whose result is returned.
                if (null != getFragmentManager()) {
                    ReadSetupsDialog.newInstance().show(getFragmentManager(), ReadSetupsDialog.TAG);
                }
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.device_settings_menu, menu);
        ReadSetupManager manager = readerController.getMxController();
        if (null != manager && null != manager.getActiveReadSetup() && manager.getReadSetups().size() > 1) {
            MenuItem item = menu.findItem(R.id.action_readsetup);
            item.setVisible(true);
            item.setTitle(manager.getActiveReadSetup().getName());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void reset() {
        // Same order as on resume: reload the settings, then re-query the device config.
        updateFromDevice();
        requeryDeviceConfig();
    }
}
