package com.norterio.anittaatencion;

/**
 * Track-info callback for one item: closes dialog 3 and opens dialog 2 filled with that item's
 * details.
 */
final class Audio533139$17 implements TrackInfoCallback {
    Audio533139$17(Audio533139 activity, AudioItem audioItem) {
        mThis = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // Fill in the selected track's details before showing the dialog
        this.mThis.removeDialog(3);
        Audio533139.access$5300(this.mThis);
        this.mThis.selectedTitle = this.item.title;
        // A null track info leaves artist, album and genre as empty strings rather than null.
        if (track_info != null) {
            this.mThis.selectedArtist = track_info.artist;
            this.mThis.selectedAlbum = track_info.album;
            this.mThis.selectedGenre = track_info.year;
        }
        else {
            this.mThis.selectedArtist = "";
            this.mThis.selectedAlbum = "";
            this.mThis.selectedGenre = "";
        }
        // The comment always starts empty.
        this.mThis.selectedComment = "";
        this.mThis.selectedFile = this.item.file;
        Audio533139.access$5100(this.mThis);
        this.mThis.trackSelected = true;
        Audio533139.access$5500(this.mThis);
        this.mThis.showDialog(2);
    }

    final Audio533139 mThis;
    final AudioItem item;
}
