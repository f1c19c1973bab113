package com.solvilio.dataman.quicksetup.targetdecoding;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

/**
 * Setters for the package-private injected fields. Both must run before the fragment uses the
 * session or callbacks.
 */
public final class TargetDecodingInjector {
    public static void setSettings(TargetDecodingFragment object, DeviceSession settings) {
        object.settings = settings;
    }

    public static void setCallbacks(TargetDecodingFragment object, LocalBroadcastManager callbacks) {
        object.callbacks = callbacks;
    }
}
