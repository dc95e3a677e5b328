package com.belveto.almoathenshinqiti;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;

/**
 * The Alerts tab (index 2) and the alert controls that the home rows share with it.
 */
abstract class MainActivityAlertsBase extends MainActivityHomeBase {

    protected void showAlerts() {
        enterTab(2);
        setScreen(scroll());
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
        LinearLayout box = row();
        box.setGravity(Gravity.CENTER);
        int color = highlight ? AppColors.onPrimary(dark()) : accent;
        TextView value = body(correctionLabel(key));
        value.setGravity(Gravity.CENTER);
        value.setTextColor(highlight ? AppColors.onPrimary(dark()) : text);
        AppTypography.apply(this, value, AppTypography.Role.SMALL);
        box.addView(correctionButton("−", -1, key, value, color), new LinearLayout.LayoutParams(0, -1, 1));
        box.addView(value, new LinearLayout.LayoutParams(0, -1, 1));
        box.addView(correctionButton("+", 1, key, value, color), new LinearLayout.LayoutParams(0, -1, 1));
        return box;
    }

    private TextView correctionButton(String sign, int step, String key, TextView value, int color) {
        TextView button = body(sign);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(color);
        AppFonts.applyBody(this, button, AppFonts.boldStyle());
        AppTypography.apply(this, button, AppTypography.Role.TITLE);
        button.setBackground(interactive(rounded(Color.TRANSPARENT, dp(10), 0, 0)));
        button.setContentDescription(step < 0 ? tr("دقيقة أبكر", "Une minute plus tôt", "One minute earlier")
                : tr("دقيقة أخّر", "Une minute plus tard", "One minute later"));
        button.setOnClickListener(view -> {
            settings.setCorrectionMinutes(key, settings.correctionMinutes(key) + step);
            value.setText(correctionLabel(key));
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

    protected void updateAlertSoundPlayButtons() {
    }
}
