/*
 * Application entry point that starts crash reporting as soon as the base context is attached,
 * then in onCreate builds the Dagger component, records the real package name and initializes
 * time-zone data and other app setup. Both values sit in static fields, so getAppComponent returns
 * null and getFileProviderAuthority uses the default package string until onCreate has run.
 */
package com.solvilio.dataman.quicksetup;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.squareup.leakcanary.LeakCanary;
import android.app.Application;
import android.content.Context;

import com.solvilio.dataman.quicksetup.util.AppInitializer;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;

/**
 * Crash reports are built as key-value text and sent by mail under a fixed report file name, with
 * a toast shown to the user.
 */
@AcraCore(
    buildConfigClass = BuildConfig.class,
    reportFormat = StringFormat.KEY_VALUE_LIST
)
@AcraMailSender(
    mailTo = "crash-reports@mail.example",
    reportFileName = "com.solvilio.dataman.quicksetup_crash_report.txt")
@AcraToast(resText = R.string.crash_toast_text)

public class QuickSetupApplication extends Application {
    private static String appPackage = "com.solvilio.dataman.quicksetup";

    public static String getAppPackage() {
        return appPackage;
    }

    private static AppComponent appComponent;

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static String getFileProviderAuthority() {
        return appPackage + ".fileprovider";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // In LeakCanary's heap-analysis process the rest of setup is skipped, leaving appComponent
        // null there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .firmwareCheckModule(new FirmwareCheckModule())
                .build();

        appPackage = getPackageName();

        AndroidThreeTen.init(this);

        AppInitializer.initialize(this);
    }
}
