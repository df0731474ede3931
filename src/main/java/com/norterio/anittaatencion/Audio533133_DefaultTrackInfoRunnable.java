/*
 * Runnable that fills an Audio533133's track info from the AudioItem alone, blanking artist,
 * album, year and trackInfoShoutcast after removing dialog 3 and stopping the blinking; it then
 * refreshes the playlist view, sets showingTrackInfo and shows dialog 2.
 */
package com.norterio.anittaatencion;

final class Audio533133_DefaultTrackInfoRunnable
    implements Runnable
{

    Audio533133_DefaultTrackInfoRunnable(Audio533133 audio533133, AudioItem audioitem)
    {
        audio = audio533133;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        // Same fields as the null-trackinfo case in Audio533133_TrackInfoCallback, but startRefreshAnimation is called
        // before the fields are filled.
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        // Set before showDialog(2), so it is already true when the dialog opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio533133 audio;
    private final AudioItem item;
}
