/*
 * Parses a JSON asset of countries, each with a list of cities, into City objects once per
 * process. It builds a flat city list, a per-country map, a country-name list and a name-to-code
 * map, and every public query calls ensureLoaded before reading these static fields. Loading uses
 * double-checked locking, with the volatile allCities acting as the publish flag. Any parse error
 * discards the partial data and leaves a single built-in city, and lookups that fail to match fall
 * back to that city.
 */
package com.belveto.almoathenshinqiti.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bundled world-city database, loaded once from the app's assets.
 */
public final class CityRepository {

    /**
     * The path is relative to the assets root and is opened through AssetManager.
     */
    private static final String ASSET_PATH = "cities/world_cities.json";

    private static final Object LOCK = new Object();
    private static volatile List<City> allCities;
    /**
     * These three fields are not volatile; other threads see them because loadFromAssets writes
     * them before the volatile write of allCities, and readers check allCities first.
     */
    private static List<String> allCountries;
    private static Map<String, List<City>> byCountry;
    private static Map<String, String> countryCodes; // countryName -> country code

    private CityRepository() {}

    public static List<City> all(Context context) {
        ensureLoaded(context);
        return allCities;
    }

    public static List<String> countries(Context context) {
        ensureLoaded(context);
        return allCountries;
    }

    /** Cities for a country; empty list guard if country unknown. */
    public static List<City> citiesForCountry(Context context, String country) {
        ensureLoaded(context);
        List<City> cities = byCountry.get(country);
        // An unknown or null country yields an immutable empty list instead of null.
        return cities == null ? Collections.emptyList() : cities;
    }

    public static City defaultCity(Context context) {
        ensureLoaded(context);
        // Built-in fallback used when the loaded data has no Nouakchott entry.
        City mauritania = new City(
                "Mauritania", "MR", "Nouakchott", 18.0735, -15.9582, 0.0,
                "Africa/Nouakchott");
        List<City> all = allCities;
        if (all == null || all.isEmpty()) return mauritania;

        // The per-country list is searched first; the flat list below also matches country and
        // name, but scans every city.
        List<City> cities = byCountry == null
                ? null : byCountry.get("Mauritania");
        if (cities != null) {
            for (City city : cities) {
                if ("Nouakchott".equals(city.name)) return city;
            }
        }
        for (City city : allCities) {
            if ("Mauritania".equals(city.country)
                    && "Nouakchott".equals(city.name)) {
                return city;
            }
        }
        return mauritania;
    }

    /** Resolve by saved names; falls back to the default city. */
    public static City find(Context context, String country, String city) {
        ensureLoaded(context);
        // Both names must match exactly and case-sensitively; any miss, including an unknown
        // country, returns the default city rather than null.
        List<City> cities = byCountry.get(country);
        if (cities != null) {
            for (City c : cities) {
                if (c.name.equals(city)) return c;
            }
        }
        return defaultCity(context);
    }

    /** Nearest bundled city by great-circle distance (haversine). */
    public static City nearest(Context context, double lat, double lon) {
        ensureLoaded(context);
        // Starting from the default city means an empty list still returns it; the strict
        // comparison keeps the earliest city in file order when distances tie.
        City best = defaultCity(context);
        double bestKm = Double.MAX_VALUE;
        for (City c : allCities) {
            double d = haversineKm(lat, lon, c.latitude, c.longitude);
            if (d < bestKm) { bestKm = d; best = c; }
        }
        return best;
    }

    public static String countryCode(Context context, String country) {
        ensureLoaded(context);
        // Only countries that kept at least one city have a code, and the code is "" when the
        // asset omitted it.
        String code = countryCodes.get(country);
        return code == null ? "" : code;
    }

    // ── Loading ──────────────────────────────────────────────────────────

    private static void ensureLoaded(Context context) {
        // This unlocked fast path relies on allCities being assigned last in loadFromAssets.
        if (allCities != null) return;
        synchronized (LOCK) {
            if (allCities != null) return;
            loadFromAssets(context.getApplicationContext());
        }
    }

    private static void loadFromAssets(Context context) {
        List<City> cities = new ArrayList<>();
        Map<String, List<City>> byCountryMap = new LinkedHashMap<>();
        Map<String, String> codes = new LinkedHashMap<>();
        try {
            String json = readAsset(context, ASSET_PATH);
            JSONArray countries = new JSONObject(json).getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject ce = countries.getJSONObject(i);
                String country = ce.optString("name", "").trim();
                String code = ce.optString("code", "").trim().toUpperCase();
                // A country without a name is skipped together with all of its cities.
                if (country.isEmpty()) continue;
                List<City> list = new ArrayList<>();
                JSONArray arr = ce.optJSONArray("cities");
                if (arr != null) {
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject co = arr.getJSONObject(j);
                        String cname = co.optString("name", "").trim();
                        if (cname.isEmpty()) continue;
                        // "elevation" is optional; NaN when absent.
                        double elevation = co.has("elevation")
                                ? co.optDouble("elevation", Double.NaN) : Double.NaN;
                        // Missing "lat", "lon" or "utc" values default to 0.0, so such a city is
                        // placed at 0°,0° and takes part in nearest() there.
                        City city = new City(country, code, cname,
                                co.optDouble("lat", 0.0), co.optDouble("lon", 0.0),
                                co.optDouble("utc", 0.0), co.optString("timezone", ""),
                                elevation);
                        list.add(city);
                        cities.add(city);
                    }
                }
                // Countries with no usable cities are left out of the country list and the code
                // map; a repeated country name replaces the earlier map entry, but both sets of
                // cities stay in the flat list.
                if (!list.isEmpty()) {
                    byCountryMap.put(country, Collections.unmodifiableList(list));
                    codes.put(country, code);
                }
            }
        } catch (Exception e) {
            // Partial results from before the failure are cleared, so an error part-way through
            // the file leaves only the fallback city.
            cities.clear(); byCountryMap.clear(); codes.clear();
            // A corrupt or missing asset leaves only the built-in default city.
            City fallback = new City("Mauritania", "MR", "Nouakchott",
                    18.0735, -15.9582, 0.0, "Africa/Nouakchott");
            cities.add(fallback);
            List<City> only = new ArrayList<>();
            only.add(fallback);
            byCountryMap.put(fallback.country, Collections.unmodifiableList(only));
            codes.put(fallback.country, fallback.countryCode);
        }
        byCountry = byCountryMap;
        // Country order follows the asset, because byCountryMap is a LinkedHashMap.
        allCountries = Collections.unmodifiableList(
                new ArrayList<>(byCountryMap.keySet()));
        countryCodes = codes;
        // Set last: ensureLoaded reads it without the lock, so the other maps must be ready first.
        allCities = Collections.unmodifiableList(cities);
    }

    private static String readAsset(Context context, String path) throws Exception {
        InputStream is = context.getAssets().open(path);
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    public static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp/2)*Math.sin(dp/2)
                + Math.cos(p1)*Math.cos(p2)*Math.sin(dl/2)*Math.sin(dl/2);
        // For points one degree of latitude apart on a meridian, dp≈0.017453,
        // a=sin²(0.008727)≈7.615e-5, and 2·6371·atan2(0.008727, ~1) ≈ 111.2 km, using R as the
        // mean Earth radius in kilometres.
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
