/*
 * Failure path of the track-info lookup for Audio533137: run closes dialog 3 and shows a long
 * toast, with the activity as the Context, leaving every track-info field unchanged.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533137_UnableToGetTrackInfoRunnable
    implements Runnable {

    final Audio533137 outer;

    Audio533137_UnableToGetTrackInfoRunnable(Audio533137 audio533137) {
        super();
        outer = audio533137;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first so that it is not left open.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
