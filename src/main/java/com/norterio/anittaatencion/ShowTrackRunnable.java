package com.norterio.anittaatencion;

/**
 * Same steps as Audio533118_TrackInfoCallback with null info, except the notification is cancelled before the
 * fields are filled.
 */
final class ShowTrackRunnable implements Runnable {
  ShowTrackRunnable(final Audio533118 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override public final void run() {
    audio.removeDialog(3);
    audio.resetTitleBlink();
    audio.startRefreshAnimation();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshPlaylistAdapter();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio533118 audio;
  final AudioItem item;
}
