/*
 * Lets code set the package-visible deviceSession field of a ProxyActivity directly.
 */
package com.solvilio.dataman.quicksetup.deviceproxy;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class ActivitySessionInjector {

    public static void injectSession(ProxyActivity activity, DeviceSession deviceManager) {
        activity.deviceSession = deviceManager;
    }

}
