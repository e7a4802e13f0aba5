/*
 * Keeps one process-wide player for the startup track, shared by all methods under the class lock.
 * startOrContinue creates the player on first use, and release clears it so the next call builds a
 * new one.
 */
package com.seltavia.app;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays the startup music once at a low, fixed volume, muted when sound is disabled. */
public final class StartupAudioController {
    private static MediaPlayer player;

    private StartupAudioController() {}

    public static synchronized void startOrContinue(Context context, boolean enabled) {
        try {
            // Uses the application context so the player does not hold an activity. If create
            // returns null, nothing plays.
            if (player == null) { player = MediaPlayer.create(context.getApplicationContext(), R.raw.loading_music); if (player == null) return; player.setLooping(false); }
            float volume = enabled ? 0.20f : 0f; player.setVolume(volume, volume);
            // Starts only when paused and not within 250 ms of the end, so later calls never
            // replay a finished track.
            if (!player.isPlaying() && player.getCurrentPosition() < Math.max(0, player.getDuration() - 250)) player.start();
        } catch (Exception ignored) { release(); }
    }
    public static synchronized boolean isPlaying() { try { return player != null && player.isPlaying(); } catch (Exception ignored) { return false; } }
    public static synchronized void release() {
        if (player == null) return;
        try { player.stop(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }
    public static synchronized void setEnabled(boolean enabled) {
        if (player == null) return;
        float volume = enabled ? 0.20f : 0f; try { player.setVolume(volume, volume); } catch (Exception ignored) {}
    }
}
