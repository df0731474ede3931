/*
 * Applies a TrackInfo result for one AudioItem to Audio533139: the track-info fields are filled
 * from the item and, when present, the TrackInfo; then the playlist adapter is refreshed and
 * dialog 2 opened.
 */
package com.norterio.anittaatencion;

/**
 * Track-info callback for one item: closes dialog 3 and opens dialog 2 filled with that item's
 * details.
 */
final class Audio533139_TrackInfoCallback implements TrackInfoCallback {
    Audio533139_TrackInfoCallback(Audio533139 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // Fill in the selected track's details before showing the dialog
        this.activity.removeDialog(3);
        this.activity.startBlinking();
        // Title and description come from the item rather than track_info, so both are set even
        // when the lookup returned null.
        this.activity.trackInfoTitle = this.item.title;
        // A null track info leaves artist, album and year as empty strings rather than null.
        if (track_info != null) {
            this.activity.trackInfoArtist = track_info.artist;
            this.activity.trackInfoAlbum = track_info.album;
            this.activity.trackInfoYear = track_info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The comment always starts empty.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistAdapter();
        // showingTrackInfo is set true before the dialog opens, and this callback never sets it
        // back; Audio533139_DefaultTrackInfoRunnable follows the same order.
        this.activity.showingTrackInfo = true;
        this.activity.showRefreshItem();
        this.activity.showDialog(2);
    }

    final Audio533139 activity;
    final AudioItem item;
}
