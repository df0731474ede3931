package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533113_UnableToGetTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio533113 audio;

    Audio533113_UnableToGetTrackInfoRunnable(Audio533113 audio)
    {
        this.audio = audio;
    }
}
