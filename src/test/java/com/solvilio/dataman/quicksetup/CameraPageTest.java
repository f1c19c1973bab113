/*
 * Drives the camera page of the main screen against a ReaderStandIn and checks two things: the
 * commands the reader receives, and how the page's buttons, sliders and image react. Each test
 * first calls open with a device type. That builds the reader and a connected MainActivity, and
 * every helper reads its views from that activity. tearDown closes the reader after every test.
 * The helper on switches the settings pager before a view is looked up, touch sends raw press and
 * release events, and drag and typeValue stand in for a finished slider drag and a typed number.
 * Tests pace themselves with awaitCommand and idleUntil rather than fixed sleeps.
 */
package com.solvilio.dataman.quicksetup;

import static com.solvilio.dataman.quicksetup.AppDriver.awaitCommand;
import static com.solvilio.dataman.quicksetup.AppDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MenuItem;
import java.io.File;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import java.util.Arrays;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solvilio.dataman.quicksetup.customview.QsaImageViewTouch;

import standin.ReaderStandIn;

/** The camera page's jobs, from the launcher, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    /**
     * Set by open, so it stays null in a test that fails before open runs.
     */
    private ReaderStandIn reader;
    private MainActivity main;

    private void open(String type) throws Exception {
        // The type string picks the model the reader reports, and the page changes with it:
        // tuning, saving and read setups depend on it in the tests below.
        reader = AppDriver.reader(type);
        main = AppDriver.mainScreen(reader);
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that threw before open assigned the reader.
        if (reader != null) reader.close();
    }

    /** A view of the settings pager's page at this position, with that page shown. */
    private <T extends View> T on(int page, int id) {
        ((ViewPager) main.findViewById(R.id.vpSettings)).setCurrentItem(page, false);
        // Idling the main looper lets the page switch and any layout it posts run before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(id);
    }

    private MenuItem readSetupsItem() {
        // The read-setups item sits in the toolbar's own menu, so it is found there rather than
        // through the activity's options menu.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_readsetup);
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are the current uptime, the point (1, 1) lies
        // inside the view, and metaState is 0. The event goes straight to dispatchTouchEvent, so
        // the view's own touch handling runs just as it would for a finger.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void triggerIsHeldWhileTheButtonIsDown() throws Exception {
        open("DM8072");
        Button trigger = on(0, R.id.trigger);
        touch(trigger, MotionEvent.ACTION_DOWN);
        // The trigger is sent on the press itself, not on a click, so holding the button down must
        // hold the trigger on.
        awaitCommand(reader, "TRIGGER ON");
        assertTrue(trigger.isPressed());
        touch(trigger, MotionEvent.ACTION_UP);
        awaitCommand(reader, "TRIGGER OFF");
        assertFalse(trigger.isPressed());
    }

    @Test
    public void liveImageStreamsTheReadersFramesUntilStopped() throws Exception {
        open("DM8072");
        Button live = on(0, R.id.live_image);
        QsaImageViewTouch image = main.findViewById(R.id.ivScan);
        live.performClick();
        // The first click turns live mode on; the second click at the end turns it off again with
        // mode 0.
        awaitCommand(reader, "SET LIVEIMG.MODE 2");
        idleUntil(() -> image.getDrawable() != null);
        // 64 is the width of the frame the reader sends, so a drawable of this size proves the
        // image came from the reader.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, image.getVisibility());
        // The trigger is locked while frames stream, and it is enabled again once live mode stops.
        assertFalse(main.findViewById(R.id.trigger).isEnabled());

        live.performClick();
        awaitCommand(reader, "SET LIVEIMG.MODE 0");
        assertEquals(View.VISIBLE, main.findViewById(R.id.vpResults).getVisibility());
        assertTrue(main.findViewById(R.id.trigger).isEnabled());
    }

    @Test
    public void brightnessFocusAndCodeTrainingReachTheReader() throws Exception {
        open("DM8072");
        Button brightness = on(0, R.id.opt_brightness), focus = main.findViewById(R.id.opt_focus);
        Button train = main.findViewById(R.id.train_code);
        assertFalse(main.findViewById(R.id.tune).isEnabled()); // tuning is for the listed DM models only
        assertEquals("Train code", train.getText().toString());

        // Commands from connecting are dropped, so each await below can only be met by the clicks
        // that follow.
        reader.commands.clear();
        brightness.performClick();
        // The brightness and focus buttons lock each other while a training command is in flight.
        assertFalse(focus.isEnabled()); // locked until the reply
        awaitCommand(reader, "TRAIN.BRIGHT ON");
        awaitCommand(reader, "GET CAMERA.EXPOSURE.EXPOSURE"); // the exposure it found is read back
        // Focus becomes usable again only once the reply to the exposure read has been handled.
        idleUntil(focus::isEnabled);

        focus.performClick();
        awaitCommand(reader, "TRAIN.FOCUS ON");
        awaitCommand(reader, "GET FOCUS.DISTANCE");
        // Brightness stays disabled until the focus reply arrives, the mirror of the check above.
        idleUntil(brightness::isEnabled);

        train.performClick();
        awaitCommand(reader, "TRAIN.CODE ON");
        idleUntil(() -> "Untrain code".equals(train.getText().toString())); // from the reader's training frame
        train.performClick();
        awaitCommand(reader, "TRAIN.CODE OFF");
        idleUntil(() -> "Train code".equals(train.getText().toString()));
    }

    @Test
    public void tuneStartsAndCancelsOnATunableReader() throws Exception {
        open("DM300");
        // Unlike the DM8072 in the test above, a DM300 gets an enabled tune button.
        Button tune = on(0, R.id.tune);
        assertTrue(tune.isEnabled());
        tune.performClick();
        awaitCommand(reader, "TUNE.START");
        idleUntil(() -> "Cancel tuning".equals(tune.getText().toString()));
        // The trigger is disabled for as long as tuning runs.
        assertFalse(main.findViewById(R.id.trigger).isEnabled());
        tune.performClick();
        awaitCommand(reader, "TUNE.CANCEL");
        idleUntil(() -> "Tune".equals(tune.getText().toString()));
        assertTrue(main.findViewById(R.id.trigger).isEnabled());
    }

    private void drag(SeekBar bar, int progress) {
        // setProgress only moves the bar. A seek bar calls onStopTrackingTouch only when a real
        // drag ends, so the test calls the registered listener by hand to send the value once, as
        // at the end of a drag.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private void typeValue(TextView value, String text) {
        value.performClick();
        // The number dialog opened by tapping the value is taken to be the newest alert dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.numberEditText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void focusExposureAndGainAreWrittenAndANewImageIsFetched() throws Exception {
        open("DM8072");
        CheckBox autoExposure = on(1, R.id.acquisition_exposure_auto);
        SeekBar exposure = main.findViewById(R.id.acquisition_seekbar_exposure);
        // Auto exposure starts checked, which keeps the manual exposure slider disabled until it
        // is cleared.
        assertTrue(autoExposure.isChecked());
        assertFalse(exposure.isEnabled());
        autoExposure.performClick();
        awaitCommand(reader, "SET CAMERA.EXPOSURE.AUTO OFF");
        idleUntil(exposure::isEnabled);

        drag(main.findViewById(R.id.acquisition_seekbar_focus), 350); // focus power in 0.01 dpt steps
        // 350 steps of 0.01 dpt give 3.5.
        awaitCommand(reader, "SET FOCUS.POWER 3.5");
        // A focus change is followed by a fetch of a new image, which the image view then shows.
        awaitCommand(reader, "IMAGE.FETCH 2 1 50");
        QsaImageViewTouch image = main.findViewById(R.id.ivScan);
        idleUntil(() -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);

        TextView exposureValue = main.findViewById(R.id.acquisition_seekbar_exposure_value);
        typeValue(exposureValue, "500000"); // above the range's 100000
        // The typed 500000 is clamped to the top of the range, and the label shows the clamped
        // value too.
        awaitCommand(reader, "SET CAMERA.EXPOSURE.EXPOSURE 100000");
        assertEquals("100000", exposureValue.getText().toString());

        drag(main.findViewById(R.id.acquisition_seekbar_gain), 20); // gain in 0.1 steps from 1.0
        // 1.0 plus 20 steps of 0.1 gives 3.0, which is sent as 3.
        awaitCommand(reader, "SET CAMERA.GAIN 3");
        idleUntil(main.deviceController.getDeviceConfig()::isSaved); // the reply came: marked, not saved
        assertFalse(reader.commands.contains("CONFIG.SAVE")); // only MX and DM9050 readers save
    }

    @Test
    public void lightsAreSwitchedOnTheReader() throws Exception {
        open("DM8072");
        // Page 2 holds the internal light, the bright-field light and the aimer.
        CheckBox internal = on(2, R.id.settings_light_internal), aimer = main.findViewById(R.id.settings_light_aimer);
        assertTrue(internal.isChecked());
        internal.performClick();
        awaitCommand(reader, "SET LIGHT.INTERNAL OFF");
        drag(main.findViewById(R.id.seekbar_internal_intensity), 40);
        awaitCommand(reader, "SET LIGHT.INTERNAL.INTENSITY 40");
        ((CheckBox) main.findViewById(R.id.settings_light_brightfield)).performClick();
        awaitCommand(reader, "SET LIGHT.DIFFUSE OFF");
        aimer.performClick();
        // The aimer is switched on with an intensity of 100 rather than ON.
        awaitCommand(reader, "SET LIGHT.AIMER 100");

        // Page 3 holds the external light and the high-frequency flash.
        CheckBox external = on(3, R.id.settings_light_external), flash = main.findViewById(R.id.settings_light_highfreqflash);
        assertTrue(flash.isEnabled()); // no internal light on
        external.performClick();
        awaitCommand(reader, "SET LIGHT.EXTERNAL OFF");
        flash.performClick();
        awaitCommand(reader, "SET LIGHT.HIGH-FREQUENCY OFF");
    }

    @Test
    public void mxReaderSavesEachChangeAndSwitchesReadSetups() throws Exception {
        open("MX-1500");
        Button trigger = on(0, R.id.trigger); // the road-runner page
        touch(trigger, MotionEvent.ACTION_DOWN);
        awaitCommand(reader, "TRIGGER ON");
        touch(trigger, MotionEvent.ACTION_UP);
        awaitCommand(reader, "TRIGGER OFF");

        CheckBox aimer = on(2, R.id.settings_light_aimer);
        // The commands from the trigger steps are dropped, so the CONFIG.SAVE awaited next must
        // come from the aimer change.
        reader.commands.clear();
        aimer.performClick();
        awaitCommand(reader, "SET LIGHT.AIMER 100");
        awaitCommand(reader, "CONFIG.SAVE");

        // The read-setups item shows only once the setups have been read from the reader; its
        // title names the active setup.
        idleUntil(() -> readSetupsItem().isVisible());
        assertEquals("Setup 0", readSetupsItem().getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_readsetup);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(8, list.getAdapter().getCount());
        // The row is built straight from the adapter with no recycled view, so its widgets can be
        // clicked without a layout pass.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Setup 3", ((TextView) row.findViewById(R.id.name)).getText().toString());
        CheckBox enabled = row.findViewById(R.id.enabled);
        assertFalse(enabled.isChecked());

        reader.commands.clear();
        enabled.performClick();
        awaitCommand(reader, "CONFIG.SAVE");
        // The order matters: the reader is pointed at setup 3, the setup is enabled, the reader is
        // pointed back at the active setup 0, and only then is the change saved.
        assertEquals(Arrays.asList("SET SETUP.PROG-TARGET 3", "SET SETUP.ENABLE ON", "SET SETUP.PROG-TARGET 0", "CONFIG.SAVE"), reader.commands);
        // Listing a command in refused makes the reader reject it.
        reader.refused.add("SET SETUP.ENABLE OFF");
        reader.commands.clear();
        enabled.performClick(); // refused: the reader is switched back to the active setup all the same
        awaitCommand(reader, "SET SETUP.PROG-TARGET 0");
        // Nothing is saved after the refusal.
        assertEquals(Arrays.asList("SET SETUP.PROG-TARGET 3", "SET SETUP.ENABLE OFF", "SET SETUP.PROG-TARGET 0"), reader.commands);

        // Choosing a row makes that setup the active one, and the toolbar title follows it.
        shadowOf(list).performItemClick(2);
        awaitCommand(reader, "SET SETUP.PROG-TARGET 2");
        idleUntil(() -> "Setup 2".equals(readSetupsItem().getTitle().toString()));
    }

    @Test
    public void theShownResultImageIsSharedThroughTheFileProvider() throws Exception {
        open("DM8072");
        shadowOf(main).clickMenuItem(R.id.action_shareimage);
        assertEquals("No image to share", ShadowToast.getTextOfLatestToast()); // nothing read yet

        Button trigger = on(0, R.id.trigger);
        touch(trigger, MotionEvent.ACTION_DOWN);
        // The trigger is pressed and released without waiting, since the test only needs one read
        // to produce a result page.
        touch(trigger, MotionEvent.ACTION_UP);
        ViewPager results = main.findViewById(R.id.vpResults);
        // Sharing needs a result in the results pager, so the test waits for the first page.
        idleUntil(() -> results.getAdapter().getCount() > 0);
        shadowOf(main).clickMenuItem(R.id.action_shareimage);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and that intent carries the JPEG type and the
        // stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solvilio.dataman.quicksetup.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().startsWith("/images/cdm_image_")); // cache/images, as file_paths.xml shares it
        assertEquals(64, BitmapFactory.decodeFile(new File(main.getCacheDir(), uri.getPath()).getPath()).getWidth()); // the reader's image
    }

    @Test
    public void imageSendingSwitchedOnSubscribesToTheReadersImages() throws Exception {
        open("DM8072");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // The app listens for this local broadcast, with its enabled extra, to switch image
        // sending.
        broadcasts.sendBroadcast(new Intent("enable_image_sending_change").putExtra("enabled", false));
        // The broadcast is only queued, so the looper is idled to run the receiver before the
        // label is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvImageSendingDisabled).getVisibility());

        broadcasts.sendBroadcast(new Intent("enable_image_sending_change").putExtra("enabled", true));
        // Turning sending back on subscribes again with IMAGE.SEND. The image that follows
        // replaces the disabled notice.
        awaitCommand(reader, "IMAGE.SEND");
        QsaImageViewTouch image = main.findViewById(R.id.ivScan);
        idleUntil(() -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.tvImageSendingDisabled).getVisibility());
    }
}
