/*
 * Listener that carries a MetadataTask outcome for one AudioItem back to Audio533133: results go
 * to showTrackInfo, and some error codes record their html in lastBadHtml.
 */
package com.norterio.anittaatencion;

final class Audio533133_StreamInfoListener
implements MetadataTask.ResultListener
{

    Audio533133_StreamInfoListener(Audio533133 audio533133, AudioItem audioitem)
    {
        audio = audio533133;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        // Forwards the result together with the item this listener was created for.
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 are remembered.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // For any other code the previous lastBadHtml is kept.
        audio.lastBadHtml = html;
    }

    /**
     * Both references are fixed at construction and held for the listener's lifetime.
     */
    private final Audio533133 audio;
    private final AudioItem item;
}
