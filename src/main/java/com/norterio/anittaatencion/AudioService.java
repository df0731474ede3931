package com.norterio.anittaatencion;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlist handed to it. */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static volatile Playlist loadedPlaylist;

    /** Called by the playlist managers on their worker threads after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called with the playlist as it was before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
