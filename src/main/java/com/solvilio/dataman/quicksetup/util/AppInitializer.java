/*
 * The initialize method has an empty body, so calling it changes nothing at start-up.
 */
package com.solvilio.dataman.quicksetup.util;

import android.app.Application;

/**
 * Last step of QuickSetupApplication.onCreate. The libraries and the DI component are set up
 * before it runs, and nothing else in the app asks more of start-up.
 */
public final class AppInitializer {
    public static void initialize(Application application) {
    }
}
