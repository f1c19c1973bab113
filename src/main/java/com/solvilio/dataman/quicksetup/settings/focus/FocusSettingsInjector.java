/*
 * Assigns a session to the fragment's package-private controller field, so it must share that
 * package.
 */
package com.solvilio.dataman.quicksetup.settings.focus;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class FocusSettingsInjector {
    public static void injectController(FocusSettingsFragment fragment, DeviceSession controller) {
        fragment.controller = controller;
    }
}
