package com.norterio.anittaatencion;

final class Audio533093$18 implements Runnable {
    final Audio533093 this$0;
    final AudioItem item;
    
    Audio533093$18(final Audio533093 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * Shows the dialog with only the item's title and description, blanking every looked-up field
     * so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.startRefreshAnimation();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Called after every field is assigned so the display reads this item's values.
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
