/*
 * Receives the outcome of a metadata request for one AudioItem: a result is passed with that item
 * to Audio533137.showTrackInfo, while an error can at most record its HTML in the activity's
 * lastBadHtml.
 */
package com.norterio.anittaatencion;

final class Audio533137_StreamInfoListener implements MetadataTask.ResultListener {
    final Audio533137 outer;
    final AudioItem item;

    Audio533137_StreamInfoListener(Audio533137 audio533137, AudioItem audioitem) {
        super();
        outer = audio533137;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML. Any other error code is ignored and leaves
        // lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
