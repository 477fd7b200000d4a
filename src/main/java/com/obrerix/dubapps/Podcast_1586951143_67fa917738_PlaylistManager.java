package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change is also stored in
 * shared preferences so other components can query it through the static helpers.
 */
public class Podcast_1586951143_67fa917738_PlaylistManager extends IntentService {

	/**
	 * Actions use the class-specific prefix while extras use a shorter shared prefix, so senders
	 * and receivers must build keys through the same getters.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

	/** Name of the shared preferences file holding the status */
	private static final String PREFS_NAME = "com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager";

	/**
	 * Static so the playlist outlives a single service instance. Load and expand replace it, and
	 * save and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	/** Current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread. It is never
	 * reset, so once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/** Used for local broadcasts */
	private LocalBroadcastManager localBroadcastManager;
	
	public static String getActionPrefix() {
		return "com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.";
	}
	static String getExtraPrefix() {
		return "com.obrerix.dubapps.PlaylistManager.extra.";
	}
		
	/**
	 * Get intent to use to load a playlist. This intent starts the PlaylistManager IntentService.
	 *  
	 * @param context The Context in which the intent is delivered. 
	 * @param filename Name of the playlist file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1586951143_67fa917738_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		// A zero max age skips the age check in loadPlaylist, so the file is accepted however old
		// it is. A load intent without this extra defaults to one day in onHandleIntent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}
	
	/**
	 * Read status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	/**
	 * Set reference to Playlist returned by a ACTION_LOAD intent
	 * @param playlist Playlist loaded. May be null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast_1586951143_67fa917738_PlaylistManager.currentPlaylist = playlist;
	}
	
	public Podcast_1586951143_67fa917738_PlaylistManager() {
		super(Podcast_1586951143_67fa917738_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Attempt to load and deserialize a playlist. 
	 * Returns the deserialized playlist, or null if it was not found, is too old, or could not be read.
	 * @param maxAgeMillisecs How long to cache the playlist. If zero, cache indefinitely.
	 */
	private Playlist loadPlaylist(String loadFileName, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before reading, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, loadFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Is the file too old?
					long age = now - loader.timestamp;
					// A negative age, from a timestamp in the future, also counts as stale.
					// Example: a max age of 86400000 and a file written 90000000 ms ago gives
					// STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast. A successful write returns before that path.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if (playlist != null && saveFileName != null && !"".equals(saveFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving now targets this write. onDestroy
			// leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(saveFileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFileName, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref("STATUS", status);
	}
	
	private void broadcastSaved(String loadFileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, loadFileName);
		this.localBroadcastManager.sendBroadcast(localIntent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				spe.commit();
			}
		}
	}

	/**
	 * Broadcast an error condition
	 */
	private void broadcastError(String loadFileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at send time, so the error status must be set before calling
		// this.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (loadFileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, loadFileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Get the current playlist.
	 * @return The current playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Is a playlist currently being expanded?
	 * @param contextWrapper Used to look up current status.
	 * @return true if playlist is currently being expanded, false if any other status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist currently being loaded or expanded?
	 * @param contextWrapper Used to look up current status.
	 * @return true if playlist is currently being loaded or expanded, false if any other status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist currently being saved or expanded?
	 * @param contextWrapper Used to look up current status.
	 * @return true if playlist is currently being saved or expanded, false if any other status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If still loading, tell loader to cancel
		if (this.status != PlaylistStatus.SAVING
			&& this.loader != null	&& (this.loader.isPending() || this.loader.isRunning())) {
			// A loader in use for saving is not cancelled here.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If still building items, tell builder to cancel
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing filename still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// We should be given filename in intent
				String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Playlist cache time also passed in intent - zero means cache indefinitely
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (loadFileName != null && !"".equals(loadFileName)) {
					// Attempt to load and deserialize the playlist file
					Playlist playlist = loadPlaylist(loadFileName, maxAge);
					
					// Cancellation takes precedence over a loaded playlist: the result is dropped
					// and currentPlaylist keeps its previous value.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						// If cancelled, or if loader or builder cancelled indicate cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
					}
					else if (playlist != null) {
						// Broadcast the loaded playlist
						if (playlist != null) { 
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on this path. A failed or cancelled
							// load keeps the previous playlist.
							Podcast_1586951143_67fa917738_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, loadFileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else {
						// Playlist not loaded: file not found, too old, or error loading
						Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, loadFileName);
						this.localBroadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expand. Without one, the
				// result is ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = Podcast_1586951143_67fa917738_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns off saving after expansion. A null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean isSaveAfterExpanding = "".equals(loadFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// If cancelled, indicate cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						// Attempt to expand playlist
						Resources resources = getResources();
						if (resources != null) {
							// Only id and title go to the constructor; the remaining playlist
							// fields are copied below.
							Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							builder = playlistBuilder;
							if (builder != null) {
								// Read the item resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the playlist's settings to the builder
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.category = playlist.category;
								// Build the expanded playlist
								Playlist.PlaylistBuilder listBuilder = builder.setTracks(files, titles, descriptions, trackTypes);
								expandedPlaylist = listBuilder.build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (builder != null && builder.isCancelled()) {
						// If builder cancelled, indicate cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// Expand - broadcast expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast_1586951143_67fa917738_PlaylistManager.currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(localIntent);
						}
						if (isSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, loadFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null currentPlaylist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Podcast_1586951143_67fa917738_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here. onStartCommand cancels the loader or builder.
			}
		}
	}
	
	/**
	 * Do some work before passing job to onHandleIntent
	 * @param intent The Intent supplied to startService, as given. May be null because delivery may have been retried after a previous service instance was killed. 
	 * @param flags A value of either 0, START_FLAG_RETRY, or START_FLAG_REDELIVERY.
	 * @param startId A unique integer representing this specific request to start. 
	 * @return The value returned by the base implementation
	 */
	@Override 
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time and would only see this intent after the running job has ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Notify loader and builder of cancellation
			cancelled = true;
			
			if (this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.builder != null) {
				builder.cancel();
			}
			
			// Stop service self
			stopSelf();  
		}
	    // The cancel intent is still queued, and onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
