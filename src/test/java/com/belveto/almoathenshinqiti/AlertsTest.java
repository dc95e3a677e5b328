/*
 * Checks the alert list and its timing rules through AlertScheduler.upcomingAlertsForDisplay and
 * the Alerts tab of MainActivity. It covers each card's next time, choosing and previewing sounds,
 * collision handling, the random reminder window, the Ramadan announcement and the night's last
 * third. upcoming() maps each id to its next trigger in epoch millis and fails if an id appears
 * twice. View lookups reuse the HomeTest helpers, and clock-dependent cases use HomeTest.placeAt
 * so the city's clock reads a chosen time.
 */
package com.belveto.almoathenshinqiti;

import static com.belveto.almoathenshinqiti.HomeTest.click;
import static com.belveto.almoathenshinqiti.HomeTest.collect;
import static com.belveto.almoathenshinqiti.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.alerts.AlertCatalog;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.media.SoundPlayer;
import com.belveto.almoathenshinqiti.prayer.PrayerCalculator;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = new SettingsStore(context);

    private Map<String, Long> upcoming() {
        Map<String, Long> next = new HashMap<>();
        for (AlertScheduler.NextAlert alert : AlertScheduler.upcomingAlertsForDisplay(context, settings)) {
            // put returns the earlier value for the key, so a non-null result means the list held
            // this id twice.
            assertTrue("one instance per id: " + alert.id, next.put(alert.id, alert.whenMillis) == null);
        }
        return next;
    }

    @Test
    public void alertsTabListsEveryAlertAndChoosesAndPreviewsSounds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(find(activity.tabs, "Alerts"));
        // Each card's title sits in a LinearLayout whose second child shows the next time; every
        // static id must show the time the activity computed.
        Map<String, Long> next = activity.nextAlertTimes();
        for (String id : AlertCatalog.STATIC_ALERT_IDS) {
            LinearLayout texts = (LinearLayout) find(activity.content, AlertCatalog.displayTitle(settings, id, id)).getParent();
            assertEquals(activity.nextTimeText(next.get(id)), ((TextView) texts.getChildAt(1)).getText().toString());
        }
        assertEquals(activity.nextTimeText(upcoming().get("prayer_fajr")),
                ((TextView) ((LinearLayout) find(activity.content, "Fajr adhan").getParent()).getChildAt(1)).getText().toString());
        // A correction moves the card's next time at once.
        ViewGroup asr = (ViewGroup) find(activity.content, "Asr adhan").getParent().getParent().getParent();
        // A +1 correction; the card must show the time recomputed by upcoming() without reopening
        // the tab.
        click(find(asr, "+"));
        assertEquals(activity.nextTimeText(upcoming().get("prayer_asr")), ((TextView) ((ViewGroup) find(asr, "Asr adhan").getParent()).getChildAt(1)).getText().toString());

        // The chooser inside the tab: its header and back button, then the chosen sound is stored.
        click(find(activity.content, "Adhan 1 · Muezzin"));
        find(activity.content, "Fajr adhan");
        click(find(activity.content, "Adhan 3 · Muezzin"));
        assertEquals("adhan_3", AlertCatalog.soundName(settings, "prayer_fajr"));
        // find is used here only to require that the "Adhan" label is present after returning.
        find(activity.content, "Adhan");

        // The preview button shows stop while its sound plays, and play again once it ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Opens the chooser again, this time from the newly chosen sound's label.
        click(find(activity.content, "Adhan 3 · Muezzin"));
        ImageButton play = playButton(activity, "Adhan 2 · Muezzin");
        assertEquals(R.drawable.ic_ui_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SoundPlayer.isPlaying("adhan_2"));
        assertEquals(R.drawable.ic_ui_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Three simulated seconds outlast the 2000 ms sound, so the button must be back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.ic_ui_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private static ImageButton playButton(MainActivity activity, String label) {
        List<ImageButton> buttons = new ArrayList<>();
        collect((ViewGroup) find(activity.content, label).getParent(), ImageButton.class, buttons);
        // The first ImageButton in the label's row is taken as its preview button.
        return buttons.get(0);
    }

    @Test
    public void collidingAlertsKeepPrayersAndMoveTheRest() {
        // Fajr sunnah normally comes five minutes after Fajr; a −5 correction puts them together.
        settings.setCorrectionMinutes("daily_fajr_sunnah", -5);
        Map<String, Long> next = upcoming();
        ZoneId zone = CityTime.zone(settings.city());
        LocalDateTime fajr = LocalDateTime.ofInstant(Instant.ofEpochMilli(next.get("prayer_fajr")), zone);
        LocalDate day = fajr.toLocalDate();
        // Fajr stays at its calculated time; the collision moves only the non-prayer alert.
        assertEquals(PrayerCalculator.calculate(day, settings.city(), "MWL", "Shafii").get("fajr"), fajr.toLocalTime());
        // The sunnah reminder is pushed to five minutes after Fajr, 300,000 ms.
        assertEquals(5 * 60_000L, next.get("daily_fajr_sunnah") - next.get("prayer_fajr"));
    }

    @Test
    public void dailyRandomRemindersStayInTheirWindowTwoHoursApart() {
        settings.setDailyRandomReminderCount(5);
        ZoneId zone = CityTime.zone(settings.city());
        List<Long> random = new ArrayList<>();
        List<Long> fixed = new ArrayList<>();
        for (AlertScheduler.NextAlert alert : AlertScheduler.upcomingAlertsForDisplay(context, settings)) {
            (AlertCatalog.isDailyRandomReminder(alert.id) ? random : fixed).add(alert.whenMillis);
        }
        assertTrue(!random.isEmpty());
        for (long when : random) {
            LocalTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(when), zone).toLocalTime();
            // Inclusive window: 08:00 and 22:00 themselves are allowed.
            assertTrue(!time.isBefore(LocalTime.of(8, 0)) && !time.isAfter(LocalTime.of(22, 0)));
            // Each pair of random reminders must be at least two hours apart, 7,200,000 ms.
            for (long other : random) assertTrue(other == when || Math.abs(other - when) >= 2 * 3_600_000L);
            // Each random reminder must be at least ten minutes, 600,000 ms, from every fixed
            // alert.
            for (long other : fixed) assertTrue(Math.abs(other - when) >= 10 * 60_000L);
        }
        // A plan that the fallback stored short of the count, with no free slot left, stays as it is.
        HomeTest.placeAt(settings, HomeTest.offsetWhereClockReads(LocalTime.of(6, 0)));
        LocalDate today = CityTime.today(settings.city());
        // The leading count asks for 5 reminders but only four entries follow.
        String plan = "5;daily_dhikr@08:00;daily_quran@11:30;daily_dua@15:00;daily_sabr@18:30";
        settings.setDailyRandomPlanRaw(today, plan);
        upcoming();
        // The exact string is compared, so any rewrite of the stored plan fails the test.
        assertEquals(plan, settings.dailyRandomPlanRaw(today));
    }

    @Test
    public void ramadanIsAnnouncedTheEveningBeforeWithTheHijriCorrection() {
        // Runs with Hijri corrections of 0 and 1 days.
        for (int correction = 0; correction <= 1; correction++) {
            settings.setHijriCorrectionDays(correction);
            LocalDate eve = CityTime.today(settings.city());
            while (!isFirstOfRamadan(HijrahDate.from(eve.plusDays(1 + correction)))) eve = eve.plusDays(1);
            LocalTime maghrib = PrayerCalculator.calculate(eve, settings.city(), "MWL", "Shafii").get("maghrib");
            // The announcement is due 60 minutes after Maghrib on that eve.
            long expected = CityTime.toEpochMillis(settings.city(), LocalDateTime.of(eve, maghrib).plusMinutes(60));
            assertEquals(expected, (long) upcoming().get("season_ramadan"));
        }
    }

    @Test
    public void atHalfPastMidnightTheLastThirdIsTonightsBeforeFajr() {
        // At 00:30 the night began the day before, yet the last third must be dated today and fall
        // before today's Fajr.
        HomeTest.placeAt(settings, HomeTest.offsetWhereClockReads(LocalTime.of(0, 30)));
        LocalDateTime lastThird = LocalDateTime.ofInstant(Instant.ofEpochMilli(upcoming().get("daily_last_third")), CityTime.zone(settings.city()));
        LocalDate today = CityTime.today(settings.city());
        assertEquals(today, lastThird.toLocalDate());
        assertTrue(lastThird.toLocalTime().isBefore(PrayerCalculator.calculate(today, settings.city(), "MWL", "Shafii").get("fajr")));
    }

    private static boolean isFirstOfRamadan(HijrahDate date) {
        // Ramadan is Hijri month 9.
        return date.get(ChronoField.MONTH_OF_YEAR) == 9 && date.get(ChronoField.DAY_OF_MONTH) == 1;
    }
}
