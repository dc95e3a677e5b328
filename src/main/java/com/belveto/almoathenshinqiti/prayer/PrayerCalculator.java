/*
 * Computes one day's prayer times for a city from solar geometry, with no network access.
 * calculate works out the UTC offset, solar declination and equation of time for the date and
 * finds solar noon. It then places Fajr, sunrise, Asr, Maghrib and Isha around noon using hour
 * angles from hourAngleForZenithOrNaN and asrHourAngle. When the sun never reaches the Fajr or
 * Isha angle, the high-latitude helpers use a share of the night instead. toTime turns each
 * decimal hour into a LocalTime, and the results go into a PrayerTimes map in a fixed order.
 */
package com.belveto.almoathenshinqiti.prayer;

import android.util.Log;

import com.belveto.almoathenshinqiti.data.City;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

public final class PrayerCalculator {
    private PrayerCalculator() {}

    /**
     * Defaults the high-latitude rule to the angle-based share, which is also what any rule other
     * than MIDDLE_OF_NIGHT or ONE_SEVENTH gets.
     */
    public static PrayerTimes calculate(LocalDate date, City city, String method, String madhab) {
        return calculate(date, city, method, madhab, "ANGLE_BASED");
    }

    public static PrayerTimes calculate(LocalDate date, City city, String method, String madhab, String highLatitudeRule) {
        double[] angles = methodAngles(method);
        double fajrAngle = angles[0];
        double ishaAngle = angles[1];

        double lat = city.latitude;
        double lng = city.longitude;

        // The fixed city offset is kept unless a zone ID is present and resolves. A bad ID is
        // logged, and the fixed offset stays in use.
        double tz = city.utcOffsetHours;
        if (city.timeZoneId != null && !city.timeZoneId.isEmpty()) {
            try {
                ZoneId zone = ZoneId.of(city.timeZoneId);
                // The offset is read at local midnight, so a daylight-saving change later that day
                // does not affect that day's times.
                tz = zone.getRules().getOffset(date.atStartOfDay(zone).toInstant()).getTotalSeconds() / 3600.0;
            } catch (Exception error) {
                Log.w("Almoathen", "Suppressed recoverable error in PrayerCalculator.java", error);
            }
        }

        int doy = date.getDayOfYear();

        // NOAA-like approximations.
        double solarDeclinationDegrees = 23.45 * Math.sin(Math.toRadians((284 + doy) * (360.0 / 365.0)));
        double decl = Math.toRadians(solarDeclinationDegrees);
        double b = Math.toRadians((360.0 / 364.0) * (doy - 81));
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.50 * Math.sin(b); // minutes

        // Solar noon in local decimal hours. For example, with tz 0, longitude 15 east and eot 0,
        // the result is 12 - 1 = 11.0, which is 11:00.
        double dhuhrHours = 12.0 + tz - (lng / 15.0) - (eot / 60.0);

        // A NaN or negative elevation counts as sea level, and elevation is capped at 9000 m
        // before the square root. A higher site gets a larger sunrise angle, so sunrise comes
        // earlier and sunset later.
        double elev = Double.isNaN(city.elevationMeters) || city.elevationMeters < 0 ? 0 : Math.min(city.elevationMeters, 9000);
        double sunriseAngle = 90.833 + 0.0347 * Math.sqrt(elev);
        double h0 = hourAngleForZenithOrNaN(lat, decl, sunriseAngle); // degrees
        // Without a sunrise/sunset (polar day or night), assume six hours either side of noon.
        double sunriseHours = Double.isNaN(h0) ? 6.0 : h0 / 15.0;

        // Sunrise and Maghrib sit symmetrically about solar noon, one half-day arc on each side.
        double maghribHours = dhuhrHours + sunriseHours;
        double sunriseOnlyHours = dhuhrHours - sunriseHours;

        double fajrHa = hourAngleForZenithOrNaN(lat, decl, 90.0 + fajrAngle);
        double fajrHours;
        if (!Double.isNaN(fajrHa)) {
            fajrHours = dhuhrHours - fajrHa / 15.0;
        } else {
            // Reached when the sun never gets that far below the horizon on this date, so Fajr is
            // taken as a share of the night before sunrise.
            fajrHours = highLatitudeFajr(sunriseOnlyHours, maghribHours, fajrAngle, highLatitudeRule);
        }

        double ishaHours;
        // For these two methods, Isha is fixed at 90 minutes after Maghrib, and their Isha angle
        // from methodAngles is never used.
        if ("Makkah".equals(method) || "UmmAlQura".equals(method)) {
            ishaHours = maghribHours + 1.5;
        } else {
            double ishaHa = hourAngleForZenithOrNaN(lat, decl, 90.0 + ishaAngle);
            if (!Double.isNaN(ishaHa)) {
                ishaHours = dhuhrHours + ishaHa / 15.0;
            } else {
                ishaHours = highLatitudeIsha(sunriseOnlyHours, maghribHours, ishaAngle, highLatitudeRule);
            }
        }

        // Asr begins when an object's shadow equals its length times this factor plus its noon
        // shadow. Hanafi uses 2 and every other madhab uses 1.
        double shadowFactor = "Hanafi".equals(madhab) ? 2.0 : 1.0;
        double asrHa = asrHourAngle(lat, decl, shadowFactor);
        double asrHours = dhuhrHours + asrHa / 15.0;

        PrayerTimes times = new PrayerTimes(date);
        times.times.put("fajr", toTime(fajrHours));
        times.times.put("sunrise", toTime(sunriseOnlyHours));
        times.times.put("dhuhr", toTime(dhuhrHours));
        times.times.put("asr", toTime(asrHours));
        times.times.put("maghrib", toTime(maghribHours));
        times.times.put("isha", toTime(ishaHours));
        return times;
    }

    /**
     * Returns {fajrAngle, ishaAngle} in degrees below the horizon. An unknown or null method falls
     * through to 18/17.
     */
    private static double[] methodAngles(String method) {
        if ("Egypt".equals(method)) return new double[]{19.5, 17.5};
        if ("Makkah".equals(method)) return new double[]{18.5, 1.5};
        if ("UmmAlQura".equals(method)) return new double[]{18.5, 1.5};
        if ("ISNA".equals(method)) return new double[]{15.0, 15.0};
        return new double[]{18.0, 17.0};
    }

    /**
     * Solves the hour angle at which the sun's zenith distance equals the given angle. It returns
     * NaN when the cosine falls outside [-1, 1], because the sun never reaches that angle that
     * day, or when the denominator is near zero at a pole.
     */
    private static double hourAngleForZenithOrNaN(double latitude, double declination, double zenithAngleDegrees) {
        double phi = Math.toRadians(latitude);
        double delta = declination;
        double zenith = Math.toRadians(zenithAngleDegrees);
        double numerator = Math.cos(zenith) - Math.sin(phi) * Math.sin(delta);
        double denominator = Math.cos(phi) * Math.cos(delta);
        if (Math.abs(denominator) < 1e-9) return Double.NaN;
        double value = numerator / denominator;
        if (value < -1 || value > 1) return Double.NaN;
        return Math.toDegrees(Math.acos(value));
    }

    private static double asrHourAngle(double latitude, double declination, double shadowFactor) {
        double phi = Math.toRadians(latitude);
        double delta = declination;
        // The altitude at which the shadow ratio reaches shadowFactor plus the noon shadow,
        // tan(|phi - delta|).
        double shadowAngle = Math.atan(1.0 / (shadowFactor + Math.tan(Math.abs(phi - delta))));
        double value = (Math.sin(shadowAngle) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));
        // Clamping keeps acos defined, so Asr always gets a time, even where no real solution
        // exists.
        value = Math.max(-1, Math.min(1, value));
        return Math.toDegrees(Math.acos(value));
    }

    private static double highLatitudeFajr(double sunriseHours, double maghribHours, double fajrAngle, String rule) {
        double portion = nightPortionHours(sunriseHours, maghribHours, fajrAngle, rule);
        return sunriseHours - portion;
    }

    private static double highLatitudeIsha(double sunriseHours, double maghribHours, double ishaAngle, String rule) {
        double portion = nightPortionHours(sunriseHours, maghribHours, ishaAngle, rule);
        return maghribHours + portion;
    }

    /**
     * Night length is 24 minus the sunrise-to-Maghrib span, never less than 1 hour, multiplied by
     * a factor. For example, sunrise 6 and Maghrib 20 give a 10-hour night. The angle-based factor
     * for 18° is 18/60 = 0.3, giving 3 h, so Fajr falls at 3.0.
     */
    private static double nightPortionHours(double sunriseHours, double maghribHours, double angle, String rule) {
        double night = maghribHours - sunriseHours;
        if (night < 0) night += 24;
        night = Math.max(1.0, 24.0 - night);
        double factor;
        if ("MIDDLE_OF_NIGHT".equals(rule)) factor = 1.0 / 2.0;
        else if ("ONE_SEVENTH".equals(rule)) factor = 1.0 / 7.0;
        else factor = Math.max(0.12, Math.min(0.5, angle / 60.0));
        return night * factor;
    }

    /**
     * Wraps the value into [0, 24) and rounds to the minute. For example, -1.5 becomes 22:30. For
     * 13.999, rounding gives m = 60, which carries over to 14:00, and h %= 24 turns a carry past
     * 23 into 0.
     */
    private static LocalTime toTime(double hours) {
        while (hours < 0) hours += 24;
        while (hours >= 24) hours -= 24;
        int h = (int) Math.floor(hours);
        int m = (int) Math.round((hours - h) * 60);
        if (m >= 60) {
            h += 1;
            m -= 60;
        }
        h %= 24;
        return LocalTime.of(h, m);
    }
}
