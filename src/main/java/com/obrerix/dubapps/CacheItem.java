/*
 * Holds the mutable record of one cached URI, whose state enum also maps each state to an optional
 * status string for display.
 */
package com.obrerix.dubapps;

import android.content.Context;

/**
 * What the cache records of one URI: its state, its downloaded file, whether a download of it
 * is complete (flagged), and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(0);

        private final int label;

        /**
         * A label of 0 marks a state with no string resource, which getLabel turns into an empty
         * line instead of looking it up.
         */
        CacheState(int label) {
            this.label = label;
        }

        /** The status line shown for the state; empty for the quiet ones. */
        public String getLabel(Context context) {
            return label == 0 ? "" : context.getString(label);
        }
    }

    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public boolean flagged;
    /** The saved playback position in ms; -1 for none. */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies all four public fields into a new item, so a caller can keep a snapshot that later
     * changes to this one do not alter.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.state = state;
        copy.filePath = filePath;
        copy.flagged = flagged;
        copy.progress = progress;
        return copy;
    }
}
