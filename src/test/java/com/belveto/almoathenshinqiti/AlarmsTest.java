/*
 * Exercises the alarm path end to end under Robolectric: settings are written through
 * SettingsStore, AlertScheduler arms alarms on the shadow AlarmManager, and the tests fire those
 * alarms by hand. They then inspect the notifications, started services, vibration and sounds that
 * result. Scheduling can finish on another thread, so the helpers poll the armed alarms until they
 * match the enabled ids. settle() waits for one more scheduling pass before a test reads them.
 * Each alarm is keyed by the "id" extra of its saved PendingIntent, and every media source the
 * shadow player loads is counted.
 */
package com.belveto.almoathenshinqiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import com.belveto.almoathenshinqiti.alerts.AlertCatalog;
import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.media.AdhanPlaybackService;
import com.belveto.almoathenshinqiti.media.SoundPlayer;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.time.Duration;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = new SettingsStore(app);
    /**
     * Incremented each time the shadow player asks the provider for media info, so the adhan test
     * reads it as the number of playbacks started.
     */
    private final AtomicInteger played = new AtomicInteger();

    @Before
    public void allowNotificationsAndPlayback() {
        // Granted before every test so fired alarms can post; the permission test revokes it
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Each source reports a 2000 ms length with no preparation delay, so playback starts at
        // once and ends after two simulated seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    /** The alarm of each id, once the background scheduler has armed exactly the given ids. */
    private Map<String, ShadowAlarmManager.ScheduledAlarm> awaitAlarms(Set<String> expected) throws InterruptedException {
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        // Up to 200 tries 50 ms apart, about ten seconds in all. The map is cleared on each try so
        // alarms seen on an earlier try cannot linger.
        for (int attempt = 0; attempt < 200; attempt++) {
            alarms.clear();
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                // Alarms that share an id overwrite one another, so the map holds at most one
                // alarm per id.
                alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"), alarm);
            }
            // Exact set equality, so an extra armed id, such as one turned off, fails as surely as
            // a missing one.
            if (alarms.keySet().equals(expected)) return alarms;
            Thread.sleep(50);
        }
        throw new AssertionError("armed " + alarms.keySet() + ", expected " + expected);
    }

    /**
     * The ids the scheduler is expected to arm: every upcoming alert from the same list the app
     * displays, minus those whose mode is OFF.
     */
    private Set<String> enabledIds() {
        Set<String> ids = new HashSet<>();
        for (AlertScheduler.NextAlert alert : AlertScheduler.upcomingAlertsForDisplay(app, settings)) {
            if (settings.alertMode(alert.id) != AlertMode.OFF) ids.add(alert.id);
        }
        return ids;
    }

    /** The alarm manager fires the alarm; the notification it posted, if any. */
    private Notification fire(String id) throws InterruptedException {
        // Lets any pass still queued by an earlier scheduleAll finish, so the alarm read below is
        // the current one.
        settle();
        return fire(awaitAlarms(enabledIds()).get(id), id);
    }

    /** Waits for the scheduling passes already queued: one more pass on their thread runs after them. */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AlertScheduler.scheduleAllAfterTriggerAsync(app, done::countDown);
        // Fails the test instead of hanging if the pass has not called back within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, String id) {
        // Looked up before firing, because firing a one-time custom alert removes it from the
        // settings.
        String title = AlertCatalog.title(settings, id, id);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Runs the work the fired alarm posted to the main looper before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification found = null;
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Matched by containment on the title; if several match, the last one wins, and null
            // means nothing was posted.
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) found = notification;
        }
        return found;
    }

    @Test
    public void resumingArmsEachEnabledAlertAndNoneThatIsOff() throws Exception {
        // Asr is off while the other prayers keep their default modes, so only Asr should be
        // missing from the armed set.
        settings.setAlertMode("prayer_asr", AlertMode.OFF);
        // Listed first, so that the day's random reminder plan exists before the app schedules.
        Set<String> expected = enabledIds();
        // Building the activity through setup, which includes resume, is what triggers scheduling
        // here.
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = awaitAlarms(expected);
        assertFalse(alarms.containsKey("prayer_asr"));
        assertTrue(alarms.containsKey("prayer_fajr"));
    }

    @Test
    public void fajrPostsItsNotificationAndTheServicePlaysStopsAndRestartsTheAdhan() throws Exception {
        settings.setAlertSoundName("prayer_fajr", "adhan_3");
        // Arms the alarms directly; fire() then settles and picks the Fajr alarm out of the armed
        // set.
        AlertScheduler.scheduleAll(app);
        Notification notification = fire("prayer_fajr");
        assertNotNull(notification);
        // The fired alarm is gone; the schedule rebuilt after it arms the next Fajr.
        assertTrue(awaitAlarms(enabledIds()).containsKey("prayer_fajr"));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(AlertCatalog.body(settings, "prayer_fajr", "")));
        // The fired Fajr alarm starts the playback service with the chosen sound instead of
        // playing it itself.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AdhanPlaybackService.ACTION_PLAY, play.getAction());
        assertEquals("adhan_3", play.getStringExtra(AdhanPlaybackService.EXTRA_SOUND_NAME));

        // The first start command plays the sound once, which moves the provider's counter to 1.
        ServiceController<AdhanPlaybackService> service = Robolectric.buildService(AdhanPlaybackService.class, play).create().startCommand(0, 1);
        assertEquals(1, played.get());
        Notification playing = shadowOf(service.get()).getLastForegroundNotification();
        // Two actions, read by index: 0 stops playback and 1 restarts it, as the steps below show.
        assertEquals(2, playing.actions.length);
        Intent restart = shadowOf(playing.actions[1].actionIntent).getSavedIntent();
        // Restarting plays the sound a second time and leaves the service running.
        service.withIntent(restart).startCommand(0, 2);
        assertEquals(2, played.get());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The stop action makes the service stop itself.
        service.withIntent(shadowOf(playing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void vibrateSoundAndOffAlertsEachDoTheirOwn() throws Exception {
        // Dhuhr vibrates and the sleep azkar only sounds; their effects are checked one after the
        // other.
        settings.setAlertMode("prayer_dhuhr", AlertMode.VIBRATE);
        settings.setAlertMode("daily_sleep_azkar", AlertMode.SOUND);
        AlertScheduler.scheduleAll(app);
        assertNotNull(fire("prayer_dhuhr"));
        Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        // A vibrate-mode alert vibrates for 1200 ms and starts no service, unlike the adhan path.
        assertEquals(1200, shadowOf(vibrator).getMilliseconds());
        assertNull(shadowOf(app).getNextStartedService());

        assertNotNull(fire("daily_sleep_azkar"));
        assertTrue(SoundPlayer.isPlaying(AlertCatalog.soundName(settings, "daily_sleep_azkar")));
        // Stops the azkar sound so it does not carry into the rest of the test.
        SoundPlayer.stop();

        // Turned off after it was armed: it posts nothing and its alarm is gone.
        settle();
        // Takes Duha's alarm while it is still armed, so the stale alarm can be fired after the
        // mode changes.
        ShadowAlarmManager.ScheduledAlarm duha = awaitAlarms(enabledIds()).get("daily_duha");
        settings.setAlertMode("daily_duha", AlertMode.OFF);
        // The stale alarm fires but posts nothing, because the mode is read when it fires; the
        // rebuilt schedule then drops Duha.
        assertNull(fire(duha, "daily_duha"));
        assertFalse(awaitAlarms(enabledIds()).containsKey("daily_duha"));
    }

    @Test
    public void aOnceCustomAlertIsGoneAfterItFires() throws Exception {
        // A one-time alert for 23:59 tomorrow; once fired it must vanish from the settings and
        // from the armed set.
        settings.addOrUpdateCustomAlert("custom_once", "Call home", 23, 59,
                "once", 1, 1, CityTime.today(settings.city()).plusDays(1).toString(), AlertMode.SOUND, "", -1, -1, "");
        AlertScheduler.scheduleAll(app);
        assertNotNull(fire("custom_once"));
        assertNull(settings.findCustomAlert("custom_once"));
        assertFalse(awaitAlarms(enabledIds()).containsKey("custom_once"));
    }

    @Test
    public void remindersMovedByTheSpacingRuleStillFireAtTheirMovedTimes() throws Exception {
        // Puts the city where its clock reads 03:28, two minutes before three custom alerts that
        // all share 03:30.
        int offset = HomeTest.offsetWhereClockReads(LocalTime.of(3, 28));
        HomeTest.placeAt(settings, offset);
        String today = CityTime.today(settings.city()).toString();
        settings.addOrUpdateCustomAlert("custom_plants", "Water the plants", 3, 30, "daily", 1, 1, today, AlertMode.SOUND, "1,2,3,4,5,6,7", -1, -1, "");
        settings.addOrUpdateCustomAlert("custom_cat", "Feed the cat", 3, 30, "daily", 1, 1, today, AlertMode.SOUND, "1,2,3,4,5,6,7", -1, -1, "");
        settings.addOrUpdateCustomAlert("custom_call", "Call home", 3, 30, "once", 1, 1, today, AlertMode.SOUND, "", -1, -1, "");
        AlertScheduler.scheduleAll(app);
        settle();
        Set<String> expected = enabledIds();
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = awaitAlarms(expected);
        long first = alarms.get("custom_plants").triggerAtTime;
        // The spacing rule keeps the first at 03:30 and moves the others 5 and 10 minutes later:
        // first + 300,000 ms and first + 600,000 ms.
        assertEquals(first + 5 * 60_000L, alarms.get("custom_cat").triggerAtTime);
        assertEquals(first + 10 * 60_000L, alarms.get("custom_call").triggerAtTime);

        // The city's clock passes 03:30 and the first fires; the moved ones keep their alarms.
        HomeTest.placeAt(settings, offset + 3 * 60);
        assertNotNull(fire(alarms.get("custom_plants"), "custom_plants"));
        // After each fire and fresh pass, each moved alert keeps the trigger time it was first
        // given instead of being placed again relative to the new clock.
        for (String id : new String[]{"custom_cat", "custom_call"}) {
            settle();
            ShadowAlarmManager.ScheduledAlarm moved = awaitAlarms(expected).get(id);
            assertEquals(alarms.get(id).triggerAtTime, moved.triggerAtTime);
            assertNotNull(fire(moved, id));
        }
    }

    @Test
    public void bootAndTheOtherAllowedActionsRebuildTheSchedule() throws Exception {
        // Computed once; each action must re-arm this same set from an empty AlarmManager.
        Set<String> expected = enabledIds();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED}) {
            // Clears every alarm first, so the await below proves this broadcast alone rebuilt the
            // schedule.
            AlertScheduler.cancelAll(app);
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            awaitAlarms(expected);
        }
    }

    @Test
    public void notificationPermissionIsExplainedRequestedAndSentToSettingsWhenRefused() {
        // Revoked so the activity has to explain and request the permission on start.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs one second of simulated time on the main looper, so anything the activity posted in
        // that time, the explanation dialog among it, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_notifications_message), shadowOf(explanation).getMessage());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Simulates the user refusing the system prompt.
        activity.onRequestPermissionsResult(MainActivitySettingsBase.REQUEST_NOTIFICATIONS,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notifications_disabled_message), shadowOf(refused).getMessage());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal dialog's positive button opens the system notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        boolean[] ran = {false};
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the callback runs at once, with no dialog.
        activity.requestNotificationPermissionWithExplanation(() -> ran[0] = true);
        assertTrue(ran[0]);
    }
}
