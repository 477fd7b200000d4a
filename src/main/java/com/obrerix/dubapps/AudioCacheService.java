package com.obrerix.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service for managing an audio cache
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * The maximum audio cache size
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Filename for the current audio cache map
     */
    private String currentFile = "";

    /**
     * The notification builder
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The notification manager
     */
    private NotificationManager notificationManager;

    /**
     * The local broadcast manager
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A map of audio cach maps
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A set of currently active pending downloads
     */
    private Set<String> pendingDownloads;

    /**
     * The active download receiver
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The active saver receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The filename to sent in the active save request (if any)
     */
    private String pendingSaveFile;

    /**
     * The loader receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The updater receiver
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The last time there was a change to the cache since being loaded or saved (RTC)
     */
    private long lastChangeTime;

    /**
     * The last time the cache was saved
     */
    private long lastSaveTime;

    /**
     * When the save in flight was started
     */
    private long pendingSaveStartTime;

    /**
     * The file currently being loaded by the service
     */
    private String loadingFile;

    /**
     * A filename queued for loading, waiting on the current save
     */
    private String queuedLoadFile = "";

    /**
     * A delete listener
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Deletions reported by the map are broadcast as DELETED on success, or as an error with
        // the path otherwise.
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The audio cache map currently in use
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

    /**
     * A status change listener
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change counts as unsaved, which is what lets saveIfChanged and
            // ONLY_IF_CHANGED requests decide whether to write.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction(
                    "com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.obrerix.dubapps.extra.STATUS", status.name());
            i.putExtra("com.obrerix.dubapps.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Receives every status change after the local broadcast. Null means none.
     */
    private StatusListener externalListener;

    /**
     * Number of active downloads
     */
    private int activeDownloads;

    /**
     * Prefix of the preference marking a file as not found
     */
    private static final String MARK_PREF_PREFIX = "notfound_";

    /**
     * Gets the name of the shared preference for marking
     * whether a file exists or not
     *
     * @param fileName audio cache filename
     * @return The preference name
     */
    private @NonNull
    static String getNotFoundMarker(@NonNull String fileName) {
        return MARK_PREF_PREFIX + fileName;
    }

    /**
     * Gets whether a file was marked as not found
     *
     * @param context  a context
     * @param fileName the audio cache filename
     * @return True if the file is marked not foudn
     */
    private static boolean isNotFound(@NonNull Context context, @Nullable String fileName) {
        // Example: the file "a" maps to the boolean preference "notfound_a" in the
        // "AudioCacheService" preferences. A null or empty name is never marked.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String prefName = getNotFoundMarker(fileName);
                return prefs.getBoolean(prefName, false);
            }
        }
        return false;
    }

    /**
     * Marks a file as not found
     *
     * @param context  a context
     * @param fileName the audio cache filename
     */
    private static void markNotFound(@NonNull Context context, @Nullable String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    String prefName = getNotFoundMarker(fileName);
                    ed.putBoolean(prefName, true);
                    // apply writes in the background, so a read right after sees the new value in
                    // memory.
                    ed.apply();
                }
            }
        }
    }

    /**
     * Saves the active cache if it has changed, either through
     * the running service or by starting the service
     *
     * @param context a context
     * @param service the running service or null
     */
    static void saveCache(@NonNull Context context, @Nullable AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        // Used when no running service is at hand. The save goes through onStartCommand and is
        // skipped if nothing changed.
        Intent i = new Intent("com.obrerix.dubapps.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        // When no service is running, the request creates one. In an instance that has recorded no
        // change since creation, both times are 0 and the request does nothing.
        i.putExtra("com.obrerix.dubapps.extra.ONLY_IF_CHANGED", true);
        context.startService(i);
    }

    /**
     * Called when the service first starts up
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id passed to the builder in getNotificationBuilder. Channels
            // exist only from API 26, and older versions ignore the id.
            String channelId = "audio_cache";
            CharSequence cname = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, cname, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY sentinel, so the service always starts with a usable
        // map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obrerix.dubapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obrerix.dubapps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so no save counts as in flight. The same holds for loadingFile
                // below.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obrerix.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obrerix.dubapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obrerix.dubapps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obrerix.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obrerix.dubapps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Gets the default maximum size of the audio cache
     *
     * @return The maximum cache size
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Called when the service is being stopped (or killed)
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered, so the SAVED reply for this save is not handled
        // by this instance.
        saveIfChanged();
        if (cache != null) {
            // The map may stay registered in the static cacheMaps after the service is gone, so
            // its listeners are detached to keep it from calling into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Called when the app has received a low memory warning
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when the service is requested to execute a command
     *
     * @param intent  The intent
     * @param flags   Startup flags
     * @param startId A start id
     * @return Service start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obrerix.dubapps.AudioCache.action.START")) {

        } else if (action.equals("com.obrerix.dubapps.AudioCache.action.SAVE_CACHE")) {
            final String USE_FILENAME = "com.obrerix.dubapps.extra.FILENAME";
            String fn = intent.getStringExtra(USE_FILENAME);
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveFile
            // and loadFile do nothing.
            if ((fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0)
                fn = currentFile;
            final String ONLY_IF_CHANGED = "com.obrerix.dubapps.extra.ONLY_IF_CHANGED";
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the cache is written even when nothing changed.
            if (!onlyIfChanged || hasPendingChanges())
                saveFile(fn);
        } else if (action.equals("com.obrerix.dubapps.AudioCache.action.LOAD_CACHE")) {
            final String USE_FILENAME = "com.obrerix.dubapps.extra.FILENAME";
            String fn = intent.getStringExtra(USE_FILENAME);
            if ((fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0)
                fn = currentFile;
            loadFile(fn);
        } else if (action.equals("com.obrerix.dubapps.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.obrerix.dubapps.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obrerix.dubapps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.obrerix.dubapps.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            removeFromCache(uri);
        }
        // Not restarted after being killed unless a new start request arrives, so intent here is
        // always a real start intent.
        return START_NOT_STICKY;
    }

    /**
     * Called when a task of the app has been removed
     *
     * @param intent The intent
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Called when the service has bound to something
     *
     * @param intent The intent that created the binding
     * @return The binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called when a service has unbound from something
     *
     * @param intent The intent that created the binding
     * @return True if we can bind again
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind.
        return true;
    }

    /**
     * Selects an audio cache map
     *
     * @param key The audio cach map key
     * @param copyNotFound Whether to merge the current cache into the selected one
     */
    private void selectFile(@NonNull String key, boolean copyNotFound) {
        // A registered map is reused as is. An unknown key gets a new empty map, registered at
        // once so later lookups find it, and a load of that key is started to fill it.
        AudioCacheMap newCache = findCacheMap(key);
        if (newCache == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(key, cache);
            loadFile(key);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (copyNotFound && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        currentFile = key;
    }

    /**
     * Finds an audio cache map with the specified key
     *
     * @param key The key to look up
     * @return The audio cache map or null
     */
    public static @Nullable
    AudioCacheMap findCacheMap(@Nullable String key) {
        // A null or empty key, or no registry yet, gives null.
        if (key != null && key.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Registers a cache map
     * globally
     *
     * @param key  The map key
     * @param item The cache map
     */
    public static void registerCache(@Nullable String key, @Nullable AudioCacheMap item) {
        if (key != null && key.length() > 0) {
            // A null item removes the key. An empty or null key is ignored.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (item != null)
                    cacheMaps.put(key, item);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Saves the active cache if it has changed
     * since last time
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // saveIfChanged writes to currentFile. If that is empty, startSaving does nothing.
            long now = System.currentTimeMillis();
            startSaving(currentFile, cache);
        }
    }

    /**
     * Saves the current audio cache map
     *
     * @param key The map key
     */
    private void saveFile(String key) {
        startSaving(key, cache);
    }

    /**
     * Internal method for initiating a save operation
     *
     * @param key   The key
     * @param cache The cache
     */
    private void startSaving(@NonNull String key, @Nullable AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null) {
            // A save of a key that is already in flight is dropped. pendingSaveFile is cleared
            // only by the saver's SAVED, CANCELLED or ERROR broadcast for that same key.
            if (!key.equals(pendingSaveFile)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the key before the saver starts, so a lookup of that
                // key finds this map.
                registerCache(key, cache);
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                i.putExtra(FILENAME, key);
                pendingSaveFile = key;
                pendingSaveStartTime = System.currentTimeMillis();
                // From API 26, a service started this way must call startForeground promptly, or
                // the system stops it.
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Loads the specified file
     *
     * @param key The key
     */
    void loadFile(String key) {
        if (key != null && key.length() > 0) {
            // A repeated request for the file already loading is ignored until the loader's
            // LOADED, CANCELLED, ERROR or FILE_NOT_FOUND broadcast clears loadingFile.
            if (!key.equals(loadingFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                i.putExtra(FILENAME, key);
                loadingFile = key;
                startService(i);
                // Once a queued file starts loading, it is removed from the queue.
                if (key.equals(queuedLoadFile))
                    queuedLoadFile = "";
            }
        }
    }

    /**
     * Starts loading and merging the specified file
     * and then gets rid of it afterwards
     *
     * @param key The audio cache key
     */
    public void loadAndMerge(@NonNull String key) {
        if (key.length() > 0) {
            // Files already merged, or reported missing during a merge, are skipped. The current
            // file is never merged into itself.
            if (!isNotFound(this, key)) {
                if (!key.equals(currentFile)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.obrerix.dubapps.extra.FILENAME", key);
                    i.putExtra("com.obrerix.dubapps.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * Starts the process of switching
     * to the specified cache file
     * NOTE: This method asynchronously
     * changes the audio cache being used
     *
     * @param key The audio cache key
     */
    public void setCurrentFile(@NonNull String key) {
        // An empty key is ignored. The same key returns early only while a map exists.
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0) {
                    // This must run before selectFile, which replaces cache and currentFile.
                    // Saving afterwards would write the new map under the new key.
                    persistCurrent();
                    selectFile(key, false);
                } else
                    selectFile(key, true);
            } else
                selectFile(key, false);
        }
    }

    /**
     * Registers the current cache under the current
     * file and saves it to that file
     */
    private void persistCurrent() {
        registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Gets whether there are any outstanding
     * changes since the last save operation
     *
     * @return True if we haven't saved the latest
     * changes
     */
    private boolean hasPendingChanges() {
        // Example: a change at 1000 and a completed save at 1500 means no pending changes. A later
        // change at 1600 makes this true again. lastSaveTime is set only when the saver reports
        // SAVED for the pending key, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Gets the notification builder
     *
     * @return The notification builder
     */
    @NonNull
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shows a foreground notification
     *
     * @param notification The foreground notification
     */
    private void showForegroundNotification(@NonNull Notification notification) {
        // One increment per download that startDownload starts. The decrements
        // in the receivers bring it back down, and reaching zero is what saves the cache and drops
        // the foreground notification.
        ++activeDownloads;
        // The same id is used for the progress updates, so they replace this notification rather
        // than adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds an item to the pending downloads collection
     *
     * @param uri An item awaiting download
     */
    private void addPendingDownload(@NonNull String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Gets whether the specified uri is pending or not
     *
     * @param uri The uri to look up
     * @return True if it is pending
     */
    boolean isPendingDownload(@NonNull String uri) {
        // A null uri or an absent set gives false.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }


    /**
     * Gets the status of an audio cache
     * item.
     *
     * @param key The cache item's key
     * @return The status
     */
    @Override
    public CacheItem.CacheState getStatus(@NonNull String key) {
        if (cache != null)
            return cache.getStatus(key);
        // With no map, the status is NONE, the progress below is -1, and the paths are empty.
        return CacheItem.CacheState.NONE;
    }

    /**
     * Gets the progress of a download
     *
     * @param key The cache item's key
     * @return The percent complete
     */
    @Override
    public int getProgress(@NonNull String key) {
        if (cache != null)
            return cache.getProgress(key);
        return -1;
    }

    /**
     * Updates the progress of a download
     *
     * @param key    The cache item's key
     * @param newVal The percent complete
     * @param status The status
     */
    public void updateProgress(@NonNull String key, int newVal, CacheItem.CacheState status) {
        if (cache != null)
            cache.updateProgress(key, newVal, status);
    }

    /**
     * Sets the progress of a download
     *
     * @param key    The cache item's key
     * @param newVal The percent complete
     */
    public void setProgress(@NonNull String key, int newVal) {
        if (cache != null)
            cache.setProgress(key, newVal);
    }

    /**
     * Updates the status
     *
     * @param key    The cache item's key
     * @param status The status
     */
    public void setStatus(@NonNull String key, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }


    /**
     * Broadcasts a message indicating that an item
     * has been downloaded to the cache
     *
     * @param uri  The uri that was downloaded
     * @param path The location of the downloaded
     *             file
     */
    void broadcastDownloaded(@NonNull String uri, @NonNull String path) {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
        i.putExtra("com.obrerix.dubapps.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts a message indicating that an item
     * has already been downloaded to the cache
     *
     * @param uri  The uri that was downloaded
     * @param path The location of the downloaded
     *             file
     */
    private void broadcastAlreadyInCache(@NonNull String uri, @NonNull String path) {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
        i.putExtra("com.obrerix.dubapps.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts a message indicating that an audio
     * cache file has finished loading
     *
     * @param filename The filename for the current cache
     */
    void broadcastLoaded(@NonNull String filename) {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts a message indicating that a load
     * or save operation has been cancelled
     */
    void broadcastCancelled(@NonNull String filename) {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }


    /**
     * Broadcasts a message indicating that an item
     * has been deleted from the cache
     *
     * @param uri  The uri that was downloaded
     * @param path The location of the downloaded
     *             file
     */
    void broadcastDeleted(@NonNull String uri, @NonNull String path) {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
        i.putExtra("com.obrerix.dubapps.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts a message indicating that
     * an error has occurred
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts a message indicating that an error
     * has occurred, with an error message
     */
    void broadcastErrorMessage(@NonNull String file, @NonNull String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.obrerix.dubapps.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Gets whether the specified file currently is
     * tracked by the audio cache
     *
     * @param uri The uri to look up
     * @return True if the file is being tracked
     */
    public boolean isTracked(@NonNull String uri) {
        if (cache != null)
            return cache.contains(uri);
        return false;
    }


    /**
     * Requests a file to be downloaded
     *
     * @param uri      The uri of the download
     * @param autoplay Whether to automatically play the file after downloading
     * @return True if the download was started or already exists in the cache
     */
    public boolean requestDownload(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Requests a file to be downloaded
     *
     * @param uri          The uri of the download
     * @param overwrite    Whether to overwrite any cached file
     * @param autoplay     Whether to automatically play the file after downloading
     * @param playbackIntent The playback intent (if autoplay is specified)
     * @return True if the download was started or already exists in the cache
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent playbackIntent) {
        // Bail if the uri is already pending download
        if (isPendingDownload(uri))
            return true;

        // Get the notification object ready to show, since we will show it
        // now if we have to
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        // After onDestroy cache is null, and the request fails.
        if (cache != null) {

            if (uri != null && uri.length() > 0) {
                // If we intentionally aren't overwriting the cache
                if (!overwrite) {

                    // If the uri already exists in the cache
                    if (cache.isCached(uri)) {

                        // Get the filename for the cache
                        String path = cache.getFilePath(uri);

                        // If the file exists
                        if (new File(path).exists()) {

                            // The file is already cached; don't download it again
                            // but set the status just to make sure
                            cache.setStatus(uri, CacheItem.CacheState.READY);

                            // Let the world know
                            broadcastAlreadyInCache(uri, path);

                            // Return true for success
                            return true;
                        }
                    }
                }

                // Check the network connection
                if (NetworkState.isConnected()) {

                    // Set the status
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                    // Make sure the cache folder exists so we do not encounter
                    // any problems later in the downloader
                    File cacheFolder = new File(cache.getDirectory());
                    // The result is not checked, and mkdirs also returns false when the folder
                    // already exists.
                    cacheFolder.mkdirs();

                    // Create a path for the download
                    String path = cache.createPath(uri);

                    // Set the path
                    cache.setPath(uri, path);

                    // Create the download intent
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
                    i.putExtra("com.obrerix.dubapps.extra.TO_PATH", cache.getFilePath(uri));
                    i.putExtra("com.obrerix.dubapps.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", autoplay);
                    // The receiver compares this name with currentFile to tell which cache file
                    // the download belongs to.
                    i.putExtra("com.obrerix.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                    i.putExtra("com.obrerix.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playbackIntent != null)
                        i.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", playbackIntent);

                    // Tell the file downloader not to overwrite an existing file
                    final String OVERWRITE = "com.obrerix.dubapps.extra.OVERWRITE";
                    i.putExtra(OVERWRITE, false);
                    ArrayList<String> badTypes = new ArrayList<String>();
                    badTypes.add("text/html");
                    final String BAD_MIME_TYPES = "com.obrerix.dubapps.extra.UNACCEPTABLE_MIME_TYPES";
                    i.putStringArrayListExtra(BAD_MIME_TYPES, badTypes);

                    // Show the notification
                    showForegroundNotification(n);

                    // Start the download
                    startService(i);

                    // Add to the list of pending downloads
                    addPendingDownload(uri);

                    // Return true for success
                    return true;
                }
            }
        }

        // Return false for failure
        return false;
    }

    /**
     * Cancels the download of the specified item
     *
     * @param uri The uri of the download
     */
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.obrerix.dubapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
                i.putExtra("com.obrerix.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.obrerix.dubapps.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Deletes the cached file of the specified uri
     *
     * @param uri The uri of the cached file
     * @return True if the uri is cached
     */
    public boolean removeFromCache(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Without a network connection this returns false, even for a cached uri.
            if (NetworkState.isConnected()) {
                if (cache.isCached(uri)) {
                    final String filePath = cache.getFilePath(uri);
                    if (filePath != null && filePath.length() > 0) {
                        final File fileItem = new File(filePath);
                        if (fileItem.exists()) {
                            // Delete the file asynchronously
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        // The item stays tracked after deletion. It is only
                                        // unflagged and set back to READY.
                                        cache.setFlagged(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, filePath);
                                    } else
                                        broadcastErrorMessage(uri,
                                                getString(R.string.unable_to_delete_file, filePath));
                                }
                            }).execute(filePath);
                        } else {
                            // A missing file needs no deletion, so the item is reset straight
                            // away.
                            cache.setFlagged(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the specified cache item
     *
     * @param key The cache key
     * @return The cache item
     */
    @NonNull
    public CacheItem getCacheItem(@NonNull String key) {
        if (cache != null)
            return cache.getItem(key);
        // With no map, for example after onDestroy, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Gets the full path to a cached file
     *
     * @param uri The uri to find
     * @return The full path to the cached file or an empty string
     */
    @NonNull
    public String getFilePath(@NonNull String uri) {
        if (cache != null)
            return cache.getFilePath(uri);
        return "";
    }

    /**
     * Gets the cache directory
     *
     * @return The cache directory
     */
    @NonNull
    public String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Gets a temporary path to a cached file
     * that originated from the specified uri
     *
     * @param uri The uri to find
     * @return The full path to a temporary file
     * for the specified cache item
     */
    @NonNull
    public String getTempPath(@NonNull String uri) {
        if (cache != null)
            return cache.getTempPath(uri);
        return "";
    }

    /**
     * Checks whether the specified uri is cached
     *
     * @param uri The uri to check
     * @return True if the specified uri is cached
     */
    public boolean isCached(@NonNull String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    /**
     * Sets a flag on the specified item
     *
     * @param uri   The uri of the item
     * @param value The flag value
     */
    public void setFlagged(String uri, boolean value) {
        if (cache != null)
            cache.setFlagged(uri, value);
    }

    /**
     * Registered with LocalBroadcastManager, which delivers on the main thread. It handles only
     * downloader broadcasts for the current map or for uris that map tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.obrerix.dubapps.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the broadcast's cache file was current.
            // When false, the broadcast is still handled for the current map if that map tracks
            // the uri. In that case both the isActive branch and the updater hand-off below can
            // run for one DOWNLOADED broadcast.
            final boolean IS_ACTIVE = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                // A DOWNLOADING broadcast re-adds the uri to the pending set, so its completion is
                // counted even if the download was started by another instance.
                if (uri != null && uri.length() > 0 && (IS_ACTIVE || cache.contains(uri))) {
                    String tempFile = intent.getStringExtra("com.obrerix.dubapps.extra.TO_PATH");
                    final CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADING;
                    cache.setStatus(uri, status);
                    addPendingDownload(uri);

                    // Broadcast to let everyone know
                    Intent i = new Intent();
                    i.setAction("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
                    i.putExtra("com.obrerix.dubapps.extra.TO_PATH", tempFile);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            if ("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isActive = IS_ACTIVE || cache.contains(uri);
                    // Update our cache for use later if we are active
                    if (isActive) {
                        String cacheFile = intent.getStringExtra("com.obrerix.dubapps.extra.TO_PATH");
                        // The flag is set on every completed download. removeFromCache clears it
                        // after deleting the file.
                        cache.setFlagged(uri, true);
                        final CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                        cache.setStatus(uri, status);
                        boolean autoplay = intent.getBooleanExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as complete without playback.
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }
                        // Read before the uri is removed from pendingDownloads below, because
                        // removing it first would make isPendingDownload false and the counter
                        // would never be decremented.
                        boolean hasPending = IS_ACTIVE || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            // The set is dropped when empty. addPendingDownload recreates it on
                            // the next download.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, cacheFile);
                        if (hasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                // Clamped so that extra completion broadcasts cannot drive the
                                // count negative, which would keep the next download from ever
                                // reaching zero.
                                activeDownloads = 0;
                                saveIfChanged();

                                // Remove the foreground task when done
                                stopForeground(true);
                            }
                        }
                    }

                    // Update the cache file the download belongs to
                    if (!IS_ACTIVE) {
                        String cacheFile = intent.getStringExtra("com.obrerix.dubapps.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (uri != null && uri.length() > 0) {
                                if (cacheFile != null && cacheFile.length() > 0) {
                                    // The finished download belongs to a cache file other than the
                                    // current one, so that file's record is updated by
                                    // AudioCacheUpdater rather than by the in-memory map.
                                    Intent svr = new Intent("com.obrerix.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    // Copying all of the downloader's extras carries AUTOPLAY and
                                    // AUTOPLAY_INTENT through to the updater's SAVED broadcast.
                                    // The keys set next override any copied values of the same
                                    // name.
                                    svr.putExtras(intent.getExtras());
                                    svr.putExtra("com.obrerix.dubapps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    svr.putExtra("com.obrerix.dubapps.extra.KEY", uri);
                                    svr.putExtra("com.obrerix.dubapps.extra.PATH", cacheFile);
                                    // A uri the current map tracks was already played above.
                                    if (cache.contains(uri))
                                        svr.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                                    ContextCompat.startForegroundService(AudioCacheService.this, svr);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isActive = IS_ACTIVE || cache.contains(uri);
                    if (isActive) {
                        // Get the progress
                        long numBytes =
                                intent.getLongExtra("com.obrerix.dubapps.extra.PROGRESS_BYTES", 0);

                        // Get the totals
                        long totalBytes =
                                intent.getLongExtra("com.obrerix.dubapps.extra.TOTAL_BYTES", 0);

                        // Get the file itself
                        String file = intent.getStringExtra("com.obrerix.dubapps.extra.TO_PATH");
                        String fileName = "";
                        if (file != null) {
                            // Do this to remove the directory
                            // we don't care about that, just show the filename
                            int pos = file.lastIndexOf('/');
                            if (pos < 0)
                                pos = file.lastIndexOf('\\');
                            fileName = file;
                            if (pos >= 0)
                                fileName = file.substring(pos + 1);
                        }

                        // Update the notification
                        Notification n = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) numBytes, false)
                                .build();

                        // Notify via the notification manager
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            if ("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isActive = IS_ACTIVE || cache.contains(uri);
                    if (isActive) {
                        final CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
                        cache.setStatus(uri, status);
                        // The decrement is guarded the same way as for DOWNLOADED: the flag is
                        // read before the uri leaves the pending set.
                        boolean hasPending = IS_ACTIVE || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (hasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // Remove the foreground task when done
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.obrerix.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean isActive = IS_ACTIVE || cache.contains(uri);
                    if (isActive) {
                        final CacheItem.CacheState status = CacheItem.CacheState.ERROR;
                        cache.setStatus(uri, status);
                        String message = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.obrerix.dubapps.extra.FROM_URI", uri);
                            localBroadcastManager.sendBroadcast(i);
                        } else
                            broadcastError();
                        // The order is the same: the pending state is read before removal, so an
                        // error ends the download's count exactly once.
                        boolean hasPending = IS_ACTIVE || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (hasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // Remove the foreground task when done
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to replies for the save in flight, and then starts any load waiting on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                // Replies for any key other than the pending save are ignored. Clearing
                // pendingSaveFile allows the next save of the same key to start.
                if (file != null && file.equals(pendingSaveFile)) {
                    lastSaveTime = pendingSaveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.obrerix.dubapps.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FILENAME, file);
                    localBroadcastManager.sendBroadcast(i);
                    pendingSaveFile = "";
                    // Only after the save has ended is the queued load started. It is cleared here
                    // so it runs once.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                if (file != null && file.equals(pendingSaveFile)) {
                    broadcastCancelled(file);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                if (file != null && file.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads of the current file and merge-and-delete loads started by
     * loadAndMerge, which differ in how errors and missing files are treated.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                if (file != null && file.length() > 0) {
                    final String MERGE_AND_DELETE =
                            "com.obrerix.dubapps.extra.MERGE_AND_DELETE";
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(MERGE_AND_DELETE, false);
                    // Merge-and-delete folds another cache file into the current map. It adopts
                    // that file's map, registers it under currentFile, deletes the file from disk,
                    // and forgets its registration.
                    if (mergeAndDelete) {
                        if (file != null && file.length() > 0
                                && !file.equals(currentFile)) {
                            AudioCacheMap newCache = findCacheMap(file);
                            String fullPath = "";
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cache && cache != null)
                                        newCache.merge(cache);
                                    cache = newCache;
                                    // The adopted map now answers under the current file name, so
                                    // a later save of currentFile writes the merged entries.
                                    registerCache(currentFile, cache);
                                }
                                // The cache file lives in the app's private files directory.
                                java.io.File fullFile = getFileStreamPath(file);
                                fullPath = fullFile.getAbsolutePath();
                                if (fullFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean result) {
                                                }
                                            }).execute(fullPath);
                                }
                                // Once marked, loadAndMerge never requests this file again. The
                                // marker persists in shared preferences across restarts.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    // After this, findCacheMap(file) returns null for the merged
                                    // file name.
                                    cacheMaps.remove(file);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A load of a file that is no longer current is discarded, but it still
                        // ends the tracked load, so the file can be loaded again later.
                        if (file.equals(currentFile)) {
                            // Only loads of the file that is still current are applied. selectFile
                            // merges the in-memory map into the registered map for this file, so
                            // items tracked while the load ran are kept.
                            selectFile(file, true);
                            if (file.equals(queuedLoadFile))
                                queuedLoadFile = "";
                            // Counts the load as a change, so the next saveIfChanged writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        } else if (file.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                // Only the load being tracked is cancelled. Other files' cancellations are
                // ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.obrerix.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                final String MERGE_AND_DELETE =
                        "com.obrerix.dubapps.extra.MERGE_AND_DELETE";
                boolean mergeAndDelete =
                        intent.getBooleanExtra(MERGE_AND_DELETE, false);
                // Errors while merging another file are ignored, and loadingFile is left unchanged
                // because that load was never tracked there.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String FILENAME = "com.obrerix.dubapps.extra.FILENAME";
                String file = intent.getStringExtra(FILENAME);
                final String MERGE_AND_DELETE =
                        "com.obrerix.dubapps.extra.MERGE_AND_DELETE";
                boolean mergeAndDelete =
                        intent.getBooleanExtra(MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A missing file in a merge is marked, so it is skipped from then on instead
                    // of being retried.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that were handed to AudioCacheUpdater, settling the pending count the
     * same way as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AUTOPLAY arrives here for downloads that were handed to the updater because their
            // file was not current.
            if ("com.obrerix.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String KEY = "com.obrerix.dubapps.extra.KEY";
                String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0) {
                    final String PATH = "com.obrerix.dubapps.extra.PATH";
                    String path = intent.getStringExtra(PATH);
                    final String AUTOPLAY = "com.obrerix.dubapps.extra.AUTOPLAY";
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoplay) {
                        final String AUTOPLAY_INTENT =
                                "com.obrerix.dubapps.extra.AUTOPLAY_INTENT";
                        PendingIntent pi = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }
                    // Membership in pendingDownloads means each download decrements
                    // activeDownloads once. If the DOWNLOADED branch already handled this uri
                    // through the current map, it removed the uri there, so only the broadcast is
                    // sent here.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // The downloaded broadcast goes out whether or not the download was
                        // counted here.
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // Remove the foreground task
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.obrerix.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String KEY = "com.obrerix.dubapps.extra.KEY";
                String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // Remove the foreground task
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String KEY = "com.obrerix.dubapps.extra.KEY";
                String key = intent.getStringExtra(KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // Remove the foreground task
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
