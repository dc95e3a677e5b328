package com.belveto.almoathenshinqiti.alerts;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reschedules every alert after a system event that clears or shifts alarm
 * registrations: a reboot, an app update, time/timezone/date changes, or a
 * change of the exact-alarm permission.
 */
public class BootReceiver extends BroadcastReceiver {

    // Explicit allowlist: any other action is ignored.
    private static final Set<String> ALLOWED_ACTIONS = new HashSet<>(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or action is ignored, the same as any action not in the list.
        if (action == null || !ALLOWED_ACTIONS.contains(action)) return;

        // goAsync keeps the broadcast alive after onReceive returns, so scheduling can run off the
        // main thread. finish() sits in the finally so it runs even when scheduling throws.
        final PendingResult pending = goAsync();
        // The application context is used because the work outlives this receiver call.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                AlertScheduler.scheduleAll(appContext);
            } catch (Exception e) {
                Log.e("Almoathen", "Failed to reschedule alerts after system event", e);
            } finally {
                pending.finish();
            }
        }, "alert-rescheduler").start();
    }
}
