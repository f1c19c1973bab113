/*
 * Describes one firmware release loaded by Gson from JSON, where SerializedName maps some JSON
 * keys to other field names. The version text is parsed into a FirmwareVersion on request, and
 * releases sort by creation time.
 */
package com.solvilio.dataman.quicksetup.model.firmwareupdate.model;

import com.solvilio.dataman.quicksetup.device2.FirmwareVersion;
import com.google.gson.annotations.SerializedName;

import org.threeten.bp.LocalDateTime;

public class Firmware implements Comparable<Firmware>{

    /**
     * These constants are the two values the channel field is expected to hold.
     */
    public static final String CHANNEL_DEVELOPMENT = "development";
    public static final String CHANNEL_STABLE = "stable";

    @SerializedName("created")
    private LocalDateTime createdDateTime;
    private long id;
    @SerializedName("file")
    private String fileUrl;
    @SerializedName("filetype")
    private String fileType;
    private String version;
    private String title;
    private String description;
    private String channel; // development | stable

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public String getDescription() {
        return description;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Parses again on every call. It returns null if the version is absent or cannot be parsed;
     * the parse error is only printed.
     */
    public FirmwareVersion getParsedVersion() {
        if (version != null) {
            try {
                return FirmwareVersion.parse(version);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getChannel() {
        return channel;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int compareTo(Firmware o) {
        if (getCreatedDateTime() == null || o.getCreatedDateTime() == null) {
            return 0;
        }
        return getCreatedDateTime().compareTo(o.getCreatedDateTime());
    }
}
