/*
 * Assigns ReadSetupsDialog's injected fields directly through static setters, one per field. This
 * works because the class shares a package with the dialog's package-private fields.
 */
package com.solvilio.dataman.quicksetup.readsetup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class ReadSetupsInjector {
    public static void setBroadcastManager(ReadSetupsDialog instance, LocalBroadcastManager broadcastManager) {
        instance.broadcastManager = broadcastManager;
    }

    public static void setDeviceSession(ReadSetupsDialog instance, DeviceSession deviceSession) {
        instance.deviceSession = deviceSession;
    }
}
