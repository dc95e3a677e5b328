/*
 * Handles each fired alert broadcast: it reads the id, title and kind extras, drops ids that
 * AlertCatalog does not recognise, and for any mode other than OFF posts a notification, then
 * starts AdhanPlaybackService (prayer kind with SOUND), plays through SoundPlayer (other SOUND
 * alerts) or vibrates (VIBRATE). Sound and vibration run only when notifications are allowed.
 * Afterwards a one-time custom alert is removed, the fired id is cancelled, expired custom alerts
 * are pruned and the whole schedule is rebuilt asynchronously. goAsync keeps the broadcast alive
 * until the scheduler's callback calls finish.
 */
package com.belveto.almoathenshinqiti.alerts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.belveto.almoathenshinqiti.MainActivity;
import com.belveto.almoathenshinqiti.R;
import com.belveto.almoathenshinqiti.media.AdhanPlaybackService;
import com.belveto.almoathenshinqiti.media.SoundPlayer;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsStore store = new SettingsStore(context);
        // The wrapped context supplies the user's language for strings, the notification and
        // playback, while the raw context is used for scheduling calls.
        Context localizedContext = LocaleUtils.wrap(context, store.languageMode());
        String id = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");
        String kind = intent.getStringExtra("kind");
        // A missing id becomes "alert", which is in neither catalog id list, so it survives the
        // check below only if a stored custom alert has that id.
        id = id == null ? "alert" : id;
        title = title == null ? localizedContext.getString(R.string.app_name) : title;
        // An unrecognised id has its alarm cancelled and the method returns before
        // rescheduleAfterTrigger, so no rebuild happens on this path.
        if (!AlertCatalog.isKnownAlert(store, id)) {
            AlertScheduler.cancelAlert(context, id);
            return;
        }
        AlertMode mode = store.alertMode(id);
        SettingsStore.CustomAlert custom = store.findCustomAlert(id);
        // Read before anything is removed; only a custom alert whose repeat is exactly "once" is
        // deleted after firing.
        boolean once = custom != null && "once".equals(custom.repeat);
        // An OFF alert shows and plays nothing, but it still cancels, prunes and triggers the same
        // rebuild as a fired alert.
        if (mode == AlertMode.OFF) {
            store.pruneExpiredCustomAlerts();
            AlertScheduler.cancelAlert(context, id);
            rescheduleAfterTrigger(context);
            return;
        }
        // The extra title is the fallback for both the title and the body when the catalog has no
        // text for this id.
        String resolvedTitle = AlertCatalog.title(store, id, title);
        String resolvedBody = AlertCatalog.body(store, id, title);
        // Computed once and also gating sound and vibration, so on Android 13+ without
        // POST_NOTIFICATIONS the alert produces no output at all.
        boolean canNotify = notificationsAllowed(context);
        if (canNotify) {
            showNotification(localizedContext, store.language(), id, resolvedTitle, resolvedBody, mode);
        }
        if (canNotify && mode == AlertMode.SOUND) {
            // Only the "prayer" kind goes through the foreground playback service; every other
            // SOUND alert plays directly through SoundPlayer.
            if ("prayer".equals(kind)) {
                startAdhanService(localizedContext, AlertCatalog.soundName(store, id), resolvedTitle);
            } else {
                SoundPlayer.playAutomatic(localizedContext, AlertCatalog.soundName(store, id));
            }
        } else if (canNotify && mode == AlertMode.VIBRATE) {
            vibrate(localizedContext);
        }
        if (once) {
            store.removeCustomAlert(id);
        }
        // The alarm that fired is no longer pending; the rebuild below arms its next instance.
        AlertScheduler.cancelAlert(context, id);
        store.pruneExpiredCustomAlerts();
        rescheduleAfterTrigger(context);
    }

    private void rescheduleAfterTrigger(Context context) {
        // Every path through onReceive calls this at most once, which matters because goAsync may
        // be called only once per broadcast; the scheduler's completion callback ends the
        // broadcast.
        PendingResult pendingResult = goAsync();
        AlertScheduler.scheduleAllAfterTriggerAsync(context, pendingResult::finish);
    }


    @SuppressWarnings("deprecation")
    private void vibrate(Context context) {
        try {
            // A single 1200 ms pulse at the default amplitude; any exception is logged and
            // otherwise ignored.
            VibrationEffect effect = VibrationEffect.createOneShot(1200, VibrationEffect.DEFAULT_AMPLITUDE);
            // On API 31+ the vibrator comes from VibratorManager through the nested class, which
            // keeps S-only calls out of the older path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Api31Vibration.vibrate(context, effect);
            } else {
                vibrateLegacy(context, effect);
            }
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AlarmReceiver.java", e);
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrateLegacy(Context context, VibrationEffect effect) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(effect);
    }

    private void startAdhanService(Context context, String soundName, String title) {
        try {
            // If starting the foreground service throws, the failure is only logged and no other
            // sound is played.
            context.startForegroundService(new Intent(context, AdhanPlaybackService.class)
                    .setAction(AdhanPlaybackService.ACTION_PLAY)
                    .putExtra(AdhanPlaybackService.EXTRA_SOUND_NAME, soundName)
                    .putExtra(AdhanPlaybackService.EXTRA_TITLE, title));
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AlarmReceiver.java", e);
        }
    }

    private boolean notificationsAllowed(Context context) {
        // Below API 33 there is no runtime notification permission, so the result is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static final class Api31Vibration {
        @android.annotation.TargetApi(Build.VERSION_CODES.S)
        static void vibrate(Context context, VibrationEffect effect) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vm != null) vm.getDefaultVibrator().vibrate(effect);
        }
    }

    private void showNotification(Context context, String language, String id, String title, String body, AlertMode mode) {
        // Returns without posting when the mode is OFF, the permission is missing or there is no
        // NotificationManager.
        if (mode == AlertMode.OFF || !notificationsAllowed(context)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Each mode has its own channel id because a channel's settings stay fixed once created,
        // and createNotificationChannel skips ids that already exist.
        String channelId = channelIdFor(mode);
        createNotificationChannel(context, manager, channelId, mode);
        // Request code 1 with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent,
        // which opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(
                context,
                1,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String notificationTitle = LocaleUtils.directionalText(title, language);
        String notificationBody = LocaleUtils.directionalText(body, language);
        // Both the channel and the notification have sound and vibration turned off, so audible or
        // haptic output comes only from the playback service, SoundPlayer or vibrate().
        Notification.Builder b = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_app)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setStyle(new Notification.BigTextStyle().bigText(notificationBody))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null);
        // Using id.hashCode() means a re-fire of the same alert replaces its earlier notification;
        // two different ids with equal hashes would replace each other.
        manager.notify(id.hashCode(), b.build());
    }

    /**
     * Any mode other than SOUND or VIBRATE maps to the silent channel.
     */
    private String channelIdFor(AlertMode mode) {
        if (mode == AlertMode.SOUND) return "muadhin_shinqiti_alerts_sound";
        if (mode == AlertMode.VIBRATE) return "muadhin_shinqiti_alerts_vibrate";
        return "muadhin_shinqiti_alerts_silent";
    }

    @SuppressWarnings("deprecation")
    private void createNotificationChannel(Context context, NotificationManager manager, String channelId, AlertMode mode) {
        if (manager.getNotificationChannel(channelId) != null) return;
        // showNotification returns on OFF, so channels created through it always get
        // IMPORTANCE_HIGH.
        int importance = mode == AlertMode.OFF ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel ch = new NotificationChannel(
                channelId,
                context.getString(R.string.notif_channel),
                importance
        );
        ch.setDescription(context.getString(R.string.app_name));
        ch.setSound(null, null);
        ch.enableVibration(false);
        manager.createNotificationChannel(ch);
    }
}
