package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533127_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio533127 audio;

  Audio533127_UnableToGetTrackInfoRunnable(Audio533127 paramAudio533127)
  {
    this.audio = paramAudio533127;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Toast.makeText needs a Context, and the audio instance serves as that Context.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
