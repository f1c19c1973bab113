package com.solvilio.dataman.quicksetup.targetdecoding;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

/**
 * Setters for the package-private injected fields. Both must run before the fragment uses the
 * session or broadcast manager.
 */
public final class TargetDecodingInjector {
    public static void setSession(TargetDecodingFragment object, DeviceSession session) {
        object.session = session;
    }

    public static void setBroadcastManager(TargetDecodingFragment object, LocalBroadcastManager broadcastManager) {
        object.broadcastManager = broadcastManager;
    }
}
