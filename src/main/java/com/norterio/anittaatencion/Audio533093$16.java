package com.norterio.anittaatencion;

/**
 * Only error codes -3 and -1 keep the returned text in lastBadHtml; any other code is dropped.
 */
final class Audio533093$16 implements MetadataTask.ResultListener {
    final Audio533093 this$0;
    final AudioItem item;
    
    Audio533093$16(final Audio533093 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // The other codes leave lastBadHtml as it was.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
