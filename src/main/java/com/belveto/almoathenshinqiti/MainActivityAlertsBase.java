package com.belveto.almoathenshinqiti;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.alerts.AlertCatalog;
import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.alerts.AlertSoundCatalog;
import com.belveto.almoathenshinqiti.media.SoundPlayer;
import com.belveto.almoathenshinqiti.util.CityTime;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        enterTab(2);
        ScrollView scroll = scroll();
        LinearLayout root = column();
        root.setPadding(dp(12), dp(8), dp(12), dp(12));
        scroll.addView(root);
        Map<String, Long> next = nextAlertTimes();
        String[][] groups = {{"prayer_"}, {"daily_"}, {"weekly_"}, {"monthly_"}, {"season_", "ramadan_"}};
        String[] titles = {tr("الصلوات", "Prières", "Prayers"), tr("يومية", "Quotidiennes", "Daily"),
                tr("أسبوعية", "Hebdomadaires", "Weekly"), tr("شهرية", "Mensuelles", "Monthly"),
                tr("المواسم", "Saisons", "Seasons")};
        for (int group = 0; group < groups.length; group++) {
            addTitle(root, titles[group], 4);
            for (String id : AlertCatalog.STATIC_ALERT_IDS) {
                for (String prefix : groups[group]) {
                    if (id.startsWith(prefix)) root.addView(alertRow(id, next), compact());
                }
            }
        }
        addCustomAlertsSection(root, next);
        TextView reset = actionButton(tr("إعادة ضبط التنبيهات", "Réinitialiser les alertes", "Reset alerts"));
        reset.setOnClickListener(view -> confirm(tr("إعادة كل اختيارات التنبيهات إلى الأصل؟",
                "Remettre tous les choix d’alerte par défaut ?", "Reset every alert choice to its default?"), () -> {
            settings.resetAlerts();
            AlertScheduler.scheduleAllAsync(this);
            showAlerts();
        }));
        root.addView(reset, compact());
        setScreen(scroll);
    }

    protected void addCustomAlertsSection(LinearLayout root, Map<String, Long> next) {
    }

    /** The next time of each alert, disabled ones included; random reminders count as their group. */
    protected Map<String, Long> nextAlertTimes() {
        Map<String, Long> next = new HashMap<>();
        for (AlertScheduler.NextAlert alert : AlertScheduler.upcomingAlertsForDisplay(this, settings)) {
            String id = AlertCatalog.isDailyRandomReminder(alert.id) ? AlertCatalog.DAILY_RANDOM_PARENT_ID : alert.id;
            Long known = next.get(id);
            if (known == null || alert.whenMillis < known) next.put(id, alert.whenMillis);
        }
        return next;
    }

    protected String nextTimeText(Long whenMillis) {
        if (whenMillis == null) return tr("لا موعد قريب", "Aucune date proche", "No upcoming time");
        return displayDigits(Instant.ofEpochMilli(whenMillis).atZone(CityTime.zone(settings.city()))
                .format(DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", LocaleUtils.localeFor(settings.language()))));
    }

    private View alertRow(String id, Map<String, Long> next) {
        LinearLayout card = alertCard(AlertCatalog.displayTitle(settings, id, id), nextTimeText(next.get(id)), id);
        LinearLayout controls = row();
        if (AlertCatalog.DAILY_RANDOM_PARENT_ID.equals(id)) {
            // The group's count a day; each reminder keeps its own sound.
            TextView label = body(tr("عدد التذكيرات في اليوم", "Rappels par jour", "Reminders a day"));
            label.setTextColor(muted);
            controls.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            controls.addView(stepper(false, () -> displayDigits(String.valueOf(settings.dailyRandomReminderCount())),
                    step -> settings.setDailyRandomReminderCount(settings.dailyRandomReminderCount() + step)),
                    new LinearLayout.LayoutParams(dp(98), dp(36)));
        } else {
            controls.addView(correctionControls(id, false), new LinearLayout.LayoutParams(dp(98), dp(36)));
            TextView sound = soundChip(AlertCatalog.soundName(settings, id));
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
        detailView.setTextColor(muted);
        AppTypography.apply(this, detailView, AppTypography.Role.SMALL);
        texts.addView(detailView);
        top.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(alertModeIcon(modeKey), new LinearLayout.LayoutParams(dp(38), dp(38)));
        card.addView(top);
        return card;
    }

    protected TextView soundChip(String soundName) {
        TextView chip = spinnerTextView(soundLabel(soundName), false);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(dp(10), 0, dp(10), 0);
        AppTypography.apply(this, chip, AppTypography.Role.SMALL);
        chip.setBackground(interactive(rounded(AppColors.withAlpha(AppColors.primary(dark()), 24), dp(12), 0, 0)));
        return chip;
    }

    /** The verse and reciter of a bundled sound; a file the user chose has neither. */
    protected String soundLabel(String soundName) {
        String verse = AlertSoundCatalog.verseLabel(this, soundName, null);
        if (verse == null) return tr("ملف صوتي خاص", "Fichier audio personnel", "Own audio file");
        String reciter = AlertSoundCatalog.reciterLabel(this, soundName, settings.language(), "");
        return reciter.isEmpty() ? verse : verse + " · " + reciter;
    }

    /** Every bundled sound with a play/stop preview; a tap on a sound chooses it. */
    protected void showSoundChooser(String title, String selected, Consumer<String> onChosen, Runnable back) {
        LinearLayout list = column();
        list.setPadding(dp(12), dp(8), dp(12), dp(12));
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
            play.setTag(name);
            play.setColorFilter(accent);
            play.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            play.setBackground(interactive(rounded(Color.TRANSPARENT, dp(12), 0, 0)));
            play.setOnClickListener(view -> SoundPlayer.playToggle(this, name));
            soundPlayButtons.add(play);
            item.addView(play, new LinearLayout.LayoutParams(dp(44), dp(44)));
            item.setOnClickListener(view -> {
                SoundPlayer.stop();
                onChosen.accept(name);
            });
            list.addView(item, compact());
        }
        ScrollView scroll = scroll();
        scroll.addView(list);
        showInnerScreen(title, () -> {
            SoundPlayer.stop();
            back.run();
        }, scroll);
        updateAlertSoundPlayButtons();
    }

    protected void updateAlertSoundPlayButtons() {
        for (ImageButton button : soundPlayButtons) {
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
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmed.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Leaves the shown tab's ticker and sensors before another tab renders. */
    protected void enterTab(int index) {
        stopTicker();
        unregisterQiblaSensors();
        selectedTab = index;
    }

    /** Shows a screen inside the current tab with its own header title and back button. */
    protected void showInnerScreen(String title, Runnable backAction, View screen) {
        activeScreenTitle = title;
        activeScreenBackAction = backAction;
        setScreen(screen);
        activeScreenTitle = null;
        activeScreenBackAction = null;
    }

    /** Minus, the correction in minutes, plus. Each tap saves, shows and reschedules. */
    @Override protected LinearLayout correctionControls(String key, boolean highlight) {
        return stepper(highlight, () -> correctionLabel(key),
                step -> settings.setCorrectionMinutes(key, settings.correctionMinutes(key) + step));
    }

    /** Minus, the value, plus; each tap applies the step, shows the new value and reschedules. */
    protected LinearLayout stepper(boolean highlight, Supplier<String> value, IntConsumer apply) {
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

    private TextView stepButton(String sign, int step, TextView shown, Supplier<String> value, IntConsumer apply, int color) {
        TextView button = body(sign);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(color);
        AppFonts.applyBody(this, button, AppFonts.boldStyle());
        AppTypography.apply(this, button, AppTypography.Role.TITLE);
        button.setBackground(interactive(rounded(Color.TRANSPARENT, dp(10), 0, 0)));
        button.setContentDescription(step < 0 ? tr("إنقاص", "Diminuer", "Decrease") : tr("زيادة", "Augmenter", "Increase"));
        button.setOnClickListener(view -> {
            apply.accept(step);
            shown.setText(value.get());
            AlertScheduler.scheduleAllAsync(this);
        });
        return button;
    }

    protected String correctionLabel(String key) {
        int minutes = settings.correctionMinutes(key);
        return displayDigits(minutes > 0 ? "+" + minutes : String.valueOf(minutes));
    }

    /** Sound, vibrate or off; a tap moves to the next mode, saves it and reschedules. */
    @Override protected ImageButton alertModeIcon(String key) {
        ImageButton button = new ImageButton(this);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setBackground(interactive(rounded(Color.TRANSPARENT, dp(12), 0, 0)));
        showAlertMode(button, settings.alertMode(key));
        button.setOnClickListener(view -> {
            showAlertMode(button, settings.cycleAlertMode(key));
            AlertScheduler.scheduleAllAsync(this);
        });
        return button;
    }

    private void showAlertMode(ImageButton button, AlertMode mode) {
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
