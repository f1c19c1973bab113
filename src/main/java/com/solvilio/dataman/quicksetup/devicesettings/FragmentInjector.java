/*
 * Assigns a FirmwareManager, a DeviceSession and a LocalBroadcastManager straight to fields of a
 * given DeviceSettingsFragment, one static method per field, each call overwriting the field.
 */
package com.solvilio.dataman.quicksetup.devicesettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;

public final class FragmentInjector {
    public static void injectFirmwareManager(DeviceSettingsFragment instance, FirmwareManager firmwareManager) {
        // Stores the FirmwareManager in the field named firmwareManager.
        instance.firmwareManager = firmwareManager;
    }

    public static void injectSession(DeviceSettingsFragment instance, DeviceSession session) {
        // The session is stored in the field named readerController, not in a field named session.
        instance.readerController = session;
    }

    public static void injectBroadcastManager(DeviceSettingsFragment instance, LocalBroadcastManager broadcastManager) {
        instance.broadcastManager = broadcastManager;
    }
}
