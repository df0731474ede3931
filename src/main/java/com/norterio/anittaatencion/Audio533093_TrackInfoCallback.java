package com.norterio.anittaatencion;

final class Audio533093_TrackInfoCallback implements TrackInfoCallback {
    final Audio533093 activity;
    final AudioItem item;
    
    Audio533093_TrackInfoCallback(final Audio533093 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Title and description always come from the item, and shoutcast is always cleared. A null
     * trackInfo blanks artist, album and year instead of keeping old values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are assigned before this call, so the display picks up the new values.
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshAnimation();
        this.activity.showDialog(2);
    }
}
