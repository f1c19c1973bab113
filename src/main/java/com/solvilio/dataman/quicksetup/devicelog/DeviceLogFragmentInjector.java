package com.solvilio.dataman.quicksetup.devicelog;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class DeviceLogFragmentInjector {
    /**
     * Sets the package-private field that onResume() and reset() dereference; must run before either.
     */
    public static void setDeviceSession(DeviceLogFragment fragment, DeviceSession deviceSession) {
        fragment.deviceSession = deviceSession;
    }

}
