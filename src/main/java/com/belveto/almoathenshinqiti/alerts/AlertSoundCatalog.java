/*
 * Loads bundled Quran-audio metadata from a JSON asset that lists reciters and sounds, joins each
 * sound to its reciter by id, and caches the result as an unmodifiable map keyed by raw name.
 * Every public lookup (the ordered name list, verse labels and reciter labels) goes through the
 * lazily built cache, so the first call parses on the calling thread and later calls reuse the
 * map. A failure part-way through keeps whatever entries were parsed before it and is never
 * retried in the same process.
 */
package com.belveto.almoathenshinqiti.alerts;

import android.content.Context;
import android.util.Log;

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
 * Verse and reciter metadata for the bundled Quran audio.
 *
 * <p>Sounds are keyed by their raw-resource names; labels are read from the
 * bundled {@code assets/alerts/sound_definitions.json}.
 */
public final class AlertSoundCatalog {

    /** Default Quran-audio selection. */
    public static final String AG_AHZAB_41_42_CUSTOM =
            "ag_ayah_al_ahzab_41_42_custom";
    /**
     * Holds the same value as AG_AHZAB_41_42_CUSTOM, so changing the default means repointing this
     * alias.
     */
    public static final String CUSTOM_DEFAULT_SOUND =
            AG_AHZAB_41_42_CUSTOM;

    /** Immutable metadata for one selectable bundled audio file. */
    public static final class SoundDefinition {
        public final String rawName;
        public final String verseLabel;
        public final String reciterAr;
        public final String reciterFr;
        public final String reciterEn;

        /**
         * Only the parser in sounds() builds instances; missing JSON fields arrive as empty
         * strings rather than null.
         */
        private SoundDefinition(String rawName, String verseLabel,
                                String reciterAr, String reciterFr, String reciterEn) {
            this.rawName = rawName;
            this.verseLabel = verseLabel;
            this.reciterAr = reciterAr;
            this.reciterFr = reciterFr;
            this.reciterEn = reciterEn;
        }

        /** Locale-specific reciter label, defaulting to Arabic. */
        public String reciter(String locale) {
            // Any locale other than "fr" or "en", including null, gets the Arabic label; unlike
            // AlertDefinition there is no empty check, so an empty French label is returned as ""
            // instead of falling back.
            if ("fr".equals(locale)) return reciterFr;
            if ("en".equals(locale)) return reciterEn;
            return reciterAr;
        }
    }

    /** Parsed once per process by {@link #sounds(Context)}. */
    private static Map<String, SoundDefinition> sounds;

    private AlertSoundCatalog() {}

    /**
     * The class lock covers the null check, so concurrent first callers cannot parse twice; every
     * call takes the lock, even after the map is cached.
     */
    private static synchronized Map<String, SoundDefinition> sounds(Context context) {
        if (sounds != null) return sounds;

        Map<String, SoundDefinition> parsed = new LinkedHashMap<>();
        try {
            JSONObject manifest = new JSONObject(readAsset(context,
                    "alerts/sound_definitions.json"));
            JSONArray reciterArray = manifest.getJSONArray("reciters");
            Map<String, JSONObject> reciters = new LinkedHashMap<>();
            for (int i = 0; i < reciterArray.length(); i++) {
                JSONObject reciter = reciterArray.getJSONObject(i);
                // A duplicate reciter id overwrites the earlier entry, and a reciter without an id
                // is stored under "".
                reciters.put(reciter.optString("id", ""), reciter);
            }
            JSONArray soundArray = manifest.getJSONArray("sounds");
            for (int i = 0; i < soundArray.length(); i++) {
                JSONObject sound = soundArray.getJSONObject(i);
                // A missing or unknown reciterId yields null here, which gives the sound three
                // empty reciter labels below.
                JSONObject reciter = reciters.get(sound.optString("reciterId", ""));
                String name = sound.optString("rawName", "");
                SoundDefinition definition = new SoundDefinition(
                        name,
                        sound.optString("verseLabel", ""),
                        reciter == null ? "" : reciter.optString("ar", ""),
                        reciter == null ? "" : reciter.optString("fr", ""),
                        reciter == null ? "" : reciter.optString("en", ""));
                // A duplicate rawName replaces the earlier definition but keeps the first one's
                // position, because LinkedHashMap preserves the original insertion order.
                parsed.put(name, definition);
            }
        } catch (Exception e) {
            // getJSONArray throws when "reciters" or "sounds" is absent, so a malformed manifest
            // ends here with whatever was parsed so far.
            Log.w("Almoathen", "Suppressed recoverable error in AlertSoundCatalog.java", e);
        }

        // The map is cached even when it is empty, so a failed load is not attempted again.
        sounds = Collections.unmodifiableMap(parsed);
        return sounds;
    }

    private static String readAsset(Context context, String name) throws Exception {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static SoundDefinition definition(Context context, String soundName) {
        // A null name returns before sounds() runs, so it never triggers loading.
        return soundName == null ? null : sounds(context).get(soundName);
    }

    /**
     * Sound names ordered by alternating reciters, preserving catalogue order
     * within each reciter.
     */
    public static List<String> bundledSoundNames(Context context) {
        Map<String, List<String>> byReciter = new LinkedHashMap<>();
        for (SoundDefinition sound : sounds(context).values()) {
            // Groups are keyed by the Arabic reciter label, not the reciter id: reciters sharing
            // an Arabic label merge into one group, and sounds with no reciter share the "" group.
            List<String> names = byReciter.get(sound.reciterAr);
            if (names == null) {
                names = new ArrayList<>();
                byReciter.put(sound.reciterAr, names);
            }
            names.add(sound.rawName);
        }

        List<String> ordered = new ArrayList<>();
        // Reciter groups retain catalogue order and are interleaved rather than
        // concatenated; a simple round-robin yields A1,B1,C1,A2,B2,C2...
        for (int i = 0; ; i++) {
            boolean added = false;
            for (List<String> names : byReciter.values()) {
                if (i < names.size()) {
                    ordered.add(names.get(i));
                    added = true;
                }
            }
            // For groups [a1,a2,a3] and [b1]: i=0 adds a1,b1; i=1 adds a2; i=2 adds a3; i=3 adds
            // nothing and stops, giving a1,b1,a2,a3.
            if (!added) break;
        }
        return ordered;
    }

    /** The verse label of a bundled recitation, or {@code fallback} when the sound is unknown. */
    public static String verseLabel(Context context, String soundName, String fallback) {
        SoundDefinition sound = definition(context, soundName);
        // A known sound with an empty verse label returns "" rather than the fallback.
        return sound == null ? fallback : sound.verseLabel;
    }

    /** Localized reciter label of a bundled recitation, or {@code fallback} when the sound is unknown. */
    public static String reciterLabel(Context context, String soundName,
                                      String locale, String fallback) {
        SoundDefinition sound = definition(context, soundName);
        return sound == null ? fallback : sound.reciter(locale);
    }
}
