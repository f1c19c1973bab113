/*
 * Holds one read setup's index, name and enabled flag. Only code in the same package can create
 * one or set its name and flag.
 */
package com.solvilio.dataman.quicksetup.device.readsetup;

public class ReadSetup {
    private int index;
    private String name;
    private boolean enabled;

    ReadSetup(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        // A null or empty name falls back to a label built from the index, so index 2 reads "Read
        // Setup 2".
        if (this.name == null || this.name.length() == 0) return "Read Setup " + this.index;
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    void setName(String name) {
        this.name = name;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
