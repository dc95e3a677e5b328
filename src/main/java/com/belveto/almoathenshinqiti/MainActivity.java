/*
 * Builds the app's main screen in code: a root frame holding a content area above a bottom tab
 * bar, plus a solid strip behind the status bar. Clicking a tab sets selectedTab, rebuilds the bar
 * and calls the matching show method; each screen passes through setScreen, which wraps it in a
 * header page and keeps the scroll offset when the same screen is rebuilt. Picking a language from
 * the header popup stores it in settings and recreates the activity, so attachBaseContext wraps
 * the new context with that language. Compass sensors are registered on resume when the Qibla tab
 * is selected and removed on pause and destroy. Their readings update currentAzimuth and
 * qiblaSensorAccuracy, which the Qibla view and its labels use.
 */
package com.belveto.almoathenshinqiti;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.media.SoundPlayer;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

public class MainActivity extends MainActivitySettingsBase {

    /**
     * Turns the scale factor into a whole percent before digit conversion, e.g. a scale of 1.15
     * gives Math.round(115.0) = 115, so "115%".
     */
    @Override protected String fontPercentLabel() {
        return displayDigits(Math.round(settings.fontScale() * 100f) + "%");
    }

    @Override protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the settings field is not set yet; a fresh SettingsStore on the
        // base context supplies the stored language mode, so resources resolve in the chosen
        // language.
        super.attachBaseContext(LocaleUtils.wrap(base, new SettingsStore(base).languageMode()));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings must exist first because refreshColors, buildShell and showHome all read it,
        // and buildShell must create content and tabs before showHome renders into them.
        settings = new SettingsStore(this);
        initSensors();
        refreshColors();
        SoundPlayer.ensureCustomFolder(this);
        // The playback callback posts through the handler, so the play buttons are refreshed on
        // the main thread whatever thread fires the callback.
        SoundPlayer.setPlaybackStateListener((id, playing) -> handler.post(this::updateAlertSoundPlayButtons));
        maybeAutoFetchPrayerTimes();
        buildShell();
        showHome();
        // Notification permission is requested at runtime only from Android 13 on; the 800 ms
        // delay lets the first screen appear first, and the finishing or destroyed check drops the
        // request if the activity went away meanwhile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            handler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    requestNotificationPermissionWithExplanation(null);
                }
            }, 800);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The home screen is rebuilt only when its ticker was stopped (onPause sets that up) and
        // the shell exists; the Qibla tab only needs its sensors back, since onPause removed them.
        if (selectedTab == 0 && ticker == null && content != null) {
            showHome();
        } else if (selectedTab == 1) {
            registerQiblaSensors();
        } else if (selectedTab == 2 && content != null) {
            showAlerts();
        }
        // Alerts are rescheduled on every resume, whichever tab is showing.
        AlertScheduler.scheduleAllAsync(this);
    }

    @Override protected void onPause() {
        // Stopping the ticker here is what lets onResume see ticker == null and rebuild the home
        // screen.
        stopTicker();
        SoundPlayer.stop();
        unregisterQiblaSensors();
        super.onPause();
    }

    @Override protected void onDestroy() {
        stopTicker();
        unregisterQiblaSensors();
        SoundPlayer.setPlaybackStateListener(null);
        // Clears every pending post on the handler, including the delayed permission request and
        // queued play-button refreshes, so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void refreshColors() {
        // Recomputes the shared palette fields from the dark-mode flag; views built afterwards
        // pick up the new colors, while existing views keep theirs until rebuilt.
        boolean dark = settings.darkMode();
        bg = AppColors.background(dark);
        cardBg = AppColors.surface(dark);
        text = AppColors.onSurface(dark);
        accent = AppColors.primary(dark);
        muted = AppColors.onSurfaceVariant(dark);
        applySystemBars();
    }

    protected void applySystemBars() {
        // The settings null check lets this run before settings is assigned, in which case light
        // colors are used.
        boolean dark = settings != null && settings.darkMode();
        getWindow().setStatusBarColor(AppColors.background(dark));
        getWindow().setNavigationBarColor(AppColors.navSurface(dark));
        // أيقونات داكنة لشريطي الحالة والتنقل في الوضع النهاري.
        int flags = 0;
        // setSystemUiVisibility replaces all flags, so in dark mode passing 0 clears the
        // light-icon flags and the bar icons turn light.
        if (!dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    protected int statusBarCoverHeight() {
        // Uses the platform's status bar dimension when it exists, with dp(24) as the floor, e.g.
        // a reported 63 px against dp(24) = 72 px at 3x density gives 72 px.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int systemHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : dp(24);
        return Math.max(systemHeight, dp(24));
    }

    /**
     * The container is padded at the top by the cover height, so screens start below the status
     * strip, and the tab bar sits below content at a fixed 68 dp.
     */
    @Override protected void buildShell() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(gradient(AppColors.background(settings.darkMode()),
                AppColors.backgroundAlt(settings.darkMode()), 0, dp(0)));
        root.setLayoutDirection("ar".equals(settings.language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(0, statusBarCoverHeight(), 0, 0);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setLayoutDirection("ar".equals(settings.language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        content = new FrameLayout(this);
        // Zero height with weight 1 makes content take all vertical space the tab bar leaves.
        container.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER);
        tabs.setBackground(modernGlassBackground(dp(24)));
        tabs.setPadding(dp(5), dp(5), dp(5), dp(5));
        tabs.setElevation(dp(8));
        LinearLayout.LayoutParams nav = new LinearLayout.LayoutParams(-1, dp(68));
        nav.setMargins(dp(10), dp(2), dp(10), dp(8));
        container.addView(tabs, nav);
        root.addView(container, new FrameLayout.LayoutParams(-1, -1));

        // غطاء صلب خلف شريط الحالة.
        View statusCover = new View(this);
        statusCover.setBackgroundColor(AppColors.backgroundAlt(settings.darkMode()));
        // Added after the container, so it is drawn on top of it across the status bar area.
        root.addView(statusCover, new FrameLayout.LayoutParams(-1, statusBarCoverHeight(), Gravity.TOP));

        setContentView(root);
        // Runs last because addTab fills the tabs view created above.
        rebuildTabs();
    }

    protected void showLanguageDialog(View anchor) {
        // labels and values are parallel arrays matched by index; the first entry maps to
        // "system", meaning follow the device language.
        String[] labels = {tr("لغة الجهاز", "Langue de l’appareil", "Device language"), "العربية", "Français", "English"};
        String[] values = {"system", "ar", "fr", "en"};
        String current = settings.languageMode();
        LinearLayout menuBox = new LinearLayout(this);
        menuBox.setOrientation(LinearLayout.VERTICAL);
        menuBox.setPadding(dp(6), dp(6), dp(6), dp(6));
        menuBox.setBackground(modernGlassBackground(dp(18)));
        // A one-slot array lets the click lambdas reach the popup, which is only created after the
        // loop that builds them.
        final PopupWindow[] popupRef = new PopupWindow[1];
        for (int index = 0; index < labels.length; index++) {
            TextView option = spinnerTextView(labels[index], false);
            option.setGravity((isArabicUi() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
            option.setMinWidth(dp(176));
            option.setPadding(dp(18), 0, dp(18), 0);
            boolean selected = values[index].equals(current);
            // Only the option matching the stored language mode gets the tinted accent background,
            // with alpha 46 in dark mode and 28 in light mode; the others stay transparent.
            option.setBackground(rounded(selected ? AppColors.withAlpha(AppColors.primary(settings.darkMode()), settings.darkMode() ? 46 : 28) : Color.TRANSPARENT, dp(12), 0, 0));
            // Copies the loop index into a local so each click lambda captures its own value.
            int selectedIndex = index;
            option.setOnClickListener(view -> {
                PopupWindow shownPopup = popupRef[0];
                if (shownPopup != null) shownPopup.dismiss();
                applyLanguageChange(values[selectedIndex]);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, compactControlHeight());
            lp.setMargins(0, dp(2), 0, dp(2));
            menuBox.addView(option, lp);
        }
        PopupWindow popup = new PopupWindow(menuBox, -2, -2, true);
        popupRef[0] = popup;
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(dp(8));
        // With a null anchor the popup is built but never shown.
        if (anchor != null) popup.showAsDropDown(anchor, 0, 0, isArabicUi() ? Gravity.RIGHT : Gravity.LEFT);
    }

    protected void applyLanguageChange(String value) {
        // "system" switches back to device language mode; any other normalized value is stored as
        // a fixed language.
        String normalized = LocaleUtils.normalizeStoredLanguageMode(value);
        if ("system".equals(normalized)) settings.setDeviceLanguageMode();
        else settings.setLanguage(normalized);
        LocaleUtils.applyDefault(this, settings.languageMode());
        // Recreating reruns attachBaseContext and buildShell, so strings and layout direction
        // follow the new language.
        recreate();
    }

    @Override protected void showCurrentTab() {
        // Any index other than 0 to 3 falls through to the About screen.
        if (selectedTab == 0) showHome();
        else if (selectedTab == 1) showQibla();
        else if (selectedTab == 2) showAlerts();
        else if (selectedTab == 3) showSettings();
        else showAbout();
    }

    @Override protected void rebuildTabs() {
        // An out-of-range tab is forced to 4, matching the About fallback used by the show
        // dispatch.
        if (selectedTab < 0 || selectedTab > 4) selectedTab = 4;
        // Old tab views are removed so the five tabs are rebuilt with the selection styling of the
        // current selectedTab.
        tabs.removeAllViews();
        addTab(0, R.drawable.ic_tab_home_design, getString(R.string.tab_home));
        addTab(1, R.drawable.ic_tab_qibla_design, tr("القبلة", "Qibla", "Qibla"));
        addTab(2, R.drawable.ic_ui_bell, getString(R.string.tab_alerts));
        addTab(3, R.drawable.ic_tab_settings_design, getString(R.string.tab_settings));
        addTab(4, R.drawable.ic_ui_info, getString(R.string.tab_about));
    }

    protected void addTab(int index, int iconRes, String label) {
        // The selected tab gets the accent gradient with onPrimary icon and text colors; the
        // others get a transparent background with muted icon and text.
        boolean selected = index == selectedTab;
        // الأيقونة بلا وصف؛ الزر الأب يحمل الوصف وإمكانية الوصول.
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(dp(1), dp(3), dp(1), dp(3));
        int tabRadius = dp(18);
        inner.setBackground(interactive(selected ? modernAccentGradient(tabRadius) : rounded(Color.TRANSPARENT, tabRadius, 0, 0)));
        inner.setContentDescription(label);
        inner.setFocusable(true);

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setAlpha(1f);
        icon.setColorFilter(selected ? AppColors.onPrimary(settings.darkMode()) : muted);
        icon.setContentDescription(null);
        icon.setPadding(dp(2), dp(1), dp(2), dp(1));

        TextView labelView = new TextView(this);
        labelView.setText(label);
        AppFonts.applyBody(this, labelView, selected ? AppFonts.boldStyle() : AppFonts.normalStyle());
        AppTypography.apply(this, labelView, AppTypography.Role.TINY);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setTextColor(selected ? AppColors.onPrimary(settings.darkMode()) : muted);

        inner.addView(icon, new LinearLayout.LayoutParams(-1, dp(27)));
        inner.addView(labelView, new LinearLayout.LayoutParams(-1, dp(26)));
        // Sound stops and the bar is rebuilt before the new screen is shown, so the highlight
        // moves even when the same tab is clicked again.
        inner.setOnClickListener(view -> {
            SoundPlayer.stop();
            selectedTab = index;
            rebuildTabs();
            if (index == 0) showHome();
            else if (index == 1) showQibla();
            else if (index == 2) showAlerts();
            else if (index == 3) showSettings();
            else showAbout();
        });
        // Zero width with weight 1 splits the bar's width equally among the five tabs.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.setMargins(dp(2), 0, dp(2), 0);
        tabs.addView(inner, lp);
    }

    @Override protected void setScreen(View screen) {
        // The scroll offset is read before removeAllViews, and only when the screen key matches
        // the one last rendered; e.g. rebuilding the Alerts tab at offset 420 restores 420, while
        // switching tabs starts at the top.
        String newScreenKey = screenStateKey();
        ScrollView oldScrollView = newScreenKey.equals(renderedScreenKey) ? findScrollView(content) : null;
        int savedScroll = oldScrollView != null ? oldScrollView.getScrollY() : 0;
        content.removeAllViews();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.TRANSPARENT);
        page.setLayoutDirection("ar".equals(settings.language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // A blank or missing screen title falls back to the title of the selected tab.
        View header = fixedHeader(activeScreenTitle == null || activeScreenTitle.trim().isEmpty()
                ? currentMainTabTitle() : activeScreenTitle, activeScreenBackAction);
        // 68 dp matches fixedHeader's 64 dp row plus its 4 dp top padding.
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(68)));
        page.addView(screen, new LinearLayout.LayoutParams(-1, 0, 1));
        applySelectedFontTree(page);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        renderedScreenKey = newScreenKey;
        // The restore is posted so it runs after the new views are laid out; an offset of 0 needs
        // no restore.
        if (savedScroll > 0) {
            ScrollView target = screen instanceof ScrollView ? (ScrollView) screen : findScrollView(screen);
            if (target != null) {
                target.post(() -> target.scrollTo(0, savedScroll));
            }
        }
    }

    /**
     * Joins the tab index and the title, e.g. "2|null" for the Alerts tab with no sub-screen
     * title.
     */
    protected String screenStateKey() { return selectedTab + "|" + activeScreenTitle; }

    /**
     * Depth-first search that returns the first ScrollView in child order, or null when the tree
     * has none.
     */
    protected ScrollView findScrollView(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ScrollView found = findScrollView(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void applySelectedFontTree(View root) {
        AppFonts.applyTree(this, root);
    }

    protected String currentMainTabTitle() {
        if (selectedTab == 0) return getString(R.string.app_name);
        if (selectedTab == 1) return tr("اتجاه القبلة", "Direction de la Qibla", "Qibla direction");
        if (selectedTab == 2) return getString(R.string.tab_alerts);
        if (selectedTab == 3) return getString(R.string.tab_settings);
        if (selectedTab == 4) return getString(R.string.tab_about);
        return getString(R.string.app_name);
    }

    protected View fixedHeader(String title, Runnable backAction) {
        return unifiedTopHeader(title, backAction, 0);
    }

    protected View unifiedTopHeader(String title, Runnable backAction, int extraHeightDp) {
        return unifiedTopHeader(title, backAction, extraHeightDp, false);
    }

    protected View unifiedTopHeader(String title, Runnable backAction, int extraHeightDp, boolean fullBleedTitle) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // A full-bleed title drops all box padding; otherwise 8 dp sides and 4 dp top.
        box.setPadding(fullBleedTitle ? 0 : dp(8), fullBleedTitle ? 0 : dp(4), fullBleedTitle ? 0 : dp(8), 0);
        box.setBackgroundColor(Color.TRANSPARENT);
        box.setLayoutDirection("ar".equals(settings.language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        FrameLayout row = new FrameLayout(this);
        row.addView(new MainActivityBase.ModernTitleView(this, title), new FrameLayout.LayoutParams(-1, -1));
        ImageView language = languageIconButton();
        // In Arabic the language button sits on the left and the back button on the right; in
        // other languages the sides are swapped, and the back button is added only when a back
        // action is given.
        row.addView(language, headerIconLp("ar".equals(settings.language()) ? Gravity.LEFT : Gravity.RIGHT));
        if (backAction != null) row.addView(topBackButton(backAction), headerIconLp("ar".equals(settings.language()) ? Gravity.RIGHT : Gravity.LEFT));
        // The row is 64 dp tall plus extraHeightDp, e.g. 64 dp for fixedHeader, which passes 0.
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(64 + extraHeightDp));
        rowLp.setMargins(0, 0, 0, 0);
        box.addView(row, rowLp);
        return box;
    }

    protected FrameLayout.LayoutParams headerIconLp(int gravity) {
        // Each header icon gets a 50 by 48 dp slot, vertically centered, with 8 dp side margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(50), dp(48), gravity | Gravity.CENTER_VERTICAL);
        lp.setMargins(dp(8), 0, dp(8), 0);
        return lp;
    }

    protected ImageView languageIconButton() {
        ImageView button = new ImageView(this);
        button.setImageResource(R.drawable.ic_ui_language);
        button.setColorFilter(accent);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(interactive(modernGlassBackground(dp(16))));
        button.setContentDescription(tr("تغيير اللغة", "Changer la langue", "Change language"));
        // The method reference passes the clicked button as the popup anchor.
        button.setOnClickListener(this::showLanguageDialog);
        return button;
    }

    protected ImageButton topBackButton(Runnable backAction) {
        ImageButton button = new ImageButton(this);
        // The right arrow is used for Arabic, where the layout runs right to left.
        button.setImageResource("ar".equals(settings.language()) ? R.drawable.ic_ui_arrow_right : R.drawable.ic_ui_arrow_left);
        button.setColorFilter(accent);
        button.setBackground(interactive(modernGlassBackground(dp(16))));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setContentDescription(tr("رجوع", "Retour", "Back"));
        button.setOnClickListener(view -> {
            if (backAction != null) backAction.run();
        });
        return button;
    }

    protected void initSensors() {
        // Any of the three sensors may be null on devices that lack it; registerQiblaSensors
        // checks each one.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    @Override protected void registerQiblaSensors() {
        if (sensorManager == null) return;
        // Accuracy is reset to unreliable until a sensor reports, so the labels do not show a
        // stale value.
        qiblaSensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        updateQiblaStatusLabels();
        // The rotation vector sensor is preferred; the accelerometer and magnetometer pair is the
        // fallback when it is missing.
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
        } else {
            if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            if (magnetometer != null) sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override protected void unregisterQiblaSensors() {
        // Unregistering by listener removes every sensor registered above in one call.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    protected boolean isQiblaAccuracySensor(Sensor sensor) {
        if (sensor == null) return false;
        int type = sensor.getType();
        // Only rotation vector and magnetic field readings decide accuracy; accelerometer accuracy
        // is ignored.
        return type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_MAGNETIC_FIELD;
    }

    protected void updateQiblaSensorAccuracyFromEvent(SensorEvent event) {
        if (event == null || !isQiblaAccuracySensor(event.sensor)) return;
        // Values outside SENSOR_STATUS_UNRELIABLE (0) to SENSOR_STATUS_ACCURACY_HIGH (3) are
        // dropped and leave the current accuracy as it is.
        if (event.accuracy < SensorManager.SENSOR_STATUS_UNRELIABLE || event.accuracy > SensorManager.SENSOR_STATUS_ACCURACY_HIGH) return;
        qiblaSensorAccuracy = event.accuracy;
        updateQiblaStatusLabels();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        updateQiblaSensorAccuracyFromEvent(event);
        // orientation[0] is the azimuth in radians; after conversion to degrees the declination is
        // added before normalizing, e.g. -170 plus a declination of 3 gives -167 before
        // normalizeDegrees.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotation = new float[9];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            float azimuth = (float) Math.toDegrees(orientation[0]);
            currentAzimuth = normalizeDegrees(azimuth + currentMagneticDeclination);
            updateQiblaStatusLabels();
            if (qiblaCompassView != null) qiblaCompassView.invalidate();
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The first three values are copied because the framework may reuse the event's values
            // array.
            System.arraycopy(event.values, 0, gravityValues, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticValues, 0, 3);
            hasMagnetic = true;
        }
        // The fallback azimuth is computed only once both readings have arrived; if
        // getRotationMatrix returns false, as in free fall, the azimuth stays unchanged.
        if (hasGravity && hasMagnetic) {
            float[] rotation = new float[9];
            float[] inclination = new float[9];
            if (SensorManager.getRotationMatrix(rotation, inclination, gravityValues, magneticValues)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                float azimuth = (float) Math.toDegrees(orientation[0]);
                currentAzimuth = normalizeDegrees(azimuth + currentMagneticDeclination);
                updateQiblaStatusLabels();
                if (qiblaCompassView != null) qiblaCompassView.invalidate();
            }
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Uses the same sensor filter and range check as the event path, so accuracy can come from
        // either callback.
        if (!isQiblaAccuracySensor(sensor)) return;
        if (accuracy < SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy > SensorManager.SENSOR_STATUS_ACCURACY_HIGH) return;
        qiblaSensorAccuracy = accuracy;
        updateQiblaStatusLabels();
    }

}
