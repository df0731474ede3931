package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533093_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio533093 activity;
    
    Audio533093_UnableToGetTrackInfoRunnable(final Audio533093 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
