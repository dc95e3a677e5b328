package com.belveto.almoathenshinqiti.data;

/**
 * A single world city from the bundled JSON DB.
 */
public class City {
    public final String country;
    public final String countryCode;
    public final String name;
    public final double latitude;
    public final double longitude;
    public final double utcOffsetHours;
    // IANA time-zone ID for this city. Empty when absent/unknown.
    public final String timeZoneId;
    /**
     * City elevation above sea level (metres). NaN when not provided.
     */
    public final double elevationMeters;

    public City(String country, String countryCode, String name,
                double latitude, double longitude, double utcOffsetHours,
                String timeZoneId) {
        // Elevation is NaN here. Test it with Double.isNaN, because NaN never equals itself.
        this(country, countryCode, name, latitude, longitude, utcOffsetHours, timeZoneId, Double.NaN);
    }

    public City(String country, String countryCode, String name,
                double latitude, double longitude, double utcOffsetHours,
                String timeZoneId, double elevationMeters) {
        this.country = safe(country);
        // The code is trimmed and upper-cased, and null becomes "".
        this.countryCode = safe(countryCode).toUpperCase();
        this.name = safe(name);
        this.latitude = latitude;
        this.longitude = longitude;
        this.utcOffsetHours = utcOffsetHours;
        this.timeZoneId = safe(timeZoneId);
        this.elevationMeters = elevationMeters;
    }

    /**
     * Null becomes "" and surrounding whitespace is stripped, so the string fields are never null.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }
}
