/*
 * Static wrapper that fetches the Wi-Fi service through AppModule and throws via Preconditions
 * when the lookup returns null.
 */
package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.net.wifi.WifiManager;

import dagger.internal.Preconditions;

public final class WifiManagerFactory {
  public static WifiManager provideWifiManager(Context context) {
    WifiManager manager = AppModule.provideWifiManager(context);
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }
}
