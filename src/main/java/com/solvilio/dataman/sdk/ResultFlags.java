package com.solvilio.dataman.sdk;

/**
 * Result flags, you can combine them all.
 */
public enum ResultFlags {
    /**
     * No result data.
     */
    NONE(0x00),

    /**
     * Enables text string and DataMan return status.
     */
    READ_STRING(0x01),

    /**
     * Enables XML DataXML and DataMan return status.
     */
    READ_XML(0x02),

    /**
     * Enables Verify XML and Quality XML when available.
     */
    XML_STATISTICS(0x04),

    /**
     * Enables bitmap image.
     */
    IMAGE(0x08),

    /**
     * Enables bitmap image containing symbol decode graphics.
     */
    IMAGE_GRAPHICS(0x10),

    /**
     * Enables XML Training Results.
     */
    TRAINING_RESULTS(0x20),

    /**
     * Enables Code Quality Data XML.
     */
    CODE_QUALITY_DATA(0x40),

    /**
     * Enables all valid XML and Quality XML.
     */
    XML_CONTENT(0x80);

    /**
     * Bit masks: combine them with a bitwise OR of getValue(). Example: READ_STRING | IMAGE = 0x01
     * | 0x08 = 0x09. NONE adds nothing.
     */
    private int value;

    // Private constructor
    private ResultFlags(int value) {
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
