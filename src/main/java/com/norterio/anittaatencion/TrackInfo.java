/*
 * Holds a track's three text tags, set once in the constructor and never changed.
 */
package com.norterio.anittaatencion;

/** A track's artist, album and year tags; "" where a tag is missing. */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
