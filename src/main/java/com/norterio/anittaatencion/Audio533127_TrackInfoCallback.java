/*
 * Copies the result of a track-info lookup for one item into the audio screen's dialog fields,
 * then shows the dialog. Title and description always come from the item. Artist, album and year
 * come from the result. The steps run in a fixed order: close dialog 3, stop the blink, set the
 * fields, refresh the list, set the showing flag, start the refresh animation, open dialog 2.
 */
package com.norterio.anittaatencion;

final class Audio533127_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio533127 audio;
  final AudioItem item;

  Audio533127_TrackInfoCallback(Audio533127 audio, AudioItem item)
  {
    this.audio = audio; this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);

    this.audio.stopTitleBlink();

    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year cleared so values from an
    // earlier track are not shown.
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared, since this path sets no value for it.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.updateList();
    // The flag is set before showDialog so it is already true when the dialog opens.
    this.audio.showingTrackInfo = true;
    this.audio.startRefreshAnimation();
    this.audio.showDialog(2);
  }
}
