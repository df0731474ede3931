/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the error itself
 * is not examined.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
  TrackErrorRunnable(final Audio533118 audio) {
    this.audio = audio;
  }

  @Override public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio533118 audio;
}
