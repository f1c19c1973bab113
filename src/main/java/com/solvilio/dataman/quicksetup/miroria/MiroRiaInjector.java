/*
 * Assigns the DeviceSession and LocalBroadcastManager that MiroRiaFragment declares with @Inject
 * directly to its package-private fields, one static method per field.
 */
package com.solvilio.dataman.quicksetup.miroria;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class MiroRiaInjector {
    public static void injectSession(MiroRiaFragment instance, DeviceSession session) {
        instance.session = session;
    }

    public static void injectBroadcastManager(MiroRiaFragment instance, LocalBroadcastManager broadcastManager) {
        instance.broadcastManager = broadcastManager;
    }
}
