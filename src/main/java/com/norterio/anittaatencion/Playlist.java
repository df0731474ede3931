/*
 * Holds a screen's AudioItem list and the play state that navigation moves through it. The play
 * order is derived on every move from the shuffle seed and the list size, so a saved seed restores
 * the same shuffled order. PlaylistExpander builds a Playlist from resource arrays, replacing
 * podcast feed entries with episodes fetched over HTTP, and can be cancelled from another thread;
 * PlaylistLoader saves a Playlist as JSON lines in app storage and reads it back in two steps,
 * readHeader then readPlaylist. Both carry a LoaderState in which CANCELLED is final.
 */
package com.norterio.anittaatencion;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with its play state: the current index, repeat and shuffle modes and the order
 * shuffle() made. Built by a PlaylistExpander, written and read back by a PlaylistLoader.
 */
public class Playlist {

    /** End of the last track: OFF stops, ONE_TRACK plays it again, ALL_TRACKS starts over. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** SEQUENTIAL plays the list in order, SHUFFLE in the order shuffle() made. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** How a screen's playlist is loaded; screens load theirs automatically when they open. */
    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked (MANUAL) or a track ended (TRACK_END). */
    public enum AdvanceReason {
        MANUAL, TRACK_END
    }

    /** The playlist's id, its path key (e.g. "Audio533093/playlist_974013_245788_533093"). */
    public String id;
    /** The owner's name; the same as playlistId. */
    public String name;
    /** The id the service's play intents carry: the owning screen's class name. */
    public String playlistId;
    /** Asset tracks are opened under this folder of the app's assets: the playlist's path key. */
    public String assetFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Neither saved by PlaylistLoader nor set by build(), so every new or loaded playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index into the list as shown, -1 for none. */
    public int currentIndex = -1;
    /** Seed of the shuffled play order; shuffle() picks a new one. */
    public long shuffle;
    /** Playback position in the current track, in ms. */
    public int position;

    /**
     * Filled only by PlaylistExpander.build() and PlaylistLoader.readPlaylist(); Playlist's own
     * methods never add or remove tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Shared by all playlists; it only draws new seeds, while each order comes from a Random made
     * per call from the seed.
     */
    private static final Random RANDOM = new Random();

    private Playlist() {
    }

    /** True when the track types name a podcast feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only the shorter array's length is scanned, so files bounds the count but its values are
        // not read; the first FEED type answers true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /** A playlist keeps no shared state, so there is nothing to check. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    /** An equivalent playlist: the same id, maybe another instance or another expansion. False for null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** True when both play in the same shuffled order. */
    public boolean isSameOrder(Playlist other) {
        // Compares only seed and size, since these two fix the shuffled permutation; the shuffle
        // mode and the tracks themselves are not compared.
        return other != null && shuffle == other.shuffle && size() == other.size();
    }

    /** Makes a new play order; each call reshuffles. */
    public void shuffle() {
        // currentIndex is untouched, so the current track stays current but sits at a new place in
        // the order.
        shuffle = RANDOM.nextLong();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an out-of-range index makes getCurrentItem() give null and navigation
        // treat it as no current track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // The first match wins when a track is listed twice.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        // URIs are compared exactly and the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The previous track in play order, from the first back to the last. */
    public void moveToPrevious() {
        int[] order = playOrder();
        if (order.length > 0) {
            int at = orderPosition(order);
            // Example: play order [2, 0, 1] with current index 0 (order position 1) moves to 2;
            // from 2 (position 0) it wraps to 1. With no current track orderPosition gives -1 and
            // the last in order is chosen.
            currentIndex = order[at > 0 ? at - 1 : order.length - 1];
            position = 0;
        }
    }

    /**
     * The next track in play order. At a track's end ONE_TRACK stays on it, and past the last one
     * OFF stops: then it returns false and the index is kept. Otherwise it wraps to the first.
     */
    public boolean moveToNext(AdvanceReason reason) {
        int[] order = playOrder();
        // An empty list changes nothing, not even the position.
        if (order.length == 0) {
            return false;
        }
        // Reset before the checks, so it is zero even when false is returned at the end of the
        // list.
        position = 0;
        // MANUAL skips ahead even in ONE_TRACK mode; only a natural end repeats the track.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int at = orderPosition(order);
        // With no current track, at is -1 and this picks the first in play order.
        if (at + 1 < order.length) {
            currentIndex = order[at + 1];
        } else if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = order[0];
        }
        return true;
    }

    /** List indexes in play order: as listed, or shuffled by the seed. */
    private int[] playOrder() {
        // Rebuilt on every call, so a new shuffle mode or seed takes effect at the next move with
        // no other state to update.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates swaps driven by java.util.Random, whose sequence is fixed by its seed, so
        // the same seed and size always give the same order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Random random = new Random(shuffle);
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
        }
        return order;
    }

    private int orderPosition(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // -1 when currentIndex is not in the list, e.g. -1 or an out-of-range value.
        return -1;
    }

    /**
     * Builds a playlist from a screen's four track arrays. Feed entries are fetched and replaced by
     * their episodes; cancel() stops between entries and aborts a fetch.
     */
    public static class PlaylistExpander {
        /** The playlist's path key; it becomes its id and asset folder. */
        public String path;
        /**
         * Play state that build() copies as is into the playlist; only currentIndex is checked
         * there.
         */
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public int currentIndex = -1;
        public long shuffle;
        public int position;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Read and written both by the thread blocked in expand() and by the one calling cancel(),
         * hence volatile.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection in progress, or null; published so cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // The creating screen becomes the owner; path must still be set before build(), or the
            // playlist gets a null id and asset folder.
            playlistId = context.getClass().getName();
        }

        /** Rebuilds an existing playlist: its id (path key) and name (owner). */
        public PlaylistExpander(String id, String name) {
            path = id;
            playlistId = name;
        }

        public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // All four arrays come from the same resources and are read together by index.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Appends the tracks; blocking when there are feeds to fetch. A failed fetch makes build() give null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Does nothing on an expander already cancelled, so a cancel that comes before the
            // load starts wins.
            if (!setState(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                // titles, descriptions and types are indexed like files and must be at least as
                // long; the cancel check runs between entries only.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        addEpisodes(files[i], titles[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                // A no-op once cancelled, so build() still returns null.
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                // A fetch ended by cancel() also lands here; it is not logged, and
                // setState(FAILED) leaves the CANCELLED state in place.
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Reads a podcast feed's items (title, description, enclosure url) as remote files. */
        private void addEpisodes(String feedUrl, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before getInputStream() makes the request, so a cancel during connect or read
            // can disconnect it.
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            List<AudioItem> episodes = new ArrayList<>();
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each item starts clean, so a channel-level title or description seen
                        // before it never leaks into an episode.
                        title = description = url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && url != null) {
                        episodes.add(new AudioItem(AudioItem.Type.FILE, url, title, description));
                    }
                }
            } finally {
                conn.disconnect();
                connection = null;
            }
            // Episodes are added only after the whole feed parsed, so a failed fetch adds none of
            // them, and the count is known: the 3rd of 12 gets "3" and "12".
            for (int i = 0; i < episodes.size(); i++) {
                AudioItem episode = episodes.get(i);
                episode.subtitle = feedTitle;
                episode.episodeIndex = String.valueOf(i + 1);
                episode.episodeCount = String.valueOf(episodes.size());
                items.add(episode);
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A PENDING state, when expand() never ran, still gives a playlist, with no tracks.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.assetFolder = path;
            playlist.playlistId = playlistId;
            playlist.name = playlistId;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.shuffle = shuffle;
            playlist.position = position;
            // Copies the references into the new playlist's own list, so a later expand() does not
            // change a built playlist.
            playlist.items.addAll(items);
            // Example: an index 5 with three tracks becomes -1.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            return playlist;
        }

        /** Stops the expansion; a fetch under way is aborted. */
        public void cancel() {
            // Written outside setState's lock; from here on every setState call returns false.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                // Any exception this causes in addEpisodes reaches expand()'s catch, which sees
                // the cancelled state and does not log it.
                conn.disconnect();
            }
        }

        /** A cancelled state is never overwritten. */
        private synchronized boolean setState(PlaylistLoader.LoaderState newState) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Writes a playlist to a file in the app's files and reads it back: a header line (a JSON
     * object with the save time and the play state), then one JSON line per track.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by readHeader was saved, in epoch ms. */
        public long savedAtMillis;

        /**
         * Set only by the saving constructor; save() needs it.
         */
        private Playlist playlist;
        /**
         * Both filled by readHeader(); readPlaylist() reopens that file and takes its play state
         * from this header.
         */
        private String fileName;
        private JSONObject header;

        public PlaylistLoader() {
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads only the header and its save time. A missing file throws FileNotFoundException. */
        public void readHeader(Context context, String fileName) throws IOException {
            // When cancelled it returns without reading, leaving header null so a later
            // readPlaylist() throws.
            if (!setState(LoaderState.RUNNING)) {
                return;
            }
            try (BufferedReader reader = open(context, fileName)) {
                String line = reader.readLine();
                // An empty file is reported like a malformed header, as an IOException wrapping a
                // JSONException.
                if (line == null) {
                    throw new JSONException("empty file");
                }
                header = new JSONObject(line);
                // savedAt is required; a header without it is rejected here.
                savedAtMillis = header.getLong("savedAt");
                // Remembered only once the header has parsed.
                this.fileName = fileName;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist header in " + fileName, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Reads the tracks of the file whose header was read. Never null; a bad file throws. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (header == null) {
                throw new IOException("No playlist header read");
            }
            try (BufferedReader reader = open(context, fileName)) {
                // Skips the header line already parsed.
                reader.readLine();
                Playlist result = new Playlist();
                // Keys that save() left out because their value was null come back as null through
                // the fallback.
                result.id = header.optString("id", null);
                result.name = header.optString("name", null);
                result.playlistId = header.optString("playlistId", null);
                result.assetFolder = header.optString("assetFolder", null);
                // An unknown enum name throws IllegalArgumentException, which is wrapped below
                // like a JSON error.
                result.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
                result.shuffle = header.getLong("shuffle");
                result.position = header.getInt("position");
                // Each remaining line is one track; save() ends every line with a newline, so no
                // empty line is read, but a blank line in the file would fail the whole read.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    JSONObject track = new JSONObject(line);
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                            track.getString("uri"), track.optString("title", null), track.optString("description", null));
                    item.subtitle = track.optString("subtitle", null);
                    item.episodeIndex = track.optString("episodeIndex", null);
                    item.episodeCount = track.optString("episodeCount", null);
                    result.items.add(item);
                }
                int index = header.getInt("currentIndex");
                // Checked against the tracks just read, so a file whose index points past its list
                // loads with no current track.
                result.currentIndex = result.isValidIndex(index) ? index : -1;
                setState(LoaderState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist in " + fileName, e);
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                // JSONObject.put drops a key whose value is null, so null fields such as a missing
                // assetFolder are left out.
                JSONObject head = new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("playlistId", playlist.playlistId)
                        .put("assetFolder", playlist.assetFolder)
                        .put("currentIndex", playlist.currentIndex)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("shuffle", playlist.shuffle)
                        .put("position", playlist.position);
                out.write(head.toString());
                // JSONObject.toString() escapes newlines inside strings, so each object stays on
                // one line, as readPlaylist() needs.
                out.write('\n');
                for (AudioItem item : playlist.items) {
                    out.write(new JSONObject()
                            .put("type", item.type.name())
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("subtitle", item.subtitle)
                            .put("episodeIndex", item.episodeIndex)
                            .put("episodeCount", item.episodeCount)
                            .toString());
                    out.write('\n');
                }
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write " + fileName, e);
            }
        }

        private static BufferedReader open(Context context, String fileName) throws IOException {
            // UTF-8 matches the encoding save() writes with.
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
        }

        /** A cancelled state is never overwritten. */
        private synchronized boolean setState(LoaderState newState) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
