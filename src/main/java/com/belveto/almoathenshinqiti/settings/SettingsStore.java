/*
 * Keeps the app's settings in one private SharedPreferences file: language, calculation rules,
 * location, display options, alert modes and sounds, time corrections, daily random reminder
 * plans, and a JSON list of custom alerts. Getters read through typed helpers that fall back to a
 * default when a key is missing or holds another type, and most setters clamp or normalize before
 * writing. City-dependent dates come from city(), so the current-day defaults and the expiry
 * checks for custom alerts follow the selected location's clock. Custom alerts live in one JSON
 * string, while each alert's mode, sound and correction sit under separate per-id keys. After
 * those keys and the list change, a custom sound file is deleted once no alert and no stored value
 * still names it.
 */
package com.belveto.almoathenshinqiti.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.belveto.almoathenshinqiti.alerts.AlertCatalog;
import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.data.City;
import com.belveto.almoathenshinqiti.data.CityRepository;
import com.belveto.almoathenshinqiti.util.CityTime;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists user options, calculation rules, alert preferences and custom alerts.
 */
public class SettingsStore {
    /**
     * Every key this class reads or writes lives in this one file, opened in private mode.
     */
    private static final String PREFS = "muadhin_shinqiti_settings";
    private static final String DAILY_RANDOM_COUNT_KEY = "daily_random_reminder_count";
    /**
     * The full key is this prefix plus the ISO day, so one plan string is kept per date.
     */
    private static final String DAILY_RANDOM_PLAN_PREFIX = "daily_random_plan_";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Prefers the application context so the store can outlive the caller; if that is null, the
     * given context is kept. A non-null context is required, because getSharedPreferences is
     * called on it.
     */
    public SettingsStore(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Context context() { return context; }

    public String language() {
        // The stored value may be the "system" mode, which LocaleUtils turns into a concrete
        // language code.
        return LocaleUtils.resolveAppLanguage(context, stringPref("language", "system"));
    }
    public String languageMode() { return LocaleUtils.normalizeStoredLanguageMode(stringPref("language", "system")); }

    public void setLanguage(String language) {
        prefs.edit().putString("language", LocaleUtils.normalizeStoredLanguageMode(language)).apply();
    }

    public void setDeviceLanguageMode() {
        prefs.edit().putString("language", "system").apply();
    }

    public String defaultCustomAlertName() {
        // The result depends on the current language setting, so it can change after setLanguage.
        return chooseLanguage("تذكير مخصص", "Rappel personnalisé", "Custom reminder");
    }

    /**
     * Any of the built-in default names in any language, including a second Arabic wording, or a
     * blank value, maps to the default name in the current language. Switching language therefore
     * relabels such alerts, while names typed by the user come back only trimmed.
     */
    public String localizedCustomAlertName(String stored) {
        String clean = stored == null ? "" : stored.trim();
        if (clean.isEmpty()
                || "تنبيه مخصص".equals(clean)
                || "تذكير مخصص".equals(clean)
                || "Rappel personnalisé".equals(clean)
                || "Custom reminder".equals(clean)) return defaultCustomAlertName();
        return clean;
    }

    private String chooseLanguage(String arabic, String french, String english) {
        return LocaleUtils.localized(language(), arabic, french, english);
    }

    public String calculationMethod() { return stringPref("method", "MWL"); }
    public void setCalculationMethod(String value) { prefs.edit().putString("method", value).apply(); }
    public String madhhab() { return stringPref("madhhab", "Shafii"); }
    public void setMadhhab(String value) { prefs.edit().putString("madhhab", value).apply(); }
    public String highLatitudeMethod() { return stringPref("high_latitude_method", "ANGLE_BASED"); }
    public void setHighLatitudeMethod(String value) {
        // Only these three values are kept; anything else, including null, is stored as
        // ANGLE_BASED.
        if (!"MIDDLE_OF_NIGHT".equals(value) && !"ONE_SEVENTH".equals(value) && !"ANGLE_BASED".equals(value)) {
            value = "ANGLE_BASED";
        }
        prefs.edit().putString("high_latitude_method", value).apply();
    }

    public City city() {
        // With a detected location, every part comes from the custom_* keys, and the bundled
        // default city fills in whatever is missing.
        if (booleanPref("custom_location", false)) {
            String country = stringPref("custom_country", CityRepository.defaultCity(context).country);
            String city = stringPref("custom_city", CityRepository.defaultCity(context).name);
            // Coordinates are stored as raw long bits of the double, so they are read as a long
            // and converted back exactly.
            double lat = Double.longBitsToDouble(longPref("custom_lat", Double.doubleToRawLongBits(CityRepository.defaultCity(context).latitude)));
            double lon = Double.longBitsToDouble(longPref("custom_lon", Double.doubleToRawLongBits(CityRepository.defaultCity(context).longitude)));
            String countryCode = stringPref("custom_country_code", "");
            String timezone = stringPref("custom_timezone", "");
            // custom_utc is also written as long bits, and doublePref decodes a Long that way;
            // elevation defaults to NaN when it was never stored.
            double utc = doublePref("custom_utc", CityRepository.defaultCity(context).utcOffsetHours);
            double elevation = doublePref("custom_elevation", Double.NaN);
            return new City(country, countryCode, city, lat, lon, utc, timezone, elevation);
        }
        // Without a custom location, the city is looked up in the repository by the stored country
        // and city names.
        return CityRepository.find(context,
                stringPref("country", CityRepository.defaultCity(context).country),
                stringPref("city", CityRepository.defaultCity(context).name));
    }

    public void setCity(City city) {
        // Only the flag and the names are written, and the custom_* keys stay in place. city()
        // ignores them while the flag is false.
        prefs.edit()
                .putBoolean("custom_location", false)
                .putString("country", city.country)
                .putString("city", city.name)
                .apply();
    }

    /**
     * Blank country or city names fall back to the default city. Every double is stored as raw
     * long bits so that city() and doublePref can decode it without losing precision.
     */
    public void setDetectedCity(String country, String countryCode, String city, double latitude, double longitude, double utcOffsetHours, String timezone, double elevationMeters) {
        prefs.edit()
                .putBoolean("custom_location", true)
                .putString("custom_country", country == null || country.trim().isEmpty() ? CityRepository.defaultCity(context).country : country.trim())
                .putString("custom_country_code", countryCode == null ? "" : countryCode.trim().toUpperCase())
                .putString("custom_city", city == null || city.trim().isEmpty() ? CityRepository.defaultCity(context).name : city.trim())
                .putLong("custom_lat", Double.doubleToRawLongBits(latitude))
                .putLong("custom_lon", Double.doubleToRawLongBits(longitude))
                .putLong("custom_utc", Double.doubleToRawLongBits(utcOffsetHours))
                .putString("custom_timezone", timezone == null ? "" : timezone.trim())
                .putLong("custom_elevation", Double.doubleToRawLongBits(elevationMeters))
                .apply();
    }

    /**
     * Each typed helper catches the ClassCastException that SharedPreferences throws when a key
     * holds another type, queues removal of that key, and returns the fallback for this call.
     */
    private String stringPref(String key, String fallback) {
        try {
            String value = prefs.getString(key, fallback);
            return value != null ? value : fallback;
        } catch (ClassCastException ignored) {
            // Drop values stored with a different type instead of crashing.
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }
    private boolean booleanPref(String key, boolean fallback) {
        try {
            return prefs.getBoolean(key, fallback);
        } catch (ClassCastException ignored) {
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }
    private int intPref(String key, int fallback) {
        try {
            return prefs.getInt(key, fallback);
        } catch (ClassCastException ignored) {
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }
    private long longPref(String key, long fallback) {
        try {
            return prefs.getLong(key, fallback);
        } catch (ClassCastException ignored) {
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }
    private float floatPref(String key, float fallback) {
        try {
            return prefs.getFloat(key, fallback);
        } catch (ClassCastException ignored) {
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }
    private double doublePref(String key, double fallback) {
        // getAll is used so that values stored as Long bits, Integer, Float or text can all be
        // read. For example, an Integer 3 gives 3.0, and a String that does not parse, a Boolean
        // or a missing key gives the fallback.
        Object value = prefs.getAll().get(key);
        if (value instanceof Long) return Double.longBitsToDouble((Long) value);
        if (value instanceof Integer) return ((Integer) value).doubleValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Exception e) {
                Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
                return fallback;
            }
        }
        return fallback;
    }
    public boolean customLocation() { return booleanPref("custom_location", false); }

    public String alertSoundName(String id, String fallback) {
        // The key uses safeId, so an id such as "fajr.main" reads alert_sound_fajr_main.
        String value = stringPref("alert_sound_" + safeId(id), "");
        // A blank stored sound falls back to the trimmed fallback, or to "" when the fallback is
        // null.
        return value == null || value.trim().isEmpty() ? (fallback == null ? "" : fallback.trim()) : value.trim();
    }

    public void setAlertSoundName(String id, String sound) {
        String key = safeId(id);
        String value = sound == null ? "" : sound.trim();
        String old = stringPref("alert_sound_" + key, "");
        // The new value is written first, so the unused-sound scan no longer finds the old name
        // under this key and can delete its files when nothing else refers to it.
        prefs.edit().putString("alert_sound_" + key, value).apply();
        if (old != null && !old.equals(value)) deleteCustomSoundIfUnused(old);
    }

    public boolean autoPrayerUpdate() { return booleanPref("auto_prayer_update", false); }
    public void setAutoPrayerUpdate(boolean value) { prefs.edit().putBoolean("auto_prayer_update", value).apply(); }

    public boolean darkMode() { return booleanPref("dark_mode", false); }
    public void setDarkMode(boolean value) { prefs.edit().putBoolean("dark_mode", value).apply(); }

    public boolean easternDigits() { return booleanPref("eastern_digits", false); }
    public void setEasternDigits(boolean value) { prefs.edit().putBoolean("eastern_digits", value).apply(); }

    public float fontScale() { return floatPref("font_scale", 1.0f); }
    /**
     * The scale is clamped to 0.85–1.45 before storing, so 2.0 is saved as 1.45.
     */
    public void setFontScale(float value) { prefs.edit().putFloat("font_scale", Math.max(0.85f, Math.min(1.45f, value))).apply(); }

    private boolean latinLanguage() {
        String lang = language();
        return "fr".equals(lang) || "en".equals(lang);
    }

    public String fontProfile() {
        // French and English read the Latin profile key. Other languages read the Arabic key,
        // which falls back to the shared font_profile value and then to readex_pro.
        return latinLanguage() ? stringPref("latin_font_profile", "readex_pro") : stringPref("arabic_font_profile", stringPref("font_profile", "readex_pro"));
    }

    public void setFontProfile(String value) {
        String clean = value == null ? "" : value.trim();
        // The profile goes to the key of the current language's script, and a blank value is
        // stored as readex_pro.
        if (latinLanguage()) prefs.edit().putString("latin_font_profile", clean.isEmpty() ? "readex_pro" : clean).apply();
        else prefs.edit().putString("arabic_font_profile", clean.isEmpty() ? "readex_pro" : clean).apply();
    }

    /** Resets only the display-related choices while preserving calculation and location settings. */
    public void resetDisplay() {
        prefs.edit()
                .putBoolean("dark_mode", false)
                .putBoolean("eastern_digits", false)
                .putFloat("font_scale", 1.0f)
                .putString("font_profile", "readex_pro")
                .putString("arabic_font_profile", "readex_pro")
                .putString("latin_font_profile", "readex_pro")
                .apply();
    }

    private String alertStateId(String rawId) {
        // Every daily random reminder id is folded onto the parent id, so all of them share one
        // stored mode.
        return AlertCatalog.isDailyRandomReminder(rawId) ? AlertCatalog.DAILY_RANDOM_PARENT_ID : rawId;
    }

    public AlertMode alertMode(String rawId) {
        try {
            String id = alertStateId(rawId);
            // An unknown stored name makes valueOf throw, and the catch returns SOUND.
            AlertMode mode = AlertMode.valueOf(stringPref("alert_" + id, AlertMode.SOUND.name()));
            return mode == null ? AlertMode.SOUND : mode;
        } catch (Exception ignored) {
            return AlertMode.SOUND;
        }
    }

    public void setAlertMode(String rawId, AlertMode mode) {
        String id = alertStateId(rawId);
        prefs.edit().putString("alert_" + id, (mode == null ? AlertMode.SOUND : mode).name()).apply();
    }

    /**
     * The next mode is derived from the stored mode and written back. For a daily random reminder,
     * this changes the shared parent entry.
     */
    public AlertMode cycleAlertMode(String id) {
        AlertMode next = alertMode(id).next();
        setAlertMode(id, next);
        return next;
    }

    public int dailyRandomReminderCount() {
        // The count is clamped both on read and on write, so a stored value outside the catalog's
        // range is never returned.
        return clamp(intPref(DAILY_RANDOM_COUNT_KEY, AlertCatalog.DAILY_RANDOM_DEFAULT_COUNT),
                AlertCatalog.DAILY_RANDOM_MIN_COUNT, AlertCatalog.DAILY_RANDOM_MAX_COUNT);
    }

    public void setDailyRandomReminderCount(int count) {
        prefs.edit().putInt(DAILY_RANDOM_COUNT_KEY, clamp(count, AlertCatalog.DAILY_RANDOM_MIN_COUNT, AlertCatalog.DAILY_RANDOM_MAX_COUNT)).apply();
    }

    public String dailyRandomPlanRaw(LocalDate day) {
        return stringPref(DAILY_RANDOM_PLAN_PREFIX + day.toString(), "");
    }

    public void setDailyRandomPlanRaw(LocalDate day, String raw) {
        prefs.edit().putString(DAILY_RANDOM_PLAN_PREFIX + day.toString(), raw == null ? "" : raw).apply();
    }

    /**
     * Plan keys end in ISO dates, which sort as plain strings. With a fromDate of day D the cutoff
     * is D minus one, so plans for the day before D and later stay, and older ones are removed in
     * one apply.
     */
    public void pruneOldDailyRandomPlans(LocalDate fromDate) {
        SharedPreferences.Editor editor = prefs.edit();
        String cutoff = fromDate.minusDays(1).toString();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(DAILY_RANDOM_PLAN_PREFIX)) {
                String day = key.substring(DAILY_RANDOM_PLAN_PREFIX.length());
                if (day.compareTo(cutoff) < 0) editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Correction keys use the raw id, unlike sound keys, which go through safeId. The ±60 minute
     * clamp is applied only when writing.
     */
    public int correctionMinutes(String id) { return intPref("corr_" + id, 0); }
    public void setCorrectionMinutes(String id, int minutes) { prefs.edit().putInt("corr_" + id, Math.max(-60, Math.min(60, minutes))).apply(); }

    public int hijriCorrectionDays() { return intPref("hijri_correction_days", 0); }
    /**
     * The Hijri day offset is stored clamped to the range -2 to 2.
     */
    public void setHijriCorrectionDays(int days) { prefs.edit().putInt("hijri_correction_days", Math.max(-2, Math.min(2, days))).apply(); }

    public String defaultDateCalendar() {
        String value = stringPref("default_date_calendar", "gregorian");
        // Any stored value other than "hijri" reads as Gregorian.
        return "hijri".equals(value) ? "hijri" : "gregorian";
    }

    public boolean defaultDateCalendarHijri() { return "hijri".equals(defaultDateCalendar()); }

    public void setDefaultDateCalendar(String value) {
        prefs.edit().putString("default_date_calendar", "hijri".equals(value) ? "hijri" : "gregorian").apply();
    }

    public long lastPrayerUpdateMillis() { return longPref("last_prayer_update", 0L); }
    /**
     * Records wall-clock milliseconds, not city time.
     */
    public void markPrayerUpdate() { prefs.edit().putLong("last_prayer_update", System.currentTimeMillis()).apply(); }

    /**
     * All alert modes, sound choices, corrections, the custom alert list, the random reminder
     * count and every daily plan are removed through one editor applied once. Sound files on disk
     * are not touched here.
     */
    public void resetAlerts() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("alert_") || key.startsWith("alert_sound_") || key.startsWith("corr_")) editor.remove(key);
        }
        editor.remove("custom_alerts");
        editor.remove(DAILY_RANDOM_COUNT_KEY);
        for (String key : prefs.getAll().keySet()) if (key.startsWith(DAILY_RANDOM_PLAN_PREFIX)) editor.remove(key);
        editor.apply();
    }

    public void resetAllDefaults() {
        // The custom alert JSON is captured before resetAlerts removes it and written back
        // afterwards. apply updates the in-memory preferences at once, so the later put wins.
        // Custom alerts survive, but their modes, sounds and corrections are cleared.
        String customAlerts = stringPref("custom_alerts", "[]");
        resetAlerts();
        if (customAlerts != null) prefs.edit().putString("custom_alerts", customAlerts).apply();
        resetDisplay();
        // Calculation method, madhhab, language, location and calendar choices are left as they
        // are; only these keys and the display options are reset.
        prefs.edit()
                .putBoolean("auto_prayer_update", false)
                .putString("high_latitude_method", "ANGLE_BASED")
                .remove("selected_adhan")
                .apply();
    }

    /**
     * The list is rebuilt from JSON on each call. Malformed JSON yields an empty list, and an
     * entry without an id throws, which ends the loop and keeps only the entries already read.
     */
    public List<CustomAlert> customAlerts() {
        ArrayList<CustomAlert> result = new ArrayList<>();
        String raw = stringPref("custom_alerts", "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String name = localizedCustomAlertName(item.optString("name", defaultCustomAlertName()));
                // Times and day fields are clamped on read, but repeat and the range hours are
                // taken as stored.
                int hour = clamp(item.optInt("hour", 9), 0, 23);
                int minute = clamp(item.optInt("minute", 0), 0, 59);
                String repeat = item.optString("repeat", "daily");
                int dayOfWeek = clamp(item.optInt("dayOfWeek", 5), 1, 7);
                int dayValue = clamp(item.optInt("dayValue", 1), 1, 30);
                // A missing date defaults to today in the selected city's time zone.
                String onceDate = item.optString("onceDate", currentDate().toString());
                // Entries without a weekdays field reuse dayOfWeek as a single-day list when they
                // repeat weekly; otherwise the list is empty.
                String weekdays = item.optString("weekdays", item.has("dayOfWeek") && "weekly".equals(repeat)
                        ? String.valueOf(dayOfWeek) : "");
                int rangeStart = item.optInt("rangeStart", -1);
                int rangeEnd = item.optInt("rangeEnd", -1);
                String soundName = item.optString("soundName", "");
                result.add(new CustomAlert(id, name, hour, minute, repeat, dayOfWeek, dayValue, onceDate,
                        weekdays, rangeStart, rangeEnd, soundName));
            }
        } catch (JSONException e) {
            Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
        }
        return result;
    }

    /**
     * The list is parsed again for each lookup, and a null id or an id with no match returns null.
     */
    public CustomAlert findCustomAlert(String id) {
        if (id == null) return null;
        for (CustomAlert a : customAlerts()) if (id.equals(a.id)) return a;
        return null;
    }

    public void addCustomAlert(String name, int hour, int minute, String repeat) {
        // Defaults to Friday, which is 5 in java.time numbering, a day value of 1, and today's
        // date.
        addCustomAlert(name, hour, minute, repeat, java.time.DayOfWeek.FRIDAY.getValue(), 1, currentDate().toString(), AlertMode.SOUND);
    }

    public void addCustomAlert(String name, int hour, int minute, String repeat, int dayOfWeek, AlertMode mode) {
        addCustomAlert(name, hour, minute, repeat, dayOfWeek, 1, currentDate().toString(), mode);
    }

    public void addCustomAlert(String name, int hour, int minute, String repeat, int dayOfWeek, int dayValue, String onceDate, AlertMode mode) {
        addOrUpdateCustomAlert(null, name, hour, minute, repeat, dayOfWeek, dayValue, onceDate, mode, "", -1, -1, "");
    }

    /** Adds a new custom alert, or replaces the schedule/content of an existing custom alert. */
    public void addOrUpdateCustomAlert(String existingId, String name, int hour, int minute, String repeat,
                                       int dayOfWeek, int dayValue, String onceDate, AlertMode mode,
                                       String weekdays, int rangeStart, int rangeEnd) {
        addOrUpdateCustomAlert(existingId, name, hour, minute, repeat, dayOfWeek, dayValue,
                onceDate, mode, weekdays, rangeStart, rangeEnd, "");
    }

    /** Adds a new custom alert, or replaces the schedule/content of an existing custom alert. */
    public void addOrUpdateCustomAlert(String existingId, String name, int hour, int minute, String repeat,
                                       int dayOfWeek, int dayValue, String onceDate, AlertMode mode,
                                       String weekdays, int rangeStart, int rangeEnd, String soundName) {
        // The name goes through localizedCustomAlertName, so typing a built-in default label
        // stores the current language's default.
        String cleanName = name == null || name.trim().isEmpty() ? defaultCustomAlertName() : localizedCustomAlertName(name);
        String cleanRepeat = "weekly".equals(repeat) || "monthly".equals(repeat)
                || "once".equals(repeat) || "range_once".equals(repeat) ? repeat : "daily";
        String onceDateValue = cleanDate(onceDate);
        // A new id is derived from the current epoch milliseconds. An id that matches an existing
        // entry replaces that entry in place instead of being appended.
        String id = existingId == null || existingId.trim().isEmpty() ? "custom_" + System.currentTimeMillis() : existingId.trim();
        String cleanSoundName = soundName == null ? "" : soundName.trim();
        CustomAlert item = new CustomAlert(id, cleanName,
                clamp(hour, 0, 23), clamp(minute, 0, 59), cleanRepeat, clamp(dayOfWeek, 1, 7),
                clamp(dayValue, 1, 30), onceDateValue, cleanWeekdays(weekdays),
                clampRange(rangeStart), clampRange(rangeEnd), cleanSoundName);
        List<CustomAlert> alerts = customAlerts();
        boolean replaced = false;
        for (int i = 0; i < alerts.size(); i++) {
            if (alerts.get(i).id.equals(id)) {
                alerts.set(i, item);
                replaced = true;
                break;
            }
        }
        if (!replaced) alerts.add(item);
        // The list is saved before the sound is written, so when setAlertSoundName checks whether
        // the old sound is still used, the list already holds the new entry.
        saveCustomAlerts(alerts);
        setAlertSoundName(id, cleanSoundName);
        setAlertMode(id, mode == null ? AlertMode.SOUND : mode);
    }

    private int clampRange(int value) {
        // Negative values mean the bound is not set and are stored as -1; other values are clamped
        // to an hour, so 30 becomes 23.
        return value < 0 ? -1 : clamp(value, 0, 23);
    }

    /**
     * Keeps days 1–7 in first-seen order and drops duplicates and parts that do not parse. For
     * example, "7, 1,x,1,9" becomes "7,1".
     */
    private String cleanWeekdays(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        ArrayList<String> clean = new ArrayList<>();
        for (String part : raw.split(",")) {
            try {
                int day = Integer.parseInt(part.trim());
                if (day >= 1 && day <= 7 && !clean.contains(String.valueOf(day))) clean.add(String.valueOf(day));
            } catch (Exception e) {
                Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
            }
        }
        return TextUtils.join(",", clean);
    }

    public void removeCustomAlert(String id) {
        List<CustomAlert> alerts = customAlerts();
        ArrayList<CustomAlert> updated = new ArrayList<>();
        String removedSound = null;
        // Every entry with this id is dropped, and the sound of the last one dropped is the one
        // checked for deletion.
        for (CustomAlert item : alerts) {
            if (item.id.equals(id)) {
                removedSound = item.soundName;
                continue;
            }
            updated.add(item);
        }
        saveCustomAlerts(updated);
        prefs.edit().remove("alert_" + id).remove("corr_" + id).remove("alert_sound_" + safeId(id)).apply();
        // The sound is checked only after the list and the per-id keys are updated, so neither
        // still refers to it.
        deleteCustomSoundIfUnused(removedSound);
    }

    public void pruneExpiredCustomAlerts() {
        List<CustomAlert> alerts = customAlerts();
        ArrayList<CustomAlert> updated = new ArrayList<>();
        // Current city time is shifted two seconds ahead, so an alert due within the next two
        // seconds already counts as past.
        LocalDateTime now = CityTime.nowDateTime(city()).plusSeconds(2);
        ArrayList<String> removedSounds = new ArrayList<>();
        SharedPreferences.Editor edit = prefs.edit();
        for (CustomAlert item : alerts) {
            // A once alert whose alarm the spacing rule moved stays until that alarm has come.
            if (isExpiredOneTimeAlert(item, now) && !AlertScheduler.isPending(context, item.id)) {
                removedSounds.add(item.soundName);
                edit.remove("alert_" + item.id).remove("corr_" + item.id).remove("alert_sound_" + safeId(item.id));
            } else {
                updated.add(item);
            }
        }
        edit.apply();
        // The list is rewritten only when something was removed. Sound cleanup runs last, after
        // both the key removals and the list update.
        if (updated.size() != alerts.size()) saveCustomAlerts(updated);
        for (String sound : removedSounds) deleteCustomSoundIfUnused(sound);
    }

    private boolean isExpiredOneTimeAlert(CustomAlert item, LocalDateTime now) {
        if (item == null) return false;
        try {
            if ("once".equals(item.repeat)) {
                return LocalDateTime.of(LocalDate.parse(item.onceDate), LocalTime.of(item.hour, item.minute))
                        .isBefore(now);
            }
            if ("range_once".equals(item.repeat)) {
                // A range alert expires at its end hour with the same minute, or at its start hour
                // when no end is set. For example, a range from 8 to 11 at minute 30 expires after
                // 11:30 on its date.
                int endHour = item.rangeEnd >= 0 ? item.rangeEnd : item.hour;
                return LocalDateTime.of(LocalDate.parse(item.onceDate), LocalTime.of(endHour, item.minute))
                        .isBefore(now);
            }
        } catch (Exception e) {
            // A date or time that does not parse keeps the alert instead of removing it.
            Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
        }
        return false;
    }

    private void deleteCustomSoundIfUnused(String soundName) {
        // Only names with the custom_alert_ prefix are handled, so null and built-in sounds return
        // at once.
        if (!isPrivateCustomSound(soundName)) return;
        for (CustomAlert item : customAlerts()) {
            if (soundName.equals(item.soundName)) return;
        }
        // Every stored value is scanned, which covers sound choices kept under alert_sound_ keys
        // for any alert.
        for (Object value : prefs.getAll().values()) {
            if (soundName.equals(value)) return;
        }
        deleteCustomSoundFiles(soundName);
    }

    private boolean isPrivateCustomSound(String name) {
        return name != null && name.startsWith("custom_alert_");
    }

    private void deleteCustomSoundFiles(String soundName) {
        // The stored name has no extension, so each of these extensions is tried. A delete on a
        // missing file just returns false and is ignored.
        String[] extensions = {".ogg", ".wav", ".mp3", ".m4a", ".webm"};
        File internal = new File(context.getFilesDir(), "sounds");
        // The external app-specific directory may be unavailable, which is why it is checked for
        // null below.
        File external = context.getExternalFilesDir("sounds");
        for (String ext : extensions) {
            try {
                new File(internal, soundName + ext).delete();
            } catch (Exception e) {
                Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
            }
            if (external != null) {
                try {
                    new File(external, soundName + ext).delete();
                } catch (Exception e) {
                    Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
                }
            }
        }
    }

    /**
     * The whole list is replaced in one string. An entry whose fields cannot be written is
     * skipped, and a null sound is stored as "".
     */
    public void saveCustomAlerts(List<CustomAlert> alerts) {
        JSONArray array = new JSONArray();
        for (CustomAlert alert : alerts) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", alert.id);
                item.put("name", alert.name);
                item.put("hour", alert.hour);
                item.put("minute", alert.minute);
                item.put("repeat", alert.repeat);
                item.put("dayOfWeek", alert.dayOfWeek);
                item.put("dayValue", alert.dayValue);
                item.put("onceDate", alert.onceDate);
                item.put("weekdays", alert.weekdays);
                item.put("rangeStart", alert.rangeStart);
                item.put("rangeEnd", alert.rangeEnd);
                item.put("soundName", alert.soundName == null ? "" : alert.soundName);
                array.put(item);
            } catch (JSONException e) {
                Log.w("Almoathen", "Suppressed recoverable error in SettingsStore.java", e);
            }
        }
        prefs.edit().putString("custom_alerts", array.toString()).apply();
    }

    private LocalDate currentDate() {
        // Uses the selected city's clock, so the defaults for new alerts follow that location's
        // day rather than the device's.
        return CityTime.today(city());
    }

    private String safeId(String id) {
        // Anything outside letters, digits, underscore and hyphen becomes an underscore, and null
        // becomes "".
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    /**
     * A valid ISO date is normalized through LocalDate; a null or unparsable value becomes today
     * in city time.
     */
    private String cleanDate(String isoDate) {
        try {
            return LocalDate.parse(isoDate == null ? "" : isoDate.trim()).toString();
        } catch (Exception ignored) {
            return currentDate().toString();
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * An immutable record of one custom alert. repeat selects which day field is used, the range
     * hours are -1 when unset or 0–23, weekdays is a comma list of java.time day numbers, and null
     * weekdays or sound become "".
     */
    public static class CustomAlert {
        public final String id;
        public final String name;
        public final int hour;
        public final int minute;
        public final String repeat;
        public final int dayOfWeek;
        public final int dayValue;
        public final String onceDate;
        public final String weekdays;
        public final int rangeStart;
        public final int rangeEnd;
        public final String soundName;

        public CustomAlert(String id, String name, int hour, int minute, String repeat, int dayOfWeek, int dayValue, String onceDate, String weekdays, int rangeStart, int rangeEnd, String soundName) {
            this.id = id;
            this.name = name;
            this.hour = hour;
            this.minute = minute;
            this.repeat = repeat;
            this.dayOfWeek = dayOfWeek;
            this.dayValue = dayValue;
            this.onceDate = onceDate;
            this.weekdays = weekdays == null ? "" : weekdays;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.soundName = soundName == null ? "" : soundName;
        }

        /**
         * Any language code other than fr or en gets the Arabic text.
         */
        public String bodyText(String language) {
            if ("fr".equals(language)) return "Il est temps pour le rappel que vous avez choisi ; commencez maintenant.";
            if ("en".equals(language)) return "It is time for the reminder you chose; start now.";
            return "حان وقت التذكير الذي اخترته، فابدأ الآن.";
        }
    }
}
