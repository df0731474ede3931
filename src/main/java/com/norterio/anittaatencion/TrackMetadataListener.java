package com.norterio.anittaatencion;

final class TrackMetadataListener implements MetadataTask.ResultListener {

    TrackMetadataListener(Audio533126 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    final Audio533126 owner;
    final AudioItem item;


    @Override
    public void onResult(com.norterio.anittaatencion.TrackMetadata lookupresult) {
        Audio533126.showTrackInfo(owner, item, lookupresult);
    }

    @Override
    public void onError(String s, int i) {
        // Only error codes -3 and -1 store s in owner.lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
