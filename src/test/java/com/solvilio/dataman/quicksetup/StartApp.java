/*
 * Runs the app by hand rather than asserting anything. It starts a ReaderStandIn with the app's
 * device descriptor, then resolves and builds the launcher activity. It lets the app run for about
 * two seconds, then reports what is on screen. The reader sits in try-with-resources, so its port
 * and discovery are released however the run ends.
 */
package com.solvilio.dataman.quicksetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;

/**
 * Starts the app as Android would (`mvn -Pstart test`), with the reader stand-in on loopback:
 * the LAUNCHER activity is resolved through the PackageManager and set up, the main looper idles,
 * the texts of the visible views are printed and the window is saved to target/start/screen.png
 * (drawn in native graphics where the build turns them on: x86_64 Linux).
 * Not a test: the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // 0 is passed as the port, and the port actually used is read back with getPort below.
        try (ReaderStandIn reader = new ReaderStandIn(0, "admin", "").withDescriptor(new File("src/main/assets/DataManDevices.xml"))) {
            // The discovery target comes from the dataman.broadcast system property, the same one
            // UsbCompanionTest overrides.
            reader.startDiscovery(System.getProperty("dataman.broadcast"));
            System.out.println("Reader stand-in on 127.0.0.1:" + reader.getPort());
            Context context = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            // Takes the first MAIN/LAUNCHER activity in this package; if the manifest declares
            // none, get(0) throws IndexOutOfBoundsException.
            ActivityInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
            main.setClassName(launcher.packageName, launcher.name);
            // The class is loaded by its resolved name, and setup takes it through create, start
            // and resume with the launch intent.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
            // Twenty rounds of a 100 ms sleep and a looper idle, about two seconds, so results
            // posted from other threads get to run on the main thread.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("Started " + launcher.name + ", visible texts:");
            printTexts(window);
            // Only the most recent dialog is printed, and only while it is still showing.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog on top:");
                printTexts(dialog.getWindow().getDecorView());
            }
            // Any Throwable while rendering is caught and printed, so a missing screenshot never
            // hides the texts already printed.
            try {
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new android.graphics.Canvas(bitmap));
                File png = new File("target/start/screen.png");
                png.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved " + png.getAbsolutePath());
            } catch (Throwable e) {
                System.out.println("No screenshot here: " + e);
            }
        }
    }

    /**
     * Walks the tree depth first and prints each non-empty text in tree order, indented by two
     * spaces. A view that is not VISIBLE is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
