/*
 * Callback interface for the result of reading a track's tags.
 */
package com.obrerix.dubapps;

/**
 * Told the tags read from a track, on the main thread; null when none could be read.
 */
public interface MetadataCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
