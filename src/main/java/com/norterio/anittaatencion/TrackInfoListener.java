/*
 * Copies a track-info result into the owner's fields, with title and description from the item and
 * artist, album and year from the result. It then refreshes the playlist view and shows dialog 2.
 */
package com.norterio.anittaatencion;

final class TrackInfoListener implements TrackInfoCallback {

    TrackInfoListener(Audio533126 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    final Audio533126 owner;
    final AudioItem item;


    @Override
    public void onTrackInfo(com.norterio.anittaatencion.TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with blank artist, album and year. Title and
        // description always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on both branches, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        // The refresh animation starts after the fields are set, whereas DefaultTrackInfoRunnable
        // starts it first.
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }
}
