package com.norterio.anittaatencion;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio533099_UnableToGetTrackInfoRunnable implements Runnable {

	Audio533099_UnableToGetTrackInfoRunnable(Audio533099 audio)
	{
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio533099 outer;
}
