/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    UnableToGetTrackInfoRunnable(Audio533126 audio) {
        this.owner = audio;
    }
    final Audio533126 owner;


    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
