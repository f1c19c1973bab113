/*
 * Sets DiagnosticsDetailsFragment's package-private injected Gson field from within the same
 * package.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import com.google.gson.Gson;

public final class DiagnosticsDetailsInjector {

    public static void injectGson(DiagnosticsDetailsFragment fragment, Gson gson) {
        fragment.gson = gson;
    }
}
