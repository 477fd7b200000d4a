/*
 * Runs playlist requests (load from a file, expand with tracks from string-array resources, save
 * to a file) one at a time on the IntentService worker thread. Each step records its progress as a
 * PlaylistStatus, both in the volatile status field and in a private preferences file, so other
 * components can poll it through the static readers. Results go out as local broadcasts, and a
 * playlist that loads or expands is kept in the static currentPlaylist, which expand and save then
 * read. A cancel request is seen on the main thread in onStartCommand, which flags the loader and
 * expander so the worker's checks after each step report cancellation.
 */
package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast31601_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix, so other code can build the same action strings.
     */
    private static final String PENDING_ACTION_PREFIX = "com.obrerix.dubapps.Podcast31601.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.obrerix.dubapps.PlaylistManager.";
    /**
     * Status is persisted in this private preferences file, separate from the default shared
     * preferences.
     */
    private static final String PREFERENCES_NAME = "com.obrerix.dubapps.Podcast31601.PlaylistManager";

    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD_PLAYLIST = PENDING_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PENDING_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = PENDING_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PENDING_ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance within the process; it is replaced only
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set only by a cancel request; each new service instance starts with it false.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcaster;

    public Podcast31601_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast31601_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return PENDING_ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws for a string that is not
     * a constant name, but setStatus only ever stores status.name(), so its own values parse.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts here because an expand request can finish by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Builds a load request that does not check the age of the saved playlist.
    static Intent createLoadIntent(Context appContext, String fileName) {
        Intent intent = new Intent(appContext, Podcast31601_PlaylistManager.class);
        intent.setAction(ACTION_LOAD_PLAYLIST);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Passing 0 matters: loadPlaylist skips the age check only when the limit is not positive,
        // and a missing extra defaults to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcasts built right after this call carry the new
        // status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancel, load failure, missing file or a stale file, with the status set to
     * say which. On cancel it leaves the status at LOADING and onHandleIntent sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        long now = 0;
        long loadedDate = 0;
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the age is measured from when the request
                // started.
                now = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if (playlistLoader.isCancelled())
                    return playlist;
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    loadedDate = playlistLoader.timestamp;
                    long age = now - loadedDate;
                    // With a limit of 86400000 and a file stamped 90000000 ms before now, the age
                    // exceeds the limit and the result is STALE. A negative age, a stamp later
                    // than now, is also STALE. A limit of 0 skips this check.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name falls through to ERROR_SAVING with an error
     * broadcast. Success returns early, so the error tail runs only when the write throws or the
     * inputs are invalid.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field with a writer lets onDestroy see it, and onDestroy leaves it
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers and onHandleIntent use this; onCreate runs before any request is
        // handled.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // A save in progress is not aborted.
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                // Marking the loader cancelled makes loadPlaylist return after open and
                // onHandleIntent report CANCELLED_LOADING.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service; onDestroy then cancels whatever is still
                // running or pending.
                stopSelf();
            }
        }
        // Every intent, cancel included, goes on to IntentService, which queues it for
        // onHandleIntent; the cancel action matches none of its branches.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current status goes in every error broadcast so receivers can tell which step failed.
     * The file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit of 86400000 ms is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Checked after loading, so a cancel that arrives while a load finishes still
                // discards the playlist. Both the loader and the expander are checked because a
                // cancel flags both.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The status (STALE, NOT_FOUND or ERROR_LOADING) lets receivers decide what to do
                // next.
                if (playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcaster.sendBroadcast(notLoaded);
                    return;
                }
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, fileName);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(loaded);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so later changes to the static field do not affect this request.
                final Playlist base = currentPlaylist;
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = base.id;
                // Callers must supply all four resource ids: 0 is not a valid resource id, and
                // getStringArray throws for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag; a null file name passes this test, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean save = (!"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                } else {
                    if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expanded = null;
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(base.id, base.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                playlistExpander.url = base.url;
                                playlistExpander.sortOrder = base.sortOrder;
                                playlistExpander.fileName = base.fileName;
                                playlistExpander.flags = base.flags;
                                expanded = playlistExpander
                                        .setTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancel wins even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the expanded
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcaster.sendBroadcast(intentExpanded);
                    }
                    if (save) {
                        // The save runs after the expanded broadcast, moving the status on through
                        // SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or a missing file
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
}
