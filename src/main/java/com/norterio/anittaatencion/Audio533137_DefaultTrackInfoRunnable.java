/*
 * Fallback run for Audio533137 when a track-info lookup yields nothing: it closes dialog 3, stops
 * the title blink, fills the track-info fields from the item alone, refreshes the playlist view
 * and opens dialog 2.
 */
package com.norterio.anittaatencion;

final class Audio533137_DefaultTrackInfoRunnable  implements Runnable {
    final Audio533137 outer;
    final AudioItem item;

    Audio533137_DefaultTrackInfoRunnable(Audio533137 audio533137, AudioItem audioitem) {
        super();
        outer = audio533137;
        item = audioitem;
    }

    /**
     * Fallback path. Only the item's title and description are shown, and every other track-info
     * field is blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        // Unlike Audio533137_TrackInfoCallback, the refresh animation starts here before the
        // fields are set, not just before the dialog opens.
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        // Set before showDialog(2), the same as on the success path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
