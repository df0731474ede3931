package com.norterio.anittaatencion;

/**
 * Shows dialog 2 with the item's own title and description and no lookup data.
 */
final class Audio533099_DefaultTrackInfoRunnable implements Runnable {

	Audio533099_DefaultTrackInfoRunnable(Audio533099 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.startBlinking();
		// Pending lookups are dropped first so a late result cannot overwrite these fields.
		outer.showRefreshAction();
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

	final Audio533099 outer;
	final AudioItem item;
}
