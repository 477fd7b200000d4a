/*
 * Runs playlist work on a background IntentService worker: loading a saved playlist file,
 * rebuilding the current playlist with tracks from string-array resources, and writing it back to
 * a file. Load, expand and save intents are queued and handled one at a time in onHandleIntent. A
 * cancel intent is acted on at once in onStartCommand, which sets a flag and cancels the active
 * loader or builder. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus. Results reach the UI as
 * local broadcasts, and the loaded or expanded playlist is kept in a static field shared across
 * the process.
 */
package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586950919_914b16856b_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the persisted status, and the base of
     * getKeyPrefix().
     */
    private static final String PREFS_NAME =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager";

    /**
     * Obtained in onCreate; every broadcast method uses it, so broadcasts stay inside the app and
     * can only be sent once the service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * onHandleIntent matches these action strings exactly; an intent with any other action is
     * ignored.
     */
    private static final String ACTION_LOAD =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast carries CATEGORY_DEFAULT plus the filename, playlist id or status extras that
     * its sender adds.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are built on a different prefix from the actions and broadcasts, so they do not
     * start with getKeyPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.obrerix.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch, and ignored there when the filename extra is an empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.obrerix.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.obrerix.dubapps.PlaylistManager.extra.STATUS";

    /**
     * Key under which saveStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // The current playlist, set when one is loaded or expanded.
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader used by the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder from the latest expand; it stays set afterwards, so the cancellation check in the
     * load branch also looks at it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only onStartCommand assigns it, so once a cancel arrives it stays true for the rest of this
     * service instance and later loads and expands report as cancelled.
     */
    private volatile boolean cancelled = false;

    public Podcast_1586950919_914b16856b_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Podcast_1586950919_914b16856b_PlaylistManager");
    }

    /** Creates an intent that makes this service load the given playlist file. */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is; the one-day default in onHandleIntent applies only when this extra is
        // absent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1586950919_914b16856b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing, failed or cancelled,
     * setting the matching status on each path. Example: with maxAgeMillis 86400000 and a file
     * timestamp 90000000 ms old, age exceeds the limit, status becomes STALE and the file body is
     * never read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before opening, so time spent in open() does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // If the loader was cancelled without failing, no status is set here and the
                // status stays LOADING while null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillis = now - playlistFile.timestamp;
                    // A negative age (timestamp later than now) is treated as stale too;
                    // maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result;
                        // currentPlaylist is assigned by the caller, not here.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Returns the status of the manager. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // With no stored key the result is UNKNOWN; valueOf throws IllegalArgumentException if the
        // stored text is not an enum constant name, which saveStatus never writes.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /** Returns the prefix shared by this manager's actions and broadcasts. */
    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // Changes what the next expand or save uses, without touching the status or sending a
        // broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and reports SAVED with a saved broadcast; a null playlist, a null or
     * empty filename, or an IOException all end at ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename!= null && !"".equals(filename)) {
                // SAVING is set before the write so that onDestroy leaves this loader alone
                // instead of marking it cancelled mid-write.
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile == null) {
                    return;
                }
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The filename may be null here, in which case broadcastError leaves the filename extra
        // out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is left to finish; the builder is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Handles the queued load, expand and save requests. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so the branches never overlap
        // each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a saved playlist.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds, used only when the sender gave no max-age extra.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails straight away without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation may come from the flag, the loader or a builder left over from
                    // an earlier expand; any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // The playlist is loaded; notify the UI.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, so an
                                // unsuccessful load keeps the previous playlist for later expand
                                // or save requests.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                            // or still LOADING if the loader was cancelled without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reported through the generic error broadcast, with the status name
                        // telling receivers it was a cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the tracks in the given resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared field so the whole branch works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist, playlist0 = currentPlaylist;
                if (playlist0 != null) {
                    String playlistId = playlist0.id;
                    // A missing id extra gives 0, which is not a resource id, so all four array
                    // ids must be supplied for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked once, before building; a cancel that arrives during the
                    // build is seen through expander.isCancelled() below.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist0.id);
                    } else if ((playlist = playlist0) != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id, title, author, description, image
                            // URL and category; its tracks come from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                    playlist0.id, playlist0.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] labels = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.author = playlist0.author;
                                builder.description = playlist0.description;
                                builder.imageUrl = playlist0.imageUrl;
                                builder.category = playlist0.category;
                                playlist = builder
                                        .setTracks(files, labels, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A builder cancelled during the build wins over a playlist that was still
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order here: status EXPANDED, AudioService notified, UI broadcast, then
                        // an optional save that moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify the UI.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means later SAVE intents write the
                            // expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared field holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /** Handles cancel requests as soon as they arrive. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // work that is already running.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Cancel the loader and the builder.
                if (playlistFile != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // builder has its own cancel() method.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy runs the same cancellation checks again for any
                // pending or running loader or builder.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Sets and saves the status of the manager. */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference write, so broadcasts sent after this call report
        // the new status.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /** Returns true if the manager is in the process of expanding a playlist. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the field, so they work without a service
        // instance and reflect the last step that any run of the service recorded.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the manager is in the process of loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // True while a load or an expand is recorded as in progress; any other status, including
        // UNKNOWN, gives false.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the manager is in the process of saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // True while a save or an expand is recorded as in progress; any other status gives false.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
