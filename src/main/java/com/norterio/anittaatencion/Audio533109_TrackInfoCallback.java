package com.norterio.anittaatencion;

/**
 * Fills the track info fields from the lookup and shows dialog 2.
 */
final class Audio533109_TrackInfoCallback implements TrackInfoCallback {
	final Audio533109 activity;
	final AudioItem item;

	Audio533109_TrackInfoCallback(Audio533109 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(Audio533109.DIALOG_GETTING_METADATA);
		activity.startTimeBlink();
		activity.trackInfoTitle = item.title;
		// With no track found, artist, album and year are blanked so values from an earlier item
		// do not remain.
		if (track != null)
		{
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whatever the lookup returned.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshPlaylistAdapter();
		
		activity.showingTrackInfo = true;
		activity.startRefreshSpinner();
		
		activity.showDialog(Audio533109.METADATA_DIALOG_ID);
	}
}
