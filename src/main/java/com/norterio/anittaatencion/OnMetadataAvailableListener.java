/*
 * MetadataTask's first constructor passes one to its TrackInfoTask superclass.
 */
package com.norterio.anittaatencion;

/**
 * Hears once, on the main thread, what a track-info task found; TrackMetadata.empty() when it
 * found nothing.
 */
interface OnMetadataAvailableListener {

    void onMetadataAvailable(TrackMetadata metadata);
}
