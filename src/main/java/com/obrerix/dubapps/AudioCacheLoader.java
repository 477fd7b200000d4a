package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map, registers it with AudioCacheService under
 * the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.obrerix.dubapps.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(FILENAME);
        String answer = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getMaxCacheSize());
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obrerix.dubapps.AudioCacheLoader.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(FILENAME, fileName)
                        .putExtra(MERGE_AND_DELETE, request.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
