/*
 * Static setters that write AppSettingsFragment's package-private broadcastManager and
 * deviceSession fields, so injection code outside the fragment can fill them in.
 */
package com.solvilio.dataman.quicksetup.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class AppSettingsInjector {

    // broadcastManager
    public static void setBroadcastManager(AppSettingsFragment fragment, LocalBroadcastManager broadcastManager) { fragment.broadcastManager = broadcastManager; }

    // DeviceSession
    public static void setDeviceSession(AppSettingsFragment fragment, DeviceSession deviceSession) { fragment.deviceSession = deviceSession; }
}
