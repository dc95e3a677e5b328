/*
 * Builds the home tab: a hero card with an analog clock and a live next-prayer countdown, a
 * Gregorian/Hijri date card, a location card, and one row for each of the five daily prayers.
 * showHome loads one PrayerTimes for the displayed date from PrayerTimesRepository and passes it
 * to the builder methods, which read colours, language and calculation options from the shared
 * settings. The countdown TextView returned by the hero builder is refreshed every second by a
 * ticker runnable posted on the shared handler. showHome stops any running ticker before it
 * installs a new one. Subclasses supply tab rebuilding, sensor release, per-prayer controls,
 * location pickers and setScreen.
 */
package com.belveto.almoathenshinqiti;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.data.City;
import com.belveto.almoathenshinqiti.prayer.PrayerTimes;
import com.belveto.almoathenshinqiti.prayer.PrayerTimesRepository;
import com.belveto.almoathenshinqiti.util.DateText;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.chrono.HijrahDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.Map;

/**
 * Shared layout code for the main activity; subclasses fill in the abstract hooks at the end,
 * which are called from the cards built here.
 */
abstract class MainActivityHomeBase extends MainActivityBase {

    // Builds the home screen (tab index 0) and starts a once-per-second ticker
    // that refreshes the next-prayer countdown.
    protected void showHome() {
        // Stops the previous ticker first, so an older runnable does not keep updating a card from
        // an earlier screen alongside the new loop.
        stopTicker();
        // Qibla sensor listeners are released whenever the home tab is shown, so they do not stay
        // registered once the qibla screen is gone.
        unregisterQiblaSensors();
        selectedTab = 0;
        rebuildTabs();
        ScrollView scroll = scroll();
        LinearLayout root = column();
        root.setPadding(dp(12), dp(8), dp(12), dp(6));
        scroll.addView(root);

        addTitle(root, getString(R.string.app_name), 6);
        // A null selectedPrayerDate means no date was picked, so the home tab shows today in the
        // app's notion of time.
        LocalDate displayedDate = selectedPrayerDate != null ? selectedPrayerDate : appToday();
        City city = settings.city();
        PrayerTimes times = PrayerTimesRepository.get(
                this,
                displayedDate,
                city,
                settings.calculationMethod(),
                settings.madhhab(),
                settings.highLatitudeMethod()
        );

        // Keeps the countdown TextView so the ticker below can rewrite only its text instead of
        // rebuilding the screen.
        TextView nextPrayerCard = addHomeClockAndNextPrayerCard(root, times, displayedDate);

        LinearLayout.LayoutParams dateWithGap = new LinearLayout.LayoutParams(-1, -2);
        dateWithGap.setMargins(0, dp(2), 0, dp(12));
        root.addView(sharedDateCard(displayedDate, true), dateWithGap);

        LinearLayout.LayoutParams locationWithGap = new LinearLayout.LayoutParams(-1, -2);
        locationWithGap.setMargins(0, 0, 0, dp(16));
        root.addView(locationControlCard(city, false, true), locationWithGap);
        // A row is highlighted only when today is shown and a prayer is still ahead; otherwise the
        // empty key matches none of the five keys, so no row is highlighted.
        String nextKey = displayedDate.isEqual(appToday()) && times.nextPrayer(appNow()) != null
                ? times.nextPrayer(appNow()).getKey()
                : "";
        // The fixed array sets the order of the rows on screen, from dawn to night.
        String[] keys = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
        for (String key : keys) {
            addPrayerRow(root, key, times.get(key), key.equals(nextKey));
        }

        // Copied into final locals so the lambda can capture the date the screen was built for and
        // compare it with later clock readings.
        final boolean tickDisplayedToday = displayedDate.isEqual(appToday());
        final LocalDate tickDisplayedDate = displayedDate;
        ticker = () -> {
            // Midnight rollover: if the screen showed today and appToday has moved on, for example
            // from 10 to 11 March, the whole screen is rebuilt for the new day. Returning without
            // reposting lets the fresh showHome call own the only ticker.
            if (tickDisplayedToday && !appToday().equals(tickDisplayedDate)) {
                showHome();
                return;
            }
            // Reuses the times captured at build time and recomputes just the countdown text; the
            // prayer rows are not touched on each tick.
            nextPrayerCard.setText(homeNextPrayerText(times, tickDisplayedDate));
            // Reschedules itself every 1000 ms; the loop only ends through stopTicker or the
            // rollover branch above.
            handler.postDelayed(ticker, 1000);
        };
        // The first tick is posted rather than run inline, so it runs after setScreen has attached
        // the scroll view.
        handler.post(ticker);

        setScreen(scroll);
    }

    /**
     * Builds the hero banner: a gradient FrameLayout with a backdrop view, and over it a
     * horizontal row holding the countdown text and a round analog clock. Returns the countdown
     * TextView so the caller can refresh it.
     */
    protected TextView addHomeClockAndNextPrayerCard(LinearLayout root, PrayerTimes times, LocalDate displayedDate) {
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(homePrayerHeroGradient(dp(30)));
        hero.setElevation(dp(5));
        hero.setClipToOutline(true);
        hero.addView(new ModernBackdropView(this, true), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // In Arabic, lay content RTL like the rest of the app: text block
        // on the right, clock on the left.
        content.setLayoutDirection(isArabicUi() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Padding goes only on the edge next to the text block: left in LTR, right in RTL. The
        // clock side stays flush with the banner's edge.
        content.setPadding(isArabicUi() ? 0 : dp(16), dp(6), isArabicUi() ? dp(16) : 0, dp(6));

        LinearLayout textBlock = new LinearLayout(this);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setGravity(Gravity.CENTER);
        textBlock.setPadding(dp(4), dp(0), dp(4), dp(0));

        TextView nextPrayerCard = nextPrayerCard();
        nextPrayerCard.setGravity(Gravity.CENTER);
        // The shadow contrasts with the theme (black at alpha 120 in dark mode, white at alpha 150
        // in light mode), so the text stays readable over the gradient and backdrop.
        nextPrayerCard.setShadowLayer(
                dp(2),
                0,
                dp(1),
                AppColors.withAlpha(settings.darkMode() ? 0xFF000000 : 0xFFFFFFFF, settings.darkMode() ? 120 : 150)
        );
        // Filled in right away so the card is not blank before the first ticker run.
        nextPrayerCard.setText(homeNextPrayerText(times, displayedDate));
        textBlock.addView(nextPrayerCard, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout clockShell = new FrameLayout(this);
        // A 999 dp corner radius is far larger than the 192 dp shell, so the background draws as a
        // full circle.
        clockShell.setBackground(homeClockShellBackground(dp(999)));
        clockShell.setPadding(0, 0, 0, 0);
        clockShell.setElevation(dp(2));
        FrameLayout clockFace = new FrameLayout(this);
        clockFace.setBackground(oval(
                AppColors.withAlpha(0xFFFFFFFF, settings.darkMode() ? 18 : 235),
                AppColors.withAlpha(AppColors.primary(settings.darkMode()), settings.darkMode() ? 110 : 72),
                dp(1)
        ));
        clockFace.setPadding(0, 0, 0, 0);
        clockFace.addView(new AnalogClockView(this), new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        clockShell.addView(clockFace, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // Zero width with weight 1 gives the text block all the width the fixed 192 dp clock
        // leaves over.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        // 192 dp fits the 204 dp hero height exactly once the content's 6 dp top and bottom
        // padding is taken away (204 − 12 = 192).
        LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(dp(192), dp(192));
        content.addView(textBlock, textParams);
        content.addView(clockShell, clockParams);
        hero.addView(content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, dp(204));
        heroParams.setMargins(0, dp(14), 0, dp(10));
        root.addView(hero, heroParams);
        return nextPrayerCard;
    }

    /**
     * Builds the four-line styled countdown text. It finds the next prayer for the displayed date,
     * falls back to tomorrow's first prayer after the last prayer of today, then styles each line
     * by character offsets.
     */
    protected CharSequence homeNextPrayerText(PrayerTimes times, LocalDate displayedDate) {
        LocalDate targetDate = displayedDate;
        LocalDate today = appToday();
        // For today the search starts at the current time. For any other date it starts at
        // LocalTime.MIN, so the first prayer of that day is chosen.
        Map.Entry<String, LocalTime> next = times.nextPrayer(displayedDate.isEqual(today) ? appNow() : LocalTime.MIN);
        // Only today rolls over to tomorrow. For another date a null result falls through to the
        // empty string below.
        if (next == null && displayedDate.isEqual(today)) {
            targetDate = today.plusDays(1);
            PrayerTimes tomorrowTimes = PrayerTimesRepository.get(
                    this,
                    targetDate,
                    settings.city(),
                    settings.calculationMethod(),
                    settings.madhhab(),
                    settings.highLatitudeMethod()
            );
            next = tomorrowTimes.firstPrayer();
        }
        if (next == null) {
            return "";
        }
        // targetDate is tomorrow only when the rollover branch ran, so the countdown spans
        // midnight correctly, e.g. from 22:00 to a 05:10 fajr.
        LocalDateTime nextAt = LocalDateTime.of(targetDate, next.getValue());
        // Viewing a past date gives a prayer time that is already behind now, so a dash is shown
        // instead of a negative duration.
        String remaining = nextAt.isAfter(appNowDateTime())
                ? formatDuration(Duration.between(appNowDateTime(), nextAt))
                : "—";
        String label = tr("الصلاة القادمة", "Prochaine prière", "Next prayer");
        String prayerName = prayerName(next.getKey());
        String countdownLabel = tr("بقي على أذان", "Reste avant l’adhan de", "Remaining until") + " " + prayerName;
        // The offsets below take each piece's displayDigits length and add 1 for every newline.
        // This holds only if converting the whole string equals converting each piece and joining
        // them with newlines.
        String full = label + "\n" + prayerName + "\n" + countdownLabel + "\n" + remaining;
        String displayLabel = displayDigits(label);
        String displayPrayerName = displayDigits(prayerName);
        String displayCountdownLabel = displayDigits(countdownLabel);
        String displayFull = displayDigits(full);
        SpannableString text = new SpannableString(displayFull);

        // Worked offsets: label "Next prayer" (11 chars) gives firstEnd 11 and secondStart 12; a
        // 4-char prayer name gives secondEnd 16 and thirdStart 17; a 20-char countdown label gives
        // thirdEnd 37 and fourthStart 38.
        int firstEnd = displayLabel.length();
        int secondStart = firstEnd + 1;
        int secondEnd = secondStart + displayPrayerName.length();
        int thirdStart = secondEnd + 1;
        int thirdEnd = thirdStart + displayCountdownLabel.length();
        int fourthStart = thirdEnd + 1;

        // Four lines: label, prayer name, countdown label, remaining time.
        int labelColor = settings.darkMode()
                ? AppColors.withAlpha(0xFFFFFFFF, 214)
                : AppColors.withAlpha(AppColors.onSurface(false), 208);
        int prayerColor = settings.darkMode() ? 0xFFFFFFFF : AppColors.onSurface(false);
        int remainingColor = settings.darkMode() ? AppColors.accentCool(true) : AppColors.primary(false);

        // Arabic text gets larger offsets, notably +4 on the prayer name against +1. Latin scripts
        // shrink the title, countdown label and remaining time by 1 or 2 sp.
        boolean arabicHome = isArabicUi();
        int titleSizeOffset = arabicHome ? 0 : -1;
        int prayerSizeOffset = arabicHome ? 4 : 1;
        int remainingLabelSizeOffset = arabicHome ? 0 : -1;
        int remainingValueSizeOffset = arabicHome ? 0 : -2;

        text.setSpan(new ForegroundColorSpan(labelColor), 0, firstEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Math.max sets floors (11, 16, 10 and 16) so negative offsets or small role sizes never
        // make a line too small. The true flag makes each size count in dip units.
        text.setSpan(new AbsoluteSizeSpan(Math.max(11, AppTypography.spanSize(this, AppTypography.Role.TITLE) + titleSizeOffset), true), 0, firstEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(AppFonts.boldStyle()), 0, firstEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setSpan(new ForegroundColorSpan(prayerColor), secondStart, secondEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(Math.max(16, AppTypography.spanSize(this, AppTypography.Role.DISPLAY) + prayerSizeOffset), true), secondStart, secondEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(AppFonts.boldStyle()), secondStart, secondEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setSpan(new ForegroundColorSpan(labelColor), thirdStart, thirdEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(Math.max(10, AppTypography.spanSize(this, AppTypography.Role.TINY) + remainingLabelSizeOffset), true), thirdStart, thirdEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The last line runs to the end of the text, so its span covers the remaining duration or
        // the dash. Unlike the third line, it is also bolded.
        text.setSpan(new ForegroundColorSpan(remainingColor), fourthStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(Math.max(16, AppTypography.spanSize(this, AppTypography.Role.DISPLAY) + remainingValueSizeOffset), true), fourthStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(AppFonts.boldStyle()), fourthStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Non-compact variant, used by callers outside the home tab.
     */
    protected View sharedDateCard(LocalDate displayedDate) {
        return sharedDateCard(displayedDate, false);
    }

    /**
     * Two equal-weight halves split by a shorter divider. The sections are at least 72 dp tall, 64
     * in the compact variant, and grow with their text.
     */
    protected View sharedDateCard(LocalDate displayedDate, boolean compact) {
        // The compact flag also switches to the home container, which has tighter padding and a
        // rounder corner.
        LinearLayout card = compact ? homeInfoCardContainer() : sharedInfoCardContainer();

        // Icon resource 0 and a null emoji leave the title row with just the title text.
        LinearLayout gregorianSection = infoDateSection(
                0,
                null,
                tr("التقويم الميلادي", "Calendrier grégorien", "Gregorian calendar"),
                gregorianCardDate(displayedDate),
                compact
        );
        // Tapping either half calls the same handler: false from the Gregorian half, true from the
        // Hijri half.
        gregorianSection.setOnClickListener(ignored -> handleDateControlTap(false));

        LinearLayout hijriSection = infoDateSection(
                0,
                null,
                tr("التقويم الهجري", "Calendrier hégirien", "Hijri calendar"),
                hijriCardDate(displayedDate),
                compact
        );
        hijriSection.setOnClickListener(ignored -> handleDateControlTap(true));

        int sectionHeight = dp(compact ? 64 : 72);
        int topDividerHeight = dp(compact ? 34 : 38);

        gregorianSection.setMinimumHeight(sectionHeight);
        hijriSection.setMinimumHeight(sectionHeight);
        card.addView(gregorianSection, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(shortVerticalDivider(topDividerHeight), new LinearLayout.LayoutParams(dp(1), topDividerHeight));
        card.addView(hijriSection, new LinearLayout.LayoutParams(0, -2, 1));

        return card;
    }

    /**
     * Adds one prayer row: icon, name, time, correction controls and an alert-mode button. The
     * controls receive the "prayer_"-prefixed key, and isNext switches the row to the accent
     * gradient, higher elevation and onPrimary text colours.
     */
    protected void addPrayerRow(LinearLayout parent, String key, LocalTime time, boolean isNext) {
        String prayerKey = "prayer_" + key;
        LinearLayout row = row();
        row.setBackground(isNext ? modernAccentGradient(dp(18)) : rounded(AppColors.surfaceElevated(settings.darkMode()), dp(18), unifiedCardStrokeColor(), 1));
        row.setElevation(dp(isNext ? 7 : 2));
        row.setPadding(dp(8), dp(3), dp(8), dp(3));

        ImageView icon = prayerIconView(key);
        row.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));

        TextView name = body(prayerName(key));
        AppFonts.applyBody(this, name, isNext ? AppFonts.boldStyle() : AppFonts.normalStyle());
        name.setTextColor(isNext ? AppColors.onPrimary(settings.darkMode()) : accent);
        name.setGravity(Gravity.CENTER);
        // The name has width 0 and weight 1, so it takes the space left after the fixed 38 + 68 +
        // 98 + 38 dp children and the 16 dp of horizontal padding.
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));

        TextView timeText = body(formatTime(time));
        AppTypography.apply(this, timeText, AppTypography.Role.TITLE);
        AppFonts.applyBody(this, timeText, AppFonts.boldStyle());
        timeText.setGravity(Gravity.CENTER);
        timeText.setTextColor(isNext ? AppColors.onPrimary(settings.darkMode()) : text);
        row.addView(timeText, new LinearLayout.LayoutParams(dp(68), dp(38)));

        row.addView(correctionControls(prayerKey, isNext), new LinearLayout.LayoutParams(dp(98), dp(36)));

        // أيقونة البوق/الصامت كعنصر مستقل يمكن النقر عليه مباشرة.
        ImageButton alertMode = alertModeIcon(prayerKey);
        row.addView(alertMode, new LinearLayout.LayoutParams(dp(38), dp(38)));

        parent.addView(row, compact());
    }

    /**
     * Default form: neither dense nor compact-home sizing.
     */
    protected View locationControlCard(City city) {
        return locationControlCard(city, false, false);
    }

    /**
     * The two-arg form ties both flags together, so a dense card also uses the home container.
     */
    protected View locationControlCard(City city, boolean dense) {
        return locationControlCard(city, dense, dense);
    }

    /**
     * Builds a card with three equal-width tappable parts. The GPS icon requests the location
     * once, the country part opens the country picker, and the city part opens the city picker
     * limited to the current city's country.
     */
    protected View locationControlCard(City city, boolean dense, boolean compactHome) {
        LinearLayout card = compactHome ? homeInfoCardContainer() : sharedInfoCardContainer();

        FrameLayout locationIconSection = new FrameLayout(this);
        locationIconSection.setClickable(true);
        ImageView gpsIcon = new ImageView(this);
        gpsIcon.setImageResource(R.drawable.ic_ui_location);
        gpsIcon.setColorFilter(accent);
        gpsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        gpsIcon.setBackground(rounded(
                AppColors.withAlpha(AppColors.primary(settings.darkMode()), settings.darkMode() ? 34 : 22),
                dp(18),
                AppColors.primary(settings.darkMode()),
                1
        ));
        gpsIcon.setPadding(dp(8), dp(8), dp(8), dp(8));
        int gpsSize = compactHome ? dp(40) : dp(42);
        locationIconSection.addView(gpsIcon, new FrameLayout.LayoutParams(gpsSize, gpsSize, Gravity.CENTER));
        locationIconSection.setOnClickListener(ignored -> useLocationOnce());

        LinearLayout countrySection = infoValueSection(tr("الدولة", "Pays", "Country"), countryName(city.country), compactHome);
        countrySection.setOnClickListener(ignored -> showCountryPickerDialog());

        LinearLayout citySection = infoValueSection(tr("المدينة", "Ville", "City"), cityName(city), compactHome);
        citySection.setOnClickListener(ignored -> showCityPickerDialog(city.country));

        // Section heights and divider lengths shrink for the dense and home variants.
        int sectionHeight = dp(dense ? 58 : (compactHome ? 66 : 74));
        // dense wins over compactHome: showHome passes false and true, which gives 66 dp sections
        // and 34 dp dividers, while dense gives 58 and 32 whatever compactHome is.
        int dividerHeight = dp(dense ? 32 : (compactHome ? 34 : 40));

        // Unlike the date card's minimum height, these sections have a fixed height, so long
        // values are ellipsized rather than growing the card.
        card.addView(locationIconSection, new LinearLayout.LayoutParams(0, sectionHeight, 1));
        card.addView(shortVerticalDivider(dividerHeight), new LinearLayout.LayoutParams(dp(1), dividerHeight));
        card.addView(countrySection, new LinearLayout.LayoutParams(0, sectionHeight, 1));
        card.addView(shortVerticalDivider(dividerHeight), new LinearLayout.LayoutParams(dp(1), dividerHeight));
        card.addView(citySection, new LinearLayout.LayoutParams(0, sectionHeight, 1));

        return card;
    }

    /**
     * Direction follows the stored language code being "ar", while the home container uses
     * isArabicUi().
     */
    protected LinearLayout sharedInfoCardContainer() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setLayoutDirection("ar".equals(settings.language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        card.setBackground(modernGlassBackground(dp(20)));
        card.setPadding(dp(10), dp(6), dp(10), dp(6));
        card.setElevation(dp(3));
        return card;
    }

    /**
     * The 38 dp default matches the divider height of the non-compact date card.
     */
    protected View shortVerticalDivider() {
        return shortVerticalDivider(dp(38));
    }

    protected View shortVerticalDivider(int height) {
        View divider = new View(this);
        divider.setBackgroundColor(AppColors.withAlpha(
                AppColors.primary(settings.darkMode()),
                settings.darkMode() ? 110 : 72
        ));
        // These params apply only when a caller adds the divider without its own; every caller in
        // this class passes explicit params, which replace them.
        divider.setLayoutParams(new LinearLayout.LayoutParams(dp(1), height));
        return divider;
    }

    /**
     * Home variant: a 24 dp corner radius, 4 dp vertical padding and lower elevation than the
     * shared container.
     */
    protected LinearLayout homeInfoCardContainer() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setLayoutDirection(isArabicUi() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        card.setBackground(modernGlassBackground(dp(24)));
        card.setPadding(dp(10), dp(4), dp(10), dp(4));
        card.setElevation(dp(2));
        return card;
    }

    protected LinearLayout infoDateSection(int iconRes, String emoji, String title, String detail) {
        return infoDateSection(iconRes, emoji, title, detail, false);
    }

    protected LinearLayout infoDateSection(int iconRes, String emoji, String title, String detail, boolean compact) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setGravity(Gravity.CENTER);
        section.setPadding(dp(8), compact ? dp(2) : dp(4), dp(8), compact ? dp(2) : dp(4));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER);

        // Icon precedence: a non-zero drawable resource first, then a non-blank emoji; otherwise
        // the title stands alone.
        if (iconRes != 0) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(iconRes);
            titleRow.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        } else if (emoji != null && !emoji.trim().isEmpty()) {
            TextView iconEmoji = body(emoji);
            iconEmoji.setTextColor(accent);
            AppTypography.apply(this, iconEmoji, AppTypography.Role.BODY);
            titleRow.addView(iconEmoji);
        }

        TextView iconTitle = body(title);
        iconTitle.setTextColor(readableTitleColor());
        AppFonts.applyHeading(this, iconTitle, AppFonts.boldStyle());
        AppTypography.apply(this, iconTitle, compact ? AppTypography.Role.TINY : AppTypography.Role.SMALL);
        // The 6 dp left padding separates the title from the icon or emoji before it.
        iconTitle.setPadding(dp(6), 0, 0, 0);
        titleRow.addView(iconTitle);
        section.addView(titleRow);

        TextView value = body(detail);
        value.setGravity(Gravity.CENTER);
        value.setTextColor(muted);
        AppFonts.applyBody(this, value, AppFonts.boldStyle());
        AppTypography.apply(this, value, compact ? AppTypography.Role.BODY : AppTypography.Role.SMALL);
        value.setPadding(0, dp(2), 0, 0);
        section.addView(value);

        return section;
    }

    protected LinearLayout infoValueSection(String title, String value) {
        return infoValueSection(title, value, false);
    }

    /**
     * Same title-over-value layout as the date sections but without an icon row, and the value is
     * limited to one line.
     */
    protected LinearLayout infoValueSection(String title, String value, boolean compact) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setGravity(Gravity.CENTER);
        section.setPadding(dp(8), compact ? dp(2) : dp(4), dp(8), compact ? dp(2) : dp(4));

        TextView titleText = body(title);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(readableTitleColor());
        AppFonts.applyHeading(this, titleText, AppFonts.boldStyle());
        AppTypography.apply(this, titleText, compact ? AppTypography.Role.TINY : AppTypography.Role.SMALL);
        section.addView(titleText);

        TextView valueText = body(value);
        valueText.setGravity(Gravity.CENTER);
        valueText.setTextColor(muted);
        AppFonts.applyBody(this, valueText, AppFonts.boldStyle());
        AppTypography.apply(this, valueText, compact ? AppTypography.Role.BODY : AppTypography.Role.SMALL);
        // Single-line with an end ellipsis, so a long country or city name cannot make the
        // fixed-height section overflow.
        valueText.setSingleLine(true);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        valueText.setPadding(0, dp(2), 0, 0);
        section.addView(valueText);

        return section;
    }

    /**
     * Formats day, full month name in the chosen language's locale, then year, with digits passed
     * through displayDigits.
     */
    protected String gregorianCardDate(LocalDate displayedDate) {
        Locale current = LocaleUtils.localeFor(settings.language());
        return displayDigits(displayedDate.getDayOfMonth()
                + " " + displayedDate.getMonth().getDisplayName(TextStyle.FULL, current)
                + " " + displayedDate.getYear());
    }

    protected String hijriCardDate(LocalDate displayedDate) {
        try {
            // The user's Hijri correction shifts the Gregorian date before conversion; a
            // correction of −1 on 10 March converts 9 March. A date outside HijrahDate's supported
            // range throws and goes to the catch below.
            HijrahDate hijri = HijrahDate.from(displayedDate.plusDays(settings.hijriCorrectionDays()));
            int day = hijri.get(ChronoField.DAY_OF_MONTH);
            int month = hijri.get(ChronoField.MONTH_OF_YEAR);
            int year = hijri.get(ChronoField.YEAR);
            return displayDigits(day + " " + hijriMonthName(month) + " " + year);
        } catch (Exception ignored) {
            // The fallback formats the displayed date through DateText.hijri, without adding the
            // correction days.
            return displayDigits(DateText.hijri(displayedDate));
        }
    }

    // Helpers implemented by subclasses and used by the shared UI sections.
    protected abstract void rebuildTabs();
    protected abstract void unregisterQiblaSensors();
    /**
     * Receives the "prayer_"-prefixed key and whether the row is the highlighted next prayer, so
     * the controls can match the row's colours.
     */
    protected abstract LinearLayout correctionControls(String key, boolean highlight);
    protected abstract ImageButton alertModeIcon(String key);
    /**
     * Called from the GPS icon in the location card.
     */
    protected abstract void useLocationOnce();
    protected abstract void showCountryPickerDialog();
    protected abstract void showCityPickerDialog(String country);
    /**
     * Receives the root ScrollView that showHome built, and is called after the ticker has been
     * posted.
     */
    protected abstract void setScreen(View view);
}
