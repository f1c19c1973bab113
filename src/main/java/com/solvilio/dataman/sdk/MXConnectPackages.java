package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * A class that identifies what MX Connect application is installed on the mobile device and identifies its package name.
 */
public final class MXConnectPackages {

    /**
     * Returns valid MX Connect package name if any is found on the phone
     * @param context Android application or activity context to use
     * @return MX Connect package name or null if no package found
     */
    public static String getServicePackage(Context context) {
        // The main package wins when both are installed. Returns null when neither is.
        String packageName = null;
        if (isMainPackageInstalled(context)) {
            packageName = MAIN_SERVICE_PACKAGE;
        }
        else if (isTestPackageInstalled(context)) {
            packageName = TEST_SERVICE_PACKAGE;
        }
        return packageName;
    }

    /**
     * Returns whether MX Connect test package is installed
     * @param context Android application or activity context to use
     * @return True if the test package is installed, false otherwise
     */
    static boolean isTestPackageInstalled(Context context) {
        // Only the test package's service is checked here, not the main one.
        return isServiceResolvable(context, TEST_SERVICE_PACKAGE);
    }

    /**
     * Returns whether any MX Connect package is installed
     * @param context Android application or activity context to use
     * @return True if any of the packages is installed, false otherwise
     */
    public static boolean isAnyPackageInstalled(Context context) {
        // The main package is checked first, so the test package is queried only when it is
        // absent.
        return isMainPackageInstalled(context) || isTestPackageInstalled(context);
    }

    /**
     * Returns whether MX Connect main package is installed
     * @param context Android application or activity context to use
     * @return True if the main package is installed, false otherwise
     */
    static boolean isMainPackageInstalled(Context context) {
        return isServiceResolvable(context, MAIN_SERVICE_PACKAGE);
    }

    private static boolean isServiceResolvable(Context context, String packageName) {
        // A package counts as installed only if it exposes this exact service class.
        ComponentName listenerService = new ComponentName(packageName, "com.solvilio.mxconnect.service.MXConnectService");
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(listenerService);
        PackageManager pm = context.getPackageManager();
        // Any matching service counts, regardless of how many there are.
        return pm.queryIntentServices(serviceIntent, 0).size() > 0;
    }

    private static final String MAIN_SERVICE_PACKAGE = "com.solvilio.mxconnect";
    private static final String TEST_SERVICE_PACKAGE = "com.solvilio.mxconnect.appconfigtest";
}
