/*
 * Holds the names of three battery-related files as plain strings. Gson writes them under the keys
 * internal, grip and batteryManagementLog rather than the field names. Equality and hashing use
 * all three fields, with nulls allowed.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class BatteryInfo {

    /**
     * Serialized as "internal".
     */
    @SerializedName("internal") private String internalBatteryInfoFile;
    /**
     * Serialized as "grip". May be null, like every field here, and Objects.equals treats two
     * nulls as equal.
     */
    @SerializedName("grip") private String gripBatteryInfoFile;
    @SerializedName("batteryManagementLog") private String batteryManagementLogFile;

    /**
     * The parameter order is internal, grip, then log file. All three are Strings, so a swapped
     * argument goes unnoticed by the compiler.
     */
    public BatteryInfo(String internalBatteryInfoFile, String gripBatteryInfoFile, String batteryManagementLogFile) {
        this.internalBatteryInfoFile = internalBatteryInfoFile;
        this.gripBatteryInfoFile = gripBatteryInfoFile;
        this.batteryManagementLogFile = batteryManagementLogFile;
    }

    public String getBatteryManagementLogFile() {
        return batteryManagementLogFile;
    }

    public String getGripBatteryInfoFile() {
        return gripBatteryInfoFile;
    }

    public String getInternalBatteryInfoFile() {
        return internalBatteryInfoFile;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a BatteryInfo, even with
        // matching fields.
        if (o == null || BatteryInfo.class != o.getClass()) return false;
        BatteryInfo battInfo = (BatteryInfo) o;
        return Objects.equals(internalBatteryInfoFile, battInfo.internalBatteryInfoFile) && Objects.equals(gripBatteryInfoFile, battInfo.gripBatteryInfoFile) && Objects.equals(batteryManagementLogFile, battInfo.batteryManagementLogFile);
    }

    @Override public int hashCode() {
        return Objects.hash(internalBatteryInfoFile, gripBatteryInfoFile, batteryManagementLogFile);
    }

    /**
     * Strings are printed quoted. A null field appears as 'null' in quotes, which looks the same
     * as the text "null".
     */
    @Override public String toString() {
        return "BatteryInfo{" +
                "internalBatteryInfoFile='" + internalBatteryInfoFile + '\'' +
                ", gripBatteryInfoFile='" + gripBatteryInfoFile + '\'' +
                ", batteryManagementLogFile='" + batteryManagementLogFile + '\'' +
                '}';
    }
}
