/*
 * Describes one playlist track by its URI, display texts, optional tags and a type that decides
 * where the track comes from. The type drives the checks: FILE is an asset, URL is a remote file
 * the cache can keep, and STREAM is a live stream; both non-FILE types carry a URL. Items travel
 * between components as Parcels, which is how SetRingtoneService receives them.
 */
package com.sylarel.tickingclocksounds;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The track types of {@code Audio239335_track_types}. */
    public enum ItemType {
        FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Matching ignores case: "url" and "stream" pick their types, and any other name, null
         * included, gives FILE.
         */
        static ItemType fromName(String name) {
            if ("url".equalsIgnoreCase(name)) {
                return URL;
            } else if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            }
            return FILE;
        }
    }

    /**
     * Every empty() call returns this one object, so a change to its public fields is seen by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", ItemType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public ItemType type;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** An asset under the playlist's folder. */
    public boolean isAsset() {
        return type == ItemType.FILE;
    }

    public boolean hasUrl() {
        return type != ItemType.FILE;
    }

    /** A remote file, which the audio cache can keep. */
    public boolean isDownloadable() {
        return type == ItemType.URL;
    }

    public static String normalizeUri(String uri) {
        String normalized = (uri != null ? uri.trim() : "");
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Whether both name the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem)o;
        // Artist, album and year are left out of equality, as they are out of hashCode.
        return type == other.type && java.util.Objects.equals(uri, other.uri)
            && java.util.Objects.equals(title, other.title)
            && java.util.Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel, and type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they take uri, title and description
            // in write order; type is filled in afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = ItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
