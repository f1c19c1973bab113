/*
 * Hands out shared date-time formatters. Each is built on first use and kept in a static field for
 * later calls. The ISO offset pattern serves the ZonedDateTime JSON adapters, and the ISO local
 * pattern serves the LocalDateTime adapters.
 */
package com.solvilio.dataman.quicksetup.util;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

public class DateFormats {
    private static DateTimeFormatter isoOffsetFormat;
    private static DateTimeFormatter isoLocalFormat;
    private static DateTimeFormatter displayFormat;
    private static DateTimeFormatter shortFormat;
    private static DateTimeFormatter dateTimeFormat;
    private static DateTimeFormatter compactFormat;

    public static DateTimeFormatter getIsoOffsetFormat() {
        if (isoOffsetFormat == null) {
            // The single pattern letter Z writes the offset without a colon, such as +0100, so
            // text written as +01:00 does not parse.
            isoOffsetFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        }
        return isoOffsetFormat;
    }

    public static DateTimeFormatter getIsoLocalFormat() {
        if (isoLocalFormat == null) {
            isoLocalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        }
        return isoLocalFormat;
    }

    public static DateTimeFormatter getShortFormat() {
        if (shortFormat == null) {
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            // Two-digit year, based at 1900
            builder.appendPattern("dd/MM/")
                    .appendValueReduced(ChronoField.YEAR, 2,2, 1900)
                    .appendPattern(" HH:mm:ss");
            // A year of 1987 prints as 87. When parsing, two digits fall in 1900 to 1999, so "87"
            // reads as 1987 and "24" reads as 1924.
            shortFormat = builder.toFormatter();
        }
        return shortFormat;
    }

    public static DateTimeFormatter getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        }

        return dateTimeFormat;
    }

    public static DateTimeFormatter getCompactFormat() {
        if (compactFormat == null) {
            // Fourteen digits with no separators and the year first, so sorting the text also
            // sorts by time.
            compactFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        }

        return compactFormat;
    }

    public static DateTimeFormatter getDisplayFormat() {
        if (displayFormat == null) {
            // MMM gives a short month name in the default locale, because no locale is passed.
            displayFormat = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
        }

        return displayFormat;
    }
}
