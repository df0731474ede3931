/*
 * Callback that turns a TrackInfo lookup into Audio533133's track info fields and shows them:
 * title and description come from the AudioItem, and artist, album and year from the TrackInfo
 * when it is non-null; then the playlist view is refreshed, the refresh animation is started and
 * dialog 2 is shown.
 */
package com.norterio.anittaatencion;

final class Audio533133_TrackInfoCallback
implements TrackInfoCallback
{

    Audio533133_TrackInfoCallback(Audio533133 audio533133, AudioItem audioitem)
    {
        audio = audio533133;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and genre are cleared rather than left from an earlier
        // track.
        if(trackinfo != null)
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
        // The comment is always cleared.
        audio.trackInfoShoutcast = "";
        // The description always comes from the item, never from the TrackInfo.
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        // Set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }

    private final Audio533133 audio;
    private final AudioItem item;
}
