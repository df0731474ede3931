package com.norterio.anittaatencion;

/**
 * Track-info callback for one item: closes dialog 3 and opens dialog 2 filled with that item's
 * details.
 */
final class Audio533139_TrackInfoCallback implements TrackInfoCallback {
    Audio533139_TrackInfoCallback(Audio533139 activity, AudioItem audioItem) {
        mThis = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // Fill in the selected track's details before showing the dialog
        this.mThis.removeDialog(3);
        this.mThis.startBlinking();
        this.mThis.trackInfoTitle = this.item.title;
        // A null track info leaves artist, album and genre as empty strings rather than null.
        if (track_info != null) {
            this.mThis.trackInfoArtist = track_info.artist;
            this.mThis.trackInfoAlbum = track_info.album;
            this.mThis.trackInfoYear = track_info.year;
        }
        else {
            this.mThis.trackInfoArtist = "";
            this.mThis.trackInfoAlbum = "";
            this.mThis.trackInfoYear = "";
        }
        // The comment always starts empty.
        this.mThis.trackInfoShoutcast = "";
        this.mThis.trackInfoDescription = this.item.description;
        this.mThis.refreshPlaylistAdapter();
        this.mThis.showingTrackInfo = true;
        this.mThis.showRefreshItem();
        this.mThis.showDialog(2);
    }

    final Audio533139 mThis;
    final AudioItem item;
}
