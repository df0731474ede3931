package com.norterio.anittaatencion;

/**
 * Fallback when no track info is available. It fills the same fields as Audio533139$17, but only
 * title and file carry values.
 */
final class Audio533139$18 implements Runnable {
    Audio533139$18(Audio533139 activity, AudioItem audioItem) {
        mThis = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // No track details available: show the dialog with empty fields
        this.mThis.removeDialog(3);
        Audio533139.access$5300(this.mThis);
        Audio533139.access$5500(this.mThis);
        this.mThis.selectedTitle = this.item.title;
        this.mThis.selectedArtist = "";
        this.mThis.selectedAlbum = "";
        this.mThis.selectedGenre = "";
        this.mThis.selectedComment = "";
        this.mThis.selectedFile = this.item.file;
        Audio533139.access$5100(this.mThis);
        this.mThis.trackSelected = true;
        this.mThis.showDialog(2);
    }

    final Audio533139 mThis;
    final AudioItem item;
}
