package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED), in
 * the foreground, and answers SAVED, with the request's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.obrerix.dubapps.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        Intent answer = new Intent("com.obrerix.dubapps.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setFlagged(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            answer.putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            answer.setAction("com.obrerix.dubapps.AudioCacheUpdater.broadcast.ERROR");
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                answer.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key));
    }
}
