package com.solvilio.dataman.quicksetup.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

/**
 * Sets AppSettingsFragment's package-private fields, so those fields must stay non-private and in
 * this package.
 */
public final class ImageSettingsInjector {

    // broadcastManager
    public static void setBroadcastManager(AppSettingsFragment fragment, LocalBroadcastManager broadcastManager) { fragment.broadcastManager = broadcastManager; }

    // DeviceSession
    public static void setImageSender(AppSettingsFragment fragment, DeviceSession imageSender) { fragment.imageSender = imageSender; }
}
