/*
 * Sets StatisticsFragment's three injected fields directly through static setters, one per field.
 * This works because the class shares a package with the fragment's package-private fields. Each
 * call replaces whatever value onAttach's injection assigned.
 */
package com.solvilio.dataman.quicksetup.statistics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

public final class StatisticsInjector {
    public static void setBroadcastManager(StatisticsFragment instance, LocalBroadcastManager broadcastManager) {
        instance.broadcastManager = broadcastManager;
    }

    public static void setSession(StatisticsFragment instance, DeviceSession session) {
        instance.session = session;
    }

    public static void setGson(StatisticsFragment instance, Gson gson) {
        instance.gson = gson;
    }
}
