/*
 * Tests the app's firmware update flow by driving its screens, with the reader simulated by
 * ReaderStandIn and firmware served by FirmwareServerStandIn from a temporary folder. setUp writes
 * a per-device index and one firmware binary into that folder, and connect writes the top-level
 * index before launching and connecting. The helpers then walk the UI from the navigation drawer
 * to device settings, the firmware list and the details screen. Each test checks the screens, the
 * dialogs, the server's logged requests (path and status) and the commands and payload the reader
 * received.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareDetailsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareUpdateFragment;

import standin.FirmwareServerStandIn;
import standin.ReaderStandIn;

/** Firmware jobs F1-F3 against the reader stand-in and the firmware server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /**
     * Holds the files the server serves; its root is handed to the server in setUp.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Its length also appears in the load command: the 5000 in the FIRMWARE.LOAD pattern must
     * equal image.length.
     */
    private final byte[] image = new byte[5000];
    private ReaderStandIn reader;
    private FirmwareServerStandIn server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same image bytes on every run, so a failed payload comparison can
        // be reproduced.
        new Random(8).nextBytes(image);
        // firmware update is offered for MX readers (DeviceConfig.isModelSupported)
        reader = new ReaderStandIn(0, "admin", AppDriver.PASSWORD);
        // The type must match the device entry written by connect, whose id is the lowercased
        // type, here "mx-1500", the folder holding the per-device index and binary.
        reader.settings.put("DEVICE.TYPE", "MX-1500");
        reader.withDescriptor(new File("src/main/assets/DataManDevices.xml"));
        File root = folder.getRoot();
        // Lists 6.1.0 and 6.2.0 as stable and 6.3.0 as development. Only the 6.2.0 binary is
        // written below, so downloading 6.1.0 gets a 404.
        write("mx-1500/index.json", "["
                + entry(1, "6.1.0", "Firmware 6.1.0", "stable") + "," + entry(2, "6.2.0", "Firmware 6.2.0", "stable") + ","
                + entry(3, "6.3.0", "Firmware 6.3.0 beta", "development") + "]");
        Files.write(new File(root, "mx-1500/fw-6.2.0.bin").toPath(), image);
        // The system property quicksetup.firmware.url must be set; only its port is used, so the
        // server listens where the app will connect.
        server = new FirmwareServerStandIn(root, URI.create(System.getProperty("quicksetup.firmware.url")).getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a test has already closed the server itself.
        server.close();
        reader.close();
    }

    private static String entry(int id, String version, String title, String channel) {
        // The Java text "\\n" puts a backslash-n escape into the JSON, which the app reads as a
        // newline. The details screen therefore shows "Release 6.2.0" and "notes" on two lines.
        return "{\"id\":" + id + ",\"file\":\"mx-1500/fw-" + version + ".bin\",\"filetype\":\"bin\",\"version\":\"" + version
                + "\",\"title\":\"" + title + "\",\"description\":\"Release " + version + "\\nnotes\",\"channel\":\"" + channel
                + "\",\"created\":\"2024-01-02T03:04:05\"}";
    }

    private void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates intermediate folders such as mx-1500 so the write below does not fail on a
        // missing directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Connects from the launcher with the server's index listing the given device types. */
    private void connect(String... types) throws Exception {
        List<String> index = new ArrayList<>();
        // For "MX-1500" this adds {"name":"MX-1500","id":"mx-1500"}. List.toString joins the
        // entries as "[a, b]", which is also a valid JSON array.
        for (String type : types) index.add("{\"name\":\"" + type + "\",\"id\":\"" + type.toLowerCase() + "\"}");
        write("index.json", index.toString());
        // Keeps the connected activity in main; every UI helper below reads fragments from it.
        main = AppDriver.connect((ConnectActivity) AppDriver.launch(), reader);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Fragment transactions finish asynchronously, so the helper idles until the container
        // holds the wanted type before looking it up again and casting.
        AppDriver.idleUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer));
    }

    private DeviceSettingsFragment deviceSettings() {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_device_settings, 0);
        return shown(DeviceSettingsFragment.class);
    }

    private static Preference find(PreferenceFragmentCompat fragment, int key) {
        // Preference keys are string resources, so the resource id is resolved through the
        // fragment first.
        return fragment.findPreference(fragment.getString(key));
    }

    private static String titles(PreferenceCategory category) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            Preference p = category.getPreference(i);
            // Each entry becomes "title;" or "title (summary);". For example, a current version
            // reads "Firmware 6.1.0 (Current version);".
            titles.append(p.getTitle()).append(p.getSummary() != null ? " (" + p.getSummary() + ")" : "").append(";");
        }
        return titles.toString();
    }

    /** Opens the firmware list from device settings and waits for it to load. */
    private FirmwareUpdateFragment firmwareList() {
        Preference update = find(deviceSettings(), R.string.key_settings_firmware_update);
        // Waits for the background check to report an update before opening the list.
        AppDriver.idleUntil(() -> "New firmware available".equals(String.valueOf(update.getSummary())));
        update.performClick();
        FirmwareUpdateFragment list = shown(FirmwareUpdateFragment.class);
        PreferenceCategory stable = (PreferenceCategory) find(list, R.string.key_available_firmware_versions);
        // Idles until the stable category's first title begins with "Firmware", meaning the loaded
        // versions have replaced whatever the category showed first.
        AppDriver.idleUntil(() -> titles(stable).startsWith("Firmware"));
        return list;
    }

    private static String message(Dialog dialog) {
        // String.valueOf turns missing text into "null" rather than throwing, so a wrong dialog
        // fails as a mismatch.
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Taps update; off Wi-Fi (as here) the app asks first, and the test goes on. */
    private static void download(FirmwareDetailsFragment details) {
        details.getView().findViewById(R.id.btnUpdate).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are not on Wi-Fi. The download may use mobile data. Continue?", message(warning));
        // Confirming continues to the download; cancelling would leave nothing for the callers to
        // check.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void connectingChecksSupportAndAnUpdateShowsAsAvailable() throws Exception {
        // The index lists another type first, so the match must pick MX-1500 out of several
        // entries.
        connect("DM8072", "MX-1500");
        Preference update = find(deviceSettings(), R.string.key_settings_firmware_update);
        AppDriver.idleUntil(() -> "New firmware available".equals(String.valueOf(update.getSummary())));
    }

    @Test
    public void checkedSinceTheListChangedShowsNoUpdate() throws Exception {
        long now = System.currentTimeMillis();
        // The file's time is an hour older than the stored check time, so the server answers the
        // per-device index with 304. No update is then reported and the summary stays null.
        new File(folder.getRoot(), "mx-1500/index.json").setLastModified(now - 3600000); // the list changed an hour ago
        // commit() writes synchronously, so the value is in place before connect starts the check.
        RuntimeEnvironment.getApplication().getSharedPreferences("lastFirmwareCheck", 0).edit().putLong("mx-1500", now).commit();
        connect("MX-1500");
        AppDriver.idleUntil(() -> server.requests.contains("/mx-1500/index.json 304"));
        assertEquals(null, find(deviceSettings(), R.string.key_settings_firmware_update).getSummary());
    }

    @Test
    public void deviceTypeMissingFromTheIndexIsNotSupported() throws Exception {
        connect("DM8072");
        AppDriver.idleUntil(() -> server.requests.contains("/index.json 200"));
        find(deviceSettings(), R.string.key_settings_firmware_update).performClick();
        FirmwareUpdateFragment list = shown(FirmwareUpdateFragment.class);
        assertEquals("Firmware updates are not supported for this reader.;",
                titles((PreferenceCategory) find(list, R.string.key_available_firmware_versions)));
        // Only the top-level index was fetched; an unsupported type never leads to a per-device
        // request.
        assertEquals("[/index.json 200]", server.requests.toString());
    }

    @Test
    public void listShowsStableFirmwareAndRevealsDevelopmentFirmware() throws Exception {
        connect("MX-1500");
        FirmwareUpdateFragment list = firmwareList();
        assertEquals("6.1.0", String.valueOf(find(list, R.string.key_current_firmware_version).getSummary()));
        assertEquals("Firmware 6.1.0 (Current version);Firmware 6.2.0;",
                titles((PreferenceCategory) find(list, R.string.key_available_firmware_versions)));
        PreferenceCategory development = (PreferenceCategory) find(list, R.string.key_pre_release_firmware_versions);
        assertEquals("Show pre-release firmware;", titles(development));
        // The category's only entry at first is a toggle, and clicking it replaces the toggle with
        // the development entries.
        development.getPreference(0).performClick();
        assertEquals("Firmware 6.3.0 beta;", titles(development));
    }

    @Test
    public void installDownloadsTheFileAndLoadsItOntoTheReader() throws Exception {
        reader.settings.put("BATTERY.CHARGE", "30"); // on external power (the stand-in's default) any charge will do
        connect("MX-1500");
        ((PreferenceCategory) find(firmwareList(), R.string.key_available_firmware_versions)).getPreference(1).performClick();
        FirmwareDetailsFragment details = shown(FirmwareDetailsFragment.class);
        assertEquals("Firmware 6.2.0\n\nRelease 6.2.0\nnotes",
                ((TextView) details.getView().findViewById(R.id.tvDescription)).getText().toString());
        // A 2000 ms delay plus the 10 s advance of the looper clock below keep the download
        // running through a keep-alive period.
        server.delayMs = 2000; // the download outlasts the reader's keep-alive period (10 s by the main looper's clock)
        download(details);
        shadowOf(Looper.getMainLooper()).idle(); // the download starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Waits for exactly two keep-alive commands. The check on the next line then shows that no
        // request for the binary had been logged yet, so both arrived while downloading.
        AppDriver.idleUntil(() -> reader.commands.stream().filter("POWER.POWEROFF-RESET-TIMEOUT"::equals).count() == 2);
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("/mx-1500/fw-6.2.0.bin"))); // while downloading
        AppDriver.idleUntil(() -> reader.lastPayload.length > 0);
        // The reader must receive the served file byte for byte.
        assertArrayEquals(image, reader.lastPayload);
        // The pattern expects the size 5000, a quoted value of digits, dots, spaces and colons,
        // and "qsa" twice.
        assertTrue(reader.commands.stream().anyMatch(c -> c.matches("FIRMWARE\\.LOAD 5000 \"[0-9. :]+\" \"qsa\" \"qsa\"")));
        AppDriver.idleUntil(() -> message(ShadowDialog.getLatestDialog()).equals("Waiting for the reader to restart…"));
    }

    @Test
    public void lowBatteryWithoutExternalPowerIsRefused() throws Exception {
        reader.settings.put("BATTERY.CHARGE", "30");
        // A 30% charge alone is accepted (see the install test); the refusal needs external power
        // off as well.
        reader.settings.put("POWER.EXTERNAL", "OFF");
        connect("MX-1500");
        ((PreferenceCategory) find(firmwareList(), R.string.key_available_firmware_versions)).getPreference(1).performClick();
        FirmwareDetailsFragment details = shown(FirmwareDetailsFragment.class);
        Button button = details.getView().findViewById(R.id.btnUpdate);
        download(details);
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message(ShadowDialog.getLatestDialog()).endsWith("It is at 30%."));
        // The button now reads "Install", so the downloaded file is kept and a second tap skips
        // the download.
        assertEquals("Install", button.getText().toString());
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.dismiss();
        button.performClick(); // the downloaded firmware is checked again for install
        // A different dialog object proves the refusal was raised again rather than the old one
        // being reused.
        assertNotSame(warning, ShadowDialog.getLatestDialog());
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith("It is at 30%."));
        // Neither tap may load firmware onto the reader.
        assertFalse(reader.commands.stream().anyMatch(c -> c.startsWith("FIRMWARE.LOAD")));
    }

    @Test
    public void aFirmwareFileMissingOnTheServerFailsTheDownload() throws Exception {
        connect("MX-1500");
        ((PreferenceCategory) find(firmwareList(), R.string.key_available_firmware_versions)).getPreference(0).performClick();
        download(shown(FirmwareDetailsFragment.class)); // 6.1.0, whose file the server lacks
        AppDriver.idleUntil(() -> message(ShadowDialog.getLatestDialog()).equals("Downloading the firmware failed."));
        assertTrue(server.requests.contains("/mx-1500/fw-6.1.0.bin 404"));
        assertFalse(reader.commands.stream().anyMatch(c -> c.startsWith("FIRMWARE.LOAD")));
    }

    /** Opens the firmware list from device settings, waits for its error, closes it and goes back. */
    private void listError() {
        // Remembers the current dialog so the wait below notices when a new one appears, compared
        // by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        find(shown(DeviceSettingsFragment.class), R.string.key_settings_firmware_update).performClick();
        shown(FirmwareUpdateFragment.class);
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("Unable to reach the firmware server.", message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // Returns to device settings so the next call can find the firmware preference again.
        main.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void aListTheServerCannotGiveIsReportedWhileItsScreenIsShown() throws Exception {
        // Without the per-device index, the check made on connecting gets a 404.
        new File(folder.getRoot(), "mx-1500/index.json").delete();
        connect("MX-1500");
        deviceSettings();
        AppDriver.idleUntil(() -> server.requests.contains("/mx-1500/index.json 404"));
        // The delay lets the screen be left before the answer arrives; the error must not then be
        // shown on another screen.
        server.delayMs = 500;
        find(shown(DeviceSettingsFragment.class), R.string.key_settings_firmware_update).performClick();
        shown(FirmwareUpdateFragment.class);
        main.getSupportFragmentManager().popBackStackImmediate(); // left before the answer
        // From here answers arrive at once, so the next listError sees the server's 404 as the
        // error.
        server.delayMs = 0;
        listError(); // the server's error page
        // With the server closed, the request fails to connect, and the same error message is
        // still expected.
        server.close();
        listError(); // no server at all
    }
}
