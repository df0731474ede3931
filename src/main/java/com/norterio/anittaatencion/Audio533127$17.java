package com.norterio.anittaatencion;

final class Audio533127$17
  implements TrackInfoCallback
{
  final Audio533127 audio;
  final AudioItem item;

  Audio533127$17(Audio533127 paramAudio533127, AudioItem paramAudioItem)
  {
    this.audio = paramAudio533127; this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.audio.removeDialog(3);

    Audio533127.access$5300(this.audio);

    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year cleared so values from an
    // earlier track are not shown.
    if (paramTrackInfo != null) {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared, since this path sets no value for it.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    Audio533127.access$5100(this.audio);
    // The flag is set before showDialog so it is already true when the dialog opens.
    this.audio.showingTrackInfo = true;
    Audio533127.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
