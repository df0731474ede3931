package com.norterio.anittaatencion;

/**
 * Shows only what item already holds, clearing the looked-up fields.
 */
final class Audio533109_DefaultTrackInfoRunnable implements Runnable {
	final Audio533109 activity;
	final AudioItem item;

	Audio533109_DefaultTrackInfoRunnable(Audio533109 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio533109.DIALOG_GETTING_METADATA);
		
		activity.startTimeBlink();
		// Reset happens before the fields are filled, unlike the track callback.
		activity.startRefreshSpinner();

		//Se muestra la información disponible del elemento
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshPlaylistAdapter();
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio533109.METADATA_DIALOG_ID);
	}
}
