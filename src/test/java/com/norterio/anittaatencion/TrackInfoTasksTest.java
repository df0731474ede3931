package com.norterio.anittaatencion;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks, driven as a screen's onPrepareDialog drives them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private LocalWeb web;
    private final List<TrackMetadata> found = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        web = new LocalWeb();
        // The host's decoder: a source has the tags given for its first bytes, as a device reads them
        DataSource.setFileDescriptorTransform(TrackInfoTasksTest::head);
    }

    @After
    public void tearDown() {
        web.close();
    }

    private static String head(FileDescriptor fd, long offset) {
        ByteBuffer bytes = ByteBuffer.allocate(32);
        try {
            new FileInputStream(fd).getChannel().read(bytes, offset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "head:" + new String(bytes.array(), 0, bytes.position(), ISO_8859_1);
    }

    /** Gives a source its title, artist, album and year tags. */
    private static void tag(DataSource source, String... tags) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
    }

    private static void finish(TrackInfoTask<?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamGetsSongTitleAndStatusFromItsServer() throws Exception {
        web.serve("http://radio.example.com:8000/7.html",
                "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>".getBytes(ISO_8859_1));
        MetadataTask task = new MetadataTask((OnMetadataAvailableListener) found::add);
        task.execute("http://radio.example.com:8000/;stream.mp3");
        finish(task);

        assertEquals(1, found.size());
        TrackMetadata m = found.get(0);
        assertEquals("Artist - Song, Live", m.getSongTitle());
        assertArrayEquals(new int[]{1, 12, 9, 40, 100, 128},
                new int[]{m.status, m.currentListeners, m.uniqueListeners, m.peakListeners, m.maxListeners, m.bitrate});
    }

    /** A page that is no status line gives -1 with its text, an http error -3; both end empty. */
    @Test
    public void badStatusPagesReportTheErrorThenEmptyMetadata() throws Exception {
        web.serve("http://a.example.com/7.html", "<html><body>Server busy</body></html>".getBytes(ISO_8859_1));
        web.serve("http://b.example.com/7.html", "1,x,3,4,5,6,Song".getBytes(ISO_8859_1));
        String[][] cases = {{"http://a.example.com/live", "-1 <html><body>Server busy</body></html>"},
                {"http://b.example.com/live", "-1 1,x,3,4,5,6,Song"}, {"http://c.example.com/live", "-3 "}};
        for (String[] c : cases) {
            List<Object> heard = new ArrayList<>();
            MetadataTask task = new MetadataTask(new MetadataTask.ResultListener() {
                @Override
                public void onResult(TrackMetadata metadata) {
                    heard.add(metadata);
                }

                @Override
                public void onError(String text, int code) {
                    heard.add(code + " " + text);
                }
            });
            task.execute(c[0]);
            finish(task);
            assertEquals(Arrays.asList(c[1], TrackMetadata.empty()), heard);
        }
    }

    @Test
    public void assetTrackTagsAreReportedOnce() throws Exception {
        AssetFileDescriptor opened = RuntimeEnvironment.getApplication().getAssets().openFd("test/tone.ogg");
        tag(DataSource.toDataSource(opened.getFileDescriptor(), opened.getStartOffset(), opened.getLength()),
                "Song", "Artist", "Album", "1999");
        AssetInfoTask task = new AssetInfoTask((OnMetadataAvailableListener) found::add);
        task.execute(opened);
        finish(task);

        assertEquals(1, found.size());
        TrackMetadata m = found.get(0);
        assertEquals(Arrays.asList("Song", "Artist", "Album", "1999"),
                Arrays.asList(m.getSongTitle(), m.artist, m.album, m.year));
    }

    /** As the screens' track-info callbacks get them: the served file's tags, empty ones for none. */
    @Test
    public void remoteFileTagsAreReadFromTheServedFile() throws Exception {
        byte[] tagged = "ID3 a remote file that has tags, and more".getBytes(ISO_8859_1);
        web.serve("http://files.example.com/tagged.mp3", tagged);
        web.serve("http://files.example.com/plain.mp3", "RIFF a file without tags".getBytes(ISO_8859_1));
        tag(DataSource.toDataSource("head:" + new String(tagged, 0, 32, ISO_8859_1)),
                "Title", "Band", "Record", "2001");
        List<TrackInfo> infos = new ArrayList<>();
        for (String uri : new String[]{"http://files.example.com/tagged.mp3", "http://files.example.com/plain.mp3"}) {
            StreamMetadataTask task = new StreamMetadataTask((TrackInfoCallback) infos::add);
            task.execute(uri);
            finish(task);
        }

        assertEquals(2, infos.size());
        assertEquals(Arrays.asList("Band", "Record", "2001"), Arrays.asList(infos.get(0).artist, infos.get(0).album, infos.get(0).year));
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(infos.get(1).artist, infos.get(1).album, infos.get(1).year));
    }
}
