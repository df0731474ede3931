package com.norterio.anittaatencion;

final class Audio533127_StreamInfoListener
  implements MetadataTask.ResultListener
{
  final Audio533127 audio;
  final AudioItem item;

  Audio533127_StreamInfoListener(Audio533127 paramAudio533127, AudioItem paramAudioItem)
  {
    // Holds the item the metadata request was made for, so the result is applied to that item.
    this.audio = paramAudio533127; this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata paramTrackMetadata) {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message, and any other code is dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
