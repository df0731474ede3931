/*
 * Fills the owner's track-info fields from the AudioItem alone, taking its title and description
 * and blanking artist, album, year and shoutcast. It then refreshes the track list, sets
 * showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.norterio.anittaatencion;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio533105 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio533105 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.startRefreshProgress();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
