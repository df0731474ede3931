package com.norterio.anittaatencion;

/**
 * A null info blanks artist, album and year. Title and description always come from the item.
 * showingTrackInfo is set before dialog 2 is shown.
 */
final class Audio533118_TrackInfoCallback implements TrackInfoCallback {
  Audio533118_TrackInfoCallback(final Audio533118 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.resetTitleBlink();
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshPlaylistAdapter();
    audio.showingTrackInfo = true;
    audio.startRefreshAnimation();
    audio.showDialog(2);
  }

  final Audio533118 audio;
  final AudioItem item;
}
