/*
 * Robolectric tests that drive the Settings, About and language controls through the real views.
 * Each test builds a fresh MainActivity in its field initializers and reads results back through a
 * separate SettingsStore on the same activity, so the stored values and the redrawn screen are
 * both checked. Dialog choices and confirmations go through the latest shown dialog, and the main
 * looper is then idled so the posted work runs before any assertion.
 */
package com.belveto.almoathenshinqiti;

import static com.belveto.almoathenshinqiti.HomeTest.click;
import static com.belveto.almoathenshinqiti.HomeTest.find;
import static com.belveto.almoathenshinqiti.HomeTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.belveto.almoathenshinqiti.prayer.PrayerCalculator;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own activity, already
     * taken through setup().
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final SettingsStore settings = new SettingsStore(activity);

    /**
     * Clicks every list item whose text equals choice, so a duplicate label would be clicked
     * twice. A choice that is not present clicks nothing, and the test only fails at a later
     * assertion.
     */
    private void choose(String row, String choice) {
        click(find(activity.content, row));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int index = 0; index < dialog.getListView().getCount(); index++) {
            if (choice.equals(String.valueOf(dialog.getListView().getItemAtPosition(index)))) {
                shadowOf(dialog.getListView()).performItemClick(index);
            }
        }
        // The item click and the screen update that follows are posted to the main looper, so they
        // only take effect after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void methodAndMadhhabChangeTheHomeTimes() {
        click(find(activity.tabs, "Settings"));
        choose("Calculation method", "Egyptian General Authority");
        choose("Madhhab (Asr)", "Hanafi");
        choose("Font", "Amiri");
        assertEquals("amiri", settings.fontProfile());
        click(find(activity.tabs, "Home"));
        // These two strings are the labels HomeTest expects for the method and madhhab chosen
        // above.
        HomeTest.assertTimesShown(activity, settings.city(), CityTime.today(settings.city()), "Egypt", "Hanafi");
    }

    @Test
    public void darkModeAndEasternDigitsChangeTheHome() {
        click(find(activity.tabs, "Settings"));
        click(find(activity.content, "Dark mode"));
        click(find(activity.content, "Eastern digits"));
        click(find(activity.tabs, "Home"));
        assertEquals(AppColors.onSurface(true), activity.text);
        // The expected time comes from the activity's own formatTime, computed with MWL and
        // Shafii. Only the digit set is then checked: two Eastern Arabic digits, a colon, and two
        // more.
        String dhuhr = activity.formatTime(PrayerCalculator.calculate(CityTime.today(settings.city()), settings.city(), "MWL", "Shafii").get("dhuhr"));
        assertTrue(dhuhr.matches("[٠-٩]{2}:[٠-٩]{2}"));
        // The search is scoped to the Dhuhr label's parent row, so the time must appear beside
        // Dhuhr and not just anywhere on screen.
        find((View) find(activity.content, "Dhuhr").getParent(), dhuhr);

        // Reset everything asks first, then brings back the light colours and western digits.
        click(find(activity.tabs, "Settings"));
        // Reset opens a confirmation dialog. Nothing is changed until its positive button is
        // pressed and the looper is idled.
        click(find(activity.content, "Reset everything to defaults"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.darkMode());
        assertFalse(settings.easternDigits());
        assertEquals(AppColors.onSurface(false), activity.text);
    }

    @Test
    public void fontSizeStepsAndItsLabelFollows() {
        click(find(activity.tabs, "Settings"));
        // The "+" is taken from the row that holds the "100%" label. One press adds 0.05, so the
        // scale goes from 1.00 to 1.05 and the label shows 105%.
        click(find((View) find(activity.content, "100%").getParent(), "+"));
        assertEquals(1.05f, settings.fontScale(), 0.001f);
        find(activity.content, "105%");
    }

    @Test
    public void aboutShowsItsTexts() {
        click(find(activity.tabs, "About"));
        find(activity.content, activity.getString(R.string.about_app_body_1));
        find(activity.content, activity.getString(R.string.about_app_body_2));
    }

    @Test
    public void languagePopupSwitchesToFrenchAndToArabicRightToLeft() {
        click(findLanguageButton(activity));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(find(popup.getContentView(), "Français"));
        // The activity is read again from the controller after the switch, not reused from the
        // field.
        MainActivity french = controller.get();
        find(french.tabs, "Accueil");
        find(french.tabs, "Réglages");

        click(findLanguageButton(french));
        click(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "العربية"));
        MainActivity arabic = controller.get();
        find(arabic.tabs, "الرئيسية");
        // In Arabic, the tab bar must lay out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.tabs.getLayoutDirection());
    }

    /**
     * Finds the button by its content description, which is in the current language via tr. It
     * throws IndexOutOfBoundsException if no view matches.
     */
    private static View findLanguageButton(MainActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.content.findViewsWithText(found, activity.tr("تغيير اللغة", "Changer la langue", "Change language"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
