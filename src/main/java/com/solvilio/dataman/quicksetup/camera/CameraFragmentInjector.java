package com.solvilio.dataman.quicksetup.camera;

import b.m.a.a_2;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

public final class CameraFragmentInjector
{
    public static void injectBroadcastManager(CameraFragment fragment, a_2 broadcastManager)
    {
        fragment.broadcastManager = broadcastManager;
    }

    public static void injectSessionManager(CameraFragment fragment, DeviceSession sessionManager)
    {
        fragment.sessionManager = sessionManager;
    }
}
