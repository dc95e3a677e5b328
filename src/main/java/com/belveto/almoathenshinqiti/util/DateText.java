/*
 * Formats a Gregorian LocalDate as a Hijri date string.
 */
package com.belveto.almoathenshinqiti.util;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Locale;

public final class DateText {
    private DateText() { }

    public static String hijri(LocalDate date) {
        // Null or out-of-range dates throw and yield a dash. Otherwise the output is zero-padded
        // year-month-day with Locale.US digits.
        try {
            HijrahDate h = HijrahDate.from(date);
            return String.format(Locale.US, "%04d-%02d-%02d",
                    h.get(ChronoField.YEAR_OF_ERA),
                    h.get(ChronoField.MONTH_OF_YEAR),
                    h.get(ChronoField.DAY_OF_MONTH));
        } catch (Exception e) {
            return "—";
        }
    }
}
