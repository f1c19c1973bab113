/*
 * Lets code set the package-visible deviceManager field of a DeviceProxyService directly.
 */
package com.solvilio.dataman.quicksetup.deviceproxy;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class ServiceSessionInjector {

    public static void injectSession(DeviceProxyService service, DeviceSession deviceManager) {
        service.deviceManager = deviceManager;
    }

}
