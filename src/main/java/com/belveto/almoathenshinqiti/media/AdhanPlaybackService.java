/*
 * Runs the adhan as a foreground service. A start intent carrying a raw sound name and a title
 * posts an ongoing notification with Stop and Restart actions, then plays that raw resource with
 * alarm usage while holding transient audio focus. The player, focus request, audio manager and
 * current sound name are static, so any instance or callback can clear them. Completion, error,
 * focus loss, the Stop action and destroy all end in stopPlayback, and all but destroy also call
 * stopSelf. Playback is skipped when the ringer is silent, the interruption filter is none, focus
 * is refused or the resource is missing.
 */
package com.belveto.almoathenshinqiti.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.belveto.almoathenshinqiti.MainActivity;
import com.belveto.almoathenshinqiti.R;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.LocaleUtils;

public class AdhanPlaybackService extends Service {
    /**
     * These actions are the ones onStartCommand handles; any other action, including none, follows
     * the play path, and RESTART differs only in its fallback for the sound name.
     */
    public static final String ACTION_PLAY = "com.belveto.almoathenshinqiti.action.PLAY_ADHAN";
    public static final String ACTION_STOP = "com.belveto.almoathenshinqiti.action.STOP_ADHAN";
    public static final String ACTION_RESTART = "com.belveto.almoathenshinqiti.action.RESTART_ADHAN";
    public static final String EXTRA_SOUND_NAME = "soundName";
    public static final String EXTRA_TITLE = "title";

    private static final String CHANNEL_ID = "adhan_playback";
    private static final int NOTIFICATION_ID = 4101;

    /**
     * Static so the completion, error and focus callbacks and later service instances share one
     * player; player and currentSoundName are set only in startPlayback and cleared only in
     * stopPlayback.
     */
    private static MediaPlayer player;
    private static AudioFocusRequest focusRequest;
    private static AudioManager focusedAudioManager;
    /**
     * Kept so a Restart without a sound extra can replay the last sound; it is null once playback
     * has ended, so a restart after that finds no sound and the service stops.
     */
    private static String currentSoundName;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale chosen in settings before anything uses it, so
        // getString calls such as the app-name fallback resolve in that language.
        super.attachBaseContext(LocaleUtils.wrap(newBase, new SettingsStore(newBase).languageMode()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a play request, but its sound name is then null, so it ends at
        // the empty-sound check below and the service stops.
        String action = intent == null ? ACTION_PLAY : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
            return START_NOT_STICKY;
        }

        String soundName = intent == null ? null : intent.getStringExtra(EXTRA_SOUND_NAME);
        // The notification's Restart intent normally carries the sound name; if it arrives blank,
        // the sound last started is reused instead.
        if (ACTION_RESTART.equals(action) && (soundName == null || soundName.trim().isEmpty())) {
            soundName = currentSoundName;
        }
        String title = intent == null ? getString(R.string.app_name) : intent.getStringExtra(EXTRA_TITLE);
        if (title == null || title.trim().isEmpty()) {
            title = getString(R.string.app_name);
        }

        // Checked before startForeground so no notification is posted when there is nothing to
        // play; startPlayback repeats the ringer check after stopping the old player.
        if (soundName == null || soundName.trim().isEmpty() || SoundPlayer.isRingerSilent(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The channel has to exist before a notification that targets it is posted, and the
        // service goes foreground before the audio starts.
        createChannel();
        startForeground(NOTIFICATION_ID, buildNotification(title, soundName));
        startPlayback(soundName.trim());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: both players are stopped first so only one sound plays and old focus is
     * released, then the ringer, interruption filter and focus are checked, and only then is the
     * raw resource looked up. Every failure path calls stopSelf.
     */
    private void startPlayback(String soundName) {
        try {
            SoundPlayer.stop();
            stopPlayback();
            if (SoundPlayer.isRingerSilent(this)) {
                stopSelf();
                return;
            }
            if (!canPlayUnderCurrentInterruptionFilter()) {
                stopSelf();
                return;
            }
            if (!requestFocus()) {
                stopSelf();
                return;
            }

            // getIdentifier returns 0 when no raw resource has this name, so a sound that exists
            // only as a custom file cannot be played by this service.
            int resId = getResources().getIdentifier(soundName, "raw", getPackageName());
            if (resId == 0) {
                stopSelf();
                return;
            }

            MediaPlayer localPlayer = MediaPlayer.create(this, resId);
            if (localPlayer == null) {
                stopSelf();
                return;
            }

            // Alarm usage matches the attributes of the focus request built in requestFocus.
            localPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // State is published before start so the listeners and a Restart without extras see
            // the new player and name.
            currentSoundName = soundName;
            player = localPlayer;
            localPlayer.setOnCompletionListener(mp -> {
                stopPlayback();
                stopSelf();
            });
            // Returning true marks the error as handled, so the completion listener is not also
            // called for it.
            localPlayer.setOnErrorListener((mp, what, extra) -> {
                stopPlayback();
                stopSelf();
                return true;
            });
            localPlayer.start();
        } catch (Exception ignored) {
            stopPlayback();
            stopSelf();
        }
    }

    /**
     * Stops through the service's own ACTION_STOP intent, so the stop runs in onStartCommand and
     * the service also ends itself; if the service cannot be started, the error is only logged.
     */
    public static void stopPlaybackStatic(Context context) {
        try {
            context.startService(new Intent(context, AdhanPlaybackService.class).setAction(ACTION_STOP));
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AdhanPlaybackService.java", e);
        }
    }

    /**
     * Stop and release each have their own try, so a failed stop still releases the player; the
     * finally block resets shared state and abandons focus even if release throws.
     */
    private static void stopPlayback() {
        MediaPlayer localPlayer = player;
        try {
            if (localPlayer != null) {
                try {
                    localPlayer.stop();
                } catch (Exception e) {
                    Log.w("Almoathen", "Suppressed recoverable error in AdhanPlaybackService.java", e);
                }
                try {
                    localPlayer.release();
                } catch (Exception e) {
                    Log.w("Almoathen", "Suppressed recoverable error in AdhanPlaybackService.java", e);
                }
            }
        } finally {
            player = null;
            currentSoundName = null;
            abandonFocusStatic();
        }
    }

    /**
     * The audio manager is stored before the request so abandonFocusStatic can abandon it later. A
     * missing audio manager or any exception returns true, so playback goes ahead without focus;
     * only a result other than granted blocks it.
     */
    private boolean requestFocus() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) {
                return true;
            }
            focusedAudioManager = audioManager;
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusChange -> {
                        // Permanent or transient loss stops the adhan through the stop intent; a
                        // can-duck loss matches neither constant and is ignored.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            stopPlaybackStatic(this);
                        }
                    })
                    .build();
            focusRequest = request;
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Both fields are cleared even if abandoning throws, so a second call does nothing.
     */
    private static void abandonFocusStatic() {
        try {
            AudioManager audioManager = focusedAudioManager;
            AudioFocusRequest request = focusRequest;
            if (audioManager != null && request != null) {
                audioManager.abandonAudioFocusRequest(request);
            }
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AdhanPlaybackService.java", e);
        } finally {
            focusRequest = null;
            focusedAudioManager = null;
        }
    }

    /**
     * Only INTERRUPTION_FILTER_NONE blocks playback, so priority and alarms-only modes still let
     * it play; a missing manager or a failed lookup defaults to playing.
     */
    private boolean canPlayUnderCurrentInterruptionFilter() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) {
                return true;
            }
            return manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE;
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AdhanPlaybackService.java", e);
            return true;
        }
    }

    /**
     * The Restart intent embeds the current sound and title, so tapping it reenters onStartCommand
     * with ACTION_RESTART and replays the same sound. FLAG_UPDATE_CURRENT makes an existing
     * matching pending intent take these new extras.
     */
    private Notification buildNotification(String title, String soundName) {
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                4102,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this,
                4103,
                new Intent(this, AdhanPlaybackService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent restartPendingIntent = PendingIntent.getService(
                this,
                4104,
                new Intent(this, AdhanPlaybackService.class)
                        .setAction(ACTION_RESTART)
                        .putExtra(EXTRA_SOUND_NAME, soundName)
                        .putExtra(EXTRA_TITLE, title),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_ui_stop),
                translate("إيقاف", "Arrêter", "Stop"),
                stopPendingIntent
        ).build();
        Notification.Action restartAction = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_ui_play),
                translate("إعادة التشغيل", "Relancer", "Restart"),
                restartPendingIntent
        ).build();

        String language = new SettingsStore(this).language();
        String displayTitle = LocaleUtils.directionalText(title, language);
        String subtitle = LocaleUtils.directionalText(translate("الأذان قيد التشغيل", "Adhân en cours de lecture", "Adhan is playing"), language);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        // Defaults, sound and vibration are cleared so the notification itself makes no noise on
        // top of the adhan.
        builder.setSmallIcon(R.drawable.ic_notification_app)
                .setContentTitle(displayTitle)
                .setContentText(subtitle)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .addAction(stopAction)
                .addAction(restartAction);
        return builder.build();
    }

    /**
     * Picks among the three given strings by the stored language: "fr" gives French, "en" gives
     * English, and any other value, null included, gives Arabic.
     */
    private String translate(String arabic, String french, String english) {
        String language = new SettingsStore(this).language();
        if ("fr".equals(language)) {
            return french;
        }
        if ("en".equals(language)) {
            return english;
        }
        return arabic;
    }

    /**
     * The channel is created only once; if it already exists it is left as is, so its name stays
     * in whatever language was active when it was first created.
     */
    private void createChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                translate("تشغيل الأذان", "Lecture de l’adhân", "Adhan playback"),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.app_name));
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }
}
