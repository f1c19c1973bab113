package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;

import standin.ReaderStandIn;

/** Read results (C5, D2), history (D8), training results (C7), statistics (C6, D9) and share (D10), against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadResultsTest {

    private ReaderStandIn reader;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.reader();
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private void connect() throws Exception {
        main = AppDriver.connect((ConnectActivity) AppDriver.launch(), reader);
        AppDriver.idleUntil(() -> main.findViewById(R.id.trigger) != null);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Presses and releases the camera page's trigger button, and waits for the result page. */
    private void trigger() {
        View button = main.findViewById(R.id.trigger);
        View before = main.findViewById(R.id.read_string);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        AppDriver.idleUntil(() -> main.findViewById(R.id.read_string) != null && main.findViewById(R.id.read_string) != before);
    }

    @Test
    public void triggerShowsTheReadStringAndTheImageWithItsOverlay() throws Exception {
        connect();
        trigger();
        assertEquals("STANDIN-0001", text(R.id.read_string));
        Bitmap shown = ((FastBitmapDrawable) ((ImageView) main.findViewById(R.id.scan_image)).getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        // the stand-in's SVG draws one rectangle on the image
        assertTrue(shadowOf(shown).getDescription().contains("Path [Point(8.0,8.0,MOVE_TO), Point(56.0,8.0,LINE_TO)"));

        reader.settings.put("READ.STRING", "");
        trigger();
        assertEquals("<" + main.getString(R.string.no_read) + ">", text(R.id.read_string));
    }

    @Test
    public void readLandsInHistorySurvivesARestartAndClearEmptiesIt() throws Exception {
        connect();
        trigger();
        AppDriver.openPage(main, R.id.nav_result_history);
        AppDriver.idleUntil(() -> main.findViewById(R.id.readString) != null);
        assertEquals("STANDIN-0001", text(R.id.readString));
        assertEquals("STANDIN-8072", text(R.id.readDevice));

        // the main screen closed and opened again
        main.finish();
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        AppDriver.openPage(main, R.id.nav_result_history);
        AppDriver.idleUntil(() -> main.findViewById(R.id.readString) != null);
        assertEquals("STANDIN-0001", text(R.id.readString));
        File file = new File(main.getFilesDir(), "readhistory");
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("STANDIN-0001"));

        shadowOf(main).clickMenuItem(R.id.menu_clear_history);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyHistory).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rvHistory).getVisibility());
        assertFalse(file.exists());
    }
}
