/*
 * Shows track info for one AudioItem from the item's own title and description alone, setting
 * artist, album, year and shoutcast to empty strings before opening dialog 2.
 */
package com.norterio.anittaatencion;

final class AudioTrackInfoFallbackTask implements Runnable {
    final Audio533096 activity;
    final AudioItem item;

    AudioTrackInfoFallbackTask(Audio533096 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end of this
        // method.
        this.activity.removeDialog(3);
        this.activity.resetTitleBlink();
        this.activity.startRefreshAnimation();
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
}
