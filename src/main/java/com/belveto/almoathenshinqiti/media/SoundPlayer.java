/*
 * Plays a named sound on a toggle: the name is trimmed, looked up first as a custom file in the
 * external and then the internal sounds folder, and otherwise as a raw resource, then played
 * through one static MediaPlayer. Starting a sound first stops the adhan service and any current
 * sound, so only one of them plays at a time. Each start and stop is reported to the single
 * registered listener with the sound name and a playing flag.
 */
package com.belveto.almoathenshinqiti.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public final class SoundPlayer {
    /**
     * currentPlayer and currentName are set together in startPlayer and cleared together in stop.
     */
    private static MediaPlayer currentPlayer;
    private static String currentName;
    private static PlaybackStateListener playbackStateListener;

    private SoundPlayer() {
    }

    /**
     * The external folder is skipped when getExternalFilesDir returns null because that storage is
     * unavailable.
     */
    public static void ensureCustomFolder(Context context) {
        ensureDir(new File(context.getFilesDir(), "sounds"));
        File externalDir = context.getExternalFilesDir("sounds");
        if (externalDir != null) {
            ensureDir(externalDir);
        }
    }

    private static void ensureDir(File folder) {
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Only RINGER_MODE_SILENT counts, so vibrate mode still plays; a null context, a missing audio
     * manager or an exception returns false, and callers then play.
     */
    public static boolean isRingerSilent(Context context) {
        try {
            AudioManager audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * If the same sound is already playing, it is stopped and nothing starts. Otherwise a custom
     * file wins over a raw resource with the same name: for "x", a file x.mp3 in a sounds folder
     * plays even when a raw resource x also exists.
     */
    public static void playToggle(Context context, String soundName) {
        try {
            String normalizedName = normalizeSoundName(soundName);
            if (normalizedName == null) {
                return;
            }
            if (isCurrentSoundPlaying(normalizedName)) {
                stop();
                return;
            }
            AdhanPlaybackService.stopPlaybackStatic(context);
            stop();

            ensureCustomFolder(context);
            File customFile = findCustomSound(context, normalizedName);
            if (customFile != null) {
                playFile(context, normalizedName, customFile);
                return;
            }

            int resId = context.getResources().getIdentifier(normalizedName, "raw", context.getPackageName());
            if (resId == 0) {
                return;
            }
            playRaw(context, normalizedName, resId);
        } catch (Exception ignored) {
            stop();
        }
    }

    private static String normalizeSoundName(String soundName) {
        if (soundName == null) {
            return null;
        }
        String trimmed = soundName.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * If isPlaying throws because the player is in a bad state, stop resets the state and the
     * sound is reported as not playing.
     */
    private static boolean isCurrentSoundPlaying(String normalizedName) {
        try {
            return currentPlayer != null && normalizedName.equals(currentName) && currentPlayer.isPlaying();
        } catch (Exception ignored) {
            stop();
            return false;
        }
    }

    /**
     * The name is captured before clearing so the listener learns which sound stopped; nothing is
     * reported when no sound was current.
     */
    public static void stop() {
        String stoppedName = currentName;
        MediaPlayer localPlayer = currentPlayer;
        try {
            if (localPlayer != null) {
                try {
                    localPlayer.stop();
                } catch (Exception e) {
                    Log.w("Almoathen", "Suppressed recoverable error in SoundPlayer.java", e);
                }
                try {
                    localPlayer.release();
                } catch (Exception e) {
                    Log.w("Almoathen", "Suppressed recoverable error in SoundPlayer.java", e);
                }
            }
        } finally {
            currentPlayer = null;
            currentName = null;
            if (stoppedName != null) {
                notifyPlaybackState(stoppedName, false);
            }
        }
    }

    private static void playRaw(Context context, String soundName, int resId) {
        try {
            MediaPlayer localPlayer = MediaPlayer.create(context, resId);
            if (localPlayer == null) {
                return;
            }
            startPlayer(soundName, localPlayer);
        } catch (Exception ignored) {
            stop();
        }
    }

    /**
     * Custom files get notification usage, unlike the adhan service's alarm usage; prepare is
     * synchronous, so an unreadable file throws here.
     */
    private static void playFile(Context context, String soundName, File file) {
        MediaPlayer localPlayer = null;
        try {
            localPlayer = new MediaPlayer();
            localPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            localPlayer.setDataSource(context, Uri.fromFile(file));
            localPlayer.prepare();
            startPlayer(soundName, localPlayer);
        } catch (Exception ignored) {
            // A player that failed before startPlayer is not current, so stop() would not release it.
            if (localPlayer != null && localPlayer != currentPlayer) localPlayer.release();
            stop();
        }
    }

    /**
     * State is set before start so a completion that fires at once finds this player current;
     * completion calls stop, which releases the player and reports the end.
     */
    private static void startPlayer(String soundName, MediaPlayer localPlayer) {
        if (localPlayer == null) {
            return;
        }
        currentPlayer = localPlayer;
        currentName = soundName;
        localPlayer.setOnCompletionListener(mp -> stop());
        localPlayer.start();
        notifyPlaybackState(soundName, true);
    }

    private static File findCustomSound(Context context, String soundName) {
        File externalFile = findNamedSound(context.getExternalFilesDir("sounds"), soundName);
        if (externalFile != null) {
            return externalFile;
        }
        return findNamedSound(new File(context.getFilesDir(), "sounds"), soundName);
    }

    /**
     * Extensions are tried in a fixed order and the first existing regular file wins: with both
     * x.ogg and x.mp3 present, x.ogg is chosen.
     */
    private static File findNamedSound(File folder, String soundName) {
        if (folder == null) {
            return null;
        }
        String[] exts = new String[]{".ogg", ".wav", ".mp3", ".m4a", ".webm"};
        for (String ext : exts) {
            File file = new File(folder, soundName + ext);
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Only one listener is held, so setting another replaces it and null removes it. The new
     * listener gets the current state at once, which is a null name and false when nothing is
     * loaded.
     */
    public static void setPlaybackStateListener(PlaybackStateListener listener) {
        playbackStateListener = listener;
        if (playbackStateListener != null) {
            playbackStateListener.onPlaybackStateChanged(currentName, currentPlayer != null && currentPlayer.isPlaying());
        }
    }

    public static boolean isPlaying(String soundName) {
        String normalizedName = normalizeSoundName(soundName);
        return normalizedName != null && isCurrentSoundPlaying(normalizedName);
    }

    /**
     * Skips playback when the ringer is silent; otherwise it acts like a tap, so a call while the
     * same sound is playing stops it.
     */
    public static void playAutomatic(Context context, String soundName) {
        if (isRingerSilent(context)) {
            return;
        }
        playToggle(context, soundName);
    }

    private static void notifyPlaybackState(String soundName, boolean playing) {
        // The listener is read once so the null check and the call use the same reference.
        PlaybackStateListener listener = playbackStateListener;
        if (listener != null) {
            listener.onPlaybackStateChanged(soundName, playing);
        }
    }

    public interface PlaybackStateListener {
        void onPlaybackStateChanged(String soundName, boolean playing);
    }
}
