/*
 * Member-injection helpers that assign a LocalBroadcastManager, a DeviceSession and Gson straight
 * into MainActivity's fields. Each setter simply overwrites its field, so the order of calls among
 * them does not matter.
 */
package com.solvilio.dataman.quicksetup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

public final class MainActivityInjector {
    public static void setLocalBroadcastManager(MainActivity instance, LocalBroadcastManager localBroadcastManager) {
        instance.broadcastManager = localBroadcastManager;
    }

    public static void setDeviceController(MainActivity instance, DeviceSession deviceController) {
        instance.deviceController = deviceController;
    }

    public static void setGson(MainActivity instance, Gson gson) {
        instance.gson = gson;
    }
}
