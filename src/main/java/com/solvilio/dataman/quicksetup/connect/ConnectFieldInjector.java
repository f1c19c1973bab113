/*
 * Static setters that store a SharedPreferences, a WifiManager and a DeviceSession into
 * ConnectFragment's package-private fields. ConnectFragment reads those fields without null
 * checks, so the setters must run before its lifecycle and menu callbacks.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class ConnectFieldInjector {
  public static void injectPreferences(ConnectFragment target, SharedPreferences value) {
    target.preferences = value;
  }

  public static void injectWifiManager(ConnectFragment target, WifiManager value) {
    target.wifiManager = value;
  }

  public static void injectDeviceSession(ConnectFragment target, DeviceSession value) {
    target.deviceSession = value;
  }
}
