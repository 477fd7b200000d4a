/*
 * An IntentService that loads, expands and saves one in-memory playlist on its worker thread and
 * reports each outcome through local broadcasts. LOAD opens a stored file through a
 * PlaylistLoader, checks its age and reads it. EXPAND rebuilds the loaded playlist with tracks
 * from four resource string arrays and can then save the result. SAVE writes the loaded playlist
 * to a named file. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can poll it with readStatus, and error broadcasts carry
 * it in EXTRA_STATUS; CANCEL is handled in onStartCommand by flagging the current loader and
 * builder and stopping the service.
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

// Manages a playlist. At any given time it only manages a single one playlist.
// Can load it from storage, expand it from resource arrays and store it to storage.
//
// Once a playlist is loaded or expanded, it is broadcast on the default Intent category. There can be
// only a single playlist in memory, although more than one file could have stored waiting to be loaded.
public class Audio304729_PlaylistManager extends IntentService {

	private static final String TAG = "Audio304729_PlaylistManager";

	/**
	 * Every action and broadcast string starts with this prefix, while extras use the separate
	 * EXTRA_PREFIX namespace.
	 */
	private static final String PREFIX = "com.obrerix.dubapps.Audio304729.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.obrerix.dubapps.PlaylistManager.extra.";

	/**
	 * The preferences file holds the single "STATUS" key, written by saveStatusPref and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.obrerix.dubapps.Audio304729.PlaylistManager";

	// Intent Action constants
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// Extra data attached to Intents
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The action and broadcast constants are private, so outside receivers can only build their
	 * filters from this prefix.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; it is used only when a
	 * LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Current status, also kept in the preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// We only keep one playlist available at all times, because we only need to play one playlist at a time, while more
	// can be created and saved to file.
	private static Playlist loadedPlaylist;

	// We keep track of our currently set PlaylistFile in case the User cancels it.
	private volatile Playlist.PlaylistLoader playlistStorage;

	// Same thing, keep track of our current builder in case we need to cancel it.
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	// Set once a cancel request has been received.
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, so every broadcast method depends on onCreate having run; local
	 * broadcasts reach only receivers registered in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

//region ===================================================== Life cycle ======================================================

	public Audio304729_PlaylistManager() {
		// The name given to super is used for the IntentService worker thread.
		super(TAG);
	}


	// For use in the public call to create an Intent to LOAD a specified file.
	static Intent createLoadIntent(Context context, String file) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio304729_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, file);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillisecs > 0, so a stored playlist of any age is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	// Cancel whatever is happening.
	@Override
	public void onDestroy() {
		// The loader is not flagged while SAVING, so a write already under way is not marked
		// cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING && playlistStorage != null &&
		    (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

//endregion

//region ===================================================== Public API ======================================================

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// For the benefit of outside components.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences or the key are missing; otherwise valueOf
		// maps the stored name back to the enum, and saveStatusPref only ever stores name()
		// values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}


	/**
	 * The status is read from preferences rather than from the field, so it reflects the last
	 * recorded step even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// Called externally to set a loaded playlist ONLY!
	static void setLoadedPlaylist(Playlist newPlaylist) {
		// Replaces the shared static playlist that EXPAND and SAVE read.
		loadedPlaylist = newPlaylist;
	}

//endregion

//region ===================================================== Handle Intents ======================================================

	// Handle the requests to load, expand and save a Playlist object
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is validated, so pollers see the request as
			// started.
			setStatus(PlaylistStatus.LOADING);
			final String file = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A null or empty filename ends the request with ERROR_LOADING; with a null name the
			// error broadcast has no filename extra.
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(file, maxAgeMillisecs);

			// Cancellation is checked before the result, so a cancel that arrives while loading
			// reports CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
			    (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
			} else if (newPlaylist != null) {
				// broadcastPlaylistLoaded also makes newPlaylist the shared loaded playlist.
				broadcastPlaylistLoaded(newPlaylist, file);
			} else {
				// EXTRA_STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(file);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static field is copied to a local so the whole expansion works on one snapshot.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The original id is kept for the error and cancel broadcasts.
			String originalPlaylistId = playlist.id;

			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a non-empty name; a null name passes this test, but
			// savePlaylist then rejects it and broadcasts ERROR_SAVING.
			boolean saveTogether = !"".equals(saveName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder is stored in the field so onStartCommand and onDestroy can
					// cancel it from the main thread.
					playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.author);
					if (playlistBuilder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = playlistBuilder;
						// Metadata is copied from the loaded playlist; only the tracks come from
						// the resource arrays.
						builder.title = playlist.title;
						builder.imageUrl = playlist.imageUrl;
						builder.url = playlist.url;
						builder.fileName = playlist.fileName;
						newPlaylist = builder
							.setTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}

			// A builder cancelled during build() wins over any result it returned.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told first, then receivers; broadcastPlaylistExpanded also
				// replaces loadedPlaylist, and the save writes newPlaylist directly.
				AudioService.onPlaylistExpanded(newPlaylist);

				broadcastPlaylistExpanded(newPlaylist);
				if (saveTogether) savePlaylist(newPlaylist, saveName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String file = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, file);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing, onStartCommand does the work.
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may still be busy on the worker
				// thread; the field is volatile so the worker sees the change.
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stop the service AND the onDestroy will be called, effectively cancelling everything.
				stopSelf();
			}
		}

		// The super call still queues the intent, CANCEL included, to onHandleIntent, which does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

//endregion

//region ===================================================== Private methods ======================================================

	// Attempt to load the Playlist from private storage.
	// In case of failure, return null.
	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {

		// Each load replaces the shared loader field so a later cancel targets the current one.
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage == null) return null;

		try {
			// The time is taken before open so the time spent opening does not count toward the
			// file's age.
			long timeMillis = System.currentTimeMillis();
			playlistStorage.open(this, file);
			if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
				// A cancelled open returns null without changing the status, leaving
				// onHandleIntent to detect the cancel and report it.
				if (playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long ageMillisecs = timeMillis - playlistStorage.timestamp;
			// Example: with max age 86,400,000 and a timestamp written 90,000,000 ms earlier, the
			// age is 90,000,000 and the file is STALE; a timestamp in the future gives a negative
			// age and is also STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = playlistStorage.read(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService receives the playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}


	/**
	 * Any rejected argument or failed write ends with ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist is used for writing and replaces the field, which is
			// why onDestroy checks for SAVING before flagging it.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) return;
			try {
				playlistStorage.write(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

//endregion

//region ===================================================== Broadcasting ======================================================

	// Set our status in our data members and also in the Persistent Settings.
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds readStatus in
		// other components.
		status = newStatus;
		saveStatusPref("STATUS", newStatus);

	}


	private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist == null) return;

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The shared playlist is updated before sending, so receivers that call getLoadedPlaylist
		// see the new one.
		loadedPlaylist = newPlaylist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistNotLoaded(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set by loadPlaylist gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
		// LOADING if nothing else was set.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, file);

		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist == null) return;

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// As with loading, the shared playlist is swapped in before receivers are notified.
		loadedPlaylist = expandedPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastError(String file, String originalPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind apart by this status name; the filename and id extras
		// are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			broadcast.putExtra(EXTRA_FILENAME, file);
		}
		if (originalPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}


	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

//endregion
}
