package com.solvilio.dataman.sdk;

/**
 * Image scale ratio.
 */
public enum ImageScale {
    /**
     * Full image.
     */
    FULL(0),

    /**
     * Quarter scale.
     */
    QUARTER(1),

    /**
     * Sixteenth scale.
     */
    SIXTEENTH(2),

    /**
     * Sixty-fourth scale.
     */
    SIXTYFOURTH(3);

    /**
     * Codes 0 to 3, not divisors. QUARTER is 1, although it scales by one quarter.
     */
    private int value;

    // Private constructor
    private ImageScale(int value) {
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
