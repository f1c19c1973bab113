/*
 * Robolectric tests of how MainActivity moves between pages. Each test gets a reader from
 * AppDriver and a main screen built on it. It then drives the drawer, a local broadcast or the
 * activity's open methods, and checks which fragment fills the container and what the toolbar
 * shows. The main looper is idled after every action because fragment transactions and broadcasts
 * run as posted tasks. A check made before idling would still see the old page.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.deviceproxy.ProxyActivity;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.history2.HistoryFragment;
import com.solvilio.dataman.quicksetup.share.ShareFragment;
import com.solvilio.dataman.quicksetup.statistics.StatisticsFragment;

import com.solvilio.dataman.quicksetup.devicelog.DeviceLogFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareUpdateFragment;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsFragment;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesFragment;
import com.solvilio.dataman.quicksetup.targetdecoding.TargetDecodingFragment;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ReaderStandIn reader;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.reader();
        main = AppDriver.mainScreen(reader);
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    /**
     * Returns whatever fragment is attached to the container now, so a pending transaction shows
     * up only after the caller has idled the main looper.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void theDrawerReachesEachPage() {
        // The camera page is the start page, before any drawer click.
        assertTrue(shown() instanceof CameraFragment);
        assertEquals("Camera", title());
        // items and pages are parallel arrays: the item at index i must open the class at the same
        // index, and both must keep the same length. The last pair clicks back to the camera page,
        // so the loop also covers returning to the start.
        int[] items = {R.id.nav_device_settings, R.id.nav_result_history, R.id.nav_statistics, R.id.nav_share, R.id.nav_camera};
        Class<?>[] pages = {DeviceSettingsFragment.class, HistoryFragment.class, StatisticsFragment.class, ShareFragment.class, CameraFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], shown().getClass());
            // The expected title is taken from the clicked item's own label view, so this holds
            // whatever each label's string says; only the camera title is pinned as a literal.
            assertEquals(((androidx.appcompat.widget.AppCompatCheckedTextView) main.findViewById(items[i])
                    .findViewById(com.google.android.material.R.id.design_menu_item_text)).getText().toString(), title());
        }
    }

    @Test
    public void aProxyClientOpensTheProxyScreenAndADisconnectReturnsToTheConnectScreen() throws Exception {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // The intent carries only the action and no extras; Robolectric records the ProxyActivity
        // start instead of launching it.
        broadcasts.sendBroadcast(new Intent("ACTION_SOCKET_CONNECTION_ACCEPTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProxyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        reader.close(); // the reader goes away
        // Closing the reader ends the session, and the test waits until the main screen is
        // finishing.
        AppDriver.idleUntil(main::isFinishing);
    }

    @Test
    public void deviceSettingsOpenTheirScreensOnTopOfThePage() {
        main.findViewById(R.id.nav_device_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each open method is held as a Runnable and paired by index with the class in screens, so
        // both arrays must keep the same order.
        Runnable[] opens = {main::openFocus, main::openSymbologies, main::openMulticode, main::openTargetDecoding,
                main::startFirmwareUpdate, main::openDeviceLog, main::openDiagnostics};
        Class<?>[] screens = {FocusSettingsFragment.class, SymbologyPreferencesFragment.class, MulticodeSettingsFragment.class,
                TargetDecodingFragment.class, FirmwareUpdateFragment.class, DeviceLogFragment.class, DiagnosticsFragment.class};
        for (int i = 0; i < opens.length; i++) {
            opens[i].run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown().getClass());
            // Back must pop only the screen just opened, leaving the device settings page in the
            // container before the next open.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DeviceSettingsFragment.class, shown().getClass());
        }
    }
}
