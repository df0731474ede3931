/*
 * Closes dialog 3 on the Audio533096 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio533096 activity;

    TrackInfoErrorTask(Audio533096 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
