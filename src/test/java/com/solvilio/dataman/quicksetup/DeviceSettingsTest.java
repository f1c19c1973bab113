/*
 * Tests MainActivity's device settings screen and the screens it opens: focus, symbologies,
 * multicode, data formatting scripts, target decoding, device log and diagnostics. Each runs
 * against a ReaderStandIn whose settings map is seeded before connecting. setUp seeds mid-range
 * autofocus and a set of multicode limits, and handheld turns the reader into an MX-1500 with the
 * device descriptor file. deviceSettings connects on first use, opens the screen from the
 * navigation drawer and waits until the device name summary is filled. open taps a row and waits
 * for the expected fragment in the main container. Preferences are driven through their own
 * listeners, and awaitCommand, idleFor and settle pace the test on the command log, the looper
 * clock and short real sleeps.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.navigation.NavigationView;
import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.devicelog.DeviceLogFragment;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsDetailsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsFragment;
import com.solvilio.dataman.quicksetup.miroria.MiroRiaFragment;
import com.solvilio.dataman.quicksetup.preference.DmccEditTextPreference;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsFragment;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesFragment;
import com.solvilio.dataman.quicksetup.targetdecoding.TargetDecodingFragment;

import app.miroria.editor.Symbol.SymbolSpan;

import standin.ReaderStandIn;

/** Device settings (E1) and the preference screens it opens (E2-E4, C10), against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private ReaderStandIn reader;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.reader();
        // Seeded OFF so the focus test can watch it turn ON.
        reader.settings.put("FOCUS.AUTOFOCUS.MID-RANGE", "OFF");
        // The total is 2, partial results are off, the re-read limit is 1, and each symbology has
        // its own maximum, none above the total.
        String[][] multicode = {{"DECODER.MAX-TO-DECODE", "2"}, {"DECODER.ALLOW-PARTIAL-RESULTS", "OFF"},
                {"DECODER.REREAD-NOT-LAST-N", "1"}, {"DECODER.MAX-TO-DECODE-1D", "1"}, {"DECODER.MAX-TO-DECODE-DATAMATRIX", "2"},
                {"DECODER.MAX-TO-DECODE-QR", "2"}, {"DECODER.MAX-TO-DECODE-DOTCODE", "1"}, {"DECODER.MAX-TO-DECODE-OCR", "1"}};
        // Each pair is a setting name and the value the reader will report for it.
        for (String[] s : multicode) reader.settings.put(s[0], s[1]);
    }

    /** A handheld MX reader: the model on which multicode and diagnostics rows are shown. */
    private void handheld() throws Exception {
        reader.settings.put("DEVICE.TYPE", "MX-1500");
        reader.settings.put("DEVICE.VARIANT", "MX-1500");
        // The descriptor comes from the app's own assets, so the model is described to the app the
        // same way the app describes it.
        reader.withDescriptor(new File("src/main/assets/DataManDevices.xml"));
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        Fragment[] f = new Fragment[1];
        // The fragment found on each poll is kept in the array, so the one that passed the type
        // check is the one returned.
        AppDriver.idleUntil(() -> type.isInstance(f[0] = main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer)));
        return type.cast(f[0]);
    }

    private DeviceSettingsFragment deviceSettings() throws Exception {
        // Connects only when no test step has done so already;
        // rebootSavesSendsRebootAndLeavesTheMainScreen connects first with its own launcher
        // controller.
        if (main == null) main = AppDriver.connect((ConnectActivity) AppDriver.launch(), reader);
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.nav_device_settings, 0);
        DeviceSettingsFragment f = shown(DeviceSettingsFragment.class);
        // A filled device name shows the screen's first read of the reader has come back.
        AppDriver.idleUntil(() -> pref(f, R.string.key_settings_device_name).getSummary() != null);
        return f;
    }

    private static <P extends Preference> P pref(PreferenceFragmentCompat f, int key) {
        // The cast to P is unchecked, so a wrong type only fails with a ClassCastException where
        // the result is used.
        return f.findPreference(f.getString(key));
    }

    private static String summary(PreferenceFragmentCompat f, int key) {
        // String.valueOf turns a missing summary into the text null instead of throwing.
        return String.valueOf(pref(f, key).getSummary());
    }

    private <T extends Fragment> T open(DeviceSettingsFragment settings, int key, Class<T> type) {
        Preference p = pref(settings, key);
        // Calls the row's click listener directly instead of performClick, so the row must have
        // one set.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return shown(type);
    }

    private void awaitCommand(String command) {
        // Any earlier copy of the command satisfies this wait, which is why tests clear
        // reader.commands before the step they check.
        AppDriver.idleUntil(() -> reader.commands.contains(command));
    }

    /** Lets the editor's 600 ms send delay pass. */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the replies to commands already sent arrive and run. */
    private static void settle() {
        // Ten rounds of idling with a 30 ms sleep between them give about 300 ms of real time,
        // enough for replies made on other threads to be posted and handled.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception so the callers need not
                // declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean shows(ImageView image, int drawable) {
        // Each getDrawable call returns a new object, but drawables loaded from the same resource
        // share a constant state, so comparing the states tells which resource is shown.
        return image.getDrawable() != null && image.getDrawable().getConstantState() == main.getDrawable(drawable).getConstantState();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceSettingsShowAndChangeTheReadersValues() throws Exception {
        reader.settings.put("DEVICE.VARIANT", "MX-1502 DL");
        reader.settings.put("2D.ALGORITHM", "0");
        reader.settings.put("DEVICE.FIRMWARE-VER", "v6.1.0_sr2");
        reader.settings.put("POWER.POWEROFF-TIMEOUT", "45");
        DeviceSettingsFragment f = deviceSettings();
        // The reader's v6.1.0_sr2 is shown as 6.1.0 SR2.
        assertEquals("6.1.0 SR2", summary(f, R.string.key_settings_firmware_version));
        assertEquals("STANDIN-8072", summary(f, R.string.key_settings_device_name));
        assertEquals("1A2B3C4D", summary(f, R.string.key_settings_serial_number));
        assertEquals("Single", summary(f, R.string.key_trigger_types));
        // The burst rows stay hidden until the trigger type is Burst.
        assertFalse(pref(f, R.string.key_trigger_burst_length).isVisible());
        assertFalse(pref(f, R.string.key_multicode).isVisible()); // shown for handheld MX models only

        // trigger type Burst shows the burst rows and reaches the reader
        pref(f, R.string.key_trigger_types).callChangeListener("3");
        awaitCommand("SET TRIGGER.TYPE 3");
        assertEquals("Burst", summary(f, R.string.key_trigger_types));
        assertTrue(pref(f, R.string.key_trigger_burst_length).isVisible());

        // the timeout picker clamps to the setting's range (10..10000 ms)
        Preference timeout = pref(f, R.string.key_trigger_timeout);
        // The timeout row opens a number dialog rather than an inline editor.
        timeout.getOnPreferenceClickListener().onPreferenceClick(timeout);
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) picker.findViewById(R.id.numberEditText)).setText("250000");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed 250000 is clamped to the range's top value of 10000.
        awaitCommand("SET DECODER.TIMEOUT 10000");
        assertEquals("10000 ms", summary(f, R.string.key_trigger_timeout));

        // reader mode, only on the MX-1502 DL variant
        ListPreference readerMode = pref(f, R.string.key_reader_mode_settings);
        // The reader-mode row appears only after the variant has been read.
        AppDriver.idleUntil(readerMode::isVisible);
        assertEquals("Standard", readerMode.getSummary().toString());
        readerMode.callChangeListener("1");
        AppDriver.idleUntil(() -> "Deep learning".equals(readerMode.getSummary().toString()));
        // The choice lands in the reader's settings, not only in the summary.
        assertEquals("1", reader.settings.get("2D.ALGORITHM"));

        // a power-off time that is not in the list is listed in its place
        ListPreference powerOff = pref(f, R.string.key_poweroff_timeout);
        // The reader's 45 has no entry in the list, so the screen lists it in its place. The third
        // entry is still 1 min.
        assertEquals("45 s", powerOff.getEntry());
        assertEquals("1 min", powerOff.getEntries()[2]);
        // A true return means the handler accepted the new value.
        assertTrue(powerOff.callChangeListener("300"));
        awaitCommand("SET POWER.POWEROFF-TIMEOUT 300");
        pref(f, R.string.key_enable_beeper).callChangeListener(false);
        awaitCommand("SET BEEPER.ENABLED OFF");

        // the companion's battery broadcast reads the configuration again
        reader.settings.put("BATTERY.CHARGE", "55");
        main.sendBroadcast(new Intent("com.solvilio.mxconnect.status.BATTERY_CHARGE"));
        AppDriver.idleUntil(() -> summary(f, R.string.key_settings_battery_charge).startsWith("55%"));
        // Lets the replies to the battery re-read finish, so they cannot arrive in the middle of
        // the reset below.
        settle();

        // reset: CONFIG.DEFAULT reaches the reader and the screen reads its values back
        reader.settings.put("DEVICE.NAME", "RENAMED");
        Preference reset = pref(f, R.string.key_reset_device);
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("CONFIG.DEFAULT");
        AppDriver.idleUntil(() -> "RENAMED".equals(summary(f, R.string.key_settings_device_name)));
        // These are the values this test set earlier and the reader still holds, so they prove the
        // screen shows what it read back after the reset.
        assertEquals("Burst", summary(f, R.string.key_trigger_types));
        assertFalse(((CheckBoxPreference) pref(f, R.string.key_enable_beeper)).isChecked());
        assertEquals("5 min", powerOff.getEntry());
    }

    @Test
    public void rebootSavesSendsRebootAndLeavesTheMainScreen() throws Exception {
        ActivityController<? extends Activity> connect = AppDriver.launcher();
        main = AppDriver.connect((ConnectActivity) connect.get(), reader);
        // The connect screen is backgrounded, as it would be behind the main screen, so it can be
        // resumed after the reboot.
        connect.pause().stop();
        deviceSettings();
        main.startFirmwareUpdate(); // back from a sub-screen, every setting is read again while the reboot goes out
        shadowOf(Looper.getMainLooper()).idle();
        // Back returns from the sub-screen to the device settings screen.
        main.onBackPressed();
        DeviceSettingsFragment f = shown(DeviceSettingsFragment.class);
        // Makes an unsaved change, so that rebooting asks whether to save first.
        pref(f, R.string.key_enable_beeper).callChangeListener(false);
        awaitCommand("SET BEEPER.ENABLED OFF");
        Preference reboot = pref(f, R.string.key_reboot_device);
        reboot.getOnPreferenceClickListener().onPreferenceClick(reboot);
        // unsaved changes: save and reboot
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("REBOOT");
        AppDriver.idleUntil(main::isFinishing);
        assertTrue(reader.commands.indexOf("CONFIG.SAVE") < reader.commands.indexOf("REBOOT"));

        // the connect screen waits for the reader, then connects again
        connect.restart().start().resume();
        assertEquals(View.VISIBLE, connect.get().findViewById(R.id.rlRebootMode).getVisibility());
        // Advancing the clock by 25 seconds lets the wait run out, and the screen then starts the
        // main screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        AppDriver.idleUntil(() -> shadowOf(connect.get()).getNextStartedActivity() != null);
    }

    @Test
    public void focusSwitchSetsMidRangeAutofocus() throws Exception {
        DeviceSettingsFragment settings = deviceSettings();
        // The focus row shows only once the reader's values have been read.
        AppDriver.idleUntil(() -> pref(settings, R.string.key_focus).isVisible());
        FocusSettingsFragment f = open(settings, R.string.key_focus, FocusSettingsFragment.class);
        TwoStatePreference midRange = pref(f, R.string.key_middle_range_mode);
        // The screen reads the mid-range setting on opening, so the check below waits for that
        // read.
        awaitCommand("GET FOCUS.AUTOFOCUS.MID-RANGE");
        assertFalse(midRange.isChecked());
        midRange.callChangeListener(true);
        awaitCommand("SET FOCUS.AUTOFOCUS.MID-RANGE ON");
        // The switch shows ON only once the change has been handled.
        AppDriver.idleUntil(midRange::isChecked);
        assertEquals("ON", reader.settings.get("FOCUS.AUTOFOCUS.MID-RANGE"));
    }

    @Test
    public void symbologyCheckboxesFollowAndSetTheReader() throws Exception {
        SymbologyPreferencesFragment f = open(deviceSettings(), R.string.key_symbologies, SymbologyPreferencesFragment.class);
        CheckBoxPreference qr = f.findPreference("symbol.qr");
        AppDriver.idleUntil(qr::isChecked);
        // The state is set before the click listener runs, as a real click would do, so the
        // listener sees the new state.
        qr.setChecked(false);
        qr.getOnPreferenceClickListener().onPreferenceClick(qr);
        AppDriver.idleUntil(() -> "OFF".equals(reader.settings.get("SYMBOL.QR")));
    }

    @Test
    public void multicodeFieldsAreBoundToReaderCommands() throws Exception {
        handheld();
        // Without a value from the reader, the DotCode row is marked unsupported and disabled.
        reader.settings.remove("DECODER.MAX-TO-DECODE-DOTCODE");
        MulticodeSettingsFragment f = open(deviceSettings(), R.string.key_multicode, MulticodeSettingsFragment.class);
        DmccEditTextPreference total = pref(f, R.string.key_number_of_codes);
        DmccEditTextPreference qr = pref(f, R.string.key_max_qr_number_of_codes);
        // This waits until both values are shown and the re-read limit has been asked for, which
        // is the end of the screen's first reads.
        AppDriver.idleUntil(() -> "2".equals(total.getText()) && "2".equals(qr.getText()) && reader.commands.contains("GET DECODER.REREAD-NOT-LAST-N"));
        settle();
        // The number of reads is taken between two settles; an equal count afterwards shows the
        // screen does not ask again.
        long reads = reader.commands.stream().filter(c -> c.startsWith("GET DECODER.MAX-TO-DECODE")).count();
        settle();
        assertEquals("a shown value is read once", reads, reader.commands.stream().filter(c -> c.startsWith("GET DECODER.MAX-TO-DECODE")).count());
        Preference dotCode = pref(f, R.string.key_max_dotcode_number_of_codes);
        assertEquals(f.getString(R.string.multicode_setting_not_supported), dotCode.getSummary().toString());
        assertFalse(dotCode.isEnabled());
        // With partial results off, the total reads = 2. With them on, it reads <= 4 further down.
        assertEquals("= 2", String.valueOf(total.getSummary()));

        // refused: not a number, and a maximum above the total
        assertFalse(total.callChangeListener("two"));
        assertEquals(f.getString(R.string.multicode_integer_numbers_only), ShadowToast.getTextOfLatestToast());
        // A QR maximum of 5 is above the total of 2.
        assertFalse(qr.callChangeListener("5"));
        assertEquals(f.getString(R.string.multicode_number_of_codes_smaller), ShadowToast.getTextOfLatestToast());

        // raising the total saves it, updates the re-read limit and offers to raise every maximum
        assertTrue(total.callChangeListener("4"));
        // callChangeListener does not store the value, so it is set by hand as the preference
        // itself would do after acceptance.
        total.setText("4");
        awaitCommand("SET DECODER.MAX-TO-DECODE 4");
        // The test expects the re-read limit to follow the total minus one: 2 and 1 as seeded, 4
        // and 3 after the change.
        AppDriver.idleUntil(() -> reader.commands.contains("SET DECODER.REREAD-NOT-LAST-N 3"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCommand("SET DECODER.MAX-TO-DECODE-OCR 4");
        // The 1D maximum was 1 and is now 4 as well.
        assertEquals("4", reader.settings.get("DECODER.MAX-TO-DECODE-1D"));
        assertEquals("= 4", String.valueOf(total.getSummary()));
        CheckBoxPreference partial = pref(f, R.string.key_allow_partial_result);
        assertFalse(partial.isChecked());
        partial.performClick();
        awaitCommand("SET DECODER.ALLOW-PARTIAL-RESULTS ON");
        AppDriver.idleUntil(() -> "<= 4".equals(String.valueOf(total.getSummary())));

        // "read same code again": a change the reader takes is saved; one it leaves unanswered is put back, unsaved
        CheckBoxPreference reread = pref(f, R.string.key_allow_reread_same_code);
        settle();
        // The box is clear while the reader's limit is 3. Clicking it sends 0, so checked means a
        // limit of 0.
        assertFalse(reread.isChecked());
        // The old log is dropped so that CONFIG.SAVE can only come from this click.
        reader.commands.clear();
        reread.performClick();
        awaitCommand("SET DECODER.REREAD-NOT-LAST-N 0");
        awaitCommand("CONFIG.SAVE");
        settle();
        // Cleared again, so the check at the end covers only the unanswered change.
        reader.commands.clear();
        reader.replyDelayMs = 6000; // past the command timeout
        reread.performClick();
        // The click shows the new state at once, before any reply arrives.
        assertFalse(reread.isChecked());
        awaitCommand("SET DECODER.REREAD-NOT-LAST-N 3");
        // With no reply in time, the box is put back to its previous state.
        AppDriver.idleUntil(reread::isChecked);
        reader.replyDelayMs = 0;
        // A command sent after the delay is removed shows the reader has caught up, so the missing
        // CONFIG.SAVE below is not just late.
        main.deviceController.getSession().sendCommand("GET DEVICE.NAME");
        awaitCommand("GET DEVICE.NAME");
        assertFalse(reader.commands.contains("CONFIG.SAVE"));
    }

    @Test
    public void scriptEditorLoadsEditsAndSavesTheReadersScript() throws Exception {
        DeviceSettingsFragment settings = deviceSettings();
        MiroRiaFragment f = open(settings, R.string.key_data_formatting_settings, MiroRiaFragment.class);
        // formatting is off on the reader: enable it
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        clickPositive();
        awaitCommand("SET FORMAT.MODE 1");
        awaitCommand("GET FORMAT.SCRIPT");
        settle();
        EditText input = f.getView().findViewById(R.id.etDataFormat);
        ViewGroup symbols = f.getView().findViewById(R.id.vSymbols);
        symbols.getChildAt(0).performClick(); // code
        // Plain text typed between two symbols becomes its own output line in the script.
        input.getText().append(" / ");
        input.setSelection(input.length());
        symbols.getChildAt(1).performClick(); // symbology
        // 700 ms passes the 600 ms send delay, so the edited script goes out.
        idleFor(700);
        // lastPayload holds the last script the reader received.
        AppDriver.idleUntil(() -> new String(reader.lastPayload, StandardCharsets.US_ASCII).contains("symbology.name"));
        String script = new String(reader.lastPayload, StandardCharsets.US_ASCII);
        // The script must hold this exact text, with its indentation.
        assertTrue(script, script.contains("output.content += decodeResults[i].content;\n            output.content += \" / \";"));
        assertTrue(script, script.contains("<solvilio_data_formatting script-version = \"1\">"));

        // leaving saves the configuration, an edit made just before included; coming back shows the reader's script as symbols
        input.getText().append("!");
        reader.commands.clear();
        main.getSupportFragmentManager().popBackStack();
        awaitCommand("CONFIG.SAVE");
        assertTrue(new String(reader.lastPayload, StandardCharsets.US_ASCII).contains("output.content += \"!\";"));
        // Remembering the last read of the script lets the wait below spot a fresh read when the
        // editor reopens.
        int gets = reader.commands.lastIndexOf("GET FORMAT.SCRIPT");
        MiroRiaFragment again = open(shown(DeviceSettingsFragment.class), R.string.key_data_formatting_settings, MiroRiaFragment.class);
        AppDriver.idleUntil(() -> reader.commands.lastIndexOf("GET FORMAT.SCRIPT") > gets);
        EditText loaded = again.getView().findViewById(R.id.etDataFormat);
        settle();
        // Two symbol spans, code and symbology, are rebuilt from the reader's script.
        AppDriver.idleUntil(() -> loaded.getText().getSpans(0, loaded.length(), SymbolSpan.class).length == 2);
        assertTrue(loaded.getText().toString().contains(" / "));

        // the latest read result is shown under the editor
        main.deviceController.getSession().sendCommand("TRIGGER ON");
        TextView label = again.getView().findViewById(R.id.tvResult);
        AppDriver.idleUntil(() -> label.getText().toString().contains("STANDIN-0001"));
    }

    @Test
    public void scriptOfAnOlderEditorIsRegeneratedOnConnect() throws Exception {
        reader.settings.put("FORMAT.MODE", "1");
        // A script with no script-version line, which the app treats as written by an older
        // editor.
        reader.lastPayload = ("// <solvilio_data_formatting><token_based><code/></token_based></solvilio_data_formatting>\n"
                + "function onResult (decodeResults, readerProperties, output) { output.content = decodeResults[0].content; }\n")
                .getBytes(StandardCharsets.US_ASCII);
        deviceSettings();
        // On connect the app asks whether to regenerate the script.
        AppDriver.idleUntil(() -> main.getString(R.string.miroria_script_generated_by_olderversion)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming writes a version 1 script back to the reader.
        AppDriver.idleUntil(() -> new String(reader.lastPayload, StandardCharsets.US_ASCII).contains("script-version = \"1\""));
        assertTrue(new String(reader.lastPayload, StandardCharsets.US_ASCII).contains("output.content += decodeResults[i].content;"));
    }

    @Test
    public void targetDecodingShowsAndSetsTheCenteringWindow() throws Exception {
        reader.settings.put("DECODER.TARGET-DECODING", "ON");
        // The window is stored as four numbers, which this test sets to 3 4 10 10.
        reader.settings.put("DECODER.CENTERING-WINDOW", "3 4 10 10");
        reader.settings.put("DECODER.USE-CENTERING", "ON");
        TargetDecodingFragment f = open(deviceSettings(), R.string.key_target_decoding_settings, TargetDecodingFragment.class);
        ImageView image = f.getView().findViewById(R.id.ivTargetDecoding);
        AppDriver.idleUntil(() -> shows(image, R.drawable.tg_normal));
        // The status line stays hidden while target decoding is on.
        assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.tvStatus).getVisibility());

        ListView windows = f.getView().findViewById(R.id.lvOptions);
        windows.performItemClick(null, 0, 0); // small window, same place
        // The first two values stay 3 4, and the last two go from 10 to 5.
        awaitCommand("SET DECODER.CENTERING-WINDOW 3 4 5 5");
        AppDriver.idleUntil(() -> shows(image, R.drawable.tg_small));
        // Choosing a window keeps centering on.
        assertEquals("ON", reader.settings.get("DECODER.USE-CENTERING"));
        main.deviceController.getSession().sendCommand("TRIGGER ON"); // the read image replaces the picture
        AppDriver.idleUntil(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // The switch in the action bar turns target decoding on and off.
        SwitchCompat onOff = main.findViewById(R.id.actionbar_switch);
        onOff.performClick();
        awaitCommand("SET DECODER.TARGET-DECODING OFF");
        AppDriver.idleUntil(() -> shows(image, R.drawable.tg_off));
    }

    @Test
    public void aLogTheReaderDoesNotGiveShowsTheEmptyMessage() throws Exception {
        DeviceLogFragment f = open(deviceSettings(), R.string.key_settings_device_log, DeviceLogFragment.class);
        // The reader has no log file, so the empty message shows and the progress bar is gone.
        AppDriver.idleUntil(() -> f.getView().findViewById(R.id.tvEmptyDeviceLog).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.getView().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void deviceLogListsTheReadersLogNewestFirstAndShares() throws Exception {
        String log = "01/02/20 10:00:00.100 Power on\r\nnot a log line\r\n01/02/20 10:05:30.250 Trigger\r\n";
        // Three lines, one of which does not start with a timestamp.
        reader.files.put("GET DEVICE.LOG", log.getBytes(StandardCharsets.US_ASCII));
        DeviceLogFragment f = open(deviceSettings(), R.string.key_settings_device_log, DeviceLogFragment.class);
        RecyclerView list = f.getView().findViewById(R.id.rvDeviceLog);
        AppDriver.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // Two items: the line without a timestamp is not listed.
        assertEquals(2, list.getAdapter().getItemCount());
        // A RecyclerView creates its child views only in a layout pass, so one is run by hand
        // before a row is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // The newest entry comes first.
        assertEquals("Trigger", ((TextView) list.getChildAt(0).findViewById(R.id.tvMessage)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.sharelog);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The shared text is the log exactly as received, the unlisted line included.
        assertEquals(log, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void diagnosticsAreCollectedSavedAndShared() throws Exception {
        // Saving to the public Downloads folder needs the write permission and mounted storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        reader.files.put("GET DEVICE.LOG", "01/02/20 10:00:00.100 Power on\r\n".getBytes(StandardCharsets.US_ASCII));
        reader.files.put("CONFIG.SEND", "SET BEEPER.ENABLED ON\r\n".getBytes(StandardCharsets.US_ASCII));
        // The diagnostics row is shown for the handheld MX model only.
        handheld();
        DeviceSettingsFragment settings = deviceSettings();
        assertTrue(pref(settings, R.string.key_settings_diagnostics).isVisible());
        DiagnosticsFragment f = open(settings, R.string.key_settings_diagnostics, DiagnosticsFragment.class);
        DiagnosticsDetailsFragment[] details = new DiagnosticsDetailsFragment[1];
        // The details page is a child fragment of the diagnostics screen, and it must be resumed
        // before its rows are read.
        AppDriver.idleUntil(() -> (details[0] = (DiagnosticsDetailsFragment) f.getChildFragmentManager()
                .findFragmentByTag(DiagnosticsDetailsFragment.TAG)) != null && details[0].isResumed());
        assertEquals("1A2B3C4D", summary(details[0], R.string.key_serial_number));
        // The summaries name the files that the saved archive will hold.
        assertEquals("deviceLog.txt", summary(details[0], R.string.key_device_log));
        assertEquals("config.cfg", summary(details[0], R.string.key_config));

        shadowOf(main).clickMenuItem(R.id.save);
        // Saving writes one archive into Downloads.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        // The archive is named after the device name.
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("STANDIN-8072-"));
        assertEquals(main.getString(R.string.diagnostics_saved), ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(saved[0])) {
            // The log file is stored byte for byte, and the JSON file holds the serial number.
            assertEquals("01/02/20 10:00:00.100 Power on\r\n", new String(zip.getInputStream(zip.getEntry("deviceLog.txt")).readAllBytes(), StandardCharsets.US_ASCII));
            assertTrue(new String(zip.getInputStream(zip.getEntry("Diagnostics.json")).readAllBytes(), StandardCharsets.UTF_8).contains("1A2B3C4D"));
        }

        shadowOf(main).clickMenuItem(R.id.share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("application/zip", share.getType());
        // Sharing points at the saved archive through the file provider's diagnostics path.
        assertEquals("content://com.solvilio.dataman.quicksetup.fileprovider/diagnostics/" + saved[0].getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
