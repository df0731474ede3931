package com.norterio.anittaatencion;

final class Audio533123_DefaultTrackInfoRunnable implements Runnable {

	final Audio533123 outer;
	private final AudioItem item;

	Audio533123_DefaultTrackInfoRunnable(Audio533123 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		// Display basic info
		outer.removeDialog(3);

		// Clear away any previously displayed TrackInfo
		outer.resetBlink();
		outer.showRefreshAction();

		// Only the title and description come from the item. The other fields are blanked before
		// bindTrackInfo reads them.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
	
}
