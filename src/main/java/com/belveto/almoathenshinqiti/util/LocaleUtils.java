/*
 * Maps a stored language preference to Arabic, French or English and applies it. Input is reduced
 * to a bare lowercase code. "system" or unknown values resolve through the device locale list,
 * falling back to English. The result sets the JVM default locale, a wrapped Context and, from API
 * 33, the platform per-app locale.
 */
package com.belveto.almoathenshinqiti.util;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleUtils {
    /**
     * Stored mode meaning "follow the device". It is not a supported language itself.
     */
    public static final String LANGUAGE_SYSTEM = "system";
    public static final String LANGUAGE_ARABIC = "ar";
    public static final String LANGUAGE_FRENCH = "fr";
    public static final String LANGUAGE_ENGLISH = "en";

    private LocaleUtils() { }

    public static boolean isSupportedLanguage(String languageCode) {
        String code = normalizeLanguageCode(languageCode);
        return LANGUAGE_ARABIC.equals(code)
                || LANGUAGE_FRENCH.equals(code)
                || LANGUAGE_ENGLISH.equals(code);
    }

    /**
     * Trims, turns underscores into dashes, lowercases, and keeps the part before the first dash,
     * so " fr_CA " becomes "fr". Null or blank input gives an empty string.
     */
    public static String normalizeLanguageCode(String languageTagOrCode) {
        if (languageTagOrCode == null) return "";
        String normalized = languageTagOrCode.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return "";
        int dash = normalized.indexOf('-');
        if (dash > 0) normalized = normalized.substring(0, dash);
        return normalized;
    }

    /**
     * Any unrecognized or empty input collapses to the system mode, so the result is always one of
     * the four constants.
     */
    public static String normalizeStoredLanguageMode(String rawLanguagePreference) {
        String code = normalizeLanguageCode(rawLanguagePreference);
        if (LANGUAGE_ARABIC.equals(code)) return LANGUAGE_ARABIC;
        if (LANGUAGE_FRENCH.equals(code)) return LANGUAGE_FRENCH;
        if (LANGUAGE_ENGLISH.equals(code)) return LANGUAGE_ENGLISH;
        if (LANGUAGE_SYSTEM.equals(code)) return LANGUAGE_SYSTEM;
        return LANGUAGE_SYSTEM;
    }

    /**
     * The system mode fails the support check and defers to the device's locales in priority
     * order.
     */
    public static String resolveAppLanguage(Context context, String rawLanguagePreference) {
        String pref = normalizeStoredLanguageMode(rawLanguagePreference);
        if (isSupportedLanguage(pref)) return pref;
        return preferredDeviceLanguage();
    }

    public static String preferredDeviceLanguage() {
        LocaleList systemLocales = Resources.getSystem().getConfiguration().getLocales();
        if (systemLocales != null) {
            for (int i = 0; i < systemLocales.size(); i++) {
                String candidate = supportedLanguageForLocale(systemLocales.get(i));
                if (!candidate.isEmpty()) return candidate;
            }
        }
        return LANGUAGE_ENGLISH;
    }

    public static String supportedLanguageForLocale(Locale locale) {
        if (locale == null) return "";
        String code = normalizeLanguageCode(locale.getLanguage());
        return isSupportedLanguage(code) ? code : "";
    }

    public static Locale localeFor(String rawLanguagePreference) {
        String code = normalizeLanguageCode(rawLanguagePreference);
        // Locale has no Arabic constant, so it is built from the code.
        if (LANGUAGE_ARABIC.equals(code)) return new Locale(LANGUAGE_ARABIC);
        if (LANGUAGE_FRENCH.equals(code)) return Locale.FRENCH;
        // Anything else, including system, maps to English, so callers pass an already resolved
        // code.
        return Locale.ENGLISH;
    }

    public static Context wrap(Context base, String rawLanguagePreference) {
        if (base == null) return null;
        String mode = resolveAppLanguage(base, rawLanguagePreference);
        Locale locale = localeFor(mode);
        // Changes the default for every later locale-sensitive call in the process, not only for
        // this context.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale));
        configuration.setLocale(locale);
        // Layout direction follows the locale, making Arabic right-to-left.
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    public static void applyDefault(Context context, String rawLanguagePreference) {
        Locale.setDefault(localeFor(resolveAppLanguage(context, rawLanguagePreference)));
        syncSystemApplicationLocale(context, rawLanguagePreference);
    }

    public static void syncSystemApplicationLocale(Context context, String rawLanguagePreference) {
        if (context == null) return;
        // LocaleManager exists only from API 33, so below that this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33LocaleManager.sync(context, rawLanguagePreference);
    }

    public static String directionalText(String value, String languagePreference) {
        String safe = value == null ? "" : value;
        boolean arabic = LANGUAGE_ARABIC.equals(normalizeLanguageCode(languagePreference));
        // Wraps the value in a right-to-left isolate for Arabic or a left-to-right isolate
        // otherwise, closed by a pop isolate, so it keeps its own direction inside surrounding
        // text.
        return (arabic ? "⁧" : "⁦") + safe + "⁩";
    }

    /**
     * Falls back through the other languages, English second unless English is primary. Returns
     * empty when all three are blank.
     */
    public static String localized(String languagePreference, String ar, String fr, String en) {
        String mode = normalizeLanguageCode(languagePreference);
        if (LANGUAGE_ARABIC.equals(mode)) return firstNonEmpty(ar, en, fr);
        if (LANGUAGE_FRENCH.equals(mode)) return firstNonEmpty(fr, en, ar);
        return firstNonEmpty(en, ar, fr);
    }

    private static String firstNonEmpty(String primary, String secondary, String tertiary) {
        if (!safe(primary).trim().isEmpty()) return primary;
        if (!safe(secondary).trim().isEmpty()) return secondary;
        return safe(tertiary).trim().isEmpty() ? "" : tertiary;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Nested so that LocaleManager is referenced only by a class reached behind the API 33 check.
     */
    private static final class Api33LocaleManager {
        static void sync(Context context, String rawLanguagePreference) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager == null) return;
            String mode = normalizeStoredLanguageMode(rawLanguagePreference);
            LocaleList target;
            if (LANGUAGE_SYSTEM.equals(mode)) {
                // An empty list clears the per-app locale so the platform follows the device
                // setting.
                target = LocaleList.getEmptyLocaleList();
            } else {
                target = LocaleList.forLanguageTags(resolveAppLanguage(context, mode));
            }
            if (!manager.getApplicationLocales().equals(target)) {
                manager.setApplicationLocales(target);
            }
        }
    }
}
