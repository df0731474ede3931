package com.norterio.anittaatencion;

/**
 * Fills in the track info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio533099_TrackInfoCallback implements TrackInfoCallback {

	Audio533099_TrackInfoCallback(Audio533099 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.startBlinking();
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The notification is shown again only after all fields are set.
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.showRefreshAction();
		outer.showDialog(2);
	}

	final Audio533099 outer;
	final AudioItem item;
}
