/*
 * Robolectric tests for custom alerts. The first test drives the alert editor in MainActivity, and
 * the others call SettingsStore directly. They check the stored fields, the copied sound file
 * under files/sounds, and the next fire time that AlertScheduler reports. The first test runs add,
 * edit and delete in that order, and each step works on the alert the step before it saved. Each
 * test builds its own SettingsStore over the application context, so what it reads is what the
 * activity wrote.
 */
package com.belveto.almoathenshinqiti;

import static com.belveto.almoathenshinqiti.HomeTest.click;
import static com.belveto.almoathenshinqiti.HomeTest.collect;
import static com.belveto.almoathenshinqiti.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.alerts.AlertMode;
import com.belveto.almoathenshinqiti.alerts.AlertScheduler;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = new SettingsStore(context);

    /**
     * Scans the scheduler's display list for the id and turns its epoch millis into a local
     * date-time in the stored city's zone. Returns null when the id is absent, which the delete
     * step checks for.
     */
    private LocalDateTime next(String id) {
        for (AlertScheduler.NextAlert alert : AlertScheduler.upcomingAlertsForDisplay(context, settings)) {
            if (alert.id.equals(id)) return LocalDateTime.ofInstant(Instant.ofEpochMilli(alert.whenMillis), CityTime.zone(settings.city()));
        }
        return null;
    }

    /**
     * Acts on whichever dialog was shown last, so it must follow a click that opened a time
     * picker. Idling the main looper lets the positive button's callback finish before the next
     * assertion.
     */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEditAndDeleteAWeeklyAlertThroughTheEditor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(find(activity.tabs, "Alerts"));
        click(find(activity.content, "Add a custom alert"));
        List<EditText> fields = new ArrayList<>();
        collect(activity.content, EditText.class, fields);
        fields.get(0).setText("Family visit");
        click(find(activity.content, "Weekly"));
        String today = CityTime.today(settings.city()).getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH);
        // The second click happens only when today is not Wednesday, and the test expects
        // Wednesday alone to remain, stored as "3".
        click(find(activity.content, "Wed"));
        if (!"Wed".equals(today)) click(find(activity.content, today));
        List<TextView> texts = new ArrayList<>();
        collect(activity.content, TextView.class, texts);
        // Clicks any view showing HH:MM, which opens the time picker that setTime then reads as
        // the latest dialog.
        for (TextView view : texts) if (view.getText().toString().matches("\\d\\d:\\d\\d")) click(view);
        setTime(18, 30);

        // An audio file picked from the device becomes the alert's own sound.
        click(find(activity.content, "Choose an audio file"));
        // The chooser must start a document-open request. The shadow records it so the test can
        // answer it below.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Uri picked = Uri.parse("content://downloads/documents/call.ogg");
        // Registers bytes under the picked URI so the app has something to read when it handles
        // the result. The file check after saving depends on that copy.
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        // find throws when the label is missing, so this line asserts that the editor now shows
        // the own-file choice.
        find(activity.content, "Own audio file");
        click(find(activity.content, "Save"));

        SettingsStore.CustomAlert alert = settings.customAlerts().get(0);
        assertEquals("Family visit", alert.name);
        assertEquals("weekly", alert.repeat);
        assertEquals("3", alert.weekdays);
        // The copied sound is expected at files/sounds/<soundName>.ogg.
        File sound = new File(new File(context.getFilesDir(), "sounds"), alert.soundName + ".ogg");
        assertTrue(sound.exists());
        LocalDateTime when = next(alert.id);
        assertEquals(java.time.DayOfWeek.WEDNESDAY, when.getDayOfWeek());
        assertEquals(java.time.LocalTime.of(18, 30), when.toLocalTime());
        LinearLayout card = (LinearLayout) find(activity.content, "Family visit").getParent();
        // The card's second child must show the same text the activity formats for that exact
        // instant.
        assertEquals(activity.nextTimeText(CityTime.toEpochMillis(settings.city(), when)), ((TextView) card.getChildAt(1)).getText().toString());

        // Editing keeps the id.
        click(find(activity.content, "Family visit"));
        // The editor shows the saved time as 18:30. Clicking it reopens the picker.
        click(find(activity.content, "18:30"));
        setTime(7, 5);
        click(find(activity.content, "Save"));
        // An unchanged id means the save updated the entry in place instead of adding a second
        // one.
        assertEquals(alert.id, settings.customAlerts().get(0).id);
        assertEquals(java.time.LocalTime.of(7, 5), next(alert.id).toLocalTime());

        // Deleting asks first, then removes the alert and its own sound file.
        click(find(activity.content, "Family visit"));
        click(find(activity.content, "Delete"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.customAlerts().isEmpty());
        assertFalse(sound.exists());
        assertNull(next(alert.id));
    }

    @Test
    public void onceAlertsExpireAfterTheirTimeAndRangesAfterTheirLastHour() {
        LocalDate today = CityTime.today(settings.city());
        String yesterday = today.minusDays(1).toString();
        // Both this alert and the range alert below are dated yesterday. The -1, -1 pair stands
        // where the range alert passes its hours 8 and 23.
        settings.addOrUpdateCustomAlert("custom_past", "", 9, 0, "once", 1, 1, yesterday, AlertMode.SOUND, "", -1, -1, "");
        settings.addOrUpdateCustomAlert("custom_range", "", 9, 0, "range_once", 1, 1, yesterday, AlertMode.SOUND, "", 8, 23, "");
        settings.addOrUpdateCustomAlert("custom_future", "", 9, 0, "once", 1, 1, today.plusDays(1).toString(), AlertMode.SOUND, "", -1, -1, "");
        // Only the alert dated tomorrow is expected to survive pruning.
        settings.pruneExpiredCustomAlerts();
        assertEquals(1, settings.customAlerts().size());
        assertEquals("custom_future", settings.customAlerts().get(0).id);
    }

    @Test
    public void weekdaysAreCleanedAndHourRangesWrapPastMidnight() {
        LocalDate tomorrow = CityTime.today(settings.city()).plusDays(1);
        // " 3,x,3,9,1" is expected to come back as "3,1": the blank and "x" are dropped, 9 falls
        // outside the weekdays, the repeated 3 is kept once, and the order is kept.
        settings.addOrUpdateCustomAlert("custom_night", "", 0, 15, "range_once", 1, 1, tomorrow.toString(), AlertMode.SOUND, " 3,x,3,9,1", 22, 2, "");
        assertEquals("3,1", settings.findCustomAlert("custom_night").weekdays);
        // Saving the same id again replaces the entry. The hours 22 to 2 form a range that crosses
        // midnight.
        settings.addOrUpdateCustomAlert("custom_night", "", 0, 15, "range_once", 1, 1, tomorrow.toString(), AlertMode.SOUND, "", 22, 2, "");
        // 22:15 tomorrow comes first; the hours after midnight belong to the day after.
        assertEquals(LocalDateTime.of(tomorrow, java.time.LocalTime.of(22, 15)), next("custom_night"));
    }

    @Test
    public void anImportedSoundIsDeletedWithItsLastAlert() throws Exception {
        File sound = new File(new File(context.getFilesDir(), "sounds"), "custom_alert_1.ogg");
        sound.getParentFile().mkdirs();
        assertTrue(sound.createNewFile());
        // Both alerts name the same sound, so removing the first must leave the file in place.
        for (String id : new String[]{"custom_a", "custom_b"}) {
            settings.addOrUpdateCustomAlert(id, "", 9, 0, "daily", 1, 1, "", AlertMode.SOUND, "1,2,3,4,5,6,7", -1, -1, "custom_alert_1");
        }
        settings.removeCustomAlert("custom_a");
        assertTrue(sound.exists());
        settings.removeCustomAlert("custom_b");
        assertFalse(sound.exists());
    }
}
