package com.norterio.anittaatencion;

/**
 * Fallback when no track info is available. It fills the same fields as Audio533139_TrackInfoCallback, but only
 * title and file carry values.
 */
final class Audio533139_DefaultTrackInfoRunnable implements Runnable {
    Audio533139_DefaultTrackInfoRunnable(Audio533139 activity, AudioItem audioItem) {
        mThis = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // No track details available: show the dialog with empty fields
        this.mThis.removeDialog(3);
        this.mThis.startBlinking();
        this.mThis.showRefreshItem();
        this.mThis.trackInfoTitle = this.item.title;
        this.mThis.trackInfoArtist = "";
        this.mThis.trackInfoAlbum = "";
        this.mThis.trackInfoYear = "";
        this.mThis.trackInfoShoutcast = "";
        this.mThis.trackInfoDescription = this.item.description;
        this.mThis.refreshPlaylistAdapter();
        this.mThis.showingTrackInfo = true;
        this.mThis.showDialog(2);
    }

    final Audio533139 mThis;
    final AudioItem item;
}
