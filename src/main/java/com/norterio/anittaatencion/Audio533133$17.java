package com.norterio.anittaatencion;

final class Audio533133$17
implements TrackInfoCallback
{

    Audio533133$17(Audio533133 audio533133, AudioItem audioitem)
    {
        audio = audio533133;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio533133.access$5300(audio);
        audio.infoTitle = item.title;
        // With no track info, artist, album and genre are cleared rather than left from an earlier
        // track.
        if(trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment is always cleared.
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio533133.access$5100(audio);
        // Set before showDialog(2).
        audio.showingTrackInfo = true;
        Audio533133.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio533133 audio;
    private final AudioItem item;
}
