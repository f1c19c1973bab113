/*
 * Holds one scanner's diagnostic record: identity strings such as type, serial number and firmware
 * version; names of the config, backup, heap stats, device log and hpt files; and nested SavedHpt
 * and BatteryInfo objects. Gson annotations map short JSON keys onto the longer field names.
 * Equality, hash code and toString all cover the same fourteen fields.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Scanner
{
    private String deviceType;
    private String serialNumber;
    private String lensType;
    /**
     * Gson reads and writes this field under the JSON key "config". Fields without an annotation,
     * such as deviceType, use their own names as keys.
     */
    @SerializedName("config")
    private String configFileName;
    @SerializedName("backup")
    private String backupFileName;
    private String illumination;
    private String firmwareVersion;
    private String featureKeys;
    private String deviceName;
    @SerializedName("heapStats")
    private String heapStatsFile;
    @SerializedName("deviceLog")
    private String deviceLogFile;
    @SerializedName("hpt")
    private String hptFile;
    @SerializedName("savedHpt")
    private SavedHpt savedHpt;
    private BatteryInfo batteryInfo; // Battery info for the device

    /**
     * Takes all fourteen values in field order and stores each one as given, with no null checks,
     * so any field may be null.
     */
    public Scanner(String deviceType,
                   String serialNumber,
                   String lensType,
                   String configFileName,
                   String backupFileName,
                   String illumination,
                   String firmwareVersion,
                   String featureKeys,
                   String deviceName,
                   String heapStatsFile,
                   String deviceLogFile,
                   String hptFile,
                   SavedHpt savedHpt,
                   BatteryInfo batteryInfo) {
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.lensType = lensType;
        this.configFileName = configFileName;
        this.backupFileName = backupFileName;
        this.illumination = illumination;
        this.firmwareVersion = firmwareVersion;
        this.featureKeys = featureKeys;
        this.deviceName = deviceName;
        this.heapStatsFile = heapStatsFile;
        this.deviceLogFile = deviceLogFile;
        this.hptFile = hptFile;
        this.savedHpt = savedHpt;
        this.batteryInfo = batteryInfo;
    }

    /**
     * Getters only return the stored references. The class has no setters, so after construction
     * only reflection, such as Gson's, changes the fields.
     */
    public String getBackupFileName() { return backupFileName; }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public String getDeviceLogFile() {
        return deviceLogFile;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Compares exact runtime classes rather than using instanceof, so a subclass instance is
        // never equal to a plain Scanner, and equals stays symmetric.
        if (o == null || Scanner.class != o.getClass()) return false;
        Scanner scanner = (Scanner) o;
        // Objects.equals treats two nulls as equal, so records missing the same fields still
        // match. savedHpt and batteryInfo are compared through their own equals.
        return Objects.equals(deviceType, scanner.deviceType) &&
                Objects.equals(serialNumber, scanner.serialNumber) &&
                Objects.equals(lensType, scanner.lensType) &&
                Objects.equals(configFileName, scanner.configFileName) &&
                Objects.equals(backupFileName, scanner.backupFileName) &&
                Objects.equals(illumination, scanner.illumination) &&
                Objects.equals(firmwareVersion, scanner.firmwareVersion) &&
                Objects.equals(featureKeys, scanner.featureKeys) &&
                Objects.equals(deviceName, scanner.deviceName) &&
                Objects.equals(heapStatsFile, scanner.heapStatsFile) &&
                Objects.equals(deviceLogFile, scanner.deviceLogFile) &&
                Objects.equals(hptFile, scanner.hptFile) &&
                Objects.equals(savedHpt, scanner.savedHpt) &&
                Objects.equals(batteryInfo, scanner.batteryInfo);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFeatureKeys() {
        return featureKeys;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public int hashCode() {

        // Hashes the same fourteen fields that equals compares, so equal records get equal hash
        // codes and can serve as HashMap or HashSet keys. Null fields hash without error.
        return Objects.hash(deviceType, serialNumber, lensType, configFileName, backupFileName, illumination, firmwareVersion, featureKeys, deviceName, heapStatsFile, deviceLogFile, hptFile, savedHpt, batteryInfo);
    }

    public String getHeapStatsFile() {
        return heapStatsFile;
    }

    public String getIllumination() {
        return illumination;
    }

    public String getLensType() {
        return lensType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null prints as 'null'. The two nested
        // objects print through their own toString, without quotes.
        return "Scanner{" +
                "deviceType='" + deviceType + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", lensType='" + lensType + '\'' +
                ", configFileName='" + configFileName + '\'' +
                ", backupFileName='" + backupFileName + '\'' +
                ", illumination='" + illumination + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", featureKeys='" + featureKeys + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", heapStatsFile='" + heapStatsFile + '\'' +
                ", deviceLogFile='" + deviceLogFile + '\'' +
                ", hptFile='" + hptFile + '\'' +
                ", savedHpt=" + savedHpt +
                ", batteryInfo=" + batteryInfo +
                '}';
    }
}
