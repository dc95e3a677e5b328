/*
 * Checks the rules under the home screen without any UI. It covers PrayerCalculator's ordering,
 * the differences between madhhab and method, and the high-latitude fallback, then next-prayer
 * lookup, CityRepository's fallbacks and nearest-city search, and the order in which CityTime
 * picks a zone. A fixed day keeps every computed time repeatable.
 */
package com.belveto.almoathenshinqiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belveto.almoathenshinqiti.data.City;
import com.belveto.almoathenshinqiti.data.CityRepository;
import com.belveto.almoathenshinqiti.prayer.PrayerCalculator;
import com.belveto.almoathenshinqiti.prayer.PrayerTimes;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the home screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final LocalDate DAY = LocalDate.of(2026, 6, 21);

    @Test
    public void calculatorFollowsMethodMadhhabAndHighLatitudeRule() {
        City nouakchott = CityRepository.defaultCity(context);
        PrayerTimes mwl = PrayerCalculator.calculate(DAY, nouakchott, "MWL", "Shafii");
        LocalTime previous = LocalTime.MIN;
        // Assumes the map iterates in prayer order. Each time must be strictly later than the one
        // before, starting from midnight.
        for (LocalTime time : mwl.times.values()) {
            assertTrue(time.isAfter(previous));
            previous = time;
        }
        // Solar noon in Nouakchott (15.96° W, UTC+0) falls near 13:05 in late June.
        assertTrue(Math.abs(ChronoUnit.MINUTES.between(LocalTime.of(13, 5), mwl.get("dhuhr"))) <= 5);
        // The Hanafi shadow rule puts Asr later than the Shafii one on the same day.
        assertTrue(PrayerCalculator.calculate(DAY, nouakchott, "MWL", "Hanafi").get("asr").isAfter(mwl.get("asr")));
        PrayerTimes makkah = PrayerCalculator.calculate(DAY, nouakchott, "Makkah", "Shafii");
        // Under the Makkah method, Isha is a fixed 90 minutes after Maghrib.
        assertEquals(makkah.get("maghrib").plusMinutes(90), makkah.get("isha"));

        // At 60° N in June the sun never sinks 17° below the horizon: Isha comes from the rule.
        City north = new City("Norway", "NO", "Oslo", 59.91, 10.75, 1, "Europe/Oslo");
        PrayerTimes middle = PrayerCalculator.calculate(DAY, north, "MWL", "Shafii", "MIDDLE_OF_NIGHT");
        PrayerTimes seventh = PrayerCalculator.calculate(DAY, north, "MWL", "Shafii", "ONE_SEVENTH");
        // Night length is the full day minus the span from sunrise to Maghrib. For example,
        // sunrise 03:55 and Maghrib 22:45 give 1130 minutes of day and 310 of night, so
        // middle-of-night Isha lands about 155 minutes after Maghrib.
        long night = 24 * 60 - ChronoUnit.MINUTES.between(middle.get("sunrise"), middle.get("maghrib"));
        assertTrue(Math.abs(minutesAfter(middle.get("maghrib"), middle.get("isha")) - night / 2) <= 1);
        assertTrue(Math.abs(minutesAfter(seventh.get("maghrib"), seventh.get("isha")) - night / 7) <= 1);
    }

    /** Minutes from one clock time to the next occurrence of another, across midnight. */
    private static long minutesAfter(LocalTime from, LocalTime to) {
        // floorMod wraps a negative gap. From 23:30 to 00:30, between gives -1380, and floorMod
        // with 1440 turns it into 60.
        return Math.floorMod(ChronoUnit.MINUTES.between(from, to), 24 * 60);
    }

    @Test
    public void nextPrayerSkipsSunriseAndEndsAfterIsha() {
        PrayerTimes times = PrayerCalculator.calculate(DAY, CityRepository.defaultCity(context), "MWL", "Shafii");
        // One minute after Fajr the next prayer is Dhuhr, so sunrise is skipped.
        assertEquals("dhuhr", times.nextPrayer(times.get("fajr").plusMinutes(1)).getKey());
        // At Isha itself there is no next prayer, so the comparison must be strictly after.
        assertNull(times.nextPrayer(times.get("isha")));
        assertEquals("fajr", times.firstPrayer().getKey());
    }

    @Test
    public void citiesFallBackToNouakchottAndNearestFindsTheClosest() {
        // An unknown city or an unknown country both fall back to Nouakchott.
        assertEquals("Nouakchott", CityRepository.find(context, "Mauritania", "Atlantis").name);
        assertEquals("Nouakchott", CityRepository.find(context, "Atlantis", "Dakar").name);
        assertEquals("Dakar", CityRepository.find(context, "Senegal", "Dakar").name);
        assertEquals("Nouadhibou", CityRepository.nearest(context, 20.9, -17.0).name);
        // NaN coordinates also fall back to Nouakchott instead of matching a city.
        assertEquals("Nouakchott", CityRepository.nearest(context, Double.NaN, Double.NaN).name);
        assertTrue(CityRepository.citiesForCountry(context, "Atlantis").isEmpty());
        assertEquals("Mauritania", CityRepository.countries(context).get(0));
    }

    @Test
    public void cityTimeTakesTheZoneIdThenTheOffsetThenTheDevice() {
        assertEquals(ZoneId.of("Asia/Riyadh"), CityTime.zone(new City("SA", "SA", "Riyadh", 24.7, 46.7, 0, "Asia/Riyadh")));
        // "Not/AZone" is not a valid zone id, so the 5.5-hour offset gives +05:30.
        assertEquals(ZoneOffset.ofHoursMinutes(5, 30), CityTime.zone(new City("IN", "IN", "X", 0, 0, 5.5, "Not/AZone")));
        // An empty id with a 30-hour offset, beyond what a ZoneOffset allows, leaves only the
        // device zone.
        assertEquals(ZoneId.systemDefault(), CityTime.zone(new City("X", "X", "X", 0, 0, 30, "")));
    }
}
