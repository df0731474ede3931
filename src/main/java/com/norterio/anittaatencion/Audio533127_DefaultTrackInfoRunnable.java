/*
 * Shows the track-info dialog for an item using only what the item itself holds. It closes dialog
 * 3, stops the title blink and starts the refresh animation. It takes the title from the item,
 * blanks artist, album, year and the stream field, refreshes the list, marks the info as showing
 * and opens dialog 2.
 */
package com.norterio.anittaatencion;

final class Audio533127_DefaultTrackInfoRunnable
  implements Runnable
{
  final Audio533127 audio;
  final AudioItem item;

  Audio533127_DefaultTrackInfoRunnable(Audio533127 audio, AudioItem item)
  {
    this.audio = audio; this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.stopTitleBlink();
    this.audio.startRefreshAnimation();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    // The description comes from the item itself, so it shows even without a lookup.
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
