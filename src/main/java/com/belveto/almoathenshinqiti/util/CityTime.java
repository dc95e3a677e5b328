/*
 * Resolves the time zone for a City and uses it to get today's date, the current time, and to
 * convert local date-times to epoch milliseconds.
 */
package com.belveto.almoathenshinqiti.util;

import com.belveto.almoathenshinqiti.data.City;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class CityTime {
    private CityTime() {}

    /**
     * Tries the city's zone id first. A blank or unparsable id falls through to the fixed offset,
     * then to the device's default zone.
     */
    public static ZoneId zone(City city) {
        if (city != null && city.timeZoneId != null && !city.timeZoneId.trim().isEmpty()) {
            try {
                return ZoneId.of(city.timeZoneId.trim());
            } catch (Exception ignored) {
            }
        }
        if (city != null && Double.isFinite(city.utcOffsetHours)) {
            // Fractional hours become seconds. For example, 5.5 gives 19800, which ZoneOffset
            // renders as +05:30.
            int totalSeconds = (int) Math.round(city.utcOffsetHours * 3600.0);
            if (totalSeconds >= -18 * 3600 && totalSeconds <= 18 * 3600) {
                return ZoneOffset.ofTotalSeconds(totalSeconds);
            }
        }
        return ZoneId.systemDefault();
    }

    public static LocalDate today(City city) {
        return LocalDate.now(zone(city));
    }

    public static LocalTime now(City city) {
        return LocalTime.now(zone(city));
    }

    public static LocalDateTime nowDateTime(City city) {
        return LocalDateTime.now(zone(city));
    }

    public static long toEpochMillis(City city, LocalDateTime localDateTime) {
        return localDateTime.atZone(zone(city)).toInstant().toEpochMilli();
    }
}
