/*
 * Caches one day's prayer times in app-private SharedPreferences, keyed by date, city, coordinates
 * and calculation settings. get returns a stored day when load can rebuild all six times, and
 * otherwise falls back to PrayerCalculator without storing the result. save writes "HH:mm" strings
 * through an asynchronous apply. load treats an absent, partial or unparsable entry as missing.
 */
package com.belveto.almoathenshinqiti.prayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belveto.almoathenshinqiti.data.City;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;

import org.json.JSONObject;

public final class PrayerTimesRepository {
    private static final String PREFS = "muadhin_shinqiti_prayer_times";

    private PrayerTimesRepository() {}

    public static PrayerTimes get(Context context, LocalDate date, City city, String method, String madhab, String highLatitudeRule) {
        PrayerTimes saved = load(context, date, city, method, madhab, highLatitudeRule);
        return saved != null ? saved : PrayerCalculator.calculate(date, city, method, madhab, highLatitudeRule);
    }

    /** Whether the day is stored for these inputs. */
    public static boolean has(Context context, LocalDate date, City city, String method, String madhab, String highLatitudeRule) {
        return load(context, date, city, method, madhab, highLatitudeRule) != null;
    }

    public static void save(Context context, PrayerTimes times, City city, String method, String madhab, String highLatitudeRule) {
        try {
            JSONObject root = new JSONObject();
            for (String key : times.times.keySet()) root.put(key, format(times.get(key)));
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Any change to the city, method, madhab or rule produces a different key. Entries
            // stored under old settings then simply stop being found.
            prefs.edit().putString(key(times.date, city, method, madhab, highLatitudeRule), root.toString()).apply();
        } catch (Exception error) {
            // A failed save is logged and dropped, and the caller gets no signal.
            Log.w("Almoathen", "Suppressed recoverable error in PrayerTimesRepository.java", error);
        }
    }

    private static PrayerTimes load(Context context, LocalDate date, City city, String method, String madhab, String highLatitudeRule) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(key(date, city, method, madhab, highLatitudeRule), null);
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            PrayerTimes times = new PrayerTimes(date);
            putIfPresent(times, root, "fajr");
            putIfPresent(times, root, "sunrise");
            putIfPresent(times, root, "dhuhr");
            putIfPresent(times, root, "asr");
            putIfPresent(times, root, "maghrib");
            putIfPresent(times, root, "isha");
            // A stored entry missing any of the six times is treated as absent, so get
            // recalculates.
            return times.times.size() >= 6 ? times : null;
        } catch (Exception e) {
            // Corrupt JSON or a bad time string also counts as absent rather than failing.
            return null;
        }
    }

    private static void putIfPresent(PrayerTimes times, JSONObject root, String key) throws Exception {
        if (root.has(key)) times.times.put(key, LocalTime.parse(root.getString(key)));
    }

    /**
     * Coordinates are rounded to four decimals. For example, latitude 18.07354 gives 180735, so
     * tiny coordinate noise maps to the same key.
     */
    private static String key(LocalDate date, City city, String method, String madhab, String highLatitudeRule) {
        return date + "_" + city.country + "_" + city.name
                + "_" + Math.round(city.latitude * 10000)
                + "_" + Math.round(city.longitude * 10000)
                + "_" + method + "_" + madhab + "_" + highLatitudeRule;
    }

    private static String format(LocalTime time) {
        // Zero-padded "HH:mm" with Locale.US digits, matching what LocalTime.parse reads back in
        // putIfPresent. Seconds are dropped.
        return String.format(Locale.US, "%02d:%02d", time.getHour(), time.getMinute());
    }
}
