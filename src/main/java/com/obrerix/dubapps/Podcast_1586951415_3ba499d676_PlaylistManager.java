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
 * IntentService used to asynchronously load, expand and save {@link Playlist}
 * instances. Broadcasts intents to inform the application of successful or
 * unsuccessful operations. Places the most recently loaded Playlist in a
 * static data member so that it can be accessed in harmony with the Android
 * component lifecycle.
 */
public class Podcast_1586951415_3ba499d676_PlaylistManager extends IntentService {

	// //////////////////////////////
	// Static Constants
	// //////////////////////////////

	/** Used to persist the status of the {@link PlaylistManager} */
	protected static final String PREFS_NAME = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager";
	/** Action for loading a playlist file */
	protected static final String ACTION_LOAD = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.LOAD";
	/** Action for saving a playlist file */
	protected static final String ACTION_SAVE = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.SAVE";
	/** Action for expanding the currently loaded {@link Playlist} */
	protected static final String ACTION_EXPAND = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.EXPAND";
	/** Action for cancelling any loading / saving / expanding behavior */
	protected static final String ACTION_CANCEL = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.CANCEL";
	/** Extra used to pass maximum age of a Playlist to load. */
	protected static final String EXTRA_MAX_AGE = "com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra used to pass the name of a input loading file to load */
	protected static final String EXTRA_FILENAME = "com.obrerix.dubapps.PlaylistManager.extra.FILENAME";
	/**
	 * Extra used to pass the integer resource id of an array of audio file
	 * URLs.
	 */
	protected static final String EXTRA_FILES_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra used to pass the integer resource id of an array of audio file
	 * titles.
	 */
	protected static final String EXTRA_TITLES_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra used to pass the integer resource id of an array of audio file
	 * descriptions.
	 */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra used to pass the ID of the expanded playlist. */
	protected static final String EXTRA_PLAYLIST_ID = "com.obrerix.dubapps.PlaylistManager.extra.PLAYLIST_ID";
	protected final static String EXTRA_TRACK_TYPES_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra used to indicate that playlist should be saved after expansion. */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra used to pass the status of this {@link PlaylistManager}. */
	protected static final String EXTRA_STATUS = "com.obrerix.dubapps.PlaylistManager.extra.STATUS";
	/** Key used to persist state of this {@link PlaylistManager}. */
	protected static final String KEY_STATUS = "STATUS";

	/**
	 * Returns the preferences name followed by a dot.
	 * 
	 * @return the preferences name followed by a dot
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/** Broadcast action for when playlist is loaded. */
	protected final static String BROADCAST_PLAYLIST_LOADED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action for when playlist is saved. */
	protected final static String BROADCAST_PLAYLIST_SAVED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action for when playlist is expanded. */
	protected final static String BROADCAST_PLAYLIST_EXPANDED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action for an error. */
	protected final static String BROADCAST_ERROR = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.ERROR";
	/** Broadcast action for when playlist could not be loaded. */
	protected final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// //////////////////////////////
	// Member Data
	// //////////////////////////////

	/** {@link Playlist.PlaylistLoader} used for loading and saving playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**  {@link Playlist.PlaylistBuilder} used to expand/resolve playlist data. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/** Used for sending intent to let receivers know result of operation. */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current status of the loading/saving operation. Initialized to
	 * {@link PlaylistStatus#UNKNOWN}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Flag used to indicate if the operations have been cancelled. */
	private volatile boolean cancelled;

	/** Most recently loaded {@link Playlist} */
	private static Playlist loadedPlaylist;

	/**
	 * Instantiates a new {@link PlaylistManager}.
	 */
	public Podcast_1586951415_3ba499d676_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Podcast_1586951415_3ba499d676_PlaylistManager");
	}

	// ///////////////////////////////
	// Lifecycle Methods
	// ///////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this field, so none of them may run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader only has its state field set to CANCELLED, and that is skipped while SAVING, so a
	 * write already under way is allowed to finish even as the service is torn down.
	 */
	@Override
	public void onDestroy() {
		// stop the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled in any status, including SAVING after an expansion.
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread while onHandleIntent runs on the worker thread, which is why
	 * the shared fields are volatile. A CANCEL takes effect here at once instead of waiting behind
	 * queued intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check if cancelled
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so every later LOAD or EXPAND handled by
				// this same instance reports cancellation.
				cancelled = true;

				// set the loader and expander to cancel
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even while other intents are
				// still queued. The CANCEL intent itself is still passed to super below and
				// reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// //////////////////////////////
			// LOADING ACTION
			// //////////////////////////////

			if (ACTION_LOAD.equals(action)) {
				// declare the Playlist
				Playlist playlist = null;

				// LOADING is persisted first so that isLoadingOrExpanding() reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				// get input playlist file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// get the max age of the playlist file, with a default value of
				// 24 hours
				final long ONE_DAY_MILLISECS = 24 * 3600 * 1000; // 24 hours
				// The default is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. A value
				// of 0 or less turns the age check off entirely.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE,
						ONE_DAY_MILLISECS);
				// loads the playlist. if the playlist file is not found it will
				// return null and the status will be NOT_FOUND
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxage);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// make sure we haven't been cancelled while loading
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcast that the playlist has been loaded
				if (playlist != null) {

					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is replaced before the intent is passed to broadcastManager,
						// so code that reacts to it and calls getLoadedPlaylist() gets this
						// playlist.
						Podcast_1586951415_3ba499d676_PlaylistManager.setLoadedPlaylist(playlist);
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
				// otherwise, return a broadcast indicating that the playlist
				// could not be loaded
				else {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is NOT_FOUND, STALE or ERROR_LOADING.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
				}
			}

			// //////////////////////////////
			// EXPANSION ACTION
			// //////////////////////////////

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// declare expanded playlist and its bits
				Playlist playlist = null;
				int fileid = 0, titleid = 0, descid = 0, typeid = 0;
				String filename;
				boolean saveAfterExpand;
				// the playlist id used in broadcast messages
				String playlistId;

				// get the currently loaded playlist
				Playlist loadedPlaylist = Podcast_1586951415_3ba499d676_PlaylistManager.getLoadedPlaylist();
				// This local shadows the static field. Every later read in this branch uses the
				// snapshot, even after setLoadedPlaylist() replaces the static.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = loadedPlaylist.id;

				// get the static playlist data resource IDs
				fileid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typeid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// get the filename that we'll save the playlist to (and make a
				// YES/NO decision on "saveAfterExpand")
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, and !"".equals(null) is true. The flag can therefore
				// be set with no filename, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {

						// Each expansion replaces any earlier expander, so onDestroy and CANCEL
						// act on this one.
						playlistExpander = new Playlist.PlaylistBuilder(
								loadedPlaylist.id,
								loadedPlaylist.title);

						if (playlistExpander != null) {
							// get string arrays
							String[] fileArray = res
									.getStringArray(fileid);
							String[] titleArray = res
									.getStringArray(titleid);
							String[] descArray = res
									.getStringArray(descid);
							String[] typeArray = res
									.getStringArray(typeid);

							// set properties from master
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.category = loadedPlaylist.category;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;

							// add the items and build the expanded playlist
							playlist = playlistExpander.setTracks(fileArray,
									titleArray, descArray, typeArray)
									.build();
						}
					}
				}

				// A cancel arriving from onStartCommand during build() is caught here and wins
				// over a playlist that was built anyway.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// check to make sure we were able to create the expanded
				// playlist
				if (playlist != null) {
					// The order is: EXPANDED status, AudioService handed the expanded playlist,
					// static replaced by the expanded one, then the optional save. The save then
					// moves the status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// hand the expanded playlist to the audio service
					AudioService.onPlaylistExpanded(playlist);

					// broadcast that the playlist has been expanded
					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast_1586951415_3ba499d676_PlaylistManager.setLoadedPlaylist(playlist);
						newIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}

					// save the expanded playlist if requested
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast the error with the playlist ID
					broadcastError(null, playlistId);
				}
			}

			// //////////////////////////////
			// PLAYLIST SAVE ACTION
			// //////////////////////////////

			else if (ACTION_SAVE.equals(action)) {
				// specify we are saving right now
				setStatus(PlaylistStatus.SAVING);
				// save the playlist
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			// /////////////////////////////
			// PLAYLIST CANCEL ACTION
			// /////////////////////////////

			else if (ACTION_CANCEL.equals(action)) {
				// do nothing as it's handled by the onStartCommand() method
			}
		}
	}
	
	/**
	 * Called by the user to load a playlist file.
	 * 
	 * @param filename
	 *            the input filename
	 * @param maxAge
	 *            the maximum age of the playlist file
	 * @return the {@link Playlist} loaded or null if not found.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returned
		Playlist p = null;
		
		// initialize the loader and load playlist from filename
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// get the time now so that we can check the age of the playlist file
				// compared to the current time
				final long now = System.currentTimeMillis();
				// load the playlist
				playlistLoader.open(this, filename);
				// When the load was cancelled, the status stays LOADING, and when it failed it is
				// ERROR_LOADING; null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					// calculate the age of the playlist and compare it to the
					// max age
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, is treated as stale
					// unless the check is turned off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = playlistLoader.read(this);
						// put the playlist status into a fresh state
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// return the loaded playlist (or null if not found)
		return p;
	}

	/**
	 * Saves the input instance of {@link Playlist} and writes to the file at
	 * the input filename.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Every path that does not reach the early return below falls through to ERROR_SAVING,
		// including a null playlist or a null or empty filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// initialize loader with input playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// save the playlist to the filename
				// outputted by the service user
				// (throws IOException in case of write error)
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// return from processing
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// set status to error saving and broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept in memory and also persisted, so the static is/read methods can see it
	 * without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
      // save the status in member data
      this.status = status;
      // persist the status in shared preferences
      saveStatus(KEY_STATUS, status);
    }

	/**
	 * Sends a broadcast of action type {@link BROADCAST_PLAYLIST_SAVED} to all
	 * registered receivers.
	 * 
	 * @param filename
	 *            the output file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Saves the input instance of {@link PlaylistStatus} indexed by the
	 * proposed "key" String to shared preferences.
	 * 
	 * @param key
	 *            a String value for the status to be indexed
	 * @param PlaylistStatus
	 *            the status to be saved
	 */
	private void saveStatus(String key, PlaylistStatus PlaylistStatus) {
		// get the shared preferences of this service
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			// open the editor
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// save the status
				editor.putString(key, PlaylistStatus.name());

				// commit() writes synchronously, which is acceptable here because callers run on
				// the worker thread. Its return value is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast of action type {@link BROADCAST_ERROR} to all
	 * registered receivers.
	 * 
	 * @param filename
	 *            the filename related to the error event
	 * @param plid
	 *            the playlist ID related to the error event
	 */
	private void broadcastError(String filename, String plid) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers must call setStatus before broadcastError.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plid != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	// ////////////////////////////
	// Static Methods
	// ////////////////////////////

	/**
	 * Creates an intent that loads the input playlist file regardless of its
	 * age.
	 * 
	 * @param context
	 *            the context used to address this service
	 * @param filename
	 *            the playlist file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast_1586951415_3ba499d676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 makes loadPlaylist skip the age check, because the check only applies when
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sets the input instance of {@link Playlist} as the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to set.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// save the playlist
		Podcast_1586951415_3ba499d676_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Returns the PlaylistStatus saved in shared preferences.
	 * 
	 * @param context
	 *            the context used to read shared preferences
	 * 
	 * @return the stored PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// returned
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		// get the shared preferences of this service
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			// A missing key yields UNKNOWN. A stored string that is not a constant name makes
			// valueOf throw IllegalArgumentException.
			if (preferences.contains(KEY_STATUS)) {
				retval = PlaylistStatus.valueOf(
						preferences.getString(KEY_STATUS,
								PlaylistStatus.UNKNOWN.name())
						);
			}
		}
		return retval;
	}

	/**
	 * Returns a boolean value depending on if the {@link PlaylistManager} is
	 * currently expanding the {@link Playlist}.
	 * 
	 * @param context
	 *            the context used to read shared preferences
	 * 
	 * @return true if the {@link Playlist} is expanding, false otherwise
	 */ 
	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status rather than the field, so callers need no reference to
		// the running service.
		return (Podcast_1586951415_3ba499d676_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean value depending on if the {@link PlaylistManager} is
	 * currently loading or expanding the {@link Playlist}.
	 * 
	 * @param context
	 *            the context used to read shared preferences
	 * 
	 * @return true if the {@link Playlist} is loading or expanding, false
	 *         otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = Podcast_1586951415_3ba499d676_PlaylistManager.readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean value depending on if the {@link PlaylistManager} is
	 * currently saving or expanding the {@link Playlist}.
	 * 
	 * @param context
	 *            the context used to read shared preferences
	 * 
	 * @return true if the {@link Playlist} is saving or expanding, false
	 *         otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = Podcast_1586951415_3ba499d676_PlaylistManager.readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
}
