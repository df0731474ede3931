package com.norterio.anittaatencion;

final class Audio533123_TrackInfoCallback implements TrackInfoCallback {

	final Audio533123 outer;
	private final AudioItem item;

	Audio533123_TrackInfoCallback(Audio533123 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Previous info is cleared before the fields are refilled. A null trackInfo leaves artist,
		// album and year empty rather than null.
		outer.removeDialog(3);
		
		outer.resetBlink();
		
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields must be set before binding. showingTrackInfo is set before the dialog is
		// shown.
		outer.refreshPlaylistView();
		
		outer.showingTrackInfo = true;
		outer.showRefreshAction();

		outer.showDialog(2);
	}
	
}
