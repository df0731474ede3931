package com.norterio.anittaatencion;

final class Audio533113_DefaultTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.showRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        // The flag and fields are set before showDialog so the dialog reads them.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio533113 audio;
    final AudioItem item;

    Audio533113_DefaultTrackInfoRunnable(Audio533113 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
