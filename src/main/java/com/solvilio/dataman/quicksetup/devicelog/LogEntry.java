/*
 * Holds one parsed log line's text and timestamp. The timestamp is mutable so that the parser can
 * shift every entry by the same offset, and entries compare by timestamp.
 */
package com.solvilio.dataman.quicksetup.devicelog;

import org.threeten.bp.LocalDateTime;

public class LogEntry implements Comparable<LogEntry> {
    private String text;
    private LocalDateTime timestamp;

    public LogEntry(String text, LocalDateTime timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    /**
     * A negative offset moves the entry earlier.
     */
    public void applyOffset(long offsetNanos) {
        timestamp = timestamp.plusNanos(offsetNanos);
    }

    @Override
    public int compareTo(LogEntry entry) {
        return timestamp.compareTo(entry.timestamp);
    }
}
