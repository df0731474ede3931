/*
 * Receives the outcome of a metadata request for Audio533139: a result goes with the bound item to
 * showTrackInfo, and an error with code -3 or -1 stores its message in lastBadHtml.
 */
package com.norterio.anittaatencion;

/**
 * Metadata request callback bound to one item; the result goes back to the activity with that item.
 */
final class Audio533139_StreamInfoListener implements MetadataTask.ResultListener {
    Audio533139_StreamInfoListener(Audio533139 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The item passed is the one captured at construction, whatever the activity holds when
        // the result arrives.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String error_msg, int error_code) {
        // Only these two error codes keep the message
        switch (error_code) {
            // Other codes are dropped without changing lastBadHtml.
            case -3:
            case -1: {
                this.activity.lastBadHtml = error_msg;
                break;
            }
        }
    }

    final Audio533139 activity;
    final AudioItem item;
}
