package com.belveto.almoathenshinqiti.alerts;

/**
 * Immutable catalogue entry for an alert type, with localized titles and
 * bodies and the name of its sound.
 */
public final class AlertDefinition {

    public final String id;

    public final String titleAr;
    public final String titleFr;
    public final String titleEn;

    public final String bodyAr;
    public final String bodyFr;
    public final String bodyEn;

    /** Name of the sound played for this alert. */
    public final String soundName;

    /**
     * No argument is checked, so any field may be null. title and body treat null the same as an
     * empty string.
     */
    public AlertDefinition(String id, String titleAr, String titleFr, String titleEn,
                           String bodyAr, String bodyFr, String bodyEn, String soundName) {
        this.id = id;
        this.titleAr = titleAr;
        this.titleFr = titleFr;
        this.titleEn = titleEn;
        this.bodyAr = bodyAr;
        this.bodyFr = bodyFr;
        this.bodyEn = bodyEn;
        this.soundName = soundName;
    }

    /**
     * Title for a locale, falling back to the Arabic title, then to
     * {@code defaultTitle} when that is empty too.
     */
    public String title(String locale, String defaultTitle) {
        // A locale other than "fr" or "en", including null, goes straight to the Arabic title. A
        // null or empty French or English title also falls through to Arabic.
        if ("fr".equals(locale) && titleFr != null && !titleFr.isEmpty()) return titleFr;
        if ("en".equals(locale) && titleEn != null && !titleEn.isEmpty()) return titleEn;
        if (titleAr != null && !titleAr.isEmpty()) return titleAr;
        return defaultTitle;
    }

    /** Notification body for a locale, with the same fallback chain as {@link #title}. */
    public String body(String locale, String defaultBody) {
        if ("fr".equals(locale) && bodyFr != null && !bodyFr.isEmpty()) return bodyFr;
        if ("en".equals(locale) && bodyEn != null && !bodyEn.isEmpty()) return bodyEn;
        if (bodyAr != null && !bodyAr.isEmpty()) return bodyAr;
        return defaultBody;
    }
}
