/*
 * Robolectric tests that drive a DataManSession against a ReaderStandIn reached over the loopback
 * address. Before each test, connect() opens the session on the reader's port, logs in as admin
 * with password secret and waits for the ready event. After each test, close() disconnects the
 * session and closes the reader. Listeners append what they receive to the shared events list, and
 * await() keeps running the main looper until a wanted entry appears. Assertions check both sides:
 * the session's results, and the commands, settings and payloads logged by the reader.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.solvilio.dataman.sdk.error.ErrorResponseException;
import com.solvilio.dataman.sdk.error.LoginFailedException;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataManSessionTest {

    private ReaderStandIn reader;
    private DataManSession session;
    /**
     * Every listener of a test appends here in arrival order. triggerAndEventsReachTheirListeners
     * compares the whole list, so the "ready" entry added during connect() must come first.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /** Runs the main looper (where the session posts its callbacks) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5000 ms. On each pass where the condition is still false,
        // the test fails once the deadline has passed; otherwise every task queued on the main
        // looper runs before the condition is checked again.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void connect() throws Exception {
        // The same user and password go to connect() below, and wrongPasswordIsRefused logs in to
        // this reader with a different password.
        reader = new ReaderStandIn(0, "admin", "secret");
        session = DataManSession.open(InetAddress.getLoopbackAddress(), reader.getPort());
        session.addReadyEventListener(s -> events.add("ready"));
        session.addExceptionListener((s, e) -> events.add(e));
        // The true return is checked first, and the ready event is awaited as well, because every
        // test assumes it has arrived and one test expects it as the first entry of events.
        assertTrue(session.connect("admin", "secret"));
        await(() -> events.contains("ready"));
    }

    @After
    public void close() throws Exception {
        // Runs after every test, including tests that have already disconnected the session
        // themselves.
        session.disconnect();
        reader.close();
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        assertTrue(session.isConnected());
        // By the time ready has arrived, the reader must have logged all three SET commands, in
        // any order.
        assertTrue(reader.commands.containsAll(Arrays.asList("SET COM.DMCC-RESPONSE 1", "SET COM.DMCC-HEADER 1", "SET COM.DMCC-EVENT 255")));
        session.addDisconnectListener(s -> events.add("disconnected"));
        session.disconnect();
        await(() -> events.contains("disconnected"));
        assertFalse(session.isConnected());
    }

    @Test
    public void listenerClearedBeforeItsEventRunsIsNotCalled() throws Exception {
        session.addDisconnectListener(s -> events.add("disconnected"));
        session.disconnect();
        // Sleeps, without running anything, until the disconnect has queued work on the main
        // looper (isIdle turns false) or 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // Null clears the disconnect listener while its event is still queued. The idle() below
        // then runs the queue, and the old listener must not be called.
        session.addDisconnectListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("disconnected"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A second session to the same reader, separate from the one connect() opened.
        DataManSession other = DataManSession.open(InetAddress.getLoopbackAddress(), reader.getPort());
        other.addExceptionListener((s, e) -> events.add(e));
        // The return value is not checked; the failure is awaited instead, as a
        // LoginFailedException on the exception listener.
        other.connect("admin", "wrong");
        await(() -> events.stream().anyMatch(e -> e instanceof LoginFailedException));
        assertFalse(other.isConnected());
    }

    @Test
    public void commandsGetTheReadersAnswers() throws Exception {
        session.sendCommand("SET DEVICE.NAME LINE-4");
        // The synchronous GET returns the name the fire-and-forget SET just stored, so the reader
        // handled the SET before answering the GET.
        assertEquals("LINE-4", session.sendCommandSync("GET DEVICE.NAME", null, 2000, false).getText());
        session.sendCommand("GET DEVICE.TYPE", (s, result) -> events.add(result.getText()));
        await(() -> events.contains("DM8072"));

        byte[] script = "function onResult(){}".getBytes();
        // The command text carries the payload length, here "SET FORMAT.SCRIPT 21" for the 21
        // bytes of the script. The bytes themselves go as the second argument, and the reader's
        // lastPayload must equal them exactly.
        session.sendCommand("SET FORMAT.SCRIPT " + script.length, script, 2000, false, (s, result) -> events.add("script"));
        await(() -> events.contains("script"));
        assertArrayEquals(script, reader.lastPayload);
        // Here the last argument is true, and getData() must equal the reader's jpeg bytes.
        assertArrayEquals(reader.jpeg, session.sendCommandSync("IMAGE.SEND", null, 2000, true).getData());

        // The batch callback fires once for the whole list. By then the reader's FORMAT.MODE
        // setting must read 1.
        session.sendBatch(Arrays.asList("SET FORMAT.MODE 1", "CONFIG.SAVE"), s -> events.add("batch"));
        await(() -> events.contains("batch"));
        assertEquals("1", reader.settings.get("FORMAT.MODE"));
    }

    @Test
    public void rejectedCommandRaisesTheMappedException() {
        ErrorResponseException e = assertThrows(ErrorResponseException.class, () -> session.sendCommandSync("NO.SUCH.COMMAND", null, 2000, false));
        // The message reports the status the reader answered with. DmccParserTest maps this same
        // status, 101, to ErrorCode.INVALID_COMMAND.
        assertEquals("Response status: 101", e.getMessage());
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        // The reader holds each reply for 1000 ms, ten times the 100 ms timeout given below. The
        // callback therefore receives a TimeoutException through result.getException().
        reader.replyDelayMs = 1000;
        session.sendCommand("GET DEVICE.TYPE", null, 100, false, (s, result) -> events.add(result.getException()));
        await(() -> events.stream().anyMatch(e -> e instanceof TimeoutException));
    }

    @Test
    public void triggerAndEventsReachTheirListeners() throws Exception {
        // Enables each result type that one of the listeners below receives.
        session.setResultTypes(EnumSet.of(ResultFlags.READ_STRING, ResultFlags.READ_XML, ResultFlags.XML_STATISTICS,
                ResultFlags.IMAGE, ResultFlags.IMAGE_GRAPHICS, ResultFlags.TRAINING_RESULTS, ResultFlags.CODE_QUALITY_DATA));
        session.addReadStringListener((s, id, text) -> events.add("string " + id + " " + text));
        session.addXmlResultListener((s, id, xml) -> events.add("xml " + id + " " + xml.contains("GOOD READ")));
        session.addXmlStatisticsListener((s, xml) -> events.add("stats " + xml.contains("<good_reads>1<")));
        session.addImageListener((s, id, bitmap) -> events.add("image " + id + " " + bitmap.getWidth()));
        session.addGraphicsListener((s, id, svg) -> events.add("graphics " + id + " " + svg.contains("result_1")));
        session.addCodeQualityListener((s, xml) -> events.add("quality " + xml.contains("<grade>A<")));
        session.addTrainingResultListener((s, text) -> events.add("training " + text.contains("TRAIN.CODE")));
        session.addOnlineListener(s -> events.add("online"));
        session.addOfflineListener(s -> events.add("offline"));
        session.addStringListener((s, xml) -> events.add("event " + xml));
        // One trigger yields read id 1, which reaches the string, XML, statistics, image, graphics
        // and quality listeners. TRAIN.CODE then gives the training result that is awaited below.
        session.sendCommand("TRIGGER ON");
        session.sendCommand("TRAIN.CODE");
        await(() -> events.contains("training true"));
        // Unsolicited messages from the reader. The offline and online connection events go to
        // their own listeners, while the power event reaches the string listener as raw XML.
        reader.push(12, 0, "<event><connection><status>offline</status></connection></event>".getBytes());
        reader.push(12, 0, "<event><connection><status>online</status></connection></event>".getBytes());
        reader.push(12, 0, "<event><power>low</power></event>".getBytes());
        await(() -> events.contains("event <event><power>low</power></event>"));
        // Whole-list equality, so order matters and no extra entry is allowed. In "image 1 64",
        // the 64 is the bitmap width.
        assertEquals(Arrays.asList("ready", "string 1 STANDIN-0001", "xml 1 true", "stats true", "image 1 64", "graphics 1 true",
                "quality true", "training true", "offline", "online", "event <event><power>low</power></event>"), events);
    }

    @Test
    public void liveImageStreamsFramesUntilStopped() throws Exception {
        List<Bitmap> frames = new CopyOnWriteArrayList<>();
        // JPEG at QUARTER scale and MEDIUM quality must reach the reader as "SET LIVEIMG.MODE 2"
        // and "LIVEIMG.SEND 1 1 50", as the last assertion checks.
        session.startLiveImage(ImageFormat.JPEG, ImageScale.QUARTER, JpegQuality.MEDIUM, (s, bitmap) -> frames.add(bitmap));
        await(() -> frames.size() >= 2);
        session.stopLiveImage();
        // The flag is false as soon as stopLiveImage returns, but the reader's LIVEIMG.MODE only
        // turns 0 later, hence the await.
        assertFalse(session.isLiveImageEnabled());
        await(() -> "0".equals(reader.settings.get("LIVEIMG.MODE")));
        assertEquals(48, frames.get(0).getHeight());
        assertTrue(reader.commands.containsAll(Arrays.asList("SET LIVEIMG.MODE 2", "LIVEIMG.SEND 1 1 50")));
    }

    @Test
    public void keepAliveProbesAndReportsASilentReader() throws Exception {
        session.addConnectionLostListener(s -> events.add("closed"));
        // The probe the reader sees is GET DEVICE.TYPE. Once replies take 1000 ms, the session
        // must report the connection lost.
        session.startKeepAlive(100);
        await(() -> reader.commands.contains("GET DEVICE.TYPE"));
        reader.replyDelayMs = 1000;
        await(() -> events.contains("closed"));
        session.stopKeepAlive();
    }

    @Test
    public void closingWhileRepliesArriveEndsWithoutAnUncaughtException() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            for (int i = 0; i < 60; i++) { // the window is short: many closes in one run
                DataManSession other = DataManSession.open(InetAddress.getLoopbackAddress(), reader.getPort());
                other.addReadyEventListener(s -> events.add(s));
                other.addDisconnectListener(s -> events.add("closed " + s));
                other.connect("admin", "secret");
                // The ready listener adds the session object itself, so this waits for this
                // particular session's ready event.
                await(() -> events.contains(other));
                other.startKeepAlive(10000);
                // 300 queued commands keep replies arriving while disconnect() runs. The wait for
                // more than 100 logged commands ensures traffic is under way first.
                for (int j = 0; j < 300; j++) other.sendCommand("GET DEVICE.NAME");
                await(() -> reader.commands.size() > 100);
                other.disconnect();
                await(() -> events.contains("closed " + other));
                // Clears the log so the next round's count of more than 100 starts from zero.
                reader.commands.clear();
            }
        } finally {
            // The default handler is global to the JVM, so it is restored even when a round fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Any exception left uncaught on any thread during the 60 rounds is collected here and
        // fails the test.
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void batteryReportTellsTheReaderThePhonesLevel() throws Exception {
        // Level 3 of scale 4 is 3 / 4 = 75 percent, the value the reader must end up with in
        // MOBILE-DEVICE.BATTERY-STATE.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // Gives the session the application as its context by reflection. The inner
        // BatteryReportTask is then built with the session as its constructor argument and run
        // directly on the test thread.
        ReflectionHelpers.setField(session, "context", RuntimeEnvironment.getApplication());
        Runnable task = ReflectionHelpers.callConstructor(Class.forName(DataManSession.class.getName() + "$BatteryReportTask")
                .asSubclass(Runnable.class), ClassParameter.from(DataManSession.class, session));
        task.run();
        await(() -> "75".equals(reader.settings.get("MOBILE-DEVICE.BATTERY-STATE")));
    }
}
