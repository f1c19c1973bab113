package com.solvilio.dataman.sdk;

/**
 * JPEG quality
 */
public enum JpegQuality {
    /**
     * Lowest quality and highest compression.
     */
    LOW(10),

    /**
     * Medium quality and compression.
     */
    MEDIUM(50),

    /**
     * Highest quality and lowest compression.
     */
    HIGH(90);

    /**
     * Not ordinals: LOW is 10, MEDIUM 50, HIGH 90. Pass getValue(), never ordinal().
     */
    private int value;

    // Private constructor
    private JpegQuality(int value) {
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
