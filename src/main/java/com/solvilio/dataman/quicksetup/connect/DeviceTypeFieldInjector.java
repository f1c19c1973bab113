/*
 * Static setters that store a SharedPreferences and a DeviceSession into
 * DeviceTypeDialogFragment's package-private fields. onCreateDialog and its click handler read
 * those fields.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.content.SharedPreferences;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class DeviceTypeFieldInjector {
  public static void injectPreferences(DeviceTypeDialogFragment target, SharedPreferences value) {
    target.preferences = value;
  }

  public static void injectDeviceSession(DeviceTypeDialogFragment target, DeviceSession value) {
    target.deviceSession = value;
  }
}
