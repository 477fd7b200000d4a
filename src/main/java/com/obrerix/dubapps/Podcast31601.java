/*
 * Shows one podcast's episodes in a RecyclerView and links that list to a playback service, a
 * download cache service and an asynchronous playlist manager service. onStart starts or binds
 * both services and registers four local broadcast receivers, and onStop saves state, cancels
 * background work, unbinds and unregisters them, so the service fields are non-null only between
 * those two callbacks. The playlist is built directly from resource arrays, or for an expandable
 * podcast it is loaded or expanded by the manager, which answers through PlaylistManagerReceiver.
 * CacheSyncTask reconciles each episode's cache state with the files on disk and with the player,
 * then redraws the list. Context menu entries encode the action as the group id and the row as the
 * item id, and onContextItemSelected decodes them. Setting a ringtone is a chain of write-settings
 * and storage permission steps, with the pending type and track held in fields between the
 * callbacks.
 */
package com.obrerix.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerix.dubapps.AudioService.PlaybackState;
import com.obrerix.dubapps.CacheItem.CacheState;
import com.obrerix.dubapps.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * This activity shows a single podcast with all of it's episodes.
 */
public class Podcast31601
	extends AndromoActivity
	implements
		View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the cache service's local broadcasts, registered in onStart for the seven actions
     * tested below. It redraws the list or shows a toast and never changes cache state itself.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // The action alone selects the branch. Unlisted actions fall through every test and do
            // nothing.
            String action = intent.getAction();
            String fileUrl;
            if ( "com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                // The adapter reads each row's state from the cache manager, so redrawing every
                // row is enough to show the new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals( action )
                    || "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                fileUrl = intent.getStringExtra( "com.obrerix.dubapps.extra.FROM_URI" );
                if ( fileUrl != null && fileUrl.length() > 0 ) {
                    if ( playlist != null ) {
                        playlist.indexOfUri( fileUrl );
                    }
                }
            } else if ( "com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals( action ) ) {
                // A deletion toast appears only when the URI belongs to this playlist, which
                // indexOfUri reports with an index other than -1, so deleting another podcast's
                // file stays silent here.
                fileUrl = intent.getStringExtra( "com.obrerix.dubapps.extra.FROM_URI" );
                if ( fileUrl != null && fileUrl.length() > 0 ) {
                    if ( playlist != null ) {
                        if ( playlist.indexOfUri( fileUrl ) != -1 ) {
                            Toast.makeText( Podcast31601.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG )
                                .show();
                        }
                    }
                }
            } else if ( "com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals( action ) ) {
                // Reacts only to the two cache files this activity asks for: the shared file set
                // as current and the podcast's own file merged in, both in cacheConnection and
                // onStart.
                String filename = intent.getStringExtra( "com.obrerix.dubapps.extra.FILENAME" );
                if ( filename != null
                        && ( filename.equals( "audio_cache.dat" ) || filename
                                .equals( "Podcast31601_cache.dat" ) ) ) {
                    // Once the cache file is in memory the stored states may disagree with the
                    // files and the player, so a fresh sync task runs before the list is drawn
                    // again.
                    cacheSyncTask = new CacheSyncTask();
                    if ( cacheSyncTask != null ) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ( "com.obrerix.dubapps.AudioCache.broadcast.CANCELLED".equals( action ) ) {
                // The status change broadcast already updates the list
            } else if ( "com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals( action ) ) {
                // An error with no message or an empty message shows nothing.
                String message = intent.getStringExtra( "com.obrerix.dubapps.extra.ERROR_MESSAGE" );
                if ( message != null && message.length() > 0 ) {
                    Toast.makeText( Podcast31601.this, message, Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    /** Brings the cache state of every track in the playlist in line with the files and the player. */
    final class CacheSyncTask
		extends AsyncTask<Void, AudioItem, Boolean> {

        /**
         * Returns true when any flag or state was written, so that onPostExecute redraws the list.
         * With a bound audio service it also sets the playing, paused and streaming states.
         * Without one it checks only whether downloaded files are still on disk.
         */
        @Override
        protected final Boolean doInBackground( Void... params ) {
            boolean changed = false;
            // A local copy, because onStop clears the field while this runs.
            final AudioCacheService audioCacheService = Podcast31601.this.audioCacheService;
            if ( playlist != null && audioCacheService != null ) {

                // Sampled once per run. Queued items get a download request only when this reads
                // connected.
                boolean downloadAfterStreaming = NetworkState.isConnected();

                if ( audioService != null ) {
                    // When another playlist owns the player, each item here is compared with
                    // AudioItem.empty() instead of the player's current item, and the
                    // isPlaylistCurrent test below keeps the player states away from these rows.
                    boolean isPlaylistCurrent = playlist.isSameAs( audioService.getPlaylist() );
                    AudioItem currentAudioItem = isPlaylistCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The isCancelled test lets onStop end the loop between items. The changes
                    // already made stay.
                    for ( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem audioItem = playlist.getItem( i );
                        if ( audioItem == null ) {
                            continue;
                        }

                        String fileUrl = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches( currentAudioItem );

                        CacheItem cacheItem;
                        CacheState state;
                        // Only tracked URIs have their flag or stored state checked. Untracked
                        // items can still receive a player state further down.
                        if ( audioCacheService.isTracked( fileUrl ) ) {
                            cacheItem = audioCacheService.getCacheItem( fileUrl );
                            // A flagged item whose file has gone is unflagged, and the list is
                            // redrawn.
                            if ( cacheItem.flagged ) {
                                // A file counts as present only with a non-empty file name, and
                                // when the file exists at the cache service's path. If either
                                // fails, the item is treated as missing.
                                boolean exists = audioCacheService != null && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && ( new File( audioCacheService.getFilePath( cacheItem.filePath ) ) ).exists();
                                if ( !exists ) {
                                    audioCacheService.setFlagged( fileUrl, false );
                                    changed = true;
                                }
                            } else if ( cacheItem.state == CacheState.DOWNLOADED ) {
                                boolean exists = audioCacheService != null && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && ( new File( audioCacheService.getFilePath( cacheItem.filePath ) ) ).exists();
                                if ( exists ) {
                                    audioCacheService.setFlagged( fileUrl, true );
                                } else {
                                    audioCacheService.setStatus(
                                            fileUrl,
                                            CacheState.NONE );
                                }
                                changed = true;
                            }
                            // The state read here decides the download request and the stale
                            // playback check that follow.
                            state = cacheItem.state;
                            // Remote items that are not live streams are requested with a second
                            // argument of false. Local items and streams stay queued.
                            if ( downloadAfterStreaming && state == CacheState.QUEUED ) {
                                if ( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                                    audioCacheService.requestDownload( audioItem.uri, false );
                                }
                            } else if ( state == CacheState.PLAYING || state == CacheState.STREAMING ) {
                                if ( !isPlaylistCurrent || !isCurrentItem ) {
                                    audioCacheService.setStatus(
                                            fileUrl,
                                            CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                        }
                        // These states only apply to the currently playing item
                        if ( isPlaylistCurrent && isCurrentItem ) {
                            if ( audioService.isPlaying() ) {
                                if ( audioService.isStreaming() ) {
                                    audioCacheService.setStatus(
                                            fileUrl,
                                            CacheState.STREAMING );
                                } else {
                                    audioCacheService.setStatus(
                                            fileUrl,
                                            CacheState.PLAYING );
                                }
                            } else if ( audioService.isPaused() ) {
                                audioCacheService.setStatus(
                                        fileUrl,
                                        CacheState.PAUSED );
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service no player state is known, so this loop does only
                    // the file presence checks of the loop above.
                    int count = playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem audioItem = playlist.getItem( i );
                        if ( audioItem == null ) {
                            continue;
                        }

                        String fileUrl = audioItem.uri;

                        CacheItem cacheItem;
                        if ( audioCacheService.isTracked( fileUrl ) ) {
                            cacheItem = audioCacheService.getCacheItem( fileUrl );
                            if ( cacheItem.flagged ) {
                                boolean exists = audioCacheService != null && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && ( new File( audioCacheService.getFilePath( cacheItem.filePath ) ) ).exists();
                                if ( !exists ) {
                                    audioCacheService.setFlagged( fileUrl, false );
                                    changed = true;
                                }
                            } else if ( cacheItem.state == CacheState.DOWNLOADED ) {
                                boolean exists = audioCacheService != null && cacheItem.filePath != null
                                        && cacheItem.filePath.length() > 0
                                        && ( new File( audioCacheService.getFilePath( cacheItem.filePath ) ) ).exists();
                                if ( exists ) {
                                    // Still there
                                    audioCacheService.setFlagged( fileUrl, true );
                                } else {
                                    // Disappeared
                                    audioCacheService.setStatus(
                                            fileUrl,
                                            CacheState.NONE );
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // False when nothing was written, when the playlist or cache service was missing, or
            // when the task was cancelled before the first change.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task or a run with no changes leaves the list
         * untouched.
         */
        @Override
        protected final void onPostExecute( Boolean changed ) {
            if ( !isCancelled() ) {
                if ( changed ) {
                    if ( recyclerView != null ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests made by
     * loadPlaylistFromFile, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver
		extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed against the old playlist, before the field is replaced. A null service
                // gives false, a service with no playlist gives true, and a service holding a
                // different playlist gives false.
                boolean playlistIsPlaying = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) {
                    playlistIsPlaying = false;
                }
                // A loaded playlist always gets repeat OFF and the activity's play order, whatever
                // values were stored with it.
                RepeatMode playlistRepeatMode = RepeatMode.OFF;
                Playlist.PlayOrder playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast31601_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.playOrder = playlistShuffleMode;
                    // The service gets the new list before the adapter, so syncPlaylist can still
                    // compare the service's list with the old playlist field. The list is then
                    // saved back to the JSON file.
                    syncPlaylist( playlist );
                    refreshAdapter();
                    savePlaylist();
                    // Hands the new list over a second time so that the service plays from it even
                    // when syncPlaylist returned early.
                    if ( playlistIsPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                    // Update menu options
                    supportInvalidateOptionsMenu();
                }
            } else if ( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) ) {
                // No usable saved playlist exists, so a fresh expansion is started. Its result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( action ) ) {
                // The same steps as for a loaded playlist, but without savePlaylist, because the
                // expand request already asks the manager to save after expanding.
                boolean playlistIsPlaying = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) {
                    playlistIsPlaying = false;
                }
                RepeatMode playlistRepeatMode = RepeatMode.OFF;
                Playlist.PlayOrder playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast31601_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.playOrder = playlistShuffleMode;
                    syncPlaylist( playlist );
                    refreshAdapter();
                    if ( playlistIsPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                    // Update menu options
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no current playlist to hand over.
                stopRefreshSpinner();
            } else if ( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                // Nothing to do here
            } else if ( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusValue = intent
                        .getStringExtra( "com.obrerix.dubapps.PlaylistManager.extra.STATUS" );
                if ( statusValue != null ) {
                    // The status name is parsed with Enum.valueOf, which throws
                    // IllegalArgumentException on a name PlaylistStatus lacks. Only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusValue );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService, registered in onStart. Neither action
     * changes any state in this activity.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( "com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.obrerix.dubapps.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * Dialog id for the finished track info dialog, used with showDialog, onCreateDialog and
     * onPrepareDialog. It shares the value 2 with PERMISSION_SET_AS_NOTIFICATION, but the two are
     * read by different callbacks.
     */
    private static final int TRACK_INFO = 2;

    /**
     * Dialog id for the progress dialog. Preparing it starts the background task that fetches the
     * track info.
     */
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * The three PERMISSION_SET_AS_ values are both the ringtone type selector and the request code
     * given to requestPermissions, so onRequestPermissionsResult can tell them apart by request
     * code alone.
     */
    private static final int PERMISSION_SET_AS_RINGTONE = 1;

    private static final int PERMISSION_SET_AS_NOTIFICATION = 2;

    private static final int PERMISSION_SET_AS_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Static and read by onItemContextMenu. Only when true are the download entries, groups 11 and
     * 12, added to the menu.
     */
    private static boolean downloadsEnabled;

    /**
     * Flipped on every blink, so the time view is shown on one run and hidden on the next.
     */
    private boolean statusVisible = false;

    /**
     * Static, so a single checker serves every instance of this activity in isParentReachable.
     */
    static private AndromoActivity.ParentChecker parentChecker
		= new AndromoActivity.ParentChecker();

	// Used to hold currently shown track info
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Non-null while a track info request is pending. It is saved in onSaveInstanceState so that a
     * recreated activity restarts the request, and it is cleared by showTrackInfo, by cancelling
     * the dialog and by onDestroy.
     */
    AudioItem trackInfoItem;

    /**
     * The running track info task. It is kept only so that it can be cancelled.
     */
    TrackInfoTask trackInfoTask;

    // The url of the most recently known bad 7.html
    volatile String lastBadHtml;

    /**
     * The pending ringtone request. -1 means none. It must survive the rationale dialog, the
     * settings screen and the permission callback, because the track index is not carried by those
     * callbacks.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * The four can... flags gate context menu groups 1 to 4. Each starts false.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    private boolean canShare = false;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar. Otherwise the item is
     * removed.
     */
    private boolean showShareAction = false;

    /**
     * Holds the refresh menu item, not the go-to-current-track item. The refresh spinner is shown
     * by expanding and collapsing its action view, and it is null whenever refresh is not in the
     * menu.
     */
    private MenuItem goToCurrentTrackMenuItem;

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    // If the configuration is changing
    private boolean configChanging;

    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * is saved across recreation and decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * Kept beside the view so that onSaveInstanceState can store it even when the view has not
     * been found.
     */
    private String statusText;

    /**
     * Looked up lazily and set back to null in playTrack and onStop, so the next setStatusText
     * finds the current view again.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * The cache service link. On connect it stores the service, loads the cache files, gives the
     * adapter the cache manager and starts a sync. On disconnect it detaches the adapter but
     * leaves audioCacheService set until onStop clears it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            ServiceBinder<AudioCacheService> b = (ServiceBinder<AudioCacheService>)binder;
            audioCacheService = b.serviceReference.get();

            audioCacheBound = true;

            // The shared file is made current before this podcast's file is merged into it, and
            // the LOADED broadcast for either file starts another sync.
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Podcast31601_cache.dat" );

            // The playback service sends updates again only when it is playing this activity's
            // playlist.
            if ( audioService != null && playlist != null
                    && playlist.isSameAs( audioService.getPlaylist() ) ) {
                audioService.setSendUpdates( true );
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCacheManager( audioCacheService );
            }

            // Started here because cache states can be checked only once the service is present.
            // The audio connection starts its own sync for the same reason.
            cacheSyncTask = new CacheSyncTask();
            if ( cacheSyncTask != null ) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            audioCacheBound = false;

            // cacheSnapshot is cleared only here.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCacheManager( (AudioCacheManager)null );
            }
        }
    };

    /**
     * The playback service link. On connect it decides which playlist object the service and the
     * list share, starts a cache sync and handles any requested autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            audioService = ( (ServiceBinder<AudioService>)binder ).serviceReference.get();
            serviceBound = true;

            if ( playlist != null && audioService != null ) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no or an empty playlist takes this activity's playlist. A
                // service already playing some other playlist keeps it.
                if ( serviceList == null || serviceList.size() == 0 ) {
                    // The service has no playlist loaded
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setSendUpdates( true );
                } else {
                    if ( playlist.isSameAs( serviceList ) ) {
                        // When both lists are the same playlist the activity adopts the service's
                        // instance, so the current index and playback state seen by the list are
                        // the ones the service updates.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setSendUpdates( true );

                        // Make sure the playlist adapter immediately knows about it
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if ( cacheSyncTask != null ) {
                    cacheSyncTask.execute();
                }

                // Play track immediately, if specified
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if ( autoPlayPending ) {
                        // Autoplay the first one in the list
                        playTrack( 0 );
                        autoPlayPending = false;
                    }
                }
            }
            
            // The go-to-current-track item depends on audioService, which is only now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The ...Binding flags are set when bindService is called, and the ...Bound flags when the
     * connection arrives. onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBinding;

    private boolean audioCacheBinding;

    private boolean serviceBound;

    private boolean audioCacheBound;

    // Set to true when the first track is supposed to autoplay
    private boolean autoPlayPending;

    /**
     * Obtained in onCreate. All four receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    private BroadcastReceiver audioCacheReceiver;

    private BroadcastReceiver playlistReceiver;

    private BroadcastReceiver ringtoneReceiver;

    private BroadcastReceiver audioServiceReceiver;

    private View trackInfoView;

    /** Whether the refresh action needs to show progress once it is ready */
    private boolean progressPending;

    /** Whether the refresh action needs to be present */
    private boolean needsRefresh;

    /**
     * -1 until onCreate reads it from the theme. It is passed to ThemeHelper.getAppName for the
     * share text fallback.
     */
    int colorIndex = -1;

    /**
     * The list shown by the adapter. It is replaced by PlaylistManagerReceiver, by audioConnection
     * when the service holds the same list, and by onCreate for a playlist built from resources.
     */
    private Playlist playlist;

    private AudioCacheManager cacheSnapshot;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * even when the posting callback came from a background task.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    // Track to play automatically when the audio service is ready, or -1
    private int autoPlayTrack = -1;

    /**
     * Set from the preferences in onStart. The service is always given the literal player type 2
     * in this class.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Used to post Toast messages
    private Toast toast = null;

    private int primaryTextColor = -536870913;

    private int secondaryTextColor = -536870913;

    /**
     * Updated by onToolbarSwatchReady for each swatch color other than -1.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

	/**
	 * The most recent sync task. onStop cancels it, and its onPostExecute then skips the redraw.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Each run toggles the time view. For example, with statusVisible false the first run hides
     * the view and sets the flag to true, and the next run shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer( new Runnable() {

        @Override
        public final void run() {
            if ( currentTimeView != null ) {
                if ( statusVisible ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                statusVisible = !statusVisible;
            }
        }
    } );

    /**
     * Shows the player position on the seek bar and in the time view, then posts itself again
     * after 1000 ms while the service is playing, so the updates stop by themselves on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position. The seek bar still receives the
                    // value, and the time reads 0:00.
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        if ( currentTimeView == null ) {
                            currentTimeView = (TextView)findViewById( R.id.time_current );
                        }
                        if ( currentTimeView != null ) {
                            currentTimeView.setText( formatTime( position ) );
                        }
                    } else {
                        seekBar.setProgress( position );
                        if ( currentTimeView == null ) {
                            currentTimeView = (TextView)findViewById( R.id.time_current );
                        }
                        if ( currentTimeView != null ) {
                            currentTimeView.setText( "0:00" );
                        }
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Opens the episode screen for the tapped row. Only the index travels in the intent, so the
     * playlist is handed over through the manager's static current playlist before launch.
     * Negative positions, which the adapter may report for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick( int position ) {
        if ( position < 0 ) {
            return;
        }

        // Show the episode activity
        Intent intent = new Intent( this, Podcast31601_Episode.class );
        // CLEAR_TOP reuses an episode screen already in the task and drops the activities above
        // it.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra( "TRACK_INDEX", position );
        Podcast31601_PlaylistManager.setCurrentPlaylist( playlist );
        ActivityLauncher al = new ActivityLauncher( this, intent );
        // Starts the activity through AdLoader, which may show an interstitial first.
        AdLoader.launchWithInterstitial( this, al );
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row, which is the pair onContextItemSelected reads. Remote uncached items get
     * download and stream entries, while local or cached items get play controls based on the
     * playlist's playback state.
     */
    @Override
    public final void onItemContextMenu( ContextMenu menu, int position ) {
        if ( playlist == null || !playlist.isValidIndex( position ) ) {
            return;
        }

        // Use the track title as the header if it can be obtained,
        // otherwise the generic title
        AudioItem audioItem = playlist.getItem( position );
        if ( audioItem != null ) {
            menu.setHeaderTitle( audioItem.title );
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Without a bound cache service no download or playback entries are offered, only share.
        if ( audioCacheService != null ) {
            if ( audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !audioCacheService.isCached( audioItem.uri ) ) {

                if ( downloadsEnabled ) {
                    CacheState downloadState = audioCacheService.getStatus( audioItem.uri );
                    // A download is offered unless the item is queued, downloading, downloaded or
                    // playing. A STREAMING item, for example, gets download but not
                    // download-and-play.
                    boolean downloadable = downloadState != CacheState.QUEUED
                            && downloadState != CacheState.DOWNLOADING
                            && downloadState != CacheState.DOWNLOADED
                            && downloadState != CacheState.PLAYING;
                    if ( downloadable ) {
                        if ( audioCacheService.getStatus( audioItem.uri ) != CacheState.STREAMING ) {
                            menu.add(
                                    11,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play );
                        }
                        menu.add(
                                12,
                                position,
                                0,
                                R.string.audio_context_menu_download );
                    }
                }

                // Cancel download, if downloading
                if ( audioCacheService.getStatus( audioItem.uri ) == CacheState.DOWNLOADING ) {
                    menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );
                }

                CacheState streamState = audioCacheService.getStatus( audioItem.uri );
                // Stream is hidden while the item is streaming, downloading, downloaded or
                // playing.
                boolean streamable = streamState != CacheState.STREAMING
                        && streamState != CacheState.DOWNLOADING
                        && streamState != CacheState.DOWNLOADED
                        && streamState != CacheState.PLAYING;
                if ( streamable ) {
                    menu.add( 14, position, 0, R.string.audio_context_menu_stream );
                }

                // A row is current only when the service plays this playlist and the playlist's
                // playing index is this row.
                boolean playlistIsPlaying = audioService != null
                        && playlist.isSameAs( audioService.getPlaylist() );
                boolean current = playlistIsPlaying && playlist.isPlayingIndex( position );

                // Pause needs active playback. Stop also accepts a paused player, and rewind is
                // added only once the player position is past 0.
                if ( current && audioService.isPlaying() ) {
                    menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                }
                if ( current
                        && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    menu.add( 17, position, 0, R.string.audio_context_menu_stop );
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }
                } else {
                    // Allow rewind of a partly played file
                    if ( audioCacheService.getProgress( audioItem.uri ) > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }
                }
            } else {
                // For local or cached items the playlist's playbackState decides the entries,
                // instead of calls on the service.
                boolean playlistIsPlaying = audioService != null
                        && playlist.isSameAs( audioService.getPlaylist() );
                boolean current = playlistIsPlaying && playlist.isPlayingIndex( position );
                PlaybackState playlistPlayState = playlist.playbackState;

                // Play is offered unless this very row is current and Playing. A paused or stopped
                // current row can therefore be played again.
                if ( !current || playlistPlayState != PlaybackState.Playing ) {
                    menu.add( 15, position, 0, R.string.audio_context_menu_play );
                }
                if ( current ) {
                    // Preparing counts as playing for pause, so playback can be paused before it
                    // has started to sound.
                    if ( playlistPlayState == PlaybackState.Playing
                            || playlistPlayState == PlaybackState.Preparing ) {
                        menu.add( 16, position, 0, R.string.audio_context_menu_pause );
                    }

                    if ( playlistPlayState != PlaybackState.Stopped ) {
                        menu.add( 17, position, 0, R.string.audio_context_menu_stop );
                    }
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }
                } else {
                    // Allow rewind of a partly played file
                    if ( audioCacheService.getProgress( audioItem.uri ) > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }
                }

                // Delete cached file
                if ( audioItem != null && audioCacheService.isCached( audioItem.uri ) ) {
                    menu.add( 19, position, 0, R.string.audio_context_menu_delete );
                }
            }
        }

        // Share options
        if ( this.canShare ) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Builds the share text for one track. With a title it is the title, then artist, album and
     * formatted date in parentheses when any is present, then a space and the URI. Without a title
     * it is the URI alone, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText( AudioItem track ) {
        String text = "";
        if ( track != null ) {
            text = track.title;
            // An empty title makes the URI the whole text, or the empty string when the URI is
            // missing too.
            if ( text == null || text.length() <= 0 ) {
                String uri = track.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = track.uri;
                } else {
                    text = "";
                }
            } else {
                String a = track.artist;
                String b = track.album;
                String c = track.date;

                boolean aExists = a != null && a.length() > 0;

                boolean bExists = b != null && b.length() > 0;

                boolean cExists = c != null && c.length() > 0;

                // The parentheses appear only when at least one of artist, album or date is
                // non-empty. For example, artist A with only a date gives title (A, date).
                if ( aExists || bExists || cExists ) {

                    text += " (";
                    if ( aExists ) {
                        text += a;
                        if ( bExists ) {
                            text += ", " + b;
                        }
                        if ( cExists ) {
                            // The stored date string is parsed and then formatted with abbreviated
                            // names by DateUtils for the device locale.
                            Date date = DateParser.parse( c );
                            text += ", "
                                    + DateUtils.formatDateTime( this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if ( bExists ) {
                        text += b;
                        if ( cExists ) {
                            Date date = DateParser.parse( c );
                            text += ", "
                                    + DateUtils.formatDateTime( this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else {
                        // Certainly cExists
                        Date date = DateParser.parse( c );
                        text += DateUtils.formatDateTime( this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                    }
                    text += ")";
                }
                // The text holds the title here, so the space is always added before the URI.
                if ( text.length() > 0 ) {
                    text += " ";
                }
                text += track.uri;
            }
        }
        // The resource string formats the assembled text, so a null track still yields the
        // template with an empty argument.
        text = getString( R.string.listening_to, text );
        return text;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean granted = false;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            granted = Settings.System.canWrite( this );
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE. Only a
     * device reporting no phone radio counts as lacking one.
     */
    private boolean device2g_3g_4gRadioPresent() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The empty builder playlist registered first gives the manager the key, order, repeat mode
     * and detail screen to use. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
    	// Asynchronous; completion is signalled by the PLAYLIST_EXPANDED broadcast
        Intent intent = new Intent(
                "com.obrerix.dubapps.Podcast31601.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast31601_PlaylistManager.class );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
        // The same key as the playlist onCreate builds from resources.
        playlistBuilder.key = "Podcast31601/podcast_playlist_4";
        playlistBuilder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.obrerix.dubapps.Podcast31601_Episode";
        Podcast31601_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31601_track_files );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31601_track_titles );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31601_track_descriptions );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31601_track_types );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.FILENAME",
                "Podcast31601_playlist.json" );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        // The spinner starts only after the request has been sent. If the menu item does not exist
        // yet, progressPending keeps the request for onCreateOptionsMenu.
        startService( intent );
        startRefreshSpinner();
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity. The
     * receivers and the previous and next buttons depend on it.
     */
    boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Ringtones are saved to external storage, so setAsRingtone gives up with a toast unless it is
     * mounted.
     */
    private static boolean externalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Asks the manager to read the saved JSON playlist with the given maximum age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFromFile( long maxAgeMillisecs ) {
        Intent intent = new Intent(
                "com.obrerix.dubapps.Podcast31601.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast31601_PlaylistManager.class );
        intent.putExtra( "com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast31601_playlist.json" );
        intent.putExtra(
                "com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs );
        startService( intent );
    }

    /**
     * Plays one row. The playlist's index is moved first, even when the method then returns
     * because the adapter has no item or no service is connected. The service then gets the
     * playlist and a play intent with the index and any saved position.
     */
    private void playTrack( int position ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( position );
        }
        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null ) {
            // The item comes from the adapter, which holds the list the user sees, rather than
            // from the playlist field.
            audioItem = (AudioItem)adapter.getItem( position );
        } else {
            audioItem = null;
        }
        if ( audioItem == null || audioService == null ) {
            return;
        }

        // The playlist is handed over on every play, so the service always plays the list shown
        // here.
        audioService.setPlaylist( playlist );
        audioService.playerType = 2;
        audioService.setSendUpdates( true );

        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass() );

        intent.putExtra( "com.obrerix.dubapps.extra.TRACK_INDEX", position );

        // Resume a cached file at its saved position
        if ( audioCacheService != null ) {
            // A saved progress of 0 or more is passed as the seek position. For example, progress
            // 0 makes the service start at the beginning, and a negative value passes no seek at
            // all.
            int seek = audioCacheService.getProgress( audioItem.uri );
            if ( seek >= 0 ) {
                intent.putExtra( "com.obrerix.dubapps.extra.SEEK_TO", seek );
            }
        }

        startService( intent );

        trackTitleView = null;

        // This is reached with a service reference but no live binding, after
        // onServiceDisconnected. Setting serviceBinding first stops onStart from binding a second
        // time.
        if ( !serviceBound ) {
            serviceBinding = true;
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache
     * manager. It then restores the scroll position and handles autoplay.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView
                    .setAdapter( new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast31601 ) );
        } else {
            // Refresh the list to reflect new content
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
                if ( audioCacheService != null ) {
                    adapter.setCacheManager( audioCacheService );
                }
            }
        }

        // Runs after the adapter holds the new list, so that scrolling targets the new rows.
        restoreListIndex();

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean playlistIsPlaying = playlist.isSameAs( audioService
                        .getPlaylist() );
                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // For example, a paused player on this playlist does not autoplay, and
                // autoPlayTrack is still reset to -1.
                if ( audioService.isStopped() || audioService.isPaused()
                        && !playlistIsPlaying ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track autoplay the method returns before autoPlayPending
                // is touched.
                if ( !autoPlayPending ) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs( audioService
                        .getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused()
                        && !playlistIsPlaying ) {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored as listIndex by savePlaybackState in this activity's private
     * preferences. It is 0 when nothing was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, then stores its name under
     * REPEAT_MODE with a synchronous commit. A toast is shown only for non-empty text.
     */
    private void setRepeatMode( RepeatMode mode, String toastText ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences( "com.obrerix.dubapps.SoundBoardActivity",
                Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( "REPEAT_MODE", mode.name() );
                prefsEditor.commit();
            }
        }
        if ( toastText != null && toastText.length() > 0 ) {
            // One Toast is reused, so quick repeated taps replace the text instead of queuing
            // several toasts.
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( toastText );
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, and it decides by the button argument. The cancel
     * listener covers dismissal by the back key or an outside touch.
     */
    private void showPermissionDialog( String text, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this )
                .setMessage( text )
                .setPositiveButton(
                        android.R.string.ok, listener )
                .setNegativeButton(
                        android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * The first step of setting a sound when the app cannot write system settings. It stores the
     * request, and OK opens the system screen, whose result arrives in onActivityResult with
     * PERMISSION_MANAGE_WRITE_SETTINGS. Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission( int type, int track ) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        int resId = R.string.write_settings_permission_request;
        showPermissionDialog( getString( resId ), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int button ) {
                switch ( button ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package URI opens the settings screen for this app's own entry.
                        intent.setData( Uri.parse( "package:com.obrerix.dubapps" ) );
                        startActivityForResult(
                                intent,
                                PERMISSION_MANAGE_WRITE_SETTINGS );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        } );
    }

    /**
     * The second step, which needs WRITE_EXTERNAL_STORAGE. When already granted it sets the sound
     * at once. Otherwise it shows a rationale first or asks directly, using the type as the
     * request code so onRequestPermissionsResult can pick the ringtone type.
     */
    private void requestRingtonePermission( int type, int track ) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                int resId = R.string.file_save_permission_request;
                showPermissionDialog( getString( resId ), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int button ) {
                        switch ( button ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which the positive
                                // button still holds because only the negative and cancel paths
                                // clear it.
                                ActivityCompat.requestPermissions(
                                        Podcast31601.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestType );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                } );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
        } else {
            // Types other than the three constants do nothing. The stored request is cleared on
            // this path in every case.
            switch ( type ) {
                case PERMISSION_SET_AS_RINGTONE:
                    setAsRingtone( track, RingtoneManager.TYPE_RINGTONE );
                    break;
                case PERMISSION_SET_AS_NOTIFICATION:
                    setAsRingtone( track, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case PERMISSION_SET_AS_ALARM:
                    setAsRingtone( track, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Stores the text before the view lookup, so the text survives recreation even when the layout
     * has no track title view.
     */
    private void setStatusText( String text ) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * @param ringtoneType
     *            - one of TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE
     */
    private void setAsRingtone( int indexInPlaylist, int ringtoneType ) {
        // The checks run in order: storage mounted, a playlist present, a valid index, not a live
        // stream, and for the ringtone type a phone radio. Each failure shows its own toast, and
        // the work itself is done by SetRingtoneService.
        if ( externalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem audioItem;
                if ( playlist.isValidIndex( indexInPlaylist ) ) {
                    audioItem = playlist.getItem( indexInPlaylist );
                } else {
                    audioItem = null;
                }
                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        // Live streams cannot be set as device sounds
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                    } else {
                        // Only the ringtone type needs a phone radio. Notification and alarm
                        // sounds can still be set on devices without one.
                        if ( !device2g_3g_4gRadioPresent()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(
                                    this,
                                    getString( R.string.unable_to_set_ringtone_on_wifi ),
                                    Toast.LENGTH_LONG ).show();
                        } else {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem );
                            // The playlist folder goes along with the item, so the service can
                            // find files stored under that folder.
                            intent.putExtra( "com.obrerix.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra(
                                    "com.obrerix.dubapps.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType );
                            startService( intent );
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Gives the display name used in the failure toasts. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        String type = "";
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                type = getString( R.string.alarm_sound );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString( R.string.ringtone );
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf( ringtoneType ) );
        }
        return type;
    }

    /**
     * With flags 0, PendingIntent.getService returns an existing pending intent when the request
     * code and intent match, and it keeps the old extras because extras are ignored in that match.
     * Callers pass RequestCodes.next() so that each track's play extras survive.
     */
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist playlist,
            int position,
            String text,
            int requestCode ) {
        Intent intent = createPlayIntent( context, playlist, position, text );
        return PendingIntent.getService( context, requestCode, intent, 0 );
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, an optional title, and a
     * PendingIntent the service can use to load the saved JSON playlist.
     */
    private static Intent createPlayIntent( Context context, Playlist playlist, int position,
            String text ) {
        Intent intent = new Intent(
                "com.obrerix.dubapps.audio.action.PLAY",
                null,
                context,
                AudioService.class );

        intent.putExtra( "com.obrerix.dubapps.extra.TRACK_INDEX", position );

        intent.putExtra( "com.obrerix.dubapps.extra.PLAYER_TYPE", 2 );

        if ( playlist != null ) {
            intent.putExtra( "com.obrerix.dubapps.extra.PLAYLIST_ID", playlist.id );
        }

        intent.putExtra( "com.obrerix.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31601_PlaylistManager.getActionPrefix() );

        // An empty title is left out, so the service sees no TITLE extra rather than an empty
        // string.
        if ( text != null && !text.isEmpty() ) {
            intent.putExtra( "com.obrerix.dubapps.extra.TITLE", text );
        }

        // Lets the service reload the playlist if it is not in memory
        Intent loadIntent = Podcast31601_PlaylistManager.createLoadIntent(
                context,
                "Podcast31601_playlist.json" );
        // This PendingIntent takes its own new request code. With flags 0, reusing a code and an
        // equal intent would return an existing PendingIntent.
        intent.putExtra( "com.obrerix.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                    context, RequestCodes.next(), loadIntent, 0 ) );

        return intent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast31601_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    /**
     * Returns podcast_event, the lowercased type name with the suffix appended.
     */
    static private String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides whether the parent screen can be reached, using the
        // material style name.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * True while the track info dialog is shown. The OK button and cancel clear it, and it is
     * saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The description scroll offset, saved while the dialog shows and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Supplies the play order given to every playlist this activity builds or receives. The local
     * starts as SEQUENTIAL, and the fallbacks inside run only when it is null.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.playOrder;
            } else if ( audioService != null ) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Hands the new playlist to the audio service, keeping the service's current track. */
    private void syncPlaylist( Playlist newPlaylist ) {
        // Without a service or a new playlist nothing is handed over.
        if ( audioService != null && newPlaylist != null ) {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.initComparison();
                // The service list is compared with the old playlist field, not with the new one.
                // When they match, no index mapping is needed and only the playback state is
                // copied.
                if ( !serviceList.matches( (Object)playlist ) ) {
                    // A service playing a list that is not this playlist keeps it, and the method
                    // returns before setPlaylist.
                    if ( !serviceList.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // by equality and then by URI. For example, an episode that moved from index 3
                    // to index 5 after an expansion is found at 5.
                    if ( index == -1 || !AudioItem.areSame( serviceList.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null ) {
                            index = newPlaylist.indexOf( current );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( current.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // Copied so that the context menu, which reads playlist.playbackState, matches the
                // player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 2;
        }
    }

    /**
     * The user has returned from the write-settings screen. When the permission is now granted and
     * a request is still stored, the storage permission step follows. Otherwise the request is
     * dropped, and super is always called.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case PERMISSION_MANAGE_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    if ( permissionRequestType != -1 && permissionRequestTrack != -1 ) {
                        requestRingtonePermission( permissionRequestType, permissionRequestTrack );
                    }
                } else {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1. When a playlist exists it also stores the playback state name and the current
     * track, with a synchronous commit.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if ( prefsEditor != null ) {
                    prefsEditor.putInt( "listIndex", index );

                    if ( playlist != null ) {
                        // Save the playlist's state
                        prefsEditor.putString( "playerState", playlist.playbackState.name() );
                        prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obrerix.dubapps.Podcast31601.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast31601_PlaylistManager.class );
        intent.putExtra( "com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast31601_playlist.json" );
        // The manager reads the playlist from its static current playlist, so the field is set
        // before the service is started.
        Podcast31601_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * If the refresh item does not exist yet the request stays pending. onCreateOptionsMenu calls
     * this again once the item exists, and the pending flag is saved across recreation.
     */
    private void startRefreshSpinner() {
        progressPending = true;
        if ( goToCurrentTrackMenuItem != null ) {
            MenuItemCompat.expandActionView( goToCurrentTrackMenuItem );
            progressPending = false;
        }
    }

    private void stopRefreshSpinner() {
        if ( goToCurrentTrackMenuItem != null ) {
            MenuItemCompat.collapseActionView( goToCurrentTrackMenuItem );
        }
        progressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service. Previous and next go
     * through the service only when it plays this playlist, and otherwise just move the local
     * index.
     */
    @Override
    public void onClick( View view ) {
        Intent intent;
        if ( view == null ) {
            return;
        }
        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass() );
                // With no playlist the index sent is 0.
                intent.putExtra( "com.obrerix.dubapps.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
                intent.putExtra( "com.obrerix.dubapps.extra.PLAYER_TYPE", 2 );
                startService( intent );
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Podcast", "Play", "Podcast31601" );
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            }
        } else if ( id == R.id.prev ) {
            if ( isPlayingThisPlaylist() ) {
                intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            } else if ( playlist != null ) {
                // Just move the index without passing it to the service
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
                        .show();
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingThisPlaylist() ) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            } else if ( playlist != null ) {
                // Just advance the index without passing it to the service
                playlist.advance( Playlist.TrackAdvanceMode.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
                        .show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            Playlist.PlayOrder mode;
            if ( getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ) {
                mode = Playlist.PlayOrder.SHUFFLE;
                getString( R.string.audio_shuffle_is_on );
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
                getString( R.string.audio_shuffle_is_off );
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
            // With no playlist the cycle starts from OFF and moves to ONE_TRACK.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch ( mode ) {
                case OFF:
                    setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the entries made in onItemContextMenu, where the item id is the row and the group id
     * is the action. A -1 id and unknown groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }
        int groupId = item.getGroupId();
        // Group 6 sets the item and shows the progress dialog. onPrepareDialog then starts the
        // matching info task.
        if ( groupId == 6 ) {
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null ) {
                    trackInfoItem = audioItem;
                    showDialog( GETTING_TRACK_INFO );
                }
            }
            return true;
        }

        Intent intent;
        switch ( groupId ) {
            case 1:
                // Each of the ringtone, notification and alarm groups needs its can... flag. It
                // goes through write settings first when that permission is missing, and otherwise
                // straight to the storage step.
                if ( canSetRingtone ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission( PERMISSION_SET_AS_RINGTONE, position );
                    } else {
                        requestWriteSettingsPermission( PERMISSION_SET_AS_RINGTONE, position );
                    }
                }
                break;

            case 2:
                if ( canSetNotification ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission( PERMISSION_SET_AS_NOTIFICATION, position );
                    } else {
                        requestWriteSettingsPermission( PERMISSION_SET_AS_NOTIFICATION, position );
                    }
                }
                break;

            case 3:
                if ( canSetAlarm ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission( PERMISSION_SET_AS_ALARM, position );
                    } else {
                        requestWriteSettingsPermission( PERMISSION_SET_AS_ALARM, position );
                    }
                }
                break;

            case 4:
                if ( canShare ) {
                    intent = null;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null ) {
                            String nowPlayingText = buildNowPlayingText( audioItem );
                            // The fallback text names the app when the track text comes out empty.
                            if ( nowPlayingText.length() == 0 ) {
                                nowPlayingText = getString( R.string.listening_to,
                                        ThemeHelper.getAppName( this, colorIndex ) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
                                    .show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
                                .show();
                    }
                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
                break;

            case 11:
                // Download and play
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                        // Each download-and-play request takes a new request code, so the
                        // PendingIntent keeps this track's extras and does not reuse another
                        // track's.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(
                                this,
                                playlist,
                                position,
                                audioItem.title,
                                requestCode );
                        if ( playIntent != null ) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent that also starts the
                            // service.
                            if ( audioCacheService != null ) {
                                audioCacheService.startDownload( audioItem.uri, false, true, playIntent );
                            } else {
                                intent = new Intent(
                                        "com.obrerix.dubapps.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                intent.putExtra( "com.obrerix.dubapps.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.obrerix.dubapps.extra.AUTOPLAY", true );
                                intent.putExtra( "com.obrerix.dubapps.extra.AUTOPLAY_INTENT", playIntent );
                                startService( intent );
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent( "Podcast", "Play", "Podcast31601" );
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG )
                                    .show();
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    // Only remote items that are not live streams can be downloaded. Other rows
                    // are ignored without a message.
                    if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService == null ) {
                            intent = new Intent(
                                    "com.obrerix.dubapps.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            intent.putExtra( "com.obrerix.dubapps.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.obrerix.dubapps.extra.AUTOPLAY", false );
                            startService( intent );
                        } else {
                            audioCacheService.requestDownload( audioItem.uri, false );
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;

            // Stream and play both go through playTrack, which hands the playlist to the service
            // before starting.
            case 14:
            case 15:
                playTrack( position );
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Podcast", "Play", "Podcast31601" );
                break;

            case 16:
                // Pause and stop act only when the service plays this playlist and this row is its
                // playing index. Otherwise they are ignored.
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayingIndex( position ) ) {
                    audioService.playerType = 2;
                    audioService.setSendUpdates( true );
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }
                break;

            case 17:
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayingIndex( position ) ) {
                    audioService.playerType = 2;
                    audioService.setSendUpdates( true );
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }
                break;

            case 18:
                // Rewind
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    // Rewinding the current row seeks the player to 0 and clears the saved
                    // progress. Any other row only has its saved progress set to 0, so its next
                    // play starts from the beginning.
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayingIndex( position ) ) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates( true );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        }
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        if ( audioCacheService == null ) {
                            intent = new Intent(
                                    "com.obrerix.dubapps.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            intent.putExtra( "com.obrerix.dubapps.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        } else {
                            audioCacheService.removeFromCache( audioItem.uri );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Sets up the list, restores the saved state and chooses where the playlist comes from.
     * Services are bound later in onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast31601_activity_title );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );

        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( colorIndex == -1 ) {
            colorIndex = ThemeHelper.getThemeRes( this );
        }

        // True when the previous instance was showing the info dialog or had a request pending.
        // Either case keeps the saved playlist from being reused by age.
        boolean gettingTrackInfo;
        if ( savedInstanceState != null ) {
            gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            trackInfoItem = (AudioItem)savedInstanceState
                    .getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null ) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState
                    .getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setStatusText( statusText );
            }

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needsRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            gettingTrackInfo = false;
        }

        // Handle additional arguments if available
        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable podcast loads its saved file, while a fixed one
        // is built from resources and shown at once. When the manager is busy its pending reply
        // will deliver the playlist, so only the flags and the spinner are set.
        if ( !Podcast31601_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast31601_track_types,
                    R.array.Podcast31601_track_files );
            if ( playlistExpandable ) {
                needsRefresh = true;
                // A saved playlist is used for up to a day unless track info is being shown
                loadPlaylistFromFile( !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0 );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.key = "Podcast31601/podcast_playlist_4";
                Playlist.PlaylistBuilder playlistBuilder = builder.withResources( this, R.array.Podcast31601_track_files,
                                R.array.Podcast31601_track_titles,
                                R.array.Podcast31601_track_descriptions,
                                R.array.Podcast31601_track_types );
                playlistBuilder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                playlistBuilder.playOrder = getShuffleMode();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = "com.obrerix.dubapps.Podcast31601_Episode";
                playlist = playlistBuilder.build();

                refreshAdapter();
            }
        } else {
            if ( savedInstanceState == null ) {
                // The chained assignment sets both flags from one check. It runs only without
                // saved state, because saved state already restored them.
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast31601_track_types,
                        R.array.Podcast31601_track_files );
            }
            if ( Podcast31601_PlaylistManager.isExpanding( this ) ) {
                startRefreshSpinner();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdLoader.loadBanner( this, layout );

        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) )
                .getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two dialogs. TRACK_INFO inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog to fill. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
     * stops the task.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = null;
        switch ( id ) {
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick( DialogInterface dialog, int which ) {
                                        showingTrackInfo = false;
                                    }
                                } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } ).create();
            }

                break;

            case GETTING_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog( this );
                dialog = progressDlg;
                progressDlg.setMessage( getString( R.string.getting_track_info ) );
                progressDlg.setIndeterminate( true );
                progressDlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        // Stop a running track info request when the user cancels
                        if ( trackInfoTask != null ) {
                            // cancel(true) also interrupts the worker thread. The dialog is
                            // removed rather than dismissed, so the next request builds and
                            // prepares a fresh one.
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( GETTING_TRACK_INFO );
                        }
                    }
                } );
            }
                break;

            default:
            dialog = super.onCreateDialog( id );
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share item and the refresh item
     * according to the flags. The refresh item's reference is stored so that the spinner can be
     * driven, and a pending spinner request starts now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.podcast_list_options_menu, menu );

        if ( showShareAction ) {
            MenuItem shareIsCaring = menu.findItem( R.id.share );
            if ( shareIsCaring != null ) {
                shareIsCaring.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareIsCaring != null ) {
                    shareIsCaring.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareIsCaring.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            // Remove share if not allowed
            menu.removeItem( R.id.share );
        }

        if ( needsRefresh ) {
            goToCurrentTrackMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending ) {
                startRefreshSpinner();
            }
        } else {
            goToCurrentTrackMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdLoader.loadBanner( this, layout );
    }

    /**
     * Stops any pending info task and drops the service reference. Unbinding already took place in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Unhandled items, and the shuffle items, which set no handled
     * flag, go to super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        Intent intent2;

        switch ( item.getItemId() ) {
            case R.id.share:
                String nowPlayingText = "";
                // With an active service the share text is its now-playing text plus the current
                // item's URI. Otherwise it is built from the playlist's current item, and the app
                // name is the last fallback.
                if ( audioService != null && audioService.isActive() ) {
                    String trackName = audioService.getNowPlayingText();
                    // The service's placeholder for no track is not shared.
                    if ( trackName != null && trackName.length() > 0
                            && !trackName.equals( getString( R.string.no_track ) ) ) {
                        nowPlayingText = getString( R.string.listening_to, trackName );
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null ) {
                        if ( nowPlayingText.length() > 0 ) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText( audioItem );
                }
                if ( nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString( R.string.listening_to,
                            ThemeHelper.getAppName( this, colorIndex ) );
                }
                intent2 = new Intent( Intent.ACTION_SEND );
                intent2.setType( "text/plain" );
                intent2.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( intent2 );
                handled = true;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen only when this playlist is playing and has a current
                // index. Otherwise a toast says there is no current track.
                if ( playlist != null && audioService != null ) {
                    boolean playlistIsPlaying = playlist.isSameAs( audioService.getPlaylist() );
                    int trackIndex = playlist.getCurrentIndex();
                    if ( playlistIsPlaying && trackIndex != -1 ) {
                        intent2 = new Intent( this, Podcast31601_Episode.class );
                        intent2.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        intent2.putExtra( "TRACK_INDEX", trackIndex );
                        Podcast31601_PlaylistManager.setCurrentPlaylist( playlist );
                        startActivity( intent2 );
                        handled = true;
                    }
                }
                if ( !handled ) {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG )
                            .show();
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so restoreListIndex returns to the same row
                // once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent( "Podcast", "Refresh", "Podcast31601" );
                Analytics.trackEvent( "Podcast", "Refresh", null );
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    intent2 = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent2 );
                }
                handled = true;
                break;

            case R.id.preferences:
                intent2 = new Intent(
                        this,
                        PodcastPreferences.class );
                startActivity( intent2 );
                handled = true;
                break;

            default:
                break;
        }

        // Items handled here return true without consulting super.
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving in onPause means the row and the playback state are stored even if the process is
        // killed later.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo... fields, or starts the background task for the
     * progress dialog. The task calls showTrackInfo, which replaces the progress dialog with the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog( int id, final Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            case TRACK_INFO:
            // Nothing is filled when the dialog is not meant to be showing.
            if ( !showingTrackInfo ) {
                return;
            }
            if ( trackInfoView != null ) {

                TextView titleTextView = (TextView)trackInfoView
                        .findViewById( R.id.title_text );
                if ( titleTextView != null ) {
                    titleTextView
                            .setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString( R.string.track_has_no_title ) ) );
                }

                // Each metadata block is a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and removed from layout with GONE otherwise.
                View labelTextView = trackInfoView.findViewById( R.id.artist_heading );
                View labelLineView = trackInfoView.findViewById( R.id.artist_line );
                TextView metaTextView = (TextView)trackInfoView
                        .findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.VISIBLE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.VISIBLE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setText( trackInfoArtist );
                        metaTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.GONE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.GONE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setVisibility( View.GONE );
                    }
                }

                labelTextView = trackInfoView.findViewById( R.id.album_heading );
                labelLineView = trackInfoView.findViewById( R.id.album_line );
                metaTextView = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.VISIBLE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.VISIBLE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setText( trackInfoAlbum );
                        metaTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.GONE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.GONE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setVisibility( View.GONE );
                    }
                }

                labelTextView = trackInfoView.findViewById( R.id.year_heading );
                labelLineView = trackInfoView.findViewById( R.id.year_line );
                metaTextView = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.VISIBLE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.VISIBLE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setText( trackInfoYear );
                        metaTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.GONE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.GONE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setVisibility( View.GONE );
                    }
                }

                labelTextView = trackInfoView.findViewById( R.id.shoutcast_heading );
                labelLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                metaTextView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.VISIBLE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.VISIBLE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setText( trackInfoShoutcast );
                        metaTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.GONE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.GONE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setVisibility( View.GONE );
                    }
                }

                labelTextView = trackInfoView.findViewById( R.id.description_heading );
                labelLineView = trackInfoView.findViewById( R.id.description_line );
                metaTextView = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.VISIBLE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.VISIBLE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setText( trackInfoDescription );
                        metaTextView.setVisibility( View.VISIBLE );

                        // Restore the scroll position
                        final ScrollView sv = (ScrollView)trackInfoView
                                .findViewById( R.id.scrollview );
                        if ( sv != null ) {
                            // Posted so that the scroll runs after the text has been laid out,
                            // when the scroll range exists.
                            sv.post( new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if ( labelTextView != null ) {
                        labelTextView.setVisibility( View.GONE );
                    }
                    if ( labelLineView != null ) {
                        labelLineView.setVisibility( View.GONE );
                    }
                    if ( metaTextView != null ) {
                        metaTextView.setVisibility( View.GONE );
                    }
                }
            }
            break;

            case GETTING_TRACK_INFO:
            if ( trackInfoItem != null ) {
                final AudioItem audioItem = trackInfoItem;
                if ( audioItem.type.isLiveStream() ) {
                    // Live streams are queried remotely unless their 7.html is known to be bad
                    boolean isKnownBad = !isNewBadHtml( audioItem.uri );
                    if ( !isKnownBad ) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener callback7Html = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo( StreamMetadata result ) {
                                Podcast31601.this.showTrackInfo( audioItem, result );
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask( callback7Html );
                        trackInfoTask = remoteTask;
                        remoteTask.execute( new String[] { audioItem.uri } );
                    } else {
                        showTrackInfo( audioItem, StreamMetadata.empty() );
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener callbackAssetFd = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo( StreamMetadata result ) {
                            Podcast31601.this.showTrackInfo( audioItem, result );
                        }
                    };
                    // Assets are read through a file descriptor. A non-empty folder is prefixed,
                    // so folder tracks and URI a.mp3 open tracks/a.mp3.
                    if ( audioItem.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask( callbackAssetFd );
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String uriWithTracksPath = uri;
                            String tracksFolder = playlist != null ? playlist.folder : null;
                            if ( tracksFolder != null && !"".equals( tracksFolder ) ) {
                                uriWithTracksPath = tracksFolder + "/" + uri;
                            }
                            assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( uriWithTracksPath ) } );
                        } catch ( IOException ex ) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo( audioItem, StreamMetadata.empty() );
                                    }
                                } );
                            }
                        }
                    } else {
                        // Any other item goes to LocalTrackInfoTask with its URI.
                        LocalTrackInfoTask urlTask = new LocalTrackInfoTask( callbackAssetFd );
                        trackInfoTask = urlTask;
                        urlTask.execute( new String[] { audioItem.uri } );
                    }
                }
            } else {
                // With no item there is nothing to fetch. The progress dialog is removed once this
                // prepare pass ends, and the case is logged as an analytics event.
                if ( handler != null ) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( GETTING_TRACK_INFO );
                        }
                    } );
                }
                Analytics.trackEvent( "Podcast", "Show Track Info", "Error (AudioItem null)" );
            }
            break;

            default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        boolean playlistIsPlaying;
        int trackIndex;

        // The go-to-current-track item is visible only while the service plays this playlist and
        // the playlist has a current index.
        MenuItem gotoCurrentTrackMenuItem = menu.findItem( R.id.goto_current_track );
        if ( gotoCurrentTrackMenuItem != null ) {
            boolean visible = false;
            if ( playlist != null && audioService != null ) {
                playlistIsPlaying = playlist.isSameAs( audioService.getPlaylist() );
                trackIndex = playlist.getCurrentIndex();
                if ( playlistIsPlaying && trackIndex != -1 ) {
                    visible = true;
                }
            }
            gotoCurrentTrackMenuItem.setVisible( visible );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The request code is the ringtone type, and the track comes from the stored field. A denial
     * does nothing, and the stored request is cleared after any result, unrelated request codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult( int requestType, String[] permissions, int[] grantResults ) {
        switch ( requestType ) {
            case PERMISSION_SET_AS_RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( permissionRequestTrack, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case PERMISSION_SET_AS_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case PERMISSION_SET_AS_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( permissionRequestTrack, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
            super.onRequestPermissionsResult( requestType, permissions, grantResults );
            break;

        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * For expandable podcasts only, re-reads the manager's status on return. EXPANDED triggers
     * another expansion, and SAVED reloads the file if it is less than a day old. Fixed playlists
     * return before the ad resume as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( !playlistExpandable ) {
            return;
        }

        AdLoader.resume();

        PlaylistStatus readStatus = Podcast31601_PlaylistManager.readStatus( this );
        if ( readStatus == PlaylistStatus.EXPANDED ) {
            expandPlaylist();
        } else if ( readStatus == PlaylistStatus.SAVED ) {
            loadPlaylistFromFile( 24 * 60 * 60 * 1000 );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the stop as part of a configuration change. onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is stored only when non-null, and
     * the scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // A pending track info request is restarted after recreation
        if ( trackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                View sv = trackInfoView.findViewById( R.id.scrollview );
                if ( sv != null ) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean( "NeedRefreshAction", needsRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preference is read on every start. The intents below still send player type 2.
        playerType = PodcastPreferences.getDefaultPlayMode( this );

        // The START action creates the service through BIND_AUTO_CREATE. The connection callback
        // then sets serviceBound.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.obrerix.dubapps.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            intent.putExtra( "com.obrerix.dubapps.extra.PLAYER_TYPE", 2 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        if ( !audioCacheBound && !audioCacheBinding ) {
            audioCacheBinding = true;

            Intent intent = new Intent(
                    "com.obrerix.dubapps.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class );

            // Starting the cache service before binding it keeps it running after onStop unbinds,
            // so downloads continue while the screen is hidden.
            startService( intent );
            bindService( intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE );
        } else {
            // Already bound means the connection callback will not run again, so the cache files
            // are reloaded here directly.
            if ( audioCacheBound ) {
                if ( audioCacheService != null ) {
                    audioCacheService.setCurrentFile( "audio_cache.dat" );
                    audioCacheService.loadAndMerge( "Podcast31601_cache.dat" );
                }
            }
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each one is registered at most once per start.
        if ( audioCacheReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE" );
            intentFilter.addAction( "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intentFilter.addAction( "com.obrerix.dubapps.AudioCache.broadcast.DELETED" );
            intentFilter.addAction( "com.obrerix.dubapps.AudioCache.broadcast.LOADED" );
            intentFilter.addAction( "com.obrerix.dubapps.AudioCache.broadcast.CANCELLED" );
            intentFilter.addAction( "com.obrerix.dubapps.AudioCache.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheReceiver != null ) {
                localBroadcastManager.registerReceiver( audioCacheReceiver, intentFilter );
            }
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obrerix.dubapps.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.obrerix.dubapps.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.obrerix.dubapps.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.obrerix.dubapps.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.obrerix.dubapps.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.obrerix.dubapps.Podcast31601.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so the file
        // is not written while another save or an expansion is in progress.
        if ( playlistExpandable && !Podcast31601_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        // Cancelling makes the task's loop stop and its onPostExecute skip the redraw, since this
        // activity is about to unbind.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( serviceBound || serviceBinding ) {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses the cache manager before the service is unbound, so rows stop reading
        // from it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCacheManager( (AudioCacheManager)null );
        }

        // The cache is saved while audioCacheService still holds the reference, because the lines
        // below clear it.
        AudioCacheService.saveCache( this, audioCacheService );
        if ( audioCacheBound || audioCacheBinding ) {
            unbindService( cacheConnection );
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if ( audioCacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // The menu item remains but its spinner is collapsed. A manager reply after restart stops
        // it again anyway.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int swatchTextColor ) {
        // -1 means no swatch color, so the previous toolbar color is kept.
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Called from a task callback. It clears the pending request at once, then on the UI thread
     * swaps the progress dialog for the info dialog and fills the fields that onPrepareDialog
     * reads.
     */
    private void showTrackInfo( final AudioItem audioItem, final StreamMetadata result ) {

        trackInfoTask = null;
        trackInfoItem = null;

        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( GETTING_TRACK_INFO );

                    String s = "";
                    // The result is compared by identity with StreamMetadata.empty(). Any other
                    // instance is shown as server metadata.
                    if ( result != null && result != StreamMetadata.empty() ) {
                        String newline = System.getProperty( "line.separator" );

                        trackInfoTitle = audioItem.title;
                        // A non-empty stream title follows the item title after two line
                        // separators.
                        if ( result.getStreamTitle().length() > 0 ) {
                            trackInfoTitle += newline + newline + result.getStreamTitle();
                        }

                        // A non-zero status selects the online label. The listener counts and the
                        // bit rate follow, one per line, with no trailing separator after the bit
                        // rate.
                        s = getString( result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline )
                                + newline;
                        String currentListenersText = getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners );
                        s += currentListenersText + newline;
                        String peakListenersText = getString( R.string.metadata_peak_listeners,
                                result.peakListeners );
                        s += peakListenersText + newline;
                        String maxListenersText = getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners );
                        s += maxListenersText + newline;
                        String bitRateText = getString( R.string.metadata_bitrate, result.bitrate );
                        s += bitRateText;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are emptied, so their blocks are hidden in the
                    // dialog.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    // Starts a new dialog at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO );
                    String eventName = "Show Track Info";
                    // The analytics label depends on whether the URI differs from lastBadHtml.
                    String message = isNewBadHtml( audioItem.uri ) ? "Valid 7.html" : "Invalid 7.html";

                    Analytics.trackEvent( "Podcast", eventName, message );
                }
            } );
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null URI returns true.
     */
    private boolean isNewBadHtml( String uri ) {
        return uri != null && !uri.equals( lastBadHtml );
    }

    private static String formatTime( int time ) {
        // The formatting itself, including how minutes and seconds are laid out, is done by
        // TimeFormatter.
        return TimeFormatter.formatTime( time );
    }

    /**
     * Receives the playback service's broadcasts. Only events while this playlist is playing reach
     * the branches, which redraw the rows, move the seek bar or show an error.
     */
    public class AudioServiceReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

		    if ( !isPlayingThisPlaylist() ) {
		        // Events from other playlists are ignored
		        return;
		    }

		    if ( "com.obrerix.dubapps.broadcast.STATE_CHANGED".equals( action ) ) {
		        intent.getStringExtra( "com.obrerix.dubapps.extra.STATE" );
		        intent.getIntExtra(
		                "com.obrerix.dubapps.extra.PLAYER_TYPE",
		                0 );

		        // A state change can alter any row's playing, paused or stopped look, so every row
		        // is redrawn.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if ( adapter != null ) {
		            adapter.notifyDataSetChanged();
		        }
		    } else if ( "com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals( action ) ) {
		        if ( seekBar != null ) {
		            // A missing position extra counts as 0.
		            int newPosition = intent.getIntExtra(
		                    "com.obrerix.dubapps.extra.SEEK_POSITION",
		                    0 );
		            seekBar.setProgress( newPosition );
		            if ( currentTimeView == null ) {
		                currentTimeView = (TextView)findViewById( R.id.time_current );
		            }
		            if ( currentTimeView != null ) {
		                currentTimeView.setText( formatTime( newPosition ) );
		            }
		        }
		    } else if ( "com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
		        // Nothing to do here
		    } else if ( "com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals( action ) ) {
		        // Nothing to do here
		    } else if ( "com.obrerix.dubapps.broadcast.ERROR".equals( action ) ) {
		        String errorMessage = intent.getStringExtra(
		                "com.obrerix.dubapps.extra.ERROR_MESSAGE" );
		        // The error text replaces the track title line through setStatusText, so it is
		        // also kept across recreation.
		        if ( errorMessage != null ) {
		            setStatusText( errorMessage );
		        }
		    }
		}
    }

}
