/*
 * Passes a successful metadata lookup to the owner's showTrackInfo, paired with the AudioItem
 * captured at construction, so the owner needs no record of which item was asked about.
 */
package com.norterio.anittaatencion;

final class TrackLookupCallback implements MetadataTask.ResultListener {
    final Audio533105 owner;
    final AudioItem item;

    TrackLookupCallback(Audio533105 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    /**
     * Codes -3 and -1 record the page's text in owner.lastBadUrl. Every other code is ignored.
     */
    @Override
    public final void onError(String text, int code) {
        switch (code) {
            case -3:
            case -1: {
                this.owner.lastBadUrl = text;
                return;
            }
        }
    }
}
