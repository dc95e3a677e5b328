/*
 * Builds the Alerts tab and the screens opened from it. showAlerts lists the catalog's fixed
 * alerts in five prefix groups, then the user's own alerts, each card showing the earliest time
 * from nextAlertTimes. A custom alert is edited through a CustomAlertDraft: showCustomAlertEditor
 * rebuilds the whole page after each choice, and saveCustomAlert writes the draft to settings. The
 * sound chooser, the file picker (via onActivityResult and the customAlertDraft field) and the
 * stepper controls hand results back through callbacks. Each change written to settings here is
 * followed by AlertScheduler.scheduleAllAsync, so the scheduled alerts follow the saved choices.
 */
package com.belveto.almoathenshinqiti;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belveto.almoathenshinqiti.alerts.AlertCatalog;
import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.alerts.AlertSoundCatalog;
import com.belveto.almoathenshinqiti.media.SoundPlayer;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * The Alerts tab (index 2) and the alert controls that the home rows share with it.
 */
abstract class MainActivityAlertsBase extends MainActivityHomeBase {

    /** Play buttons of the shown sound chooser, each tagged with its sound name. */
    protected final List<ImageButton> soundPlayButtons = new ArrayList<>();

    /** Every alert the app schedules, grouped, each with its next time, mode, correction and sound. */
    protected void showAlerts() {
        // Stops the previous tab's ticker and qibla sensors and records tab 2 as selected before
        // the page is built.
        enterTab(2);
        ScrollView scroll = scroll();
        LinearLayout root = pageIn(scroll);
        // Computed once and passed to every row, rather than asking the scheduler again for each
        // card.
        Map<String, Long> next = nextAlertTimes();
        // Each entry lists the id prefixes of one section, matched index by index with titles. The
        // seasons section takes two prefixes, and ids matching none of them get no row here.
        String[][] groups = {{"prayer_"}, {"daily_"}, {"weekly_"}, {"monthly_"}, {"season_", "ramadan_"}};
        String[] titles = {getString(R.string.adhan), tr("يومية", "Quotidiennes", "Daily"),
                tr("أسبوعية", "Hebdomadaires", "Weekly"), tr("شهرية", "Mensuelles", "Monthly"),
                tr("المواسم", "Saisons", "Seasons")};
        for (int group = 0; group < groups.length; group++) {
            addTitle(root, titles[group], 4);
            // The catalog is the outer loop, so rows keep the catalog's order inside a section;
            // season_ and ramadan_ ids appear in the order the catalog lists them.
            for (String id : AlertCatalog.STATIC_ALERT_IDS) {
                for (String prefix : groups[group]) {
                    if (id.startsWith(prefix)) root.addView(alertRow(id, next), compact());
                }
            }
        }
        addCustomAlertsSection(root, next);
        TextView reset = actionButton(tr("إعادة ضبط التنبيهات", "Réinitialiser les alertes", "Reset alerts"));
        // Reset runs only after confirmation. It clears the saved choices, reschedules from the
        // defaults, then rebuilds the tab so the cards show the new times and modes.
        reset.setOnClickListener(view -> confirm(tr("إعادة كل اختيارات التنبيهات إلى الأصل؟",
                "Remettre tous les choix d’alerte par défaut ?", "Reset every alert choice to its default?"), () -> {
            settings.resetAlerts();
            AlertScheduler.scheduleAllAsync(this);
            showAlerts();
        }));
        root.addView(reset, compact());
        setScreen(scroll);
    }

    /** The user's own alerts, each opening the editor, and the button that adds one. */
    protected void addCustomAlertsSection(LinearLayout root, Map<String, Long> next) {
        addTitle(root, getString(R.string.custom_alerts), 4);
        for (SettingsStore.CustomAlert alert : settings.customAlerts()) {
            // The card's mode icon and its tagged time line are keyed by the custom alert's id,
            // the same key used for its schedule.
            LinearLayout card = alertCard(settings.localizedCustomAlertName(alert.name), nextTimeText(next.get(alert.id)), alert.id);
            card.setBackground(interactive(card.getBackground()));
            // A fresh draft is built from the saved alert on each tap. Its mode comes from
            // settings, since the alert record passed here does not carry it.
            card.setOnClickListener(view -> showCustomAlertEditor(new CustomAlertDraft(alert, settings.alertMode(alert.id))));
            root.addView(card, compact());
        }
        TextView add = actionButton(getString(R.string.add_custom_alert));
        // A new alert starts at the current app date and time, repeating daily, with today's
        // weekday preselected.
        add.setOnClickListener(view -> showCustomAlertEditor(new CustomAlertDraft(appToday(), appNow())));
        root.addView(add, compact());
    }

    protected abstract void pickDate(boolean hijri, LocalDate current, Consumer<LocalDate> onPicked);

    /**
     * Passed to the document picker and checked in onActivityResult to recognise its result.
     */
    static final int REQUEST_CUSTOM_SOUND = 41;
    /**
     * Checked in this order by soundExtension, so an earlier entry wins when two could match.
     */
    private static final String[] SOUND_EXTENSIONS = {".ogg", ".wav", ".mp3", ".m4a", ".webm"};

    /** The editor's values until they are saved; kept while the file picker is open. */
    protected CustomAlertDraft customAlertDraft;

    /**
     * Mutable editor state, changed in place by the editor's callbacks. repeat holds "once",
     * "daily", "weekly" or "monthly"; weekdays uses DayOfWeek values 1 (Monday) to 7 (Sunday); the
     * range hours are 0 to 23.
     */
    static final class CustomAlertDraft {
        String id;
        String name = "";
        int hour;
        int minute;
        String repeat = "daily";
        final TreeSet<Integer> weekdays = new TreeSet<>();
        int dayValue = 1;
        LocalDate onceDate;
        boolean range;
        int rangeStart = 8;
        int rangeEnd = 20;
        AlertMode mode = AlertMode.SOUND;
        String sound = AlertCatalog.CUSTOM_DEFAULT_SOUND;

        /**
         * Starting with today's weekday keeps weekdays non-empty, which saveCustomAlert relies on
         * when it calls first().
         */
        CustomAlertDraft(LocalDate today, LocalTime now) {
            hour = now.getHour();
            minute = now.getMinute();
            onceDate = today;
            weekdays.add(today.getDayOfWeek().getValue());
        }

        CustomAlertDraft(SettingsStore.CustomAlert alert, AlertMode mode) {
            id = alert.id;
            name = alert.name;
            hour = alert.hour;
            minute = alert.minute;
            // A one-day range is a once alert with its hours.
            repeat = "range_once".equals(alert.repeat) ? "once" : alert.repeat;
            // The stored list is comma-separated, so "1,3,5" gives {1, 3, 5}. Empty pieces are
            // skipped, and an empty list falls back to the single dayOfWeek on the next line.
            for (String day : alert.weekdays.split(",")) if (!day.isEmpty()) weekdays.add(Integer.parseInt(day));
            if (weekdays.isEmpty()) weekdays.add(alert.dayOfWeek);
            dayValue = alert.dayValue;
            // onceDate is stored as an ISO date (LocalDate.toString in saveCustomAlert); any other
            // text makes parse throw.
            onceDate = LocalDate.parse(alert.onceDate);
            // saveCustomAlert writes -1 for both bounds when there is no range, so a negative
            // bound means the range toggle is off. The 8 to 20 defaults are kept in that case.
            range = alert.rangeStart >= 0 && alert.rangeEnd >= 0;
            if (range) {
                rangeStart = alert.rangeStart;
                rangeEnd = alert.rangeEnd;
            }
            this.mode = mode;
            // An empty stored name keeps the catalog's default custom sound.
            if (!alert.soundName.isEmpty()) sound = alert.soundName;
        }
    }

    /** Name, time, mode, repeat, hour range and sound of a custom alert, inside the Alerts tab. */
    protected void showCustomAlertEditor(CustomAlertDraft draft) {
        // Kept in a field so onActivityResult can reach the same draft after the file picker
        // returns.
        customAlertDraft = draft;
        ScrollView scroll = scroll();
        LinearLayout root = pageIn(scroll);

        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setText(draft.name);
        name.setHint(settings.defaultCustomAlertName());
        name.setTextColor(text);
        name.setHintTextColor(muted);
        // Every other choice rebuilds this page from the draft, so the typed name has to be copied
        // into the draft as it changes, or a rebuild would lose it.
        name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable value) { draft.name = value.toString(); }
        });
        root.addView(name, compact());

        LinearLayout timeRow = row();
        TextView time = chip(formatTime(LocalTime.of(draft.hour, draft.minute)));
        // The picker is in 24-hour mode; the chosen time goes into the draft and the page is
        // rebuilt to show it.
        time.setOnClickListener(view -> new TimePickerDialog(this, (picker, hour, minute) -> {
            draft.hour = hour;
            draft.minute = minute;
            showCustomAlertEditor(draft);
        }, draft.hour, draft.minute, true).show());
        timeRow.addView(time, new LinearLayout.LayoutParams(0, compactControlHeight(), 1));
        ImageButton mode = new ImageButton(this);
        mode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mode.setBackground(interactive(rounded(Color.TRANSPARENT, dp(12), 0, 0)));
        showAlertMode(mode, draft.mode);
        // Only the draft changes here. The icon is updated in place, and nothing is saved or
        // rescheduled until Save.
        mode.setOnClickListener(view -> {
            draft.mode = draft.mode.next();
            showAlertMode(mode, draft.mode);
        });
        timeRow.addView(mode, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(timeRow, compact());

        String[] repeats = {"once", "daily", "weekly", "monthly"};
        String[] repeatLabels = {tr("مرة واحدة", "Une fois", "Once"), tr("يوميًا", "Chaque jour", "Daily"),
                tr("أسبوعيًا", "Chaque semaine", "Weekly"), tr("شهريًا (هجري)", "Chaque mois (hégirien)", "Monthly (Hijri)")};
        LinearLayout repeatRow = row();
        for (int index = 0; index < repeats.length; index++) {
            String repeat = repeats[index];
            // A repeat choice rebuilds the page because the controls below depend on it: a date
            // for once, weekday chips for weekly, a day stepper for monthly.
            repeatRow.addView(choiceChip(repeatLabels[index], repeat.equals(draft.repeat), () -> {
                draft.repeat = repeat;
                showCustomAlertEditor(draft);
            }), new LinearLayout.LayoutParams(0, compactControlHeight(), 1));
        }
        root.addView(repeatRow, compact());

        if ("once".equals(draft.repeat)) {
            // The date chip and picker use the Hijri or Gregorian calendar according to the user's
            // default, while the stored value stays a LocalDate.
            boolean hijri = settings.defaultDateCalendarHijri();
            TextView date = chip(hijri ? hijriCardDate(draft.onceDate) : gregorianCardDate(draft.onceDate));
            date.setOnClickListener(view -> pickDate(hijri, draft.onceDate, picked -> {
                draft.onceDate = picked;
                showCustomAlertEditor(draft);
            }));
            root.addView(date, compact());
        } else if ("weekly".equals(draft.repeat)) {
            LinearLayout days = row();
            Locale locale = LocaleUtils.localeFor(settings.language());
            for (DayOfWeek day : DayOfWeek.values()) {
                int value = day.getValue();
                days.addView(choiceChip(day.getDisplayName(TextStyle.SHORT, locale), draft.weekdays.contains(value), () -> {
                    // At least one weekday stays chosen.
                    if (!draft.weekdays.remove(value)) draft.weekdays.add(value);
                    // This keeps at least one day chosen. With weekdays {3}, tapping Wednesday
                    // removes 3, leaves the set empty, and this line adds 3 back.
                    if (draft.weekdays.isEmpty()) draft.weekdays.add(value);
                    showCustomAlertEditor(draft);
                }), new LinearLayout.LayoutParams(0, compactControlHeight(), 1));
            }
            root.addView(days, compact());
        } else if ("monthly".equals(draft.repeat)) {
            // The day of the Hijri month is clamped to 1..30, so 30 plus one stays 30 and 1 minus
            // one stays 1.
            root.addView(labelled(tr("اليوم من الشهر الهجري", "Jour du mois hégirien", "Day of the Hijri month"),
                    stepper(false, () -> displayDigits(String.valueOf(draft.dayValue)),
                            step -> draft.dayValue = Math.max(1, Math.min(30, draft.dayValue + step)))), compact());
        }

        // Monthly alerts get no hour range, and saveCustomAlert ignores draft.range for them as
        // well.
        if (!"monthly".equals(draft.repeat)) {
            root.addView(choiceChip(tr("كل ساعة بين ساعتين", "Chaque heure dans une plage", "Every hour in a range"), draft.range, () -> {
                draft.range = !draft.range;
                showCustomAlertEditor(draft);
            }), compact());
            if (draft.range) {
                root.addView(labelled(tr("من الساعة", "De l’heure", "From hour"), stepper(false,
                        () -> displayDigits(String.valueOf(draft.rangeStart)),
                        step -> draft.rangeStart = Math.floorMod(draft.rangeStart + step, 24))), compact());
                root.addView(labelled(tr("إلى الساعة", "À l’heure", "To hour"), stepper(false,
                        () -> displayDigits(String.valueOf(draft.rangeEnd)),
                        step -> draft.rangeEnd = Math.floorMod(draft.rangeEnd + step, 24))), compact());
            }
        }

        TextView sound = soundChip(draft.sound);
        // Choosing a sound stores it in the draft and reopens the editor; the chooser's back
        // action also reopens the editor with the draft unchanged.
        sound.setOnClickListener(view -> showSoundChooser(tr("الصوت", "Son", "Sound"), draft.sound, chosen -> {
            draft.sound = chosen;
            showCustomAlertEditor(draft);
        }, () -> showCustomAlertEditor(draft)));
        root.addView(sound, compact());
        TextView file = chip(tr("اختيار ملف صوتي", "Choisir un fichier audio", "Choose an audio file"));
        // The result arrives in onActivityResult under REQUEST_CUSTOM_SOUND, where the file is
        // copied and set as the draft's sound.
        file.setOnClickListener(view -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), REQUEST_CUSTOM_SOUND));
        root.addView(file, compact());

        TextView save = actionButton(tr("حفظ", "Enregistrer", "Save"));
        save.setOnClickListener(view -> saveCustomAlert(draft));
        root.addView(save, compact());
        // Only an alert that has been saved has an id, so new drafts get no delete button.
        if (draft.id != null) {
            TextView delete = actionButton(tr("حذف", "Supprimer", "Delete"));
            delete.setOnClickListener(view -> confirm(tr("حذف هذا التنبيه؟", "Supprimer cette alerte ?", "Delete this alert?"), () -> {
                settings.removeCustomAlert(draft.id);
                AlertScheduler.scheduleAllAsync(this);
                showAlerts();
            }));
            root.addView(delete, compact());
        }

        // Back returns to the alert list without saving the draft.
        showInnerScreen(draft.id == null ? getString(R.string.add_custom_alert) : settings.localizedCustomAlertName(draft.name),
                this::showAlerts, scroll);
    }

    /** Daily is every weekday; a once alert with hours is a one-day range. */
    private void saveCustomAlert(CustomAlertDraft draft) {
        // Only daily and weekly write a weekday list; once and monthly store an empty one.
        boolean weekly = "weekly".equals(draft.repeat);
        boolean daily = "daily".equals(draft.repeat);
        boolean range = draft.range && !"monthly".equals(draft.repeat);
        // A once alert with an hour range is stored as "range_once", which the draft constructor
        // turns back into "once" with the range on.
        String repeat = "once".equals(draft.repeat) && range ? "range_once" : draft.repeat;
        StringBuilder weekdays = new StringBuilder();
        for (int day = 1; day <= 7; day++) {
            // Days are written in ascending order without a leading comma. Daily gives
            // "1,2,3,4,5,6,7"; weekly with {5, 1} gives "1,5".
            if (daily || (weekly && draft.weekdays.contains(day))) weekdays.append(weekdays.length() == 0 ? "" : ",").append(day);
        }
        // weekdays.first() is the smallest chosen day; the set is never empty because each
        // constructor and the weekday toggle keep one day in it. Without a range, both bounds are
        // stored as -1.
        settings.addOrUpdateCustomAlert(draft.id, draft.name, draft.hour, draft.minute, repeat,
                draft.weekdays.first(), draft.dayValue, draft.onceDate.toString(), draft.mode,
                weekdays.toString(), range ? draft.rangeStart : -1, range ? draft.rangeEnd : -1, draft.sound);
        // Clearing the draft makes onActivityResult ignore a picker result that arrives after
        // saving.
        customAlertDraft = null;
        AlertScheduler.scheduleAllAsync(this);
        showAlerts();
    }

    /** Copies the picked audio file into the app's sounds folder as custom_alert_<millis>.<ext>. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens unless this is the sound picker's result, it succeeded, it has a URI,
        // and an editor draft is still open.
        if (requestCode != REQUEST_CUSTOM_SOUND || resultCode != RESULT_OK || data == null || data.getData() == null
                || customAlertDraft == null) return;
        Uri uri = data.getData();
        // The current time in milliseconds names the copy, and the same name, without extension,
        // becomes the draft's sound.
        String name = "custom_alert_" + System.currentTimeMillis();
        File folder = new File(getFilesDir(), "sounds");
        folder.mkdirs();
        // try-with-resources closes both streams whether the copy finishes or fails.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(folder, name + soundExtension(uri)))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            // The draft takes the new sound only after the whole file has been copied. On an
            // exception the old sound stays and the message is shown.
            customAlertDraft.sound = name;
        } catch (Exception error) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            Toast.makeText(this, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
        }
        // The editor is rebuilt either way, so it shows the new sound or the unchanged one.
        showCustomAlertEditor(customAlertDraft);
    }

    /** The file's own extension when SoundPlayer knows it, else one from its type; mp3 otherwise. */
    private String soundExtension(Uri uri) {
        // String.valueOf turns a missing path segment into "null", which matches no extension.
        String path = String.valueOf(uri.getLastPathSegment()).toLowerCase(Locale.ROOT);
        String fromType = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // Each extension is tested against the path and the type together, so array order decides.
        // For a path ending in .mp3 whose type maps to "ogg", the loop returns .ogg because it
        // comes first. A null type yields ".null" and never matches.
        for (String extension : SOUND_EXTENSIONS) {
            if (path.endsWith(extension) || extension.equals("." + fromType)) return extension;
        }
        return ".mp3";
    }

    /**
     * A chosen chip gets the accent gradient and on-primary text; the others get the primary color
     * at alpha 24 behind normal text.
     */
    private TextView choiceChip(String label, boolean chosen, Runnable onTap) {
        TextView chip = spinnerTextView(label, chosen);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        AppTypography.apply(this, chip, AppTypography.Role.SMALL);
        chip.setTextColor(chosen ? AppColors.onPrimary(dark()) : text);
        chip.setBackground(interactive(chosen ? modernAccentGradient(dp(12))
                : rounded(AppColors.withAlpha(AppColors.primary(dark()), 24), dp(12), 0, 0)));
        chip.setOnClickListener(view -> onTap.run());
        return chip;
    }

    /**
     * The label takes all spare width, and the control keeps the fixed stepper size.
     */
    private LinearLayout labelled(String label, View control) {
        LinearLayout line = row();
        TextView title = body(label);
        title.setTextColor(muted);
        line.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        line.addView(control, stepperParams());
        return line;
    }

    /** The next time of each alert, disabled ones included; random reminders count as their group. */
    protected Map<String, Long> nextAlertTimes() {
        // Disabled alerts are included, and for each id only the earliest time is kept.
        Map<String, Long> next = new HashMap<>();
        for (AlertScheduler.NextAlert alert : AlertScheduler.upcomingAlertsForDisplay(this, settings)) {
            // Random daily reminders are folded into their parent's id, so reminders at 10:00 and
            // 14:00 show the parent row as 10:00.
            String id = AlertCatalog.isDailyRandomReminder(alert.id) ? AlertCatalog.DAILY_RANDOM_PARENT_ID : alert.id;
            Long known = next.get(id);
            if (known == null || alert.whenMillis < known) next.put(id, alert.whenMillis);
        }
        return next;
    }

    protected String nextTimeText(Long whenMillis) {
        // A null time, meaning no upcoming occurrence, shows a text instead of a date.
        if (whenMillis == null) return tr("لا موعد قريب", "Aucune date proche", "No upcoming time");
        // The instant is shown in the chosen city's time zone, with day and month names in the app
        // language and digits in the display digits.
        return displayDigits(Instant.ofEpochMilli(whenMillis).atZone(CityTime.zone(settings.city()))
                .format(DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", LocaleUtils.localeFor(settings.language()))));
    }

    /**
     * The random-reminder parent gets a count stepper; every other alert gets a correction stepper
     * and a sound chip.
     */
    private View alertRow(String id, Map<String, Long> next) {
        LinearLayout card = alertCard(AlertCatalog.displayTitle(settings, id, id), nextTimeText(next.get(id)), id);
        LinearLayout controls = row();
        if (AlertCatalog.DAILY_RANDOM_PARENT_ID.equals(id)) {
            // The group's count a day; each reminder keeps its own sound.
            TextView label = body(tr("عدد التذكيرات في اليوم", "Rappels par jour", "Reminders a day"));
            label.setTextColor(muted);
            controls.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            // The count is changed through the settings setter, and the stepper button reschedules
            // after each tap.
            controls.addView(stepper(false, () -> displayDigits(String.valueOf(settings.dailyRandomReminderCount())),
                    step -> settings.setDailyRandomReminderCount(settings.dailyRandomReminderCount() + step)),
                    stepperParams());
        } else {
            controls.addView(correctionControls(id, false), stepperParams());
            TextView sound = soundChip(AlertCatalog.soundName(settings, id));
            // A chosen sound is saved for this alert, rescheduled, and the list rebuilt; back just
            // rebuilds the list.
            sound.setOnClickListener(view -> showSoundChooser(AlertCatalog.displayTitle(settings, id, id),
                    AlertCatalog.soundName(settings, id), name -> {
                        settings.setAlertSoundName(id, name);
                        AlertScheduler.scheduleAllAsync(this);
                        showAlerts();
                    }, this::showAlerts));
            LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(0, compactControlHeight(), 1);
            soundParams.setMargins(dp(8), 0, 0, 0);
            controls.addView(sound, soundParams);
        }
        card.addView(controls);
        return card;
    }

    /** A card with the title, the detail line below it and the alert's mode icon beside them. */
    protected LinearLayout alertCard(String title, String detail, String modeKey) {
        LinearLayout card = column();
        card.setBackground(rounded(AppColors.surfaceElevated(dark()), dp(18), unifiedCardStrokeColor(), 1));
        card.setPadding(dp(12), dp(6), dp(8), dp(6));
        LinearLayout top = row();
        LinearLayout texts = column();
        TextView titleView = body(title);
        titleView.setTextColor(accent);
        AppFonts.applyBody(this, titleView, AppFonts.boldStyle());
        texts.addView(titleView);
        TextView detailView = body(detail);
        // The tag "next_" + modeKey lets correctionControls find this line and update it in place.
        detailView.setTag("next_" + modeKey);
        detailView.setTextColor(muted);
        AppTypography.apply(this, detailView, AppTypography.Role.SMALL);
        texts.addView(detailView);
        top.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(alertModeIcon(modeKey), new LinearLayout.LayoutParams(dp(38), dp(38)));
        card.addView(top);
        return card;
    }

    protected TextView soundChip(String soundName) {
        return chip(soundLabel(soundName));
    }

    protected TextView chip(String label) {
        TextView chip = spinnerTextView(label, false);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(dp(10), 0, dp(10), 0);
        AppTypography.apply(this, chip, AppTypography.Role.SMALL);
        chip.setBackground(interactive(rounded(AppColors.withAlpha(AppColors.primary(dark()), 24), dp(12), 0, 0)));
        return chip;
    }

    /** The verse and reciter of a bundled sound; a file the user chose has neither. */
    protected String soundLabel(String soundName) {
        // A null verse means the name is not a bundled sound, which is the case for a file the
        // user copied in.
        String verse = AlertSoundCatalog.verseLabel(this, soundName, null);
        if (verse == null) return tr("ملف صوتي خاص", "Fichier audio personnel", "Own audio file");
        String reciter = AlertSoundCatalog.reciterLabel(this, soundName, settings.language(), "");
        // The verse and reciter are joined with " · ", and the reciter part is dropped when it is
        // empty.
        return reciter.isEmpty() ? verse : verse + " · " + reciter;
    }

    /** Every bundled sound with a play/stop preview; a tap on a sound chooses it. */
    protected void showSoundChooser(String title, String selected, Consumer<String> onChosen, Runnable back) {
        ScrollView scroll = scroll();
        LinearLayout list = pageIn(scroll);
        // The list is cleared first so updateAlertSoundPlayButtons touches only this chooser's
        // buttons.
        soundPlayButtons.clear();
        for (String name : AlertSoundCatalog.bundledSoundNames(this)) {
            boolean chosen = name.equals(selected);
            LinearLayout item = row();
            item.setBackground(interactive(rounded(chosen ? AppColors.withAlpha(AppColors.primary(dark()), 50)
                    : AppColors.surfaceElevated(dark()), dp(14), unifiedCardStrokeColor(), 1)));
            item.setPadding(dp(12), dp(4), dp(4), dp(4));
            TextView label = body(soundLabel(name));
            if (chosen) AppFonts.applyBody(this, label, AppFonts.boldStyle());
            item.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            ImageButton play = new ImageButton(this);
            // The tag carries the sound name that updateAlertSoundPlayButtons passes to
            // SoundPlayer.isPlaying.
            play.setTag(name);
            play.setColorFilter(accent);
            play.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            play.setBackground(interactive(rounded(Color.TRANSPARENT, dp(12), 0, 0)));
            play.setOnClickListener(view -> SoundPlayer.playToggle(this, name));
            soundPlayButtons.add(play);
            item.addView(play, new LinearLayout.LayoutParams(dp(44), dp(44)));
            item.setOnClickListener(view -> {
                // Any preview is stopped before the choice is handed on, so it does not keep
                // playing on the next screen.
                SoundPlayer.stop();
                onChosen.accept(name);
            });
            list.addView(item, compact());
        }
        // Leaving with back also stops a preview before the caller's back action runs.
        showInnerScreen(title, () -> {
            SoundPlayer.stop();
            back.run();
        }, scroll);
        // Sets each button's first icon, since the buttons are created without one.
        updateAlertSoundPlayButtons();
    }

    protected void updateAlertSoundPlayButtons() {
        for (ImageButton button : soundPlayButtons) {
            // Each button shows stop while its own sound plays and play otherwise.
            boolean playing = SoundPlayer.isPlaying((String) button.getTag());
            button.setImageResource(playing ? R.drawable.ic_ui_stop : R.drawable.ic_ui_play);
            button.setContentDescription(playing ? tr("إيقاف", "Arrêter", "Stop") : tr("استماع", "Écouter", "Play"));
        }
    }

    protected TextView actionButton(String label) {
        TextView button = spinnerTextView(label, true);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(AppColors.onPrimary(dark()));
        button.setBackground(interactive(modernAccentGradient(dp(16))));
        return button;
    }

    protected void confirm(String message, Runnable onConfirmed) {
        // Cancel has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmed.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A padded column inside the scroll view, for a tab's page. */
    protected LinearLayout pageIn(ScrollView scroll) {
        LinearLayout root = column();
        root.setPadding(dp(12), dp(8), dp(12), dp(12));
        scroll.addView(root);
        return root;
    }

    /** Leaves the shown tab's ticker and sensors before another tab renders. */
    protected void enterTab(int index) {
        stopTicker();
        unregisterQiblaSensors();
        selectedTab = index;
    }

    /** Shows a screen inside the current tab with its own header title and back button. */
    protected void showInnerScreen(String title, Runnable backAction, View screen) {
        // The title and back action are held only while setScreen runs and are cleared right
        // after, so a later screen does not inherit them.
        activeScreenTitle = title;
        activeScreenBackAction = backAction;
        setScreen(screen);
        activeScreenTitle = null;
        activeScreenBackAction = null;
    }

    /** Minus, the correction in minutes, plus. Each tap saves, shows and reschedules. */
    @Override protected LinearLayout correctionControls(String key, boolean highlight) {
        // Each tap adds the step to the saved correction, so -1 on a correction of 0 gives -1,
        // shown as "-1".
        return stepper(highlight, () -> correctionLabel(key), step -> {
            settings.setCorrectionMinutes(key, settings.correctionMinutes(key) + step);
            // On the Alerts tab, the alert's card shows its next time with the new correction.
            TextView nextTime = content.findViewWithTag("next_" + key);
            // The tagged time line exists only while this alert's card is on screen. When it does,
            // all next times are recomputed so the card shows the corrected time.
            if (nextTime != null) nextTime.setText(nextTimeText(nextAlertTimes().get(key)));
        });
    }

    /** Minus, the value, plus; each tap applies the step, shows the new value and reschedules. */
    protected LinearLayout stepper(boolean highlight, Supplier<String> value, IntConsumer apply) {
        // The value supplier is read again after each tap, so the center text always shows the
        // current value rather than a copy.
        LinearLayout box = row();
        box.setGravity(Gravity.CENTER);
        int color = highlight ? AppColors.onPrimary(dark()) : accent;
        TextView shown = body(value.get());
        shown.setGravity(Gravity.CENTER);
        shown.setTextColor(highlight ? AppColors.onPrimary(dark()) : text);
        AppTypography.apply(this, shown, AppTypography.Role.SMALL);
        box.addView(stepButton("−", -1, shown, value, apply, color), new LinearLayout.LayoutParams(0, -1, 1));
        box.addView(shown, new LinearLayout.LayoutParams(0, -1, 1));
        box.addView(stepButton("+", 1, shown, value, apply, color), new LinearLayout.LayoutParams(0, -1, 1));
        return box;
    }

    protected LinearLayout.LayoutParams stepperParams() {
        return new LinearLayout.LayoutParams(dp(98), dp(36));
    }

    private TextView stepButton(String sign, int step, TextView shown, Supplier<String> value, IntConsumer apply, int color) {
        TextView button = body(sign);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(color);
        AppFonts.applyBody(this, button, AppFonts.boldStyle());
        AppTypography.apply(this, button, AppTypography.Role.TITLE);
        button.setBackground(interactive(rounded(Color.TRANSPARENT, dp(10), 0, 0)));
        button.setContentDescription(step < 0 ? tr("إنقاص", "Diminuer", "Decrease") : tr("زيادة", "Augmenter", "Increase"));
        // The step is applied first, then the new value is shown, then everything is rescheduled,
        // so the scheduler sees the saved value.
        button.setOnClickListener(view -> {
            apply.accept(step);
            shown.setText(value.get());
            AlertScheduler.scheduleAllAsync(this);
        });
        return button;
    }

    protected String correctionLabel(String key) {
        return signed(settings.correctionMinutes(key));
    }

    /** A shift with its sign, e.g. +5, 0 or -3, in the display digits. */
    protected String signed(int value) {
        // Only positive values get an explicit plus; negatives already carry their minus from
        // String.valueOf.
        return displayDigits(value > 0 ? "+" + value : String.valueOf(value));
    }

    /** Sound, vibrate or off; a tap moves to the next mode, saves it and reschedules. */
    @Override protected ImageButton alertModeIcon(String key) {
        ImageButton button = new ImageButton(this);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setBackground(interactive(rounded(Color.TRANSPARENT, dp(12), 0, 0)));
        showAlertMode(button, settings.alertMode(key));
        button.setOnClickListener(view -> {
            // cycleAlertMode saves the next mode and returns it, so the icon shows what was
            // stored.
            showAlertMode(button, settings.cycleAlertMode(key));
            AlertScheduler.scheduleAllAsync(this);
        });
        return button;
    }

    protected void showAlertMode(ImageButton button, AlertMode mode) {
        // Any mode other than sound or vibrate shows the off icon.
        if (mode == AlertMode.SOUND) {
            button.setImageResource(R.drawable.icon_alert_sound);
            button.setContentDescription(tr("صوت", "Son", "Sound"));
        } else if (mode == AlertMode.VIBRATE) {
            button.setImageResource(R.drawable.icon_alert_vibrate);
            button.setContentDescription(tr("اهتزاز", "Vibreur", "Vibrate"));
        } else {
            button.setImageResource(R.drawable.icon_alert_silent);
            button.setContentDescription(tr("متوقف", "Désactivé", "Off"));
        }
    }

}
