/*
 * Test helper that starts the app through Robolectric and steers it step by step: launch or
 * launcher resolves and sets up the launcher activity, connect and attachUsb pick up the activity
 * it starts and set up MainActivity, and trigger, openPage and awaitCommand act on the screens.
 * Every wait goes through idleUntil, which alternates main-looper runs with short sleeps so
 * background threads can progress. A test must call launcher before using the broadcast manager or
 * file provider, since launcher resets their process-wide state.
 */
package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;

import standin.CompanionServiceStandIn;
import standin.ReaderStandIn;

/** Drives the app as a person would: from the launcher, against the reader stand-in on loopback. */
final class AppDriver {

    static final String PASSWORD = "secret";

    static ReaderStandIn reader() throws Exception {
        // The descriptor path is relative to the working directory, so tests must run from the
        // module folder.
        return new ReaderStandIn(0, "admin", PASSWORD).withDescriptor(new File("src/main/assets/DataManDevices.xml"));
    }

    /** The LAUNCHER activity, resolved and set up as Android would. */
    static Activity launch() throws Exception {
        return launcher().get();
    }

    static ActivityController<? extends Activity> launcher() throws Exception {
        // The broadcast manager and the file provider's paths are process-wide and outlive each
        // test's application and data folder.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null instance makes LocalBroadcastManager.getInstance build a new manager for the
        // current application.
        instance.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The first match is used; with no launcher activity get(0) throws.
        ActivityInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup();
    }

    /** Lets the background threads and the main looper run until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Each wait has a 15-second deadline measured in wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        // A condition that already holds returns at once without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping hands the CPU to background threads, whose work running the looper
                // alone would not advance.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Connects the connect screen to the reader and sets up the main screen it opens. */
    static MainActivity connect(ConnectActivity connect, ReaderStandIn reader) {
        connect.connectToHost("127.0.0.1", reader.getPort(), PASSWORD);
        // The one-element array carries the intent out of the lambda, because
        // getNextStartedActivity removes the intent from the queue as it returns it.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(connect).getNextStartedActivity()) != null);
        // Robolectric records started activities without creating them, so the main screen is
        // built from the recorded intent.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Presses and releases the camera page's trigger button, and waits for the result page. */
    static void trigger(MainActivity main) {
        View button = main.findViewById(R.id.trigger);
        // The current read_string view is kept, so the wait only ends when a different one
        // appears.
        View before = main.findViewById(R.id.read_string);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and the point 0,0, so the press is a tap with no
        // duration.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idleUntil(() -> main.findViewById(R.id.read_string) != null && main.findViewById(R.id.read_string) != before);
    }

    /** Opens a page of the main screen's drawer, as a tap on its item does. */
    static void openPage(MainActivity main, int itemId) {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(itemId, 0);
        // Idling runs the work the menu action queued, so the page is in place when the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reader behind the companion: it takes the app's saved (default) credentials and has a MAC address. */
    static ReaderStandIn usbReader() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(0, "admin", "").withDescriptor(new File("src/main/assets/DataManDevices.xml"));
        reader.settings.put("DEVICE.MAC-ADDRESS", "00-1D-2A-01-02-03");
        return reader;
    }

    /** Installs the companion app's stand-in under the given package, as Android finds and binds it; its USB link leads to the reader. */
    static CompanionServiceStandIn installCompanion(String packageName, ReaderStandIn reader) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(packageName, CompanionServiceStandIn.SERVICE);
        // Registering the component lets the package manager resolve the companion service as if
        // it were installed.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        CompanionServiceStandIn companion = Robolectric.buildService(CompanionServiceStandIn.class).create().get();
        companion.readerPort = reader.getPort();
        // Binding an intent with this component now returns the service's binder directly, without
        // a real bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, companion.onBind(null));
        return companion;
    }

    /** Plugs a device with the given vendor and product id into the phone's USB port. */
    static UsbDevice plugUsb(int vendorId, int productId) {
        // The device name is built from the ids, for example /dev/bus/usb/1234/5678 for vendor
        // 1234 and product 5678.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 0, 0, 0, "Solvilio", "DataMan",
                "1.0", new UsbConfiguration[0], "1A2B3C4D", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1A2B3C4D";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants permission for the device, so the app meets no permission
        // dialog.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The companion reports its reader attached; the main screen that the connect screen opens, set up, the connect screen stopped below it. */
    static MainActivity attachUsb(ActivityController<? extends Activity> connect, CompanionServiceStandIn companion) {
        companion.attach();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(connect.get()).getNextStartedActivity()) != null);
        // Pausing and stopping the connect screen puts it in the state Android gives an activity
        // covered by a new one.
        connect.pause().stop();
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** A reader stand-in of the given model, every setting of its descriptor given a value. */
    static ReaderStandIn reader(String type) throws Exception {
        ReaderStandIn reader = new ReaderStandIn(0, "admin", PASSWORD);
        reader.settings.put("DEVICE.TYPE", type);
        return reader.withDescriptor(new File("src/main/assets/DataManDevices.xml"));
    }

    /** From the launcher to the main screen connected to the reader, its first page shown. */
    static MainActivity mainScreen(ReaderStandIn reader) throws Exception {
        // The cast fails unless the launcher activity is ConnectActivity.
        MainActivity main = connect((ConnectActivity) launch(), reader);
        // The extra idle lets the main screen finish showing its first page.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits until the reader has received the command (its exact text). */
    static void awaitCommand(ReaderStandIn reader, String command) {
        try {
            idleUntil(() -> reader.commands.contains(command));
        } catch (AssertionError e) {
            // The rethrown error lists every command received, which the plain timeout message
            // does not.
            throw new AssertionError(command + " not among " + reader.commands);
        }
    }
}
