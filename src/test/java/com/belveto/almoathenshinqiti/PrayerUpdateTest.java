/*
 * Tests the automatic prayer-time update against CalendarServiceStub, a local HTTP service built
 * from the bundled city list. The system property "prayer.api.base" points the app at it, and each
 * test sets it before building the activity. The fetch answers from another thread, so awaitMain
 * sleeps and idles the main looper in turn until a condition holds. The last test points at a
 * closed port to check the failure path.
 */
package com.belveto.almoathenshinqiti;

import static com.belveto.almoathenshinqiti.HomeTest.click;
import static com.belveto.almoathenshinqiti.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.belveto.almoathenshinqiti.data.City;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import calendar.CalendarServiceStub;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrayerUpdateTest {
    private final SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());

    @After
    public void forgetTheHost() {
        // Clears the base URL so later tests do not reach a stopped stub.
        System.clearProperty("prayer.api.base");
    }

    /** Lets the main looper run the fetch's callback, which comes from another thread. */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds in all, and idles the looper
        // each round so the callback can land.
        for (int attempt = 0; attempt < 200 && !done.getAsBoolean(); attempt++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theSwitchFetchesTheMonthAndHomeShowsTheServedTimes() throws Exception {
        CalendarServiceStub service = new CalendarServiceStub(new File("src/main/assets/cities/world_cities.json"));
        try {
            System.setProperty("prayer.api.base", service.baseUrl());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(find(activity.tabs, "Settings"));
            click(find(activity.content, "Automatic prayer-time update"));
            // A stored update time above zero marks a finished, successful fetch.
            awaitMain(() -> settings.lastPrayerUpdateMillis() > 0);
            click(find(activity.tabs, "Home"));
            assertTrue(servedTimesShown(activity, service));
        } finally {
            service.stop();
        }
    }

    @Test
    public void aCityChosenWithTheUpdateOnGetsItsServedTimes() throws Exception {
        CalendarServiceStub service = new CalendarServiceStub(new File("src/main/assets/cities/world_cities.json"));
        try {
            System.setProperty("prayer.api.base", service.baseUrl());
            // With the update already on, creating the activity starts a fetch by itself.
            settings.setAutoPrayerUpdate(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            awaitMain(() -> settings.lastPrayerUpdateMillis() > 0);
            click(find(activity.content, "Country"));
            HomeTest.pick("Morocco");
            HomeTest.pick("Casablanca");
            // Choosing a new city triggers another fetch, so the check keeps polling until the
            // rows match.
            awaitMain(() -> servedTimesShown(activity, service));
        } finally {
            service.stop();
        }
    }

    /** Whether each prayer row on the home shows the time the service gives the city in use today. */
    private boolean servedTimesShown(MainActivity activity, CalendarServiceStub service) {
        City city = settings.city();
        LocalDate today = CityTime.today(city);
        // Requests the same month the app would. Locale.US keeps a dot as the decimal separator in
        // the six-decimal coordinates.
        try (InputStream in = new URL(service.baseUrl() + "/v1/calendar/" + today.getYear() + "/" + today.getMonthValue()
                + String.format(Locale.US, "?latitude=%.6f&longitude=%.6f", city.latitude, city.longitude)
                + "&method=3&school=0&latitudeAdjustmentMethod=3").openStream()) {
            JSONObject served = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("data").getJSONObject(today.getDayOfMonth() - 1).getJSONObject("timings");
            for (String name : HomeTest.NAMES) {
                // Keeps the first five characters of each served time, its HH:MM, and find throws
                // if the row shows anything else.
                find((ViewGroup) find(activity.content, name).getParent(), served.getString(name).substring(0, 5));
            }
            return true;
        } catch (AssertionError | Exception notShown) {
            return false;
        }
    }

    @Test
    public void withTheServiceDownTheFailureShowsAndCalculatedTimesStay() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so the fetch cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("prayer.api.base", "http://127.0.0.1:" + closedPort);
        settings.setAutoPrayerUpdate(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitMain(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.prayer_update_failure_message), ShadowToast.getTextOfLatestToast());
        // A failed fetch must not record an update time, and the calculated times stay on screen.
        assertEquals(0, settings.lastPrayerUpdateMillis());
        HomeTest.assertTimesShown(activity, settings.city(), CityTime.today(settings.city()));
    }
}
