/*
 * Holds one date's named times in an insertion-ordered map. nextPrayer and firstPrayer depend on
 * the keys having been inserted from fajr to isha, and both skip sunrise.
 */
package com.belveto.almoathenshinqiti.prayer;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrayerTimes {
    public final LocalDate date;
    public final LinkedHashMap<String, LocalTime> times = new LinkedHashMap<>();

    public PrayerTimes(LocalDate date) {
        this.date = date;
    }

    public LocalTime get(String name) {
        return times.get(name);
    }

    public Map.Entry<String,LocalTime> nextPrayer(LocalTime now) {
        for (Map.Entry<String,LocalTime> e : times.entrySet()) {
            if (e.getKey().equals("sunrise")) continue;
            // The first time strictly after now wins. It returns null once now is at or past Isha.
            if (e.getValue().isAfter(now)) return e;
        }
        return null;
    }

    /**
     * Returns the first non-sunrise entry, normally fajr. It returns null when the map is empty or
     * holds only sunrise.
     */
    public Map.Entry<String,LocalTime> firstPrayer() {
        for (Map.Entry<String,LocalTime> e : times.entrySet()) {
            if (e.getKey().equals("sunrise")) continue;
            return e;
        }
        return null;
    }
}
