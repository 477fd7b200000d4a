/*
 * Holds one screen's tracks plus the play position, repeat mode and play order, and moves through
 * them. step() finds the neighbour of an index in sequential or shuffled order, wrapping only when
 * the whole list repeats; advance() and previous() use it to change currentIndex. PlaylistBuilder
 * makes a list from parallel resource arrays, fetching feed entries through FeedReader.
 * PlaylistLoader stores a list as a JSON file in app storage and reads it back. The object is
 * mutated in place, so every holder sees the same current index and playback state.
 */
package com.obrerix.dubapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current one, the repeat mode and the play order. Made by
 * PlaylistBuilder; the screens and AudioService share one instance once it is handed over.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user skips; AUTOMATIC: a track has ended. */
    public enum TrackAdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandTrigger { MANUAL, AUTOMATIC }

    /**
     * The list's key; it also serves as the asset folder and, up to the first slash, as the owner
     * tag.
     */
    public final String id;
    public String title;
    public final List<AudioItem> items;
    /** The asset folder of the list's bundled tracks. */
    public final String folder;
    /** The screen that shows the list's items. */
    public String ownerClassName;
    /** The part of the owning screens' class names that the list's key starts with. */
    public final String ownerTag;
    /** What is known of the list as a whole; copied over when a manager expands it. */
    public String author, description, imageUrl, category, url, language, fileName;
    public int sortOrder, flags;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /**
     * A permutation of item indices giving the shuffled play order; step() rebuilds it when its
     * size no longer matches the item count.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * -1 means no track is current, and getCurrentItem() then gives null.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.folder = id;
        // Takes the text before the first slash: an id of "a/b" gives "a", an id without a slash
        // is kept whole, and a null id gives an empty tag.
        this.ownerTag = id == null ? "" : id.split("/")[0];
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** Whether the index is the list's current track. */
    public boolean isPlayingIndex(int index) {
        // The non-negative check keeps -1 from counting as current when no track is current.
        return index >= 0 && index == currentIndex;
    }

    /** The URI of the track at the index: its key in the download cache. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the track, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first track with that URI, or -1. */
    public int indexOfUri(String uri) {
        // A linear scan from the start, so with duplicate URIs the first one wins.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Whether the other is this very list object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Called before lists are compared; there is nothing to prepare. */
    public static void initComparison() {
    }

    /** Whether the list has the same key as the other one (null-safe). */
    public boolean isSameAs(Playlist other) {
        // Compares keys only, so two separately built lists with the same id count as the same.
        return other != null && id.equals(other.id);
    }

    /**
     * Whether the screen's list is expanded by its playlist manager rather than built at once: it
     * is when one of its entries is a podcast feed, whose episodes must be fetched.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the type array is read, and one feed entry anywhere is enough.
        for (String type : context.getResources().getStringArray(typesResId))
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.FEED)
                return true;
        return false;
    }

    /** Rebuilds the shuffled play order. */
    public void shuffle() {
        // A fresh list of 0..n-1 in random order replaces any earlier order; for 3 items it might
        // be [2, 0, 1].
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The index one step before (-1) or after (+1) the given one in the play order; past either
     * end it wraps when the whole list repeats, else it is -1.
     */
    private int step(int index, int direction) {
        boolean shuffled = playOrder == PlayOrder.SHUFFLE;
        // This also covers the first shuffle, when the order is still empty, and a list whose item
        // count has changed.
        if (shuffled && shuffleOrder.size() != items.size())
            shuffle();
        // Works on positions in the play order; in shuffle mode the index is first looked up in
        // shuffleOrder. An index of -1 (nothing current) is either not found or used as is, and
        // either way gives position 0, so the first forward step lands on the first track of the
        // order.
        int position = (shuffled ? shuffleOrder.indexOf(index) : index) + direction;
        if (position < 0 || position >= items.size()) {
            // Without whole-list repeat, the ends are hard stops. An empty list also stops here,
            // which keeps the modulo below from dividing by zero.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
                return -1;
            // Wraps past either end. With 4 items, stepping +1 from position 3 gives 4, and
            // (4+4)%4 = 0, the first; stepping -1 from 0 gives -1, and (-1+4)%4 = 3, the last.
            position = (position + items.size()) % items.size();
        }
        // Maps the play-order position back to an item index.
        return shuffled ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A track that ends is played again when one
     * track repeats. Returns false, with the current track kept, when there is no next track.
     */
    public boolean advance(TrackAdvanceMode mode) {
        // A track that ended under one-track repeat keeps its index, and the result only says
        // whether there is a valid track to replay. A manual skip falls through and moves on
        // normally.
        if (mode == TrackAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        int next = step(currentIndex, 1);
        // At the end of the list without whole-list repeat, currentIndex is left unchanged.
        if (next < 0)
            return false;
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track of the play order, if there is one. */
    public void previous() {
        int previous = step(currentIndex, -1);
        // At the start of the list without repeat, the current track stays.
        if (previous >= 0)
            currentIndex = previous;
    }

    /**
     * Makes a playlist from the track arrays: each entry's type word (AudioItem.TrackType) tells
     * what its file is. A feed entry is fetched, and each of its episodes becomes a track.
     */
    public static class PlaylistBuilder {
        public String key;
        public String title;
        public ExpandTrigger expandTrigger = ExpandTrigger.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String author, description, imageUrl, category, url, language, fileName;
        public int sortOrder, flags;
        /**
         * Parallel arrays indexed alike: titles, descriptions and trackTypes must be at least as
         * long as files. They are empty by default, so a build with no tracks gives an empty list.
         */
        private String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};
        /**
         * Volatile because cancel() and the status checks may run on threads other than the one in
         * build().
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;

        /**
         * Keeps nothing from the context; key and title stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return setTracks(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
        }

        /** Stops a build under way, from any thread; the build then counts as cancelled. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not built yet. */
        public boolean isPending() {
            // Once build() has run, built stays true whether the build succeeded, failed or was
            // cancelled, so this is true only before the first build.
            return !running && !built;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // The cancel flag is checked between entries, so an entry already being read, such
                // as a feed fetch, finishes first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
                    if (type == AudioItem.TrackType.FEED)
                        items.addAll(FeedReader.readEpisodes(files[i]));
                    else
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                }
                // A cancel during or after the last entry still discards all the work here.
                if (cancelled)
                    return null;
                // The builder's settings are copied onto the new list, so later assignments to the
                // builder's fields do not reach it.
                Playlist playlist = new Playlist(key, title, items);
                playlist.playOrder = playOrder;
                playlist.repeatMode = repeatMode;
                playlist.ownerClassName = detailActivityClassName;
                playlist.author = author;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.url = url;
                playlist.language = language;
                playlist.fileName = fileName;
                playlist.sortOrder = sortOrder;
                playlist.flags = flags;
                return playlist;
            } catch (IOException e) {
                return null;
            } finally {
                // Runs on every exit, including cancel and failure, so isRunning() never stays
                // true after a build.
                running = false;
                built = true;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or reads one back: open() reads the file and
     * its save time (timestamp), read() makes the playlist. A cancel from another thread sets
     * state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread cancels by setting CANCELLED, and moveTo() never
         * leaves that state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file, set only when open() parses successfully; read() depends on it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Sets the state unless a cancel came first. */
        private synchronized void moveTo(LoaderState next) {
            // Once the state is CANCELLED it stays so, and the later steps of open(), read() or
            // write() cannot mark the work DONE or FAILED.
            if (state != LoaderState.CANCELLED)
                state = next;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            // Uses UTF-8 to match write(); the file lives in the app's private files directory.
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                // Reads in 8192-char chunks until end of file or a cancel, and the stream is
                // closed either way.
                for (int read; (read = in.read(buffer)) > 0 && !isCancelled(); )
                    text.append(buffer, 0, read);
            }
            // After a cancel nothing is parsed, so json stays unset and read() must not be called.
            if (isCancelled())
                return;
            try {
                json = new JSONObject(text.toString());
                // The timestamp key is required: a file without it counts as FAILED, just like
                // malformed JSON.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            try {
                // Requires a successful open(). The keys items, uri, type, id, repeatMode and
                // playOrder are required, and the rest fall back to defaults.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The type is stored by enum name, so an unknown name makes valueOf throw, and
                    // that is reported as an unreadable file.
                    AudioItem item = new AudioItem(track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")),
                            track.optString("title"), track.optString("description"));
                    // Missing track text fields, like the title and description above, read back
                    // as empty strings, unlike the list-level fields below, which default to null.
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.date = track.optString("date");
                    item.year = track.optString("year");
                    // A missing duration reads as 0.
                    item.duration = track.optInt("duration");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), items);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.category = json.optString("category", null);
                loaded.url = json.optString("url", null);
                loaded.language = json.optString("language", null);
                loaded.fileName = json.optString("fileName", null);
                loaded.sortOrder = json.optInt("sortOrder");
                loaded.flags = json.optInt("flags");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, with the time of saving. */
        public void write(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is put as null, so unset fields are simply
                    // absent from the file and read() gives them their defaults.
                    tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("year", item.year).put("duration", item.duration));
                }
                // The save time is the current clock in ms since the epoch; open() exposes it as
                // timestamp.
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
                        .put("ownerClassName", playlist.ownerClassName).put("author", playlist.author)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("url", playlist.url)
                        .put("language", playlist.language).put("fileName", playlist.fileName)
                        .put("sortOrder", playlist.sortOrder).put("flags", playlist.flags)
                        .put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(saved.toString());
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
