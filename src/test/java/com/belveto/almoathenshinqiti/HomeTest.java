/*
 * Runs UI tests of the home screen and holds the static helpers that the other tests import. The
 * helpers walk the view tree depth first to find text views, click the nearest view that has a
 * listener, pick list items from the latest dialog, and check each prayer row against
 * PrayerCalculator. Expected times use MWL, Shafii and ANGLE_BASED, so the home screen is assumed
 * to run on those settings unless they are changed. The helpers idle the main looper after each
 * action so posted UI work has finished before the next lookup.
 */
package com.belveto.almoathenshinqiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.data.City;
import com.belveto.almoathenshinqiti.prayer.PrayerCalculator;
import com.belveto.almoathenshinqiti.prayer.PrayerTimes;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.chrono.HijrahDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * KEYS and NAMES pair up by index: a calculator key and its row label.
     */
    static final String[] KEYS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    static final String[] NAMES = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    @Test
    public void homeShowsTheCitysTimesAndItsControlsWork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsStore settings = new SettingsStore(activity);
        assertEquals("Nouakchott", settings.city().name);
        assertTimesShown(activity, settings.city(), CityTime.today(settings.city()));
        // A target ending in a newline matches as a prefix. The countdown line must end in
        // HH:MM:SS.
        assertTrue(find(activity.content, "Next prayer\n").getText().toString().matches("(?s).*\\d\\d:\\d\\d:\\d\\d"));

        // The country picker, then that country's city picker.
        click(find(activity.content, "Country"));
        // pick reads the latest dialog, so the country choice must open the city dialog before the
        // second pick.
        pick("Senegal");
        pick("Dakar");
        assertEquals("Dakar", settings.city().name);
        assertTimesShown(activity, settings.city(), CityTime.today(settings.city()));

        // The Gregorian half picks a day, whose times are then shown.
        click(find(activity.content, "Gregorian calendar"));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Android date pickers count months from zero, so 2 here is March.
        datePicker.updateDate(2027, 2, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.content, "15 March 2027");
        assertTimesShown(activity, settings.city(), LocalDate.of(2027, 3, 15));

        // The Hijri half: 1 Ramadan 1448 with a correction of +1 day is the day before the table's.
        settings.setHijriCorrectionDays(1);
        click(find(activity.content, "Hijri calendar"));
        AlertDialog hijriPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collect(hijriPicker.getWindow().getDecorView(), NumberPicker.class, pickers);
        // Going by the values, the three pickers are day, month and year.
        pickers.get(0).setValue(1);
        pickers.get(1).setValue(9);
        pickers.get(2).setValue(1448);
        hijriPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.content, "1 Ramadan 1448");
        // With a correction of +1, the chosen Hijri day maps to the table's date minus one day.
        assertEquals(LocalDate.from(HijrahDate.of(1448, 9, 1)).minusDays(1), activity.selectedPrayerDate);

        // A correction tap saves and shows the new value; the mode icon cycles.
        ViewGroup fajrRow = (ViewGroup) find(activity.content, "Fajr").getParent();
        // One tap stores a correction of 1 minute, and the row then shows "+1".
        click(find(fajrRow, "+"));
        assertEquals(1, settings.correctionMinutes("prayer_fajr"));
        find(fajrRow, "+1");
        List<ImageButton> buttons = new ArrayList<>();
        collect(fajrRow, ImageButton.class, buttons);
        ImageButton mode = buttons.get(0);
        int[] icons = {R.drawable.icon_alert_vibrate, R.drawable.icon_alert_silent, R.drawable.icon_alert_sound};
        AlertMode[] modes = {AlertMode.VIBRATE, AlertMode.OFF, AlertMode.SOUND};
        // Starting from sound, each tap moves to vibrate, then off, then back to sound, and the
        // icon changes with the mode.
        for (int step = 0; step < 3; step++) {
            mode.performClick();
            assertEquals(modes[step], settings.alertMode("prayer_fajr"));
            assertEquals(icons[step], shadowOf(mode.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void homeLeftOpenFollowsTheCitysNewDay() {
        // A place whose clock reads 23:00; its clock then moves two hours on, past midnight.
        int offset = offsetWhereClockReads(LocalTime.of(23, 0));
        SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());
        placeAt(settings, offset);
        LocalDate firstDay = CityTime.today(settings.city());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.content, activity.gregorianCardDate(firstDay));

        // Moves the city's clock two hours on, from 23:00 past midnight, while the activity stays
        // open.
        placeAt(settings, offset + 2 * 3600);
        // One second of main-looper time lets posted work that is due run, so the page can switch
        // to the new day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(activity.content, activity.gregorianCardDate(firstDay.plusDays(1)));
        assertTimesShown(activity, settings.city(), firstDay.plusDays(1));
        // Fajr's text must use the colour AppColors returns for false.
        assertEquals(AppColors.onPrimary(false), find(activity.content, "Fajr").getCurrentTextColor());
    }

    /** The UTC offset, in whole minutes within ±12 hours, at which a clock reads the given time now. */
    static int offsetWhereClockReads(LocalTime time) {
        // The current UTC time of day in seconds, cut down to a whole minute.
        int utcSecond = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 * 60;
        // The +12h and -12h keep the result in [-12h, +12h). For example, to read 23:00 (82800 s)
        // when UTC is 10:00 (36000 s): 82800 - 36000 + 43200 = 90000, mod 86400 gives 3600, and
        // minus 43200 gives -39600, which is -11 hours.
        return Math.floorMod(time.toSecondOfDay() - utcSecond + 12 * 3600, 24 * 3600) - 12 * 3600;
    }

    /** Puts the city at that offset, at the longitude that fits it. */
    static void placeAt(SettingsStore settings, int offsetSeconds) {
        // The sun moves one degree every 240 seconds, so -39600 s gives longitude -165. The zone
        // id is the offset's own id, such as "-11:00".
        settings.setDetectedCity("Mauritania", "MR", "Nouakchott", 18.08, offsetSeconds / 240.0,
                offsetSeconds / 3600.0, ZoneOffset.ofTotalSeconds(offsetSeconds).getId(), 0);
    }

    static void assertTimesShown(MainActivity activity, City city, LocalDate date) {
        assertTimesShown(activity, city, date, "MWL", "Shafii");
    }

    static void assertTimesShown(MainActivity activity, City city, LocalDate date, String method, String madhhab) {
        // Each row must show the calculated time for its key as zero-padded HH:MM.
        PrayerTimes expected = PrayerCalculator.calculate(date, city, method, madhhab, "ANGLE_BASED");
        for (int index = 0; index < KEYS.length; index++) {
            ViewGroup row = (ViewGroup) find(activity.content, NAMES[index]).getParent();
            find(row, String.format("%02d:%02d", expected.get(KEYS[index]).getHour(), expected.get(KEYS[index]).getMinute()));
        }
    }

    static void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Matches items by their string form and clicks the first equal one. If none matches, an
        // AssertionError names the label.
        android.widget.ListView list = dialog.getListView();
        for (int index = 0; index < list.getCount(); index++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(index)))) {
                shadowOf(dialog).clickOnItem(index);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Clicks the view, or the nearest parent that takes clicks. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text view whose text is, or starts with a prefix ending in a newline, the given one. */
    static TextView find(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            String shown = view.getText().toString();
            // An exact match, or a prefix match when the target ends in a newline. That lets
            // multi-line texts be found by their first line.
            if (shown.equals(text) || (text.endsWith("\n") && shown.startsWith(text))) return view;
        }
        throw new AssertionError("no text " + text);
    }

    /**
     * Visits in pre-order, parents before children, so "first" in find means the first match in
     * that order.
     */
    static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
