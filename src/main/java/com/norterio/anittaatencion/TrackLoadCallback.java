/*
 * Hands the fetched metadata for one item to showTrackInfo. On an error it only keeps the response
 * body, and only for codes -3 and -1.
 */
package com.norterio.anittaatencion;

final class TrackLoadCallback implements MetadataTask.ResultListener {
  TrackLoadCallback(final Audio533118 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override public final void onResult(TrackMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override public final void onError(String body, int code) {
    if (code == -3 || code == -1) {
      audio.lastBadHtml = body;
    }
  }

  final Audio533118 audio;
  final AudioItem item;
}
