/*
 * Static setters that write a FirmwareDetailsFragment's three injected fields directly, one field
 * each, storing the given value as is, null included, with no checks.
 */
package com.solvilio.dataman.quicksetup.firmwareupdate;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.google.gson.Gson;

public final class FirmwareDetailsFragmentInjector {

    public static void setReader(FirmwareDetailsFragment instance, DeviceSession reader) {
        instance.reader = reader;
    }

    public static void setFirmwareManager(FirmwareDetailsFragment instance, FirmwareManager firmwareManager) {
        instance.firmwareManager = firmwareManager;
    }

    public static void setGson(FirmwareDetailsFragment instance, Gson gson) {
        instance.gson = gson;
    }
}
