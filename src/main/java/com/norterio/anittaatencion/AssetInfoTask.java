package com.norterio.anittaatencion;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset track from the descriptor the screen opened; closes it after. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(OnMetadataAvailableListener listener) {
        super(listener, null);
    }

    AssetInfoTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        try {
            return readTags(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
