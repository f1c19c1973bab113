package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.net.wifi.WifiManager;

import d.a.b_2;
import d.a.c_2;

public final class WifiManagerFactory implements b_2<WifiManager> {
  /**
   * The application-context lookup happens in AppModule; this only wraps that call.
   */
  public static WifiManager provideWifiManager(Context context) {
    WifiManager manager = AppModule.provideWifiManager(context);
    c_2.b(manager);
    return manager;
  }
}
