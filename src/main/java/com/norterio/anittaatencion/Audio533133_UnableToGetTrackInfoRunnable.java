/*
 * Runnable that ends a failed track info lookup on an Audio533133 by removing dialog 3 and showing
 * a long unable_to_get_track_info toast.
 */
package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533133_UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio533133_UnableToGetTrackInfoRunnable(Audio533133 audio533133)
    {
        audio = audio533133;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio533133 audio;
}
