/*
 * Assigns CameraFragment's two @Inject fields directly, which works because those fields are
 * package-private and this class shares their package.
 */
package com.solvilio.dataman.quicksetup.camera;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class CameraFragmentInjector
{
    public static void injectBroadcastManager(CameraFragment fragment, LocalBroadcastManager broadcastManager)
    {
        fragment.broadcastManager = broadcastManager;
    }

    public static void injectSessionManager(CameraFragment fragment, DeviceSession sessionManager)
    {
        fragment.sessionManager = sessionManager;
    }
}
