package com.norterio.anittaatencion;

import android.widget.Toast;

final class Audio533123_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio533123 outer;

	Audio533123_UnableToGetTrackInfoRunnable(Audio533123 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		// The failure is reported with a long toast, using outer as the context.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();	
	}
}
