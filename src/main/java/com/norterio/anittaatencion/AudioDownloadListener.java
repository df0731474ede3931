package com.norterio.anittaatencion;

/**
 * Ties one AudioItem to the activity, so a metadata result is handled for the item it was
 * requested for.
 */
final class AudioDownloadListener implements MetadataTask.ResultListener {
    final Audio533096 activity;
    final AudioItem item;

    AudioDownloadListener(Audio533096 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.activity.handleTrackMetadata(this.item, result);
    }

    @Override
    public final void onError(String msg, int error) {
        // Only these error codes keep the message.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = msg;
        }
    }
}
