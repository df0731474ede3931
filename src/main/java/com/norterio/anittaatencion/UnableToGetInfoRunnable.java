/*
 * Closes dialog 3 on the owner, then shows the unable_to_get_track_info string as a long toast,
 * with the owner as its Context.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio533105 owner;

    UnableToGetInfoRunnable(Audio533105 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
