/*
 * Assigns a session to a multi-code fragment's package-private controller field, so it must share
 * that package.
 */
package com.solvilio.dataman.quicksetup.settings.multicode;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class MulticodeSettingsInjector {
    public static void injectController(MulticodeSettingsFragment fragment, DeviceSession controller) {
        fragment.controller = controller;
    }
}
