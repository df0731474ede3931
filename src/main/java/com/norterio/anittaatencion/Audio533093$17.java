package com.norterio.anittaatencion;

final class Audio533093$17 implements TrackInfoCallback {
    final Audio533093 this$0;
    final AudioItem item;
    
    Audio533093$17(final Audio533093 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * Title and description always come from the item, and shoutcast is always cleared. A null
     * trackInfo blanks artist, album and year instead of keeping old values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // All fields are assigned before this call, so the display picks up the new values.
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshAnimation();
        this.this$0.showDialog(2);
    }
}
