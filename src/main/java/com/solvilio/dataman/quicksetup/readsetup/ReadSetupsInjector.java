package com.solvilio.dataman.quicksetup.readsetup;

import b.m.a.a_2;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

/**
 * Writes the injected fields directly, so both must stay package-private and non-final.
 */
public final class ReadSetupsInjector {
    public static void setBroadcastManager(ReadSetupsDialog instance, a_2 broadcastManager) {
        instance.broadcastManager = broadcastManager;
    }

    public static void setAppModel(ReadSetupsDialog instance, DeviceSession appModel) {
        instance.appModel = appModel;
    }
}
