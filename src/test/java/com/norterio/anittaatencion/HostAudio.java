/*
 * Gives every data source opened by Robolectric's simulated MediaPlayer a length of TRACK_MILLIS
 * and no preparation delay, so tests can run a track to its end by idling that long.
 */
package com.norterio.anittaatencion;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's audio for tests: Robolectric's MediaPlayer plays nothing until it knows a source's length,
 * so every data source is given one, as a device that can play audio would.
 */
final class HostAudio {

    static final int TRACK_MILLIS = 10_000;

    private HostAudio() {
    }

    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }
}
