/*
 * Describes one playable track. Its identity is a type and a uri, both final. Title, description
 * and the episode fields are mutable text. isSameAs and areSame compare identity only.
 * writeToParcel writes all seven fields as strings in a fixed order, and CREATOR reads them back
 * in that same order, so the two have to change together.
 */
package com.norterio.anittaatencion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /**
     * What a track is, named in the screens' track_types arrays by the lower-case constant name:
     * "asset" (a file under the app's assets), "file" (a remote file, by its http url), "stream" (a live
     * stream) or "feed" (a podcast feed, which the playlist manager expands into its episodes).
     */
    public enum Type {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track_types word names. */
        public static Type of(String word) {
            // Locale.US keeps the upper-casing independent of the device locale, so " feed "
            // becomes FEED everywhere. An unknown word makes valueOf throw
            // IllegalArgumentException, and a null word throws NullPointerException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance is returned by every empty() call. Its title and description are
     * mutable, so a change made through one caller is seen by all of them.
     */
    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "", "");

    public final Type type;
    public final String uri;
    public String title;
    public String description;
    /** Optional: the feed an episode came from, its index and the feed's episode count. */
    public String subtitle;
    public String episodeIndex;
    public String episodeCount;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** Stands in where there is no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // True for FILE, STREAM and FEED alike. Only FILE is cacheable.
        return type != Type.ASSET;
    }

    /** Only remote files can be downloaded to the cache; never live streams or assets. */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /** The same track: same type and uri. False for null. */
    public boolean isSameAs(AudioItem other) {
        // Title and episode text are ignored, so a retitled copy of a track still counts as the
        // same track.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track. A null and a non-null item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written by name, and createFromParcel turns it back with valueOf.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(subtitle);
        out.writeString(episodeIndex);
        out.writeString(episodeCount);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so uri, title and description
            // are read in the order they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.subtitle = in.readString();
            item.episodeIndex = in.readString();
            item.episodeCount = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
