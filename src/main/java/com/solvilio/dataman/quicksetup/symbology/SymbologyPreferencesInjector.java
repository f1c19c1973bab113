/*
 * Lets the injection component set the fragment's package-private session field from outside the
 * class.
 */
package com.solvilio.dataman.quicksetup.symbology;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;

// Sets the injected session.
public final class SymbologyPreferencesInjector
{
    public static void setSession(SymbologyPreferencesFragment object, DeviceSession session)   {
        object.session = session;
    }
}
