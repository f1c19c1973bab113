/*
 * Holds one app's version and an optional log file name. Gson writes logFileName under the key
 * "log" and version under its own name. equals and hashCode compare both fields, and two nulls
 * count as equal.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class AppInfo {

    private String version;
    @SerializedName("log") private String logFileName;

    /**
     * logFileName stays null. Gson skips null fields by default, so the "log" key is left out.
     * Such an instance is never equal to one that has a log name.
     */
    public AppInfo(String version) {
        this.version = version;
    }

    public AppInfo(String version, String logFileName) {
        this.version = version;
        this.logFileName = logFileName;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public String getVersion() {
        return version;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AppInfo.class != o.getClass()) return false;
        AppInfo appInfo = (AppInfo) o;
        return Objects.equals(version, appInfo.version) && Objects.equals(logFileName, appInfo.logFileName);
    }

    @Override public int hashCode() {
        return Objects.hash(version, logFileName);
    }

    @Override public String toString() {
        return "AppInfo{" +
                "version='" + version + '\'' +
                ", logFileName='" + logFileName + '\'' +
                '}';
    }
}
