package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.navigation.NavigationView;
import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.preference.DmccEditTextPreference;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsFragment;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesFragment;

import standin.ReaderStandIn;

/** Device settings (E1) and the preference screens it opens (E2-E4, C10), against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private ReaderStandIn reader;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.reader();
        reader.settings.put("FOCUS.AUTOFOCUS.MID-RANGE", "OFF");
        String[][] multicode = {{"DECODER.MAX-TO-DECODE", "2"}, {"DECODER.ALLOW-PARTIAL-RESULTS", "OFF"},
                {"DECODER.REREAD-NOT-LAST-N", "1"}, {"DECODER.MAX-TO-DECODE-1D", "1"}, {"DECODER.MAX-TO-DECODE-DATAMATRIX", "2"},
                {"DECODER.MAX-TO-DECODE-QR", "2"}, {"DECODER.MAX-TO-DECODE-DOTCODE", "1"}, {"DECODER.MAX-TO-DECODE-OCR", "1"}};
        for (String[] s : multicode) reader.settings.put(s[0], s[1]);
        main = AppDriver.connect((ConnectActivity) AppDriver.launch(), reader);
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        Fragment[] f = new Fragment[1];
        AppDriver.idleUntil(() -> type.isInstance(f[0] = main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer)));
        return type.cast(f[0]);
    }

    private DeviceSettingsFragment deviceSettings() {
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.nav_device_settings, 0);
        DeviceSettingsFragment f = shown(DeviceSettingsFragment.class);
        AppDriver.idleUntil(() -> pref(f, R.string.key_settings_device_name).getSummary() != null);
        return f;
    }

    private static <P extends Preference> P pref(PreferenceFragmentCompat f, int key) {
        return f.findPreference(f.getString(key));
    }

    private static String summary(PreferenceFragmentCompat f, int key) {
        return String.valueOf(pref(f, key).getSummary());
    }

    private <T extends Fragment> T open(DeviceSettingsFragment settings, int key, Class<T> type) {
        Preference p = pref(settings, key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return shown(type);
    }

    private void awaitCommand(String command) {
        AppDriver.idleUntil(() -> reader.commands.contains(command));
    }

    @Test
    public void deviceSettingsShowAndChangeTheReadersValues() {
        DeviceSettingsFragment f = deviceSettings();
        assertEquals("STANDIN-8072", summary(f, R.string.key_settings_device_name));
        assertEquals("1A2B3C4D", summary(f, R.string.key_settings_serial_number));
        assertEquals("Single", summary(f, R.string.key_trigger_types));
        assertFalse(pref(f, R.string.key_trigger_burst_length).isVisible());

        // trigger type Burst shows the burst rows and reaches the reader
        pref(f, R.string.key_trigger_types).callChangeListener("3");
        awaitCommand("SET TRIGGER.TYPE 3");
        assertEquals("Burst", summary(f, R.string.key_trigger_types));
        assertTrue(pref(f, R.string.key_trigger_burst_length).isVisible());

        // the timeout picker clamps to the setting's range (10..10000 ms)
        Preference timeout = pref(f, R.string.key_trigger_timeout);
        timeout.getOnPreferenceClickListener().onPreferenceClick(timeout);
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) picker.findViewById(R.id.numberEditText)).setText("250000");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("SET DECODER.TIMEOUT 10000");
        assertEquals("10000 ms", summary(f, R.string.key_trigger_timeout));

        ListPreference powerOff = pref(f, R.string.key_poweroff_timeout);
        assertTrue(powerOff.callChangeListener("300"));
        awaitCommand("SET POWER.POWEROFF-TIMEOUT 300");
        pref(f, R.string.key_enable_beeper).callChangeListener(false);
        awaitCommand("SET BEEPER.ENABLED OFF");

        // reset: CONFIG.DEFAULT reaches the reader and the screen reads its values back
        reader.settings.put("DEVICE.NAME", "RENAMED");
        Preference reset = pref(f, R.string.key_reset_device);
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("CONFIG.DEFAULT");
        AppDriver.idleUntil(() -> "RENAMED".equals(summary(f, R.string.key_settings_device_name)));
        assertEquals("Burst", summary(f, R.string.key_trigger_types));
        assertFalse(((CheckBoxPreference) pref(f, R.string.key_enable_beeper)).isChecked());
        assertEquals("5 min", powerOff.getEntry());
    }

    @Test
    public void rebootSavesSendsRebootAndLeavesTheMainScreen() {
        DeviceSettingsFragment f = deviceSettings();
        pref(f, R.string.key_enable_beeper).callChangeListener(false);
        awaitCommand("SET BEEPER.ENABLED OFF");
        Preference reboot = pref(f, R.string.key_reboot_device);
        reboot.getOnPreferenceClickListener().onPreferenceClick(reboot);
        // unsaved changes: save and reboot
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("REBOOT");
        AppDriver.idleUntil(main::isFinishing);
        assertTrue(reader.commands.indexOf("CONFIG.SAVE") < reader.commands.indexOf("REBOOT"));
    }

    @Test
    public void focusSwitchSetsMidRangeAutofocus() {
        DeviceSettingsFragment settings = deviceSettings();
        AppDriver.idleUntil(() -> pref(settings, R.string.key_focus).isVisible());
        FocusSettingsFragment f = open(settings, R.string.key_focus, FocusSettingsFragment.class);
        TwoStatePreference midRange = pref(f, R.string.key_middle_range_mode);
        awaitCommand("GET FOCUS.AUTOFOCUS.MID-RANGE");
        assertFalse(midRange.isChecked());
        midRange.callChangeListener(true);
        awaitCommand("SET FOCUS.AUTOFOCUS.MID-RANGE ON");
        AppDriver.idleUntil(midRange::isChecked);
        assertEquals("ON", reader.settings.get("FOCUS.AUTOFOCUS.MID-RANGE"));
    }

    @Test
    public void symbologyCheckboxesFollowAndSetTheReader() {
        SymbologyPreferencesFragment f = open(deviceSettings(), R.string.key_symbologies, SymbologyPreferencesFragment.class);
        CheckBoxPreference qr = f.findPreference("symbol.qr");
        AppDriver.idleUntil(qr::isChecked);
        qr.setChecked(false);
        qr.getOnPreferenceClickListener().onPreferenceClick(qr);
        awaitCommand("SET SYMBOL.QR OFF");
        assertEquals("OFF", reader.settings.get("SYMBOL.QR"));
    }

    @Test
    public void multicodeFieldsAreBoundToReaderCommands() {
        MulticodeSettingsFragment f = open(deviceSettings(), R.string.key_multicode, MulticodeSettingsFragment.class);
        DmccEditTextPreference total = pref(f, R.string.key_number_of_codes);
        DmccEditTextPreference qr = pref(f, R.string.key_max_qr_number_of_codes);
        AppDriver.idleUntil(() -> "2".equals(total.getText()) && "2".equals(qr.getText()));
        assertEquals("= 2", String.valueOf(total.getSummary()));

        // refused: not a number, and a maximum above the total
        assertFalse(total.callChangeListener("two"));
        assertEquals(f.getString(R.string.multicode_integer_numbers_only), ShadowToast.getTextOfLatestToast());
        assertFalse(qr.callChangeListener("5"));
        assertEquals(f.getString(R.string.multicode_number_of_codes_smaller), ShadowToast.getTextOfLatestToast());

        // raising the total saves it, updates the re-read limit and offers to raise every maximum
        assertTrue(total.callChangeListener("4"));
        total.setText("4");
        awaitCommand("SET DECODER.MAX-TO-DECODE 4");
        AppDriver.idleUntil(() -> reader.commands.contains("SET DECODER.REREAD-NOT-LAST-N 3"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("SET DECODER.MAX-TO-DECODE-OCR 4");
        assertEquals("4", reader.settings.get("DECODER.MAX-TO-DECODE-1D"));
        assertEquals("= 4", String.valueOf(total.getSummary()));
    }
}
