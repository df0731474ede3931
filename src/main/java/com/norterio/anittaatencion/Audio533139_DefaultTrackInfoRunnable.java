/*
 * Runs for Audio533139 when a track-info lookup has no details: after closing dialog 3 it sets the
 * item's title and description, blanks the rest, refreshes the playlist adapter and opens dialog 2
 * with showingTrackInfo set.
 */
package com.norterio.anittaatencion;

/**
 * Fallback when no track info is available. It fills the same fields as Audio533139_TrackInfoCallback, but only
 * title and file carry values.
 */
final class Audio533139_DefaultTrackInfoRunnable implements Runnable {
    Audio533139_DefaultTrackInfoRunnable(Audio533139 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // No track details available: show the dialog with empty fields
        this.activity.removeDialog(3);
        // Here startBlinking and showRefreshItem both run before the fields are set, while
        // Audio533139_TrackInfoCallback calls showRefreshItem only after setting them.
        this.activity.startBlinking();
        this.activity.showRefreshItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    final Audio533139 activity;
    final AudioItem item;
}
