package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533094_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio533094 activity;
    
    Audio533094_UnableToGetTrackInfoRunnable(final Audio533094 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 first.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
