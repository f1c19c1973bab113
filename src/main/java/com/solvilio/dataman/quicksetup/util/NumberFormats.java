/*
 * Offers a shared US-locale decimal format with grouping and exactly two decimals, so 1234.5
 * prints as 1,234.50. It also provides a factory for fresh US formats that have no pattern
 * applied.
 */
package com.solvilio.dataman.quicksetup.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormats {

    public static DecimalFormat decimalFormat;

    static {
        decimalFormat =
                (DecimalFormat) NumberFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,###,###,##0.00");
    }

    static public DecimalFormat newDecimalFormat() {
        return (DecimalFormat) NumberFormat.getInstance(Locale.US);
    }
}
