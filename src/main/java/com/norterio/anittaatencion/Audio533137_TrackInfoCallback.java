/*
 * Success path of the track-info lookup for one AudioItem on Audio533137: it copies the item's
 * title and description and the returned artist, album and year into the activity, refreshes the
 * playlist view, sets showingTrackInfo and opens dialog 2.
 */
package com.norterio.anittaatencion;

final class Audio533137_TrackInfoCallback implements TrackInfoCallback {
    final Audio533137 outer;
    final AudioItem item;

    Audio533137_TrackInfoCallback(Audio533137 audio533137, AudioItem audioitem) {
        outer = audio533137;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, on both the success and the fallback
        // paths.
        outer.removeDialog(3);
        outer.stopTitleBlink();
        // The title comes from the item rather than from trackinfo, so it is set even when the
        // lookup returned null.
        outer.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so values from an earlier track are not
        // carried over.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, whether or not trackinfo was returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }
}
