package com.norterio.anittaatencion;

final class AudioTrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio533096 activity;
    final AudioItem item;

    AudioTrackInfoLoadedCallback(Audio533096 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the request stopped before the fields are filled and dialog 2 is
        // shown.
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year instead of keeping the previous track's
        // values.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank for these items.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
