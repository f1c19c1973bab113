package com.solvilio.dataman.quicksetup.devicelog;

import i.b.a.g_2;

public class LogEntry implements Comparable<LogEntry> {
    private String text;
    private g_2 timestamp;

    public LogEntry(String text, g_2 timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }

    public g_2 getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    /**
     * Replaces the timestamp in place; parseLog applies one shared offset to every entry.
     */
    public void applyOffset(long offsetNanos) {
        timestamp = timestamp.d(offsetNanos);
    }

    @Override
    public int compareTo(LogEntry entry) {
        return timestamp.compareTo(entry.timestamp);
    }
}
