/*
 * Assigns each of DiagnosticsFragment's three injected fields from outside the class, one static
 * method per field; it reaches the package-private fields, so it must stay in the same package.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

public final class DiagnosticsFragmentInjector {

    public static void injectGson(DiagnosticsFragment fragment, Gson gson){
        fragment.gson = gson;
    }
    public static void injectDeviceManager(DiagnosticsFragment fragment, DeviceSession deviceManager){
        fragment.deviceManager = deviceManager;
    }
    public static void injectDiagnosticsSource(DiagnosticsFragment fragment, DiagnosticsCollector source){
        fragment.diagnosticsSource = source;
    }

}
