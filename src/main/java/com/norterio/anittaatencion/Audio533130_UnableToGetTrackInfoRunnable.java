/*
 * Runnable that ends a failed track info lookup on an Audio533130: it removes dialog 3 and shows a
 * long unable_to_get_track_info toast.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533130_UnableToGetTrackInfoRunnable implements Runnable {
   final Audio533130 outer;

   Audio533130_UnableToGetTrackInfoRunnable(Audio533130 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is removed first, as in the other callbacks.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
