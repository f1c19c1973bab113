/*
 * Assigns ShareFragment's injected deviceManager field from the given DeviceSession, which works
 * because the field is package-private.
 */
package com.solvilio.dataman.quicksetup.share;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class ShareFragmentInjector {

  public static void setDeviceManager(ShareFragment target, DeviceSession source) {
    target.deviceManager = source;
  }
}
