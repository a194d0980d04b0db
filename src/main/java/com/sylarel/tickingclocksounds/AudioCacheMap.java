/*
 * Holds the download state of each remote track, keyed by its URI string, and converts it to and
 * from a Parcel so the loader and saver services can move it to and from a file. Setters create an
 * entry on first use through obtainItem, while getters never add one and fall back to defaults.
 * Only state changes reach the listener; progress, path and completion updates are silent. Entries
 * keep insertion order, so a map that is written and read back lists them in the same order.
 */
package com.sylarel.tickingclocksounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements CacheBinding, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String uri = in.readString();
                final CacheItem item = new CacheItem();
                item.path = in.readString();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.completed = in.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not written to the Parcel, so a map rebuilt by CREATOR has no listener until setListener is
     * called.
     */
    private transient CacheListener listener;

    /// Returns the item for the URI, adding a new one when there is none yet
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Called synchronously on the caller's thread, after the entry has already been updated.
     */
    private void notifyListener(String fromUri, CacheItem.CacheState state) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // When the URI is absent this returns a fresh default item that is not stored, so changes
        // made to it do not reach the map.
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Built only from the external storage root and a fixed relative path, so it is the same
        // for every entry and every map.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sylarel.tickingclocksounds/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public void setItemState(String fromUri, int progress, CacheItem.CacheState state) {
        final CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        item.state = state;
        notifyListener(fromUri, state);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState state) {
        obtainItem(fromUri).state = state;
        notifyListener(fromUri, state);
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        obtainItem(fromUri).path = path;
    }

    @Override
    public void setItemCompleted(String fromUri, boolean completed) {
        obtainItem(fromUri).completed = completed;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // Only the completed flag counts here; the state, such as DOWNLOADED, is not consulted.
        final CacheItem item = items.get(fromUri);
        return item != null && item.completed;
    }

    @Override
    public CacheItem.CacheState getItemStatus(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getItemPath(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    @Override
    public String getItemLabel(String fromUri) {
        // Example: a path ending in /cache/1a2b_tick.mp3 gives the label 1a2b_tick.mp3, and an
        // unknown URI gives an empty label.
        final String path = getItemPath(fromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public String createItemPath(String fromUri) {
        // The name is the hex of the URI's hashCode, followed by an underscore and the last path
        // segment when there is one; a URI ending in /sounds/tick.mp3 gives that hex followed by
        // _tick.mp3. Two URIs with the same hash and the same last segment get the same path.
        String name = Integer.toHexString(fromUri.hashCode());
        final String segment = Uri.parse(fromUri).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name += "_" + segment;
        }
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that CREATOR knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.completed ? 1 : 0);
        }
    }
}
