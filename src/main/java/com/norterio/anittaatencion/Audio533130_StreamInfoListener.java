/*
 * Relays a MetadataTask outcome for one AudioItem back to Audio533130: a result goes to
 * showTrackInfo with the item given at construction, while errors only update lastBadHtml for some
 * codes.
 */
package com.norterio.anittaatencion;

final class Audio533130_StreamInfoListener implements MetadataTask.ResultListener {
   final Audio533130 outer;
   final AudioItem item;

   Audio533130_StreamInfoListener(Audio533130 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata result) {
      // The item comes from the constructor, not from the result.
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int error) {
      // Only -3 and -1 keep the message in lastBadHtml. The fall-through into -2 and default adds
      // nothing, and other codes are ignored.
      switch(error) {
      case -3:
      case -1:
         this.outer.lastBadHtml = message;
      case -2:
      default:
      }
   }
}
