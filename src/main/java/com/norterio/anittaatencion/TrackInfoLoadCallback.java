/*
 * Does the same fill as ShowTrackInfoRunnable, but takes artist, album and year from the received
 * TrackInfo, or uses empty strings when it is null; shoutcast always stays blank. Here
 * startRefreshProgress runs after the fields and the flag are set, not before.
 */
package com.norterio.anittaatencion;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio533105 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio533105 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackList();
        this.owner.showingTrackInfo = true;
        this.owner.startRefreshProgress();
        this.owner.showDialog(2);
    }
}
