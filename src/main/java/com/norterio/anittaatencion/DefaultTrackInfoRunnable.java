package com.norterio.anittaatencion;

final class DefaultTrackInfoRunnable implements Runnable {

    DefaultTrackInfoRunnable(Audio533126 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    final Audio533126 owner;
    final AudioItem item;


    @Override
    public void run() {
        owner.removeDialog(3);
        Audio533126.clearTrackInfo(owner);
        Audio533126.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio533126.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
