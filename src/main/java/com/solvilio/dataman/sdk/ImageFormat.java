package com.solvilio.dataman.sdk;

/**
 * Image format
 */
public enum ImageFormat {
    /**
     * Bitmap image.
     */
    BITMAP(0),

    /**
     * JPEG image.
     */
    JPEG(1);

    /**
     * Fixed per constant. Reordering the constants changes ordinal() but not this value.
     */
    private int value;

    // Private constructor
    private ImageFormat(int value) {
        this.value = value;
    }

    /**
     * Returns value of enum object.
     *
     * @return Enum value
     */
    public int getValue() {
        return value;
    }
}
