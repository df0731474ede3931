package com.norterio.anittaatencion;

/**
 * Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is dropped.
 */
final class Audio533094_StreamInfoListener implements MetadataTask.ResultListener {
    final Audio533094 activity;
    final AudioItem item;
    
    Audio533094_StreamInfoListener(final Audio533094 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfoDialog(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String text, final int code) {
        // The other codes leave lastBadHtml as it was.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = text;
        }
    }
}
