package com.norterio.anittaatencion;

final class Audio533094_DefaultTrackInfoRunnable implements Runnable {
    final Audio533094 activity;
    final AudioItem item;
    
    Audio533094_DefaultTrackInfoRunnable(final Audio533094 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Shows the dialog with only the item's title and description, blanking every looked-up field
     * so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetBlinker();
        this.activity.startRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Called after every field is assigned so the display reads this item's values.
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
