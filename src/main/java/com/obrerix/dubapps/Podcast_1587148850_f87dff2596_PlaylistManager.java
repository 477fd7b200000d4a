/*
 * A background IntentService that loads a playlist from a file, builds an expanded copy of the
 * current playlist from string-array resources, and writes a playlist back to a file, handling one
 * queued intent at a time on its worker thread. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll isLoading, isExpanding and
 * isSaving through readStatus without binding. Outcomes go out as local broadcasts that carry the
 * file path, the playlist id or the status name. A successful load or expand stores the playlist
 * in a static field, and SAVE and EXPAND both read that field, so one of them must have succeeded
 * first. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * running loader or builder and stops the service.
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

public class Podcast_1587148850_f87dff2596_PlaylistManager extends IntentService
{
  /**
   * Actions dispatched in onHandleIntent; CANCEL is also checked earlier, in onStartCommand, so it
   * takes effect before earlier queued work finishes.
   */
  private static final String LOAD_ACTION = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.LOAD";
  private static final String EXPAND_ACTION = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.EXPAND";
  private static final String SAVE_ACTION = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.SAVE";
  private static final String CANCEL_ACTION = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.CANCEL";

  /**
   * Local broadcast actions; ERROR carries EXTRA_STATUS and, when known, the file path or the
   * playlist id.
   */
  private static final String INTENT_ERROR = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.ERROR";
  private static final String INTENT_PLAYLIST_SAVED = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String INTENT_PLAYLIST_LOADED = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String INTENT_PLAYLIST_NOT_LOADED = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String INTENT_PLAYLIST_EXPANDED = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Extra keys used both by incoming intents and by outgoing broadcasts, for example
   * EXTRA_FILENAME appears in each direction.
   */
  private static final String EXTRA_FILENAME = "com.obrerix.dubapps.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.obrerix.dubapps.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.obrerix.dubapps.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file and key holding the last status name, written by saveStatus and parsed back
   * by readStatus.
   */
  private static final String SHARED_PREFS_NAME = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";

  // One day
  private static final long PLAYLIST_MAX_AGE = 86400000L;

  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled = false;
  
  /**
   * Static so the playlist outlives this service instance, which stops once its queue is empty; it
   * is replaced on each successful load or expand.
   */
  private static Playlist currentPlaylist;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // IntentServices require a single 0-arg constructor.
  public Podcast_1587148850_f87dff2596_PlaylistManager()
  {
    super("Podcast_1587148850_f87dff2596_PlaylistManager");
  }


  /**
   * Every action and broadcast constant above starts with this prefix, so callers can use it to
   * recognise them.
   */
  public static String getActionPrefix()
  {
    return "com.obrerix.dubapps.Podcast_1587148850_f87dff2596" + ".PlaylistManager.";
  }


  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this extra
   * onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String filePath)
  {
    Intent intent = new Intent(LOAD_ACTION, null, context, Podcast_1587148850_f87dff2596_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filePath);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so a cancel reaches a load or expand that is already
    // in progress; super still queues the intent, which then hits the empty CANCEL branch.
    if ((intent != null) && CANCEL_ACTION.equals(intent.getAction()))
    {
      cancelled = true;

      if (loader != null)
      {
        // loadPlaylist checks isCancelled right after open, so setting the state here stops it
        // before read.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      // Stopping the service leads to onDestroy, which flags any loader or builder that is still
      // running or pending.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is the writer created by savePlaylist, so it is left alone and the
    // write is not marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
    {
      // mark the loader as cancelled
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      // try to stop the expander
      expander.cancel();
    }

    super.onDestroy();
  }


  private void saveStatus(String key, PlaylistStatus status)
  {
    // commit() writes synchronously; setStatus is only reached from onHandleIntent, so this blocks
    // the worker thread, not the UI.
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }


  /**
   * Returns UNKNOWN when no status was ever saved; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }


  /**
   * The field and the stored value are kept in step; the field is what broadcasts put in
   * EXTRA_STATUS.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    saveStatus(PREF_KEY_STATUS, status);
  }


  /**
   * EXTRA_STATUS is read from the field at send time, so each caller sets the status before
   * calling this.
   */
  private void broadcastError(String filePath, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(INTENT_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filePath != null)
    {
      intent.putExtra(EXTRA_FILENAME, filePath);
    }

    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }


  private void broadcastPlaylistSaved(String filePath)
  {
    Intent intent = new Intent();
    intent.setAction(INTENT_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filePath);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * A null playlist or a null or empty path gives ERROR_SAVING without writing; otherwise the
   * result is SAVED plus a saved broadcast, or ERROR_SAVING on IOException.
   */
  private void savePlaylist(Playlist playlist, String filePath)
  {
    if ((playlist == null) || (filePath == null) || ("".equals(filePath)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePath, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replacing the shared loader field means onDestroy sees this writer, and its SAVING check
    // keeps it from being cancelled.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null)
    {
      return;
    }

    try
    {
      loader.write(this, filePath);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filePath);
    }
    catch (IOException io)
    {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePath, null);
    }
  }


  /**
   * Returns the playlist only when it was read; otherwise null, with the status set to STALE,
   * NOT_FOUND or ERROR_LOADING. If the loader was cancelled without failing, no status is set here
   * and the caller's cancel check handles it.
   */
  private Playlist loadPlaylist(String filePath, long maxAge)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader == null)
    {
      return playlist;
    }

    try
    {
      // now is taken before open, so the age excludes the time spent opening.
      long now = System.currentTimeMillis();
      loader.open(this, filePath);
      if (!loader.isCancelled() && !loader.hasFailed())
      {
        long age = now - loader.timestamp;

        // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and
        // the result is STALE; a timestamp in the future gives a negative age, which is also STALE
        // when maxAge is positive.
        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
        {
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist before onHandleIntent makes it current and
          // broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException io)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException io)
    {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }


  /**
   * @return Current loaded playlist. May return <code>null</code> if called before INTENT_PLAYLIST_LOADED or
   * INTENT_PLAYLIST_EXPANDED broadcast received.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


  /**
   * Package-visible, so other classes can also replace the playlist that SAVE and EXPAND work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }


  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed by
   * a save.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }


  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }


  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }


  /**
   * IntentService calls this on one worker thread, so load, expand and save never overlap within
   * this service.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    final String action = intent.getAction();

    if (LOAD_ACTION.equals(action))
    {
      // LOADING is stored before validating the path so pollers see the load as soon as it begins.
      setStatus(PlaylistStatus.LOADING);
      String filePath = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);

      if ((filePath == null) || ("".equals(filePath)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filePath, null);
        return;
      }

      Playlist playlist = loadPlaylist(filePath, maxAge);

      // Cancellation wins even if a playlist was read; the cancelled flag also covers a cancel
      // that arrived before loadPlaylist created its loader.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filePath, null);
      }
      else if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(INTENT_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          // Set the playlist loaded as the current playlist
          // which other can see.
          setCurrentPlaylist(playlist);

          // Broadcast playlist file loaded, and send file path so listener
          // can associate loaded playlist with a file.
          broadcast.putExtra(EXTRA_FILENAME, filePath);
          // The id lets listeners tell which playlist the file held without reading the static
          // field.
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else
      {
        // Covers STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS says which.
        Intent broadcast = new Intent();
        broadcast.setAction(INTENT_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(broadcast);
      }
    }
    else if (SAVE_ACTION.equals(action))
    {
      // Saves the static current playlist; if no load or expand has set one, savePlaylist reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = getCurrentPlaylist();
      String filePath = intent.getStringExtra(EXTRA_FILENAME);

      savePlaylist(playlist, filePath);
    }

    else if (EXPAND_ACTION.equals(action))
    {
      // Builds a new playlist from the current one's metadata and four string arrays; each
      // resource id extra must name a string-array, since a missing extra defaults to 0 and
      // getStringArray then throws Resources.NotFoundException.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist;

      Playlist current = getCurrentPlaylist();

      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // Captured before building so cancel and error broadcasts carry the id of the playlist being
      // expanded.
      String playlistId = current.id;

      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filePath = intent.getStringExtra(EXTRA_FILENAME);
      // Only an empty path turns saving off here; with a null path and the flag set, savePlaylist
      // reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        playlist = null;
      }
      else if (current != null)
      {
        Resources resources = getResources();

        if (resources != null)
        {
          // The builder is stored in the shared field before building so a CANCEL arriving during
          // setTracks or build can reach it.
          expander = new Playlist.PlaylistBuilder(current.id, current.title);

          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descrs = resources.getStringArray(descrsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = expander;
            builder.author = current.author;
            builder.imageUrl = current.imageUrl;
            builder.url = current.url;
            builder.language = current.language;
            playlist = builder.setTracks(files, titles, descrs, trackTypes).build();
          }
          else
          {
            playlist = null;
          }
        }
        else
        {
          playlist = null;
        }
      }
      else
      {
        playlist = null;
      }


      // Checked after build so a cancel that arrived while building discards the result.
      if ((expander != null) && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null)
        {
          // Tell listeners the playlist was expanded.
          Intent broadcast = new Intent();
          broadcast.setAction(INTENT_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          // Set the playlist expanded, replacing the one loaded, in
          // the current playlist which other can see.
          setCurrentPlaylist(playlist);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }

        // The save follows the EXPANDED broadcast, so the status then moves on to SAVING and SAVED
        // or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filePath);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if (CANCEL_ACTION.equals(action))
    {
      // Cancelling is handled in onStartCommand.
    }
  }
}
