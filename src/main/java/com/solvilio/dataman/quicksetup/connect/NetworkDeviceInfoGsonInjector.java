/*
 * Assigns the package-private gson field of a NetworkDeviceInfoFragment from outside it.
 */
package com.solvilio.dataman.quicksetup.connect;

import com.google.gson.Gson;

public final class NetworkDeviceInfoGsonInjector {
    public static void setGson(NetworkDeviceInfoFragment target, Gson gson) {
        target.gson = gson;
    }
}
