/*
 * Describes the operating system with five strings. Gson uses the field names as keys because none
 * carries @SerializedName. All five fields take part in equals, hashCode and toString.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import java.util.Objects;

public class OperatingSystem {

    /**
     * name has no getter, so it is read only by equals, hashCode, toString and serialization.
     */
    private String name;
    private String version;
    private String basebandVersion;
    private String kernelVersion;
    private String buildNumber;

    /**
     * The parameters are all Strings in the order name, version, baseband, kernel, build. The
     * compiler cannot catch a swapped pair.
     */
    public OperatingSystem(String name, String version, String basebandVersion, String kernelVersion, String buildNumber) {
        this.name = name;
        this.version = version;
        this.basebandVersion = basebandVersion;
        this.kernelVersion = kernelVersion;
        this.buildNumber = buildNumber;
    }

    public String getBasebandVersion() {
        return basebandVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public String getVersion() {
        return version;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || OperatingSystem.class != o.getClass()) return false;
        OperatingSystem that = (OperatingSystem) o;
        // Every field must match via Objects.equals. Two nulls count as equal, while a null and an
        // empty string do not.
        return Objects.equals(name, that.name) && Objects.equals(version, that.version) && Objects.equals(basebandVersion, that.basebandVersion) && Objects.equals(kernelVersion, that.kernelVersion) && Objects.equals(buildNumber, that.buildNumber);
    }

    @Override public int hashCode() {
        return Objects.hash(name, version, basebandVersion, kernelVersion, buildNumber);
    }

    /**
     * Each value is printed in single quotes. A null field shows as 'null'.
     */
    @Override public String toString() {
        return "OperatingSystem{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", basebandVersion='" + basebandVersion + '\'' +
                ", kernelVersion='" + kernelVersion + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                '}';
    }
}
