/*
 * Failure path for Audio533139's track-info lookup; unlike the other paths it changes no
 * track-info field and leaves showingTrackInfo as it was.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio533139_UnableToGetTrackInfoRunnable implements Runnable {
    Audio533139_UnableToGetTrackInfoRunnable(Audio533139 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio533139 activity;
}
