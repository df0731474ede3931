package com.norterio.anittaatencion;

final class Audio533113_TrackInfoCallback
    implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        // Without lookup data the artist, album and year are cleared, so values from an earlier
        // track are not shown.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        // All fields are set before showDialog so the dialog reads this track's values.
        audio.showingTrackInfo = true;
        audio.showRefreshAction();
        audio.showDialog(2);
    }

    final Audio533113 audio;
    final AudioItem item;

    Audio533113_TrackInfoCallback(Audio533113 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
