/*
 * Describes the phone with manufacturer, model and battery state. The fields serialize under their
 * own names. All four fields are compared in equals and hashCode.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import java.util.Objects;

public class Phone {

    private String manufacturer;
    private String modelNumber;
    /**
     * A boxed Integer, so the level can be absent (null) rather than forced to a number.
     */
    private Integer batteryLevel;
    private String batteryStatus;

    public Phone(String manufacturer, String modelNumber, Integer batteryLevel, String batteryStatus) {
        this.manufacturer = manufacturer;
        this.modelNumber = modelNumber;
        this.batteryLevel = batteryLevel;
        this.batteryStatus = batteryStatus;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Phone.class != o.getClass()) return false;
        Phone phone = (Phone) o;
        // Objects.equals compares the Integer values, not object identity. Two Phones with level
        // 42 in separate Integer objects are equal.
        return Objects.equals(manufacturer, phone.manufacturer) && Objects.equals(modelNumber, phone.modelNumber) && Objects.equals(batteryLevel, phone.batteryLevel) && Objects.equals(batteryStatus, phone.batteryStatus);
    }

    @Override public int hashCode() {
        return Objects.hash(manufacturer, modelNumber, batteryLevel, batteryStatus);
    }

    /**
     * batteryLevel is printed without quotes, unlike the string fields.
     */
    @Override public String toString() {
        return "Phone{" +
                "manufacturer='" + manufacturer + '\'' +
                ", modelNumber='" + modelNumber + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", batteryStatus='" + batteryStatus + '\'' +
                '}';
    }
}
