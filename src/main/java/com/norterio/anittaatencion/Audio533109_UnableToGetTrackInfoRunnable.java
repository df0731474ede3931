package com.norterio.anittaatencion;

import android.widget.Toast;

/**
 * Toast.makeText needs a thread with a Looper, so this should run on the UI thread.
 */
final class Audio533109_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio533109 activity;

	Audio533109_UnableToGetTrackInfoRunnable(Audio533109 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio533109.DIALOG_GETTING_METADATA);
		
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
