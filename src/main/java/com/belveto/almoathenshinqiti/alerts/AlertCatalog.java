/*
 * Keeps the fixed lists of known alert ids and lazily loads localized titles, bodies and sound
 * names from the asset alerts/alert_definitions.json into two static maps on the first lookup.
 * title, body and displayTitle resolve text in the store's language; stored custom alerts take
 * precedence, and the caller's fallback is used when a definition or translation is missing.
 * soundName chooses a custom or catalog sound, falls back to CUSTOM_DEFAULT_SOUND, and passes the
 * result through store.alertSoundName. isKnownAlert accepts static ids, daily random ids and
 * stored custom alerts.
 */
package com.belveto.almoathenshinqiti.alerts;

import android.content.Context;
import android.util.Log;

import com.belveto.almoathenshinqiti.settings.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertCatalog {
    /**
     * Used whenever a custom alert or catalog definition has no sound name or only a blank one.
     */
    public static final String CUSTOM_DEFAULT_SOUND = "ag_ayah_al_ahzab_41_42_custom";
    public static final String DAILY_RANDOM_PARENT_ID = "daily_random_reminders";
    /**
     * Child ids of the daily random group; the parent id "daily_random_reminders" is listed in
     * STATIC_ALERT_IDS instead.
     */
    public static final String[] DAILY_RANDOM_ALERT_IDS = new String[]{
            "daily_dhikr", "daily_quran", "daily_prayer", "daily_istighfar",
            "daily_dua", "daily_shukr", "daily_sabr", "daily_tawakkul",
            "daily_salat_nabi", "daily_akhirah", "daily_taqwa", "daily_sadaqah",
            "daily_parents", "daily_good_manners", "daily_self_accounting",
            "daily_tawbah", "daily_infaq", "daily_tongue", "daily_istiqamah",
            "daily_hope"
    };
    /**
     * The default of 3 lies within the 1..5 range given by the next two constants; nothing in this
     * class clamps a count to that range.
     */
    public static final int DAILY_RANDOM_DEFAULT_COUNT = 3;
    public static final int DAILY_RANDOM_MIN_COUNT = 1;
    public static final int DAILY_RANDOM_MAX_COUNT = 5;
    public static final String[] STATIC_ALERT_IDS = new String[]{
            "prayer_fajr", "prayer_dhuhr", "prayer_asr", "prayer_maghrib", "prayer_isha",
            "daily_sunrise", "daily_fajr_sunnah", "daily_duha", "daily_witr",
            "daily_last_third", "daily_morning_azkar", "daily_evening_azkar",
            "daily_sleep_azkar", "daily_wakeup_azkar", "daily_random_reminders",
            "weekly_kahf", "weekly_friday_prayer", "weekly_salat_nabi",
            "weekly_friday_dua", "weekly_monday_fast", "weekly_thursday_fast",
            "monthly_white_days", "monthly_start", "season_ramadan",
            "season_last_ten_ramadan", "season_laylat_qadr", "season_zakat_fitr",
            "ramadan_suhoor", "ramadan_iftar", "season_dhul_hijjah",
            "season_tarwiya_fast", "season_arafa_dua", "season_arafa_fast",
            "season_eid_takbir", "season_tasua", "season_ashura"
    };

    /**
     * Both maps stay null until ensureLoaded assigns them together, then hold unmodifiable views
     * for the rest of the process.
     */
    private static Map<String, AlertDefinition> definitions;
    private static Map<String, LocalizedTitle> displayTitles;

    private AlertCatalog() {
    }

    /**
     * Synchronized so that concurrent first lookups parse the asset only once. On a read or parse
     * failure, the entries collected before the exception are kept and both maps are still
     * assigned, so loading is never retried and missing entries resolve to fallbacks.
     */
    private static synchronized void ensureLoaded(Context context) {
        if (definitions != null && displayTitles != null) return;
        Map<String, AlertDefinition> loaded = new LinkedHashMap<>();
        Map<String, LocalizedTitle> loadedDisplayTitles = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(readAsset(context, "alerts/alert_definitions.json"));
            JSONArray array = root.getJSONArray("definitions");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // A definition without an id is stored under "". If an id repeats, the later entry
                // replaces the earlier one's value but keeps the earlier one's position in the
                // LinkedHashMap.
                String id = item.optString("id", "");
                JSONObject title = item.optJSONObject("title");
                JSONObject body = item.optJSONObject("body");
                AlertDefinition definition = new AlertDefinition(
                        id,
                        localized(title, "ar"),
                        localized(title, "fr"),
                        localized(title, "en"),
                        localized(body, "ar"),
                        localized(body, "fr"),
                        localized(body, "en"),
                        item.optString("soundName", null)
                );
                loaded.put(id, definition);
            }
            JSONArray displayArray = root.getJSONArray("displayTitles");
            for (int i = 0; i < displayArray.length(); i++) {
                JSONObject item = displayArray.getJSONObject(i);
                JSONObject title = item.optJSONObject("title");
                loadedDisplayTitles.put(item.optString("id", ""), new LocalizedTitle(
                        localized(title, "ar"),
                        localized(title, "fr"),
                        localized(title, "en")
                ));
            }
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AlertCatalog.java", e);
        }
        definitions = Collections.unmodifiableMap(loaded);
        displayTitles = Collections.unmodifiableMap(loadedDisplayTitles);
    }

    private static String localized(JSONObject object, String language) {
        // A missing title or body object, or a missing language key, yields "" rather than null.
        return object == null ? "" : object.optString(language, "");
    }

    private static String readAsset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static AlertDefinition definition(SettingsStore store, String id) {
        ensureLoaded(store.context());
        return definitions.get(id);
    }

    public static String displayTitle(SettingsStore store, String id, String fallback) {
        // A null id skips the custom lookup; displayTitles.get(null) then returns null and title()
        // ends at the fallback, so a null id yields the fallback.
        SettingsStore.CustomAlert custom = id == null ? null : store.findCustomAlert(id);
        if (custom != null) return store.localizedCustomAlertName(custom.name);
        ensureLoaded(store.context());
        LocalizedTitle title = displayTitles.get(id);
        // The per-screen display title wins when it has non-blank text for the language; otherwise
        // the result is whatever title() resolves, for example the definition's title or, failing
        // that, the fallback.
        return title == null ? title(store, id, fallback) : title.value(store.language(), title(store, id, fallback));
    }

    public static String title(SettingsStore store, String id, String fallback) {
        SettingsStore.CustomAlert custom = id == null ? null : store.findCustomAlert(id);
        if (custom != null) return store.localizedCustomAlertName(custom.name);
        AlertDefinition definition = definition(store, id);
        // Language choice and empty-text handling are delegated to AlertDefinition.title, with the
        // caller's fallback passed through.
        return definition == null ? fallback : definition.title(store.language(), fallback);
    }

    public static String body(SettingsStore store, String id, String fallback) {
        SettingsStore.CustomAlert custom = id == null ? null : store.findCustomAlert(id);
        // Custom alerts supply their own body text per language and never use the catalog or the
        // fallback.
        if (custom != null) return custom.bodyText(store.language());
        AlertDefinition definition = definition(store, id);
        return definition == null ? fallback : definition.body(store.language(), fallback);
    }

    public static String soundName(SettingsStore store, String id) {
        // Ids with the "custom_" prefix take their sound from the stored custom alert, and a
        // missing alert or a blank name gives CUSTOM_DEFAULT_SOUND; for example, "  adhan_1 " is
        // trimmed to "adhan_1". Either way the chosen name and the id go to store.alertSoundName,
        // which returns the final name.
        if (id != null && id.startsWith("custom_")) {
            SettingsStore.CustomAlert custom = store.findCustomAlert(id);
            String soundName = custom == null || custom.soundName == null || custom.soundName.trim().isEmpty()
                    ? CUSTOM_DEFAULT_SOUND
                    : custom.soundName.trim();
            return store.alertSoundName(id, soundName);
        }
        AlertDefinition definition = definition(store, id);
        String soundName = definition == null || definition.soundName == null || definition.soundName.trim().isEmpty()
                ? CUSTOM_DEFAULT_SOUND
                : definition.soundName.trim();
        return store.alertSoundName(id, soundName);
    }

    public static boolean isKnownAlert(SettingsStore store, String id) {
        // Rejects null or blank ids, then scans both id arrays linearly before consulting the
        // store's custom alerts.
        if (id == null || id.trim().isEmpty()) return false;
        for (String value : STATIC_ALERT_IDS) if (value.equals(id)) return true;
        for (String value : DAILY_RANDOM_ALERT_IDS) if (value.equals(id)) return true;
        return store != null && store.findCustomAlert(id) != null;
    }

    /**
     * Matches only the child ids, so the parent id "daily_random_reminders" returns false.
     */
    public static boolean isDailyRandomReminder(String id) {
        if (id == null) return false;
        for (String value : DAILY_RANDOM_ALERT_IDS) if (value.equals(id)) return true;
        return false;
    }

    private static final class LocalizedTitle {
        private final String ar;
        private final String fr;
        private final String en;

        private LocalizedTitle(String ar, String fr, String en) {
            this.ar = ar == null ? "" : ar;
            this.fr = fr == null ? "" : fr;
            this.en = en == null ? "" : en;
        }

        /**
         * Any language other than "fr" or "en", including null, selects Arabic; a blank selected
         * value returns the fallback, for example "en" with an empty English title.
         */
        private String value(String language, String fallback) {
            String value;
            if ("fr".equals(language)) value = fr;
            else if ("en".equals(language)) value = en;
            else value = ar;
            return value == null || value.trim().isEmpty() ? fallback : value;
        }
    }
}
