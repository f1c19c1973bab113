/*
 * Fills ConnectActivity's three package-visible fields, each through its own static method;
 * broadcastManager must be set before onResume registers receivers, and connectionManager and gson
 * before any connect or device-info call.
 */
package com.solvilio.dataman.quicksetup.connect;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

public final class ConnectActivityMembersInjector {
  public static void injectBroadcastManager(ConnectActivity instance, LocalBroadcastManager broadcastManager) {
    instance.broadcastManager = broadcastManager;
  }

  public static void injectConnectionManager(ConnectActivity instance,
      DeviceSession connectionManager) {
    instance.connectionManager = connectionManager;
  }

  public static void injectGson(ConnectActivity instance, Gson gson) {
    instance.gson = gson;
  }
}
