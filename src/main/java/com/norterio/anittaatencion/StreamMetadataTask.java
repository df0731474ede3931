/*
 * Downloads a whole remote track to a temporary file and reads its tags from that file through
 * readTags. Each constructor picks which of the base class's two receivers gets the result.
 */
package com.norterio.anittaatencion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the tags of a remote file: fetches it over http by its uri into a temporary file, which is
 * deleted after. A file that cannot be fetched gives TrackMetadata.empty().
 */
final class StreamMetadataTask extends TrackInfoTask<String> {

    StreamMetadataTask(OnMetadataAvailableListener listener) {
        super(listener, null);
    }

    StreamMetadataTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        File file = null;
        try {
            // Only the first uri is used. The finally block removes the temp file on every failure
            // and on success, after readTags has already produced the returned value.
            file = File.createTempFile("track", null);
            try (InputStream in = connect(uris[0]).getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            try (FileInputStream in = new FileInputStream(file)) {
                // Tags are read from offset 0 over the file's full length.
                return readTags(in.getFD(), 0, file.length());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
