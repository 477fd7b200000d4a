package com.obrerix.dubapps;

import android.content.Context;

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

    public final String id;
    public String title;
    public final List<AudioItem> items;
    /** The asset folder of the list's bundled tracks. */
    public final String folder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public List<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.folder = id;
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

    /** Whether the list has the same key as the other one (null-safe). */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** Rebuilds the shuffled play order. */
    public void shuffle() {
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
        if (shuffled && shuffleOrder.size() != items.size())
            shuffle();
        int position = (shuffled ? shuffleOrder.indexOf(index) : index) + direction;
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
                return -1;
            position = (position + items.size()) % items.size();
        }
        return shuffled ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A track that ends is played again when one
     * track repeats. Returns false, with the current track kept, when there is no next track.
     */
    public boolean advance(TrackAdvanceMode mode) {
        if (mode == TrackAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        int next = step(currentIndex, 1);
        if (next < 0)
            return false;
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track of the play order, if there is one. */
    public void previous() {
        int previous = step(currentIndex, -1);
        if (previous >= 0)
            currentIndex = previous;
    }

    /**
     * Makes a playlist from the track arrays: each entry's type word (AudioItem.TrackType) tells
     * what its file is.
     */
    public static class PlaylistBuilder {
        public String key;
        public String title;
        public ExpandTrigger expandTrigger = ExpandTrigger.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        private String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};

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

        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], AudioItem.TrackType.fromWord(trackTypes[i]), titles[i], descriptions[i]));
            Playlist playlist = new Playlist(key, title, items);
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }
}
