package com.norterio.anittaatencion;

final class Audio533133$18
    implements Runnable
{

    Audio533133$18(Audio533133 audio533133, AudioItem audioitem)
    {
        audio = audio533133;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio533133.access$5300(audio);
        // Same fields as the null-trackinfo case in Audio533133$17, but access$5500 is called
        // before the fields are filled.
        Audio533133.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio533133.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio533133 audio;
    private final AudioItem item;
}
