/*
 * End-to-end tests of what a read produces. Each test connects through the connect screen to a
 * fresh reader, then presses the trigger or opens drawer pages through AppDriver. It checks the
 * views, the files the app writes and what the reader recorded. The reader object is used both
 * ways: a test sets its settings, counters or reply delay before acting, then inspects its
 * commands and counters afterwards. Asynchronous results are awaited with AppDriver.idleUntil on a
 * condition rather than with a single looper idle.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.history.HistoryStore;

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

    /**
     * Tests that call this start from the launcher, not from a prebuilt main screen. The wait on
     * the trigger view makes sure the first trigger has something to press.
     */
    private void connect() throws Exception {
        main = AppDriver.connect((ConnectActivity) AppDriver.launch(), reader);
        AppDriver.idleUntil(() -> main.findViewById(R.id.trigger) != null);
    }

    /**
     * Throws if the view is absent or not a TextView, so call it only after waiting for the page.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void triggerShowsTheReadStringAndTheImageWithItsOverlay() throws Exception {
        connect();
        AppDriver.trigger(main);
        // STANDIN-0001 is what the reader returns while READ.STRING is left unchanged.
        assertEquals("STANDIN-0001", text(R.id.read_string));
        Bitmap shown = ((FastBitmapDrawable) ((ImageView) main.findViewById(R.id.scan_image)).getDrawable()).getBitmap();
        // The width ties the drawable to the image from the reader. The next check reads the
        // drawing calls Robolectric recorded on that bitmap, whose first path runs from (8,8) to
        // (56,8).
        assertEquals(64, shown.getWidth());
        // the stand-in's SVG draws one rectangle on the image
        assertTrue(shadowOf(shown).getDescription().contains("Path [Point(8.0,8.0,MOVE_TO), Point(56.0,8.0,LINE_TO)"));

        // An empty READ.STRING makes the next trigger a no-read, shown as the no_read text between
        // angle brackets.
        reader.settings.put("READ.STRING", "");
        AppDriver.trigger(main);
        assertEquals("<" + main.getString(R.string.no_read) + ">", text(R.id.read_string));
    }

    @Test
    public void readLandsInHistorySurvivesARestartAndClearEmptiesIt() throws Exception {
        connect();
        AppDriver.trigger(main);
        AppDriver.openPage(main, R.id.nav_result_history);
        AppDriver.idleUntil(() -> main.findViewById(R.id.readString) != null);
        assertEquals("STANDIN-0001", text(R.id.readString));
        // The row also carries the device name, the same STANDIN-8072 that names the share files
        // below.
        assertEquals("STANDIN-8072", text(R.id.readDevice));

        // the main screen closed and opened again
        main.finish();
        // A new MainActivity instance built from the old intent, so the history it shows must come
        // from storage and not from the finished screen.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        AppDriver.openPage(main, R.id.nav_result_history);
        AppDriver.idleUntil(() -> main.findViewById(R.id.readString) != null);
        assertEquals("STANDIN-0001", text(R.id.readString));
        // the app's store as the next app start builds it loads the read from its file
        HistoryStore loaded = new HistoryStore(main, AppModule.provideGson(), LocalBroadcastManager.getInstance(main));
        assertEquals("STANDIN-0001", loaded.getHistory().get(0).getReadResult());
        assertNotNull(loaded.getHistory().get(0).getReadTime());

        shadowOf(main).clickMenuItem(R.id.menu_clear_history);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyHistory).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rvHistory).getVisibility());
        // Clearing deletes the readhistory file in the files directory, not only the list shown.
        assertFalse(new File(main.getFilesDir(), "readhistory").exists());
    }

    @Test
    public void historyKeepsTheNewest50ReadsNewestFirst() throws Exception {
        connect();
        // 51 distinct reads, one past the limit of 50, so CODE-1 must drop out.
        for (int i = 1; i <= 51; i++) {
            reader.settings.put("READ.STRING", "CODE-" + i);
            AppDriver.trigger(main);
        }
        AppDriver.openPage(main, R.id.nav_result_history);
        AppDriver.idleUntil(() -> main.findViewById(R.id.readString) != null);
        assertEquals(50, ((RecyclerView) main.findViewById(R.id.rvHistory)).getAdapter().getItemCount());
        // text finds the first readString view, the top row, so CODE-51 there shows that the
        // newest read comes first.
        assertEquals("CODE-51", text(R.id.readString));
    }

    @Test
    public void trainingResultReachesTheTriggerPanel() throws Exception {
        connect();
        TextView trainCode = main.findViewById(R.id.train_code);
        // Waits for both the trained-code query and the train label, so the click is made from a
        // known state.
        AppDriver.idleUntil(() -> reader.commands.contains("GET TRAINED-CODE.INFO") && trainCode.getText().toString().equals(main.getString(R.string.trainCode)));
        trainCode.performClick();
        AppDriver.idleUntil(() -> trainCode.getText().toString().equals(main.getString(R.string.untrainCode)));
        // The click flips the label to untrain and sends TRAIN.CODE ON.
        assertTrue(reader.commands.contains("TRAIN.CODE ON"));
    }

    @Test
    public void statisticsShowTheReadersCountsAndResetClearsThem() throws Exception {
        // Set before connecting: 9 good reads and 1 no-read give 10 triggers, shown as 9 at 90.00%
        // and 1 at 10.00%, each to two decimals.
        reader.goodReads = 9;
        reader.noReads = 1;
        connect();
        AppDriver.openPage(main, R.id.nav_statistics);
        AppDriver.idleUntil(() -> text(R.id.tvTotalTriggers).equals("10"));
        assertEquals("9", text(R.id.tvTotalReads));
        assertEquals("90.00%", text(R.id.tvTotalReadPercent));
        assertEquals("1", text(R.id.tvTotalNoReads));
        assertEquals("10.00%", text(R.id.tvTotalNoReadsPercent));

        shadowOf(main).clickMenuItem(R.id.menu_reset);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the reset clears the counters on the reader itself. With 0 triggers the
        // percentage field is then empty, because there is nothing to divide by.
        AppDriver.idleUntil(() -> reader.goodReads == 0 && reader.noReads == 0);
        assertEquals("0", text(R.id.tvTotalTriggers));
        assertEquals("0", text(R.id.tvTotalReads));
        assertEquals("", text(R.id.tvTotalReadPercent));

        // a read's statistics frame updates the counts the page shows next
        AppDriver.openPage(main, R.id.nav_camera);
        AppDriver.idleUntil(() -> main.findViewById(R.id.trigger) != null);
        AppDriver.trigger(main);
        AppDriver.openPage(main, R.id.nav_statistics);
        // After the reset, one good read must give 1 trigger at 100.00%, so the page takes its
        // counts from the read's frame and not from the earlier values.
        AppDriver.idleUntil(() -> text(R.id.tvTotalTriggers).equals("1"));
        assertEquals("100.00%", text(R.id.tvTotalReadPercent));
    }

    /** Clicks a share preference and returns the bytes of the file the share intent offers. */
    private byte[] share(int keyId, String command, String file) throws Exception {
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        page.findPreference(main.getString(keyId)).performClick();
        // A one-element array lets the lambda keep the intent it found, since a lambda can capture
        // only effectively final locals.
        Intent[] chooser = new Intent[1];
        AppDriver.idleUntil(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertTrue(reader.commands.contains(command));
        // The started activity is a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File written = new File(main.getCacheDir(), file);
        // The stream must be the FileProvider content URI for the cached file under this
        // authority, not a plain file path.
        assertEquals(FileProvider.getUriForFile(main, "com.solvilio.dataman.quicksetup.fileprovider", written), send.getParcelableExtra(Intent.EXTRA_STREAM));
        return Files.readAllBytes(written.toPath());
    }

    @Test
    public void shareConfigAndBackupWriteTheReadersBytesAndOfferThem() throws Exception {
        connect();
        AppDriver.openPage(main, R.id.nav_share);
        // leaving before the reader answers: nothing is written or offered
        reader.replyDelayMs = 300;
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        page.findPreference(main.getString(R.string.key_share_device_config)).performClick();
        page.findPreference(main.getString(R.string.key_share_device_backup)).performClick();
        AppDriver.openPage(main, R.id.nav_statistics);
        AppDriver.awaitCommand(reader, "DEVICE.BACKUP");
        reader.replyDelayMs = 0;
        AppDriver.openPage(main, R.id.nav_share);
        // Each file must hold exactly the reader's ASCII reply to its command. Files go under
        // configs or backups in the cache directory and are named after the device.
        assertArrayEquals("CONFIG.SEND of STANDIN-8072".getBytes(StandardCharsets.US_ASCII),
                share(R.string.key_share_device_config, "CONFIG.SEND", "configs/cdm_STANDIN-8072.cfg"));
        assertArrayEquals("DEVICE.BACKUP of STANDIN-8072".getBytes(StandardCharsets.US_ASCII),
                share(R.string.key_share_device_backup, "DEVICE.BACKUP", "backups/cdm_STANDIN-8072.cdc"));
    }
}
