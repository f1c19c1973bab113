/*
 * Tests the connect screen end to end against a ReaderStandIn that setUp creates fresh for each
 * test and tearDown closes. The flows covered are: discovery on a real network interface of the
 * test machine, with the device info page and a forced IP change; adding a reader by host and
 * port, with password prompts and refused input; waiting after a reboot; the device-type selector;
 * the about, settings and legal pages; a provisioning script run on connect; and a dropped
 * connection. The activity is launched lazily by launch or addDevice. The helpers
 * chooseDeviceType, enterPassword and nextActivity answer the dialogs the screen raises and
 * collect the activity it starts.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InterfaceAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.connect.NetworkDeviceInfoFragment;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.PreferencesUtil;
import com.solvilio.dataman.quicksetup.fragments.AppSettingsFragment;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * Created fresh in setUp for every test, so no test sees another's commands or settings.
     */
    private ReaderStandIn reader;
    /**
     * Null until launch or addDevice runs.
     */
    private ConnectActivity activity;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.reader();
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private void launch() throws Exception {
        // The launcher activity is expected to be the connect screen, and the cast fails
        // otherwise.
        activity = (ConnectActivity) AppDriver.launch();
    }

    private AlertDialog addDevice(String host, int port, String password) throws Exception {
        // Launches only on the first call, so several addDevice calls in one test share one
        // activity and one dialog history.
        if (activity == null) {
            launch();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_add_device);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.hostEdit)).setText(host);
        ((EditText) dialog.findViewById(R.id.portEdit)).setText(String.valueOf(port));
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returned so the caller can check whether the dialog stayed open, which is what happens
        // when the input is refused.
        return dialog;
    }

    /** Wi-Fi on an interface of this machine; the app's broadcasts go to the stand-in where the build points them. */
    private void wifiOnThisMachine() throws Exception {
        // The reader answers discovery on the broadcast address given by the dataman.broadcast
        // system property.
        reader.startDiscovery(System.getProperty("dataman.broadcast"));
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                // Only an address that has a broadcast address and is not loopback qualifies,
                // which in practice means a real IPv4 interface.
                if (address.getBroadcast() != null && !address.getAddress().isLoopbackAddress()) {
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setInetAddress(address.getAddress());
                    shadowOf(info).setNetworkId(1);
                    // The SSID is wrapped in quotes the way WifiManager reports it. The Wi-Fi line
                    // test below only looks for Lab inside the text.
                    shadowOf(info).setSSID("\"Lab\"");
                    // This connection info is what the app reads from the Wi-Fi service for as
                    // long as the test runs.
                    shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
                    return;
                }
            }
        }
        throw new AssertionError("no IPv4 interface with a broadcast address");
    }

    private void chooseDeviceType(int which) {
        // The selector is an appcompat dialog shown at launch. Index 0 chooses MX mode and index 1
        // the other mode, as deviceTypeSelectorSwitchesTheMode shows.
        androidx.appcompat.app.AlertDialog selector = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(selector.getListView()).performItemClick(which);
        // Idling lets the chosen mode be applied before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryListsTheReaderAndForceIpReachesIt() throws Exception {
        wifiOnThisMachine();
        launch();
        chooseDeviceType(1);
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        // A one-element array holds the matching row, because a lambda can only capture
        // effectively final locals.
        View[] row = new View[1];
        AppDriver.idleUntil(() -> {
            // Every visible row is scanned on each poll, since discovery can add rows in any
            // order.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.deviceName);
                if (name != null && name.getText().toString().equals("STANDIN-8072")) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });

        row[0].findViewById(R.id.infobutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat info = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(NetworkDeviceInfoFragment.TAG);
        assertEquals("STANDIN-8072", info.findPreference(activity.getString(R.string.key_network_device_name)).getSummary().toString());
        // The info page lists the address the reader answered from, which is the loopback address
        // here.
        assertEquals("127.0.0.1", info.findPreference(activity.getString(R.string.key_network_device_ip_address)).getSummary().toString());

        Preference forceIp = info.findPreference(activity.getString(R.string.key_network_device_force_ip_address));
        forceIp.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_ipaddress)).setText("10.0.0.7");
        ((EditText) dialog.findViewById(R.id.edit_username)).setText("admin");
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the reader ignores a wrong password: the wait ends
        assertFalse(waiting.isShowing());
        // A failed change leaves the IP dialog open, so the same dialog is filled again for the
        // retry.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(AppDriver.PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idleUntil(activity::isFinishing);
        // The change reached the reader's settings; the activity closing afterwards is what ends
        // the wait above.
        assertEquals("10.0.0.7", reader.settings.get("NETWORK.IP"));
    }

    @Test
    public void aListedReaderConnectsWhenTappedAndTheWifiLineShowsTheNetwork() throws Exception {
        wifiOnThisMachine();
        launch();
        // The connectivity broadcast makes the screen refresh its Wi-Fi line from the connection
        // info set up earlier.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView wifi = activity.findViewById(R.id.tvWifiInfo);
        assertTrue(wifi.getText().toString().contains("Lab"));
        chooseDeviceType(1);
        RecyclerView list = activity.findViewById(R.id.rvDevices);
        // The test waits for exactly three rows and taps the third.
        AppDriver.idleUntil(() -> list.getChildCount() == 3);
        list.getChildAt(2).performClick();
        enterPassword();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void afterARebootTheScreenWaitsAndReconnects() throws Exception {
        ActivityController<? extends android.app.Activity> controller = AppDriver.launcher();
        activity = (ConnectActivity) controller.get();
        MainActivity main = AppDriver.connect(activity, reader);
        // The connect screen is pushed to the background, as it would be behind the main screen.
        controller.pause().stop();
        // Pausing before disconnecting with false, and then finishing the main screen, leaves the
        // way a reboot from the main screen does.
        main.deviceController.setPaused(true);
        main.deviceController.disconnect(false);
        main.finish();
        controller.restart().start().resume();
        // On resume the connect screen shows its reboot-mode panel, with the reader's name in the
        // message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRebootMode).getVisibility());
        assertEquals(activity.getString(R.string.rebootmode_text, "STANDIN-8072"),
                ((TextView) activity.findViewById(R.id.tvRebootModeMessage)).getText().toString());
        // Advancing the looper's clock by 25 seconds lets the wait run out, after which the screen
        // reconnects and starts the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void deviceTypeSelectorSwitchesTheMode() throws Exception {
        launch();
        chooseDeviceType(0);
        // The default passed to getBoolean is the opposite of the expected value here and again
        // below, so each assertion proves the preference was really written.
        assertTrue(PreferencesUtil.getPreferences(activity).getBoolean("roadRunnerMode", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flMxMode).getVisibility());
        // The menu item brings the type selector back, so the mode can be changed a second time.
        shadowOf(activity).clickMenuItem(R.id.menu_connect_another_device);
        shadowOf(Looper.getMainLooper()).idle();
        chooseDeviceType(1);
        assertFalse(PreferencesUtil.getPreferences(activity).getBoolean("roadRunnerMode", true));
        assertEquals(View.GONE, activity.findViewById(R.id.flMxMode).getVisibility());
    }

    @Test
    public void aboutAppSettingsAndLegalPagesOpen() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.item_about), activity.getSupportActionBar().getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.appsettings);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(AppSettingsFragment.TAG);
        Preference imageSending = settings.findPreference(activity.getString(R.string.key_image_sending));
        // Clicking the preference flips it, and the check below relies on image sending starting
        // out enabled.
        imageSending.performClick();
        assertFalse(PreferencesUtil.isImageOrRoadRunnerEnabled(activity));

        // Leaves the settings page before the legal page is opened from the menu.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(activity).clickMenuItem(R.id.legal);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/legal.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void provisioningScriptRunsOnConnectAndIsDeleted() throws Exception {
        // The app names its script file once per process, from the external storage of the time.
        Field path = DeviceSession.class.getDeclaredField("SCRIPT_FILE");
        path.setAccessible(true);
        File script = (File) path.get(null);
        // The parent directory may not exist under the test's external storage.
        script.getParentFile().mkdirs();
        // Two commands, one per line. Both must reach the reader, and the file must then be gone.
        Files.write(script.toPath(), "SET BEEPER.ENABLED OFF\nSET DEVICE.NAME LINE-4\n".getBytes());
        launch();
        AppDriver.connect(activity, reader);
        assertEquals("OFF", reader.settings.get("BEEPER.ENABLED"));
        assertEquals("LINE-4", reader.settings.get("DEVICE.NAME"));
        assertFalse(script.exists());
    }

    @Test
    public void aDisconnectIsReported() throws Exception {
        launch();
        MainActivity main = AppDriver.connect(activity, reader);
        // Closing the reader cuts the connection, and the main screen must finish in answer.
        reader.close();
        AppDriver.idleUntil(main::isFinishing);
    }

    private void enterPassword() {
        // Other dialogs can appear first, so the wait holds until the newest alert dialog has the
        // password field.
        AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password) != null);
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) passwordDialog.findViewById(R.id.password)).setText(AppDriver.PASSWORD);
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one found is kept in the
        // array rather than asked for twice.
        AppDriver.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void wrongPasswordBringsThePasswordDialogAndTheRetryConnects() throws Exception {
        // The wrong password is refused, the password dialog appears, and entering the right one
        // then connects.
        addDevice("127.0.0.1", reader.getPort(), "wrong");
        enterPassword();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrMalformedIpIsRefused() throws Exception {
        // The cases are an empty host, an address with only three parts, and a port above 65535.
        // Each leaves the dialog open.
        assertTrue(addDevice("", reader.getPort(), AppDriver.PASSWORD).isShowing());
        assertTrue(addDevice("127.0.0", reader.getPort(), AppDriver.PASSWORD).isShowing());
        assertTrue(addDevice("127.0.0.1", 70000, AppDriver.PASSWORD).isShowing());
        // The real sleep, followed by idling, gives any stray connect attempt time to reach the
        // reader before the test asserts that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.commands.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceAddedByIpLogsInAndOpensTheMainScreen() throws Exception {
        addDevice("127.0.0.1", reader.getPort(), AppDriver.PASSWORD);
        Intent[] next = new Intent[1];
        AppDriver.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // GET DEVICE.TYPE in the log shows the app logged in and queried the reader, not only that
        // the screen changed.
        assertEquals(true, reader.commands.contains("GET DEVICE.TYPE"));
    }
}
