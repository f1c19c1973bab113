/*
 * Holds one read attempt: whether it was a good read, the result text, the device name and the
 * read time. There are no setters, so the values are fixed once built.
 */
package com.solvilio.dataman.quicksetup.model.history.model;

import org.threeten.bp.LocalDateTime;

public class CDMHistoryItem {

    private boolean goodRead;
    private String readResult;
    private String deviceName;
    private LocalDateTime readTime;

    /**
     * Stores its arguments as given, with no null checks.
     */
    public CDMHistoryItem(boolean goodRead, String readResult, String deviceName, LocalDateTime readTime) {
        this.goodRead = goodRead;
        this.readResult = readResult;
        this.deviceName = deviceName;
        this.readTime = readTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getReadResult() {
        return readResult;
    }

    public LocalDateTime getReadTime() {
        return readTime;
    }

    public boolean isGoodRead() {
        return goodRead;
    }
}
