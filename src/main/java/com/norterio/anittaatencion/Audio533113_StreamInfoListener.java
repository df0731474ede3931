package com.norterio.anittaatencion;

final class Audio533113_StreamInfoListener
    implements MetadataTask.ResultListener
{
    @Override
    public final void onResult(TrackMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only codes -3 and -1 keep the message text in lastHtml. All other errors are ignored.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            audio.lastHtml = text;
            return;
        }
    }

    final Audio533113 audio;
    final AudioItem item;

    Audio533113_StreamInfoListener(Audio533113 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
