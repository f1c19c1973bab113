/*
 * Top-level diagnostics record joining a timestamp with scanner, phone, operating system and app
 * sections. Gson writes operatingSystem under the key "os", while the other fields keep their own
 * names. equals and hashCode compare all five parts, each through its own equals.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.ZonedDateTime;

import java.util.Objects;

public class DiagnosticsResult {

    /**
     * A ZonedDateTime from ThreeTenBP. Its equals compares local date-time, offset and zone, so
     * two results for the same instant in different zones are not equal.
     */
    private ZonedDateTime dateTime;
    /**
     * Scanner is resolved from this package, since no import names another one.
     */
    private Scanner scanner;
    private Phone phone;
    @SerializedName("os") private OperatingSystem operatingSystem;
    private Apps apps;

    /**
     * Stores the five parts as given, with no null checks.
     */
    public DiagnosticsResult(ZonedDateTime dateTime, Scanner scanner, Phone phone, OperatingSystem operatingSystem, Apps apps) {
        this.dateTime = dateTime;
        this.scanner = scanner;
        this.phone = phone;
        this.operatingSystem = operatingSystem;
        this.apps = apps;
    }

    public Apps getApps() {
        return apps;
    }

    public ZonedDateTime getDateTime() {
        return dateTime;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public Phone getPhone() {
        return phone;
    }

    public Scanner getScanner() {
        return scanner;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DiagnosticsResult.class != o.getClass()) return false;
        DiagnosticsResult that = (DiagnosticsResult) o;
        // Equality cascades into the nested models, so one differing version string deep inside
        // apps makes two results unequal.
        return Objects.equals(dateTime, that.dateTime) && Objects.equals(scanner, that.scanner) && Objects.equals(phone, that.phone) && Objects.equals(operatingSystem, that.operatingSystem) && Objects.equals(apps, that.apps);
    }

    @Override public int hashCode() {
        return Objects.hash(dateTime, scanner, phone, operatingSystem, apps);
    }

    @Override public String toString() {
        return "DiagnosticsResult{" +
                "dateTime=" + dateTime +
                ", scanner=" + scanner +
                ", phone=" + phone +
                ", operatingSystem=" + operatingSystem +
                ", apps=" + apps +
                '}';
    }
}
