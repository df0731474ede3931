/*
 * Extends TrackInfo with the numbers of a live stream's status. The stream constructor leaves the
 * inherited artist, album and year empty. The tag constructor zeroes every number, so those fields
 * tell the two kinds apart.
 */
package com.norterio.anittaatencion;

/**
 * What a track-info task found: a live stream's status (song title, online status, listeners and
 * bitrate), or a file's tags (title, artist, album and year). The numbers stay 0 for tags.
 */
final class TrackMetadata extends TrackInfo {

    /** Shared, and compared by identity: nothing was found. */
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "");

    /** Non-zero while the stream's server reports the stream up. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** A live stream's status. */
    TrackMetadata(String songTitle, int status, int currentListeners, int uniqueListeners,
                  int peakListeners, int maxListeners, int bitrate) {
        // A stream carries no file tags, so the inherited ones are "".
        super("", "", "");
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** A file's tags. */
    TrackMetadata(String title, String artist, String album, String year) {
        super(artist, album, year);
        this.songTitle = title;
        this.status = 0;
        this.currentListeners = 0;
        this.uniqueListeners = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.bitrate = 0;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song playing on a stream, or a file's title tag; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
