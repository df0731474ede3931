/*
 * Runnable that shows an Audio533130's track info built from the AudioItem alone: it removes
 * dialog 3, stops the blinking, starts the refresh animation, fills the track fields and shows
 * dialog 2.
 */
package com.norterio.anittaatencion;

final class Audio533130_DefaultTrackInfoRunnable implements Runnable {
   final Audio533130 outer;
   final AudioItem item;

   Audio533130_DefaultTrackInfoRunnable(Audio533130 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // This path uses only the item's own title and description, with every looked-up field
      // blanked.
      this.outer.removeDialog(3);
      this.outer.stopBlinking();
      this.outer.startRefreshAnimation();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      // The views are refreshed only after every field is written, so none of them shows a stale
      // value.
      this.outer.refreshTrackViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
