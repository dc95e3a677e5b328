/*
 * Downloads a whole month of prayer times for a city from a calendar web API and caches each day
 * through PrayerTimesRepository. fetchAndSave builds the request URL from the city and the
 * calculation settings and runs the GET on a new thread. It parses the JSON "data" array and saves
 * every day under the same settings that PrayerTimesRepository.get will later look up. After
 * success, an HTTP error or a caught exception, the callback is posted to the main thread with
 * whether anything was saved and a short status message.
 */
package com.belveto.almoathenshinqiti.prayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belveto.almoathenshinqiti.data.City;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerTimesFetcher {

    /**
     * Called on the main thread. The message is "updated_month", "HTTP <code>" or an exception
     * class name.
     */
    public interface Callback {
        void onDone(boolean changed, String message);
    }

    private PrayerTimesFetcher() {}

    public static void fetchAndSave(Context context, LocalDate anchorDate, City city, String method, String madhab, String highLatitudeRule, Callback callback) {
        // Only the application context is captured by the thread.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            boolean changed = false;
            String message = "";
            try {
                // The system property points the app at another host, such as a local stand-in.
                String urlString = System.getProperty("prayer.api.base", "https://api.aladhan.com") + "/v1/calendar/"
                        + anchorDate.getYear() + "/" + anchorDate.getMonthValue()
                        + "?latitude=" + coord(city.latitude)
                        + "&longitude=" + coord(city.longitude)
                        + "&method=" + apiMethod(method)
                        + "&school=" + ("Hanafi".equals(madhab) ? "1" : "0")
                        + "&latitudeAdjustmentMethod=" + apiHighLatitude(highLatitudeRule);

                HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(false);
                // A non-2xx status gives the error stream, which may be null. readAll then returns
                // "".
                int code = connection.getResponseCode();
                InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                String response = readAll(stream);
                connection.disconnect();
                if (code < 200 || code >= 300) {
                    message = "HTTP " + code;
                } else {
                    JSONObject root = new JSONObject(response);
                    // Any missing key or bad value throws. The days already saved stay saved, and
                    // changed stays false because it is set only after the loop.
                    JSONArray data = root.getJSONArray("data");
                    int saved = 0;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject day = data.getJSONObject(i);
                        JSONObject dateObj = day.getJSONObject("date").getJSONObject("gregorian");
                        int dayNumber = Integer.parseInt(dateObj.getString("day"));
                        // The year and month come from anchorDate, and only the day number comes
                        // from the response.
                        LocalDate date = LocalDate.of(anchorDate.getYear(), anchorDate.getMonthValue(), dayNumber);
                        JSONObject timingsJson = day.getJSONObject("timings");
                        PrayerTimes times = new PrayerTimes(date);
                        times.times.put("fajr", parse(timingsJson.getString("Fajr")));
                        times.times.put("sunrise", parse(timingsJson.getString("Sunrise")));
                        times.times.put("dhuhr", parse(timingsJson.getString("Dhuhr")));
                        times.times.put("asr", parse(timingsJson.getString("Asr")));
                        times.times.put("maghrib", parse(timingsJson.getString("Maghrib")));
                        times.times.put("isha", parse(timingsJson.getString("Isha")));
                        // The same city and settings are passed here so that the stored key
                        // matches later repository lookups.
                        PrayerTimesRepository.save(appContext, times, city, method, madhab, highLatitudeRule);
                        saved++;
                    }
                    changed = saved > 0;
                    message = "updated_month";
                }
            } catch (Exception e) {
                message = e.getClass().getSimpleName();
            }
            final boolean finalChanged = changed;
            final String finalMessage = message;
            // Marshals the result onto the main looper, so the callback may touch UI.
            new Handler(Looper.getMainLooper()).post(() -> callback.onDone(finalChanged, finalMessage));
        }).start();
    }

    private static String coord(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
        // example, 18.1 becomes "18.100000".
        return String.format(Locale.US, "%.6f", value);
    }

    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        // try-with-resources closes the stream even if a read throws.
        try (stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static LocalTime parse(String value) {
        // Drops everything after the first space, such as a zone label, and keeps the first five
        // characters, "HH:mm", which LocalTime.parse accepts.
        String clean = value.split(" ")[0].trim();
        if (clean.length() >= 5) clean = clean.substring(0, 5);
        return LocalTime.parse(clean);
    }

    /**
     * Maps the app's method names to the API's numeric ids. Any name not listed, including null,
     * falls to 3.
     */
    private static int apiMethod(String method) {
        if ("Makkah".equals(method) || "UmmAlQura".equals(method)) return 4;
        if ("ISNA".equals(method)) return 2;
        if ("Egypt".equals(method)) return 5;
        return 3;
    }

    private static int apiHighLatitude(String rule) {
        // The rule names match those checked in PrayerCalculator.nightPortionHours.
        if ("MIDDLE_OF_NIGHT".equals(rule)) return 1;
        if ("ONE_SEVENTH".equals(rule)) return 2;
        return 3; // AngleBased
    }
}
