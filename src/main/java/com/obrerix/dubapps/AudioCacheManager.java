package com.obrerix.dubapps;

/**
 * What the screens read of the download cache: each URI's state and its saved position.
 */
public interface AudioCacheManager {

    /** Told of every change of a URI's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem.CacheState getStatus(String key);

    /** The saved playback position in ms, or -1 when there is none. */
    int getProgress(String key);
}
