/*
 * Fills the owner's track-info fields from the item alone: title and description come from the
 * item, while artist, album, year and the Shoutcast field are blanked. It then refreshes the
 * playlist view and shows dialog 2.
 */
package com.norterio.anittaatencion;

final class DefaultTrackInfoRunnable implements Runnable {

    DefaultTrackInfoRunnable(Audio533126 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    final Audio533126 owner;
    final AudioItem item;


    @Override
    public void run() {
        // Removes dialog 3 before showing dialog 2; TrackInfoListener keeps the same order.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
