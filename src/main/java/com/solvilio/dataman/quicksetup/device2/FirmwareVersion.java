/*
 * Holds a firmware version made of dotted numeric parts plus optional text suffixes, built by
 * parse, the Builder or the constructors. Comparison and equality treat missing numeric parts as
 * zeros, so 7.2 equals 7.2.0. equals also requires identical suffixes, while compareTo looks only
 * at the numbers. toString and toDisplayString render the same data with different separators and
 * letter case.
 */
package com.solvilio.dataman.quicksetup.device2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareVersion implements Comparable<FirmwareVersion> {
    private final int[] parts;
    private final String[] suffixes;

    /**
     * Use this to build firmware versions programmatically.
     */
    public static class Builder {
        private int major = 0;
        /**
         * Null values are left out of the parts, which are packed in order, so Builder(7).patch(1)
         * produces parts [7, 1].
         */
        private Integer minor, patch;
        private String[] suffixes = new String[0];

        public Builder(int major) {
            this.major = major;
        }

        public Builder minor(int minor) {
            this.minor = minor;
            return this;
        }

        public Builder patch(int patch) {
            this.patch = patch;
            return this;
        }

        /**
         * Replaces any earlier suffix rather than adding to it, so a built version holds at most
         * one suffix.
         */
        public Builder suffix(String suffix) {
            this.suffixes = new String[]{suffix};
            return this;
        }

        public FirmwareVersion build() {
            return new FirmwareVersion(major, minor, patch, suffixes);
        }
    }

    /**
     * For example, major 7, minor 2 and a null patch give parts [7, 2].
     */
    public FirmwareVersion(int major, Integer minor, Integer patch, String[] suffixes) {
        List<Integer> parts = new ArrayList<>();
        parts.add(major);
        if (minor != null)
            parts.add(minor);
        if (patch != null)
            parts.add(patch);
        this.parts = new int[parts.size()];
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i] = parts.get(i);
        }
        this.suffixes = suffixes;
    }

    /**
     * Stores both arrays as given, without copying them.
     */
    public FirmwareVersion(int[] parts, String[] suffixes) {
        this.parts = parts;
        this.suffixes = suffixes;
    }

    private int[] trimmedParts() {
        int trailingZeroCount = 0;
        if (parts.length != 0) {
            for (int i = parts.length - 1; i > 0; i--) {
                if (parts[i] == 0)
                    trailingZeroCount++;
            }
            return Arrays.copyOfRange(parts, 0, parts.length - trailingZeroCount);
        }
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FirmwareVersion)) {
            return false;
        }

        FirmwareVersion fv = (FirmwareVersion) o;
        if (fv.suffixes.length != suffixes.length)
            return false;

        // Pads both sides to the longer length: [7, 2] against [7, 2, 0] becomes [7, 2, 0] on both
        // sides, which compare equal.
        int maxLen = Math.max(fv.parts.length, parts.length);
        if (!Arrays.equals(fv.partsPadded(maxLen), partsPadded(maxLen)))
            return false;
        if (!Arrays.equals(fv.suffixes, suffixes))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(trimmedParts()) + Arrays.hashCode(suffixes);
    }

    /**
     * Format will be 7.2.0_bz_b2, with lower case suffixes.
     */
    @Override
    public String toString() {
        return format("_", false);
    }

    @Override
    public int compareTo(FirmwareVersion o) {
        // A missing part counts as 0: comparing 7.2 with 7.2.1 reaches i = 2 with 0 < 1 and
        // returns -1.
        int maxLen = Math.max(parts.length, o.parts.length);
        for (int i = 0; i < maxLen; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    /**
     * Format will be 7.2.0 BZ B2, with upper case suffixes.
     */
    public String toDisplayString() {
        return format(" ", true);

    }

    /**
     * For parts [7, 2, 0] and suffixes [bz, b2], the separator "_" in lower case gives
     * 7.2.0_bz_b2, and " " in upper case gives 7.2.0 BZ B2.
     */
    private String format(String suffixSeperator, boolean upperCaseSuffix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i != 0)
                sb.append(".");
            sb.append(parts[i]);
        }
        for (String suffix : suffixes) {
            sb.append(suffixSeperator);
            if (upperCaseSuffix)
                sb.append(suffix.toUpperCase());
            else
                sb.append(suffix.toLowerCase());
        }
        return sb.toString();
    }

    private int[] partsPadded(int maxLen) {
        int[] parts = new int[maxLen];
        // Returns the internal array itself when no padding is needed.
        if (this.parts.length == maxLen)
            return this.parts;

        for (int i = 0; i < parts.length; i++) {
            parts[i] = this.parts.length > i ? this.parts[i] : 0;
        }
        return parts;
    }

    /**
     * Parses a version such as v7.2.0_pr1_c4 or 7.2.0 PR1 C4.
     */
    public static FirmwareVersion parse(String version) {
        // Lowercasing first means an upper-case V prefix is caught and all stored suffixes are
        // lower case.
        version = version.toLowerCase();
        // An empty string throws here, because substring needs at least one character.
        String firstChar = version.substring(0, 1);
        if (firstChar.toLowerCase().equals("v")) {
            version = version.replaceFirst("v", "");
        }

        // Underscores take priority over whitespace: v7.2.0_pr1_c4 becomes 7.2.0_pr1_c4 and splits
        // into [7.2.0, pr1, c4].
        String[] parts = version.split(version.contains("_") ? "_" : "\\s+");

        String[] versions = parts[0].split("\\.");
        int[] numbers = new int[versions.length];
        for (int i = 0; i < versions.length; i++) {
            // A non-numeric part throws NumberFormatException; in the example, 7.2.0 becomes [7,
            // 2, 0], and pr1 and c4 become the tags.
            numbers[i] = Integer.valueOf(versions[i]);
        }

        String[] tags = new String[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            tags[i - 1] = parts[i];
        }
        return new FirmwareVersion(numbers, tags);
    }
}
