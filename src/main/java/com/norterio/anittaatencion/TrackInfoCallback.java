package com.norterio.anittaatencion;

/** Hears once, on the main thread, the tags a tag task read for a track (empty ones when none). */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
