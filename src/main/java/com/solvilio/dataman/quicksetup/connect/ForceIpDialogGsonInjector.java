/*
 * Assigns the package-private gson field of a ForceIpDialogFragment from outside it.
 */
package com.solvilio.dataman.quicksetup.connect;

import com.google.gson.Gson;

public final class ForceIpDialogGsonInjector {
    public static void setGson(ForceIpDialogFragment target, Gson gson) {
        target.gson = gson;
    }
}
