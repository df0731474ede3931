package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533113_UnableToGetTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio533113 audio;

    Audio533113_UnableToGetTrackInfoRunnable(Audio533113 audio)
    {
        this.audio = audio;
    }
}
