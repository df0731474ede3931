package com.norterio.anittaatencion;

final class TrackMetadataListener implements MetadataTask.ResultListener {

    TrackMetadataListener(Audio533126 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    final Audio533126 owner;
    final AudioItem item;


    @Override
    public void onResult(com.norterio.anittaatencion.TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String text, int code) {
        // Only error codes -3 and -1 store text in owner.lastBadHtml. Any other code is ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = text;
    }
}
