/*
 * Runs when no track info can be fetched: it closes dialog 3 and tells the user so with a long
 * toast.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533127_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio533127 audio;

  Audio533127_UnableToGetTrackInfoRunnable(Audio533127 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Toast.makeText needs a Context, and the audio instance serves as that Context.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
