/*
 * Holds a list of tracks, a current index and the modes that choose the next track, with two
 * helpers that fill it. PlaylistReader parses or writes the JSON form kept in the app's private
 * files. PlaylistBuilder makes a playlist from parallel resource arrays. next() and previous()
 * move through a playing order, which is the list itself when sequential and shuffleOrder when
 * shuffling, and return an index into items. The reader and the builder each keep a volatile state
 * that another thread can set to cancel between steps; a cancelled build returns null, and a
 * cancelled read leaves the held playlist as it was.
 */
package com.sylarel.tickingclocksounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** The tracks of a screen, the current one, and the order and repeat mode they play in. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * One Random shared by all playlists, made on the first shuffle by checkInitialized.
     */
    private static Random random;

    String id;
    String name;
    /** The asset folder of the tracks: the name up to its first '/'. */
    String folder;
    int version;
    long created;
    long updated;
    String description;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    private int currentIndex;

    private Playlist(String id, String name) {
        // A null id falls back to the name. The name must not be null, because it is searched for
        // a slash.
        this.id = (id != null ? id : name);
        this.name = name;
        int slash = name.indexOf('/');
        // For example, "clocks/Sounds" gives "clocks", and a name with no slash gives "", which
        // AudioService reads as assets at the top level.
        folder = (slash >= 0 ? name.substring(0, slash) : "");
    }

    /** The playlist that {@code reader} has read from its file. */
    Playlist(PlaylistReader reader, Context context) {
        this(reader.playlist.id, reader.playlist.name);
        version = reader.playlist.version;
        created = reader.playlist.created;
        updated = reader.playlist.updated;
        description = reader.playlist.description;
        // Only the fields kept in the file are taken; the shuffle and repeat modes, the current
        // index and the state start at their defaults.
        items = reader.playlist.items;
    }

    /** Whether the playlist is expanded by the playlist manager, which may reach the network. */
    static boolean isExpandable(Context context) {
        return NetworkUtils.isConnected();
    }

    static void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        // Starts at 0. setCurrentIndex accepts any value, and getCurrentItem then returns null for
        // an index outside the list.
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves on and returns the new current index, or -1 when playback ends here. At a track's end
     * the repeat mode decides; a manual move goes round from the last track to the first. */
    int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeating one track holds the index only when a track ends; a manual next still moves
        // on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // Example: shuffled with order [2, 0, 3, 1] and current index 3, position() gives 2, the
        // next position is 3, and the new current index is 1.
        int position = position() + 1;
        if (position >= items.size()) {
            // With repeat OFF, the end of the last position ends playback and leaves currentIndex
            // unchanged. ALL_TRACKS and every manual move wrap to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves back and returns the new current index; from the first track it goes round to the last. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // A current index missing from the shuffle order gives position -1, so previous() goes to
        // the last position and next() to the first.
        int position = position() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Where the current track stands in the playing order. */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // A missing order, or one sized for a different number of items, is drawn again. next()
        // and previous() call position() before indexAt, which is what gives indexAt an order to
        // read in shuffle mode.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Draws a new playing order for shuffle mode. */
    void shuffle() {
        checkInitialized();
        shuffleOrder = new ArrayList<>();
        // The order starts as 0 to n-1 and is then permuted; four items might give [2, 0, 3, 1].
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    boolean isSameAs(Playlist other) {
        // Two playlists count as the same by id alone, whatever their items or modes.
        return other != null && id.equals(other.id);
    }

    /** Reads a playlist from its JSON file in the app's files folder, and writes one. */
    static class PlaylistReader {

        enum ReaderState { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so that one thread can set CANCELLED while read() runs on another.
         */
        volatile ReaderState state = ReaderState.IDLE;
        long lastModified;
        private Playlist playlist;

        PlaylistReader() {
        }

        PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Whether the last read stopped before its end because it was cancelled. A file that is not
         * a playlist leaves the reader FAILED and throws instead. */
        boolean isFailed() {
            return state == ReaderState.CANCELLED;
        }

        void read(Context context, String fileName) throws IOException {
            state = ReaderState.READING;
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                // The time is taken after the file has opened, so a missing file throws before
                // lastModified changes.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                char[] buffer = new char[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel ends the read between chunks of up to 4096 chars, without parsing,
                    // without throwing, and without replacing the held playlist.
                    if (state == ReaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // "name", "items" and each item's "uri" are required, and a missing one throws
                // JSONException. The other keys have defaults: 0 for numbers, null for id,
                // description, artist, album and year, and "" for title, item description and
                // type.
                Playlist read = new Playlist(json.optString("id", null), json.getString("name"));
                read.version = json.optInt("version");
                read.created = json.optLong("created");
                read.updated = json.optLong("updated");
                read.description = json.optString("description", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.ItemType.fromName(entry.optString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    read.items.add(item);
                }
                // The held playlist is replaced only once the whole file has parsed.
                playlist = read;
                state = ReaderState.READ;
            } catch (JSONException e) {
                state = ReaderState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONArray array = new JSONArray();
                // Needs a reader made with a playlist, or one that has finished a read.
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, so read() gives such fields back
                    // as null or "". The type is lowercased with Locale.ROOT, so the device
                    // language does not change the stored text.
                    array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name().toLowerCase(Locale.ROOT))
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
                }
                JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("version", playlist.version)
                    .put("created", playlist.created)
                    .put("updated", playlist.updated)
                    .put("description", playlist.description)
                    .put("items", array);
                // Written as UTF-8 JSON indented by two spaces, the same charset read() decodes.
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers see IOException for write failures as well as read
                // failures.
                throw new IOException(e);
            }
        }
    }

    /** Makes a playlist from the track arrays of the resources. */
    static class PlaylistBuilder {

        enum ItemSource { RESOURCES }

        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        String id;
        String name;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        ItemSource itemSource = ItemSource.RESOURCES;
        int version;
        long created;
        long updated;
        String description;
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Empty until setTracks is called, so a build without tracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays run in parallel: titles, descriptions and types each need an entry at
         * every index of files.
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            return setTracks(files, titles, descriptions, types);
        }

        /** The playlist, or null when the build was cancelled. */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.version = version;
            playlist.created = created;
            playlist.updated = updated;
            playlist.description = description;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                // Checked before each item and once after the loop, so a cancel from another
                // thread makes build() return null instead of a partial playlist.
                if (isCancelled()) {
                    return null;
                }
                // RUNNING is set only when an item is being added, so a build with no files goes
                // from PENDING straight to FINISHED.
                state = ExpanderState.RUNNING;
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.ItemType.fromName(types[i])));
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
