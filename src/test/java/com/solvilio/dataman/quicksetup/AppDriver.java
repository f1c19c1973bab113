package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;

import standin.ReaderStandIn;

/** Drives the app as a person would: from the launcher, against the reader stand-in on loopback. */
final class AppDriver {

    static final String PASSWORD = "secret";

    static ReaderStandIn reader() throws Exception {
        return new ReaderStandIn(0, "admin", PASSWORD).withDescriptor(new File("src/main/assets/DataManDevices.xml"));
    }

    /** The LAUNCHER activity, resolved and set up as Android would. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        return Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
    }

    /** Lets the background threads and the main looper run until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Connects the connect screen to the reader and sets up the main screen it opens. */
    static MainActivity connect(ConnectActivity connect, ReaderStandIn reader) {
        connect.connectToHost("127.0.0.1", reader.getPort(), PASSWORD);
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(connect).getNextStartedActivity()) != null);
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
        MainActivity main = connect((ConnectActivity) launch(), reader);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits until the reader has received the command (its exact text). */
    static void awaitCommand(ReaderStandIn reader, String command) {
        try {
            idleUntil(() -> reader.commands.contains(command));
        } catch (AssertionError e) {
            throw new AssertionError(command + " not among " + reader.commands);
        }
    }
}
