/*
 * Receives the outcome of a metadata request made for one item. A result is handed, together with
 * that item, to the audio screen's showTrackInfo. An error only stores its html text on the
 * screen, and only for two codes.
 */
package com.norterio.anittaatencion;

final class Audio533127_StreamInfoListener
  implements MetadataTask.ResultListener
{
  final Audio533127 audio;
  final AudioItem item;

  Audio533127_StreamInfoListener(Audio533127 audio, AudioItem item)
  {
    // Holds the item the metadata request was made for, so the result is applied to that item.
    this.audio = audio; this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the message, and any other code is dropped.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
