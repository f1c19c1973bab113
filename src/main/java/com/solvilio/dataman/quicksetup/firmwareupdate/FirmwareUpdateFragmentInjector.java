/*
 * Static setters that write a FirmwareUpdateFragment's three injected fields directly, each
 * storing the value as given, null included, in the package-visible field that the fragment reads
 * in onStart, in its broadcast handlers and in its click listeners.
 */
package com.solvilio.dataman.quicksetup.firmwareupdate;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;

public final class FirmwareUpdateFragmentInjector {
    public static void setLocalBroadcastManager(FirmwareUpdateFragment instance, LocalBroadcastManager localBroadcastManager) {
        instance.localBroadcastManager = localBroadcastManager;
    }

    public static void setFirmwareManager(FirmwareUpdateFragment instance, FirmwareManager firmwareManager) {
        instance.firmwareManager = firmwareManager;
    }

    public static void setReader(FirmwareUpdateFragment instance, DeviceSession reader) {
        instance.reader = reader;
    }
}
