package com.obrerix.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file's name to that file of the app's
 * files, in the foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's writers show while they run in the foreground. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        String fileName = request.getStringExtra(FILENAME);
        String answer = "SAVED";
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        try {
            if (map == null)
                throw new IOException("No cache registered as " + fileName);
            map.write(getFileStreamPath(fileName));
        } catch (IOException e) {
            answer = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obrerix.dubapps.AudioCacheSaver.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, fileName));
    }
}
