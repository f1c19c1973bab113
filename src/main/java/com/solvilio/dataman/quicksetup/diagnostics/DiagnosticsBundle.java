/*
 * Pairs the archive's file name with the diagnostics result it summarizes; both are set once in
 * the constructor and only read afterwards.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.DiagnosticsResult;

public class DiagnosticsBundle {
    private String name;
    private DiagnosticsResult result;

    public DiagnosticsBundle(String name, DiagnosticsResult result) {
        this.name = name;
        this.result = result;
    }

    public DiagnosticsResult getResult() {
        return result;
    }

    public String getName() {
        return name;
    }
}
