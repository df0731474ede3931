/*
 * Callback that turns a TrackInfo lookup into Audio533130's track fields: title and description
 * always come from the AudioItem, and artist, album and year from the TrackInfo when it is
 * non-null; then the views are refreshed and dialog 2 is shown.
 */
package com.norterio.anittaatencion;

final class Audio533130_TrackInfoCallback implements TrackInfoCallback {
   final Audio533130 outer;
   final AudioItem item;

   Audio533130_TrackInfoCallback(Audio533130 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.stopBlinking();
      this.outer.trackTitle = this.item.title;
      // With no info, artist, album and year are blanked so nothing from an earlier track is
      // shown.
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      // trackShoutcast is blanked on every call, so a value from an earlier lookup never shows
      // beside this track.
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.refreshTrackViews();
      this.outer.showingTrackInfo = true;
      this.outer.startRefreshAnimation();
      // Dialog 3 is removed first, and dialog 2 is shown only after the fields and flag are set.
      this.outer.showDialog(2);
   }
}
