/*
 * Sets the DeviceSession field of a PreferenceBinder directly, overwriting any value already
 * there.
 */
package com.solvilio.dataman.quicksetup.preference;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class PreferenceBinderInjector {
    public static void injectSession(PreferenceBinder instance, DeviceSession session) {
        instance.session = session;
    }
}
