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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solvilio.dataman.quicksetup.customview.QsaImageViewTouch;

import standin.ReaderStandIn;

/** The camera page's jobs, from the launcher, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    private ReaderStandIn reader;
    private MainActivity main;

    private void open(String type) throws Exception {
        reader = AppDriver.reader(type);
        main = AppDriver.mainScreen(reader);
    }

    @After
    public void tearDown() throws Exception {
        if (reader != null) reader.close();
    }

    /** A view of the settings pager's page at this position, with that page shown. */
    private <T extends View> T on(int page, int id) {
        ((ViewPager) main.findViewById(R.id.vpSettings)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(id);
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void triggerIsHeldWhileTheButtonIsDown() throws Exception {
        open("DM8072");
        Button trigger = on(0, R.id.trigger);
        touch(trigger, MotionEvent.ACTION_DOWN);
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
        awaitCommand(reader, "SET LIVEIMG.MODE 2");
        idleUntil(() -> image.getDrawable() != null);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, image.getVisibility());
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

        reader.commands.clear();
        brightness.performClick();
        assertFalse(focus.isEnabled()); // locked until the reply
        awaitCommand(reader, "TRAIN.BRIGHT ON");
        awaitCommand(reader, "GET CAMERA.EXPOSURE.EXPOSURE"); // the exposure it found is read back
        idleUntil(focus::isEnabled);

        focus.performClick();
        awaitCommand(reader, "TRAIN.FOCUS ON");
        awaitCommand(reader, "GET FOCUS.DISTANCE");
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
        Button tune = on(0, R.id.tune);
        assertTrue(tune.isEnabled());
        tune.performClick();
        awaitCommand(reader, "TUNE.START");
        idleUntil(() -> "Cancel tuning".equals(tune.getText().toString()));
        assertFalse(main.findViewById(R.id.trigger).isEnabled());
        tune.performClick();
        awaitCommand(reader, "TUNE.CANCEL");
        idleUntil(() -> "Tune".equals(tune.getText().toString()));
        assertTrue(main.findViewById(R.id.trigger).isEnabled());
    }
}
