/*
 * Lists the tracks of one podcast playlist in a RecyclerView and drives playback, download
 * caching, sharing, ringtone setting and track-info lookups from that list. onStart binds the
 * audio service and the cache service and registers four local broadcast receivers. onStop saves
 * an expandable playlist, cancels the cache task, unbinds both services and unregisters the
 * receivers. The playlist is either built straight from resource arrays or loaded or expanded by
 * the PlaylistManager service, which passes the result back through its static current playlist
 * and a broadcast. Once the playlist and the audio service are both present, the service's
 * playlist is reconciled with this one and any pending autoplay runs. PlaylistCacheTask then
 * brings cache entries in line with the files on disk and with the item the service is playing.
 */
package com.obrerix.dubapps;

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
import android.content.res.Resources;
import android.media.AudioManager;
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
import com.obrerix.dubapps.Playlist.ExpandTrigger;
import com.obrerix.dubapps.Playlist.PlayOrder;
import com.obrerix.dubapps.Playlist.PlaylistBuilder;
import com.obrerix.dubapps.Playlist.RepeatMode;
import com.obrerix.dubapps.Playlist.TrackAdvanceMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Main activity to display list of audio tracks
 */
public class Podcast_1586951143_67fa917738 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the saved playlist file. It goes to the PlaylistManager with every load, save and
     * expand request, and into the load intent nested in createPlayIntent, so all of these refer
     * to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1586951143_67fa917738_playlist.json";
    /**
     * Used as the PlaylistBuilder key both in onCreate and in refreshPlaylist, so the directly
     * built playlist and the one seeded before expansion carry the same key.
     */
    private static final String STORAGE_PATH = "Podcast_1586951143_67fa917738/podcast_playlist_2";
    /**
     * Per-activity cache file. It is merged into the shared file when the cache service connects
     * and on every later onStart. A LOADED broadcast naming either this file or the shared one
     * restarts the cache task.
     */
    private static final String CACHE_FILENAME = "Podcast_1586951143_67fa917738_cache.dat";
    /**
     * Shared cache file that is made the cache service's current file before the per-activity file
     * is merged into it.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Action of the intent that createPlayIntent wraps in a PendingIntent, so the audio service
     * can be told to play a track once a download finishes.
     */
    private static final String ACTION_PLAY_INTERNAL = "com.obrerix.dubapps.audio.action.PLAY";

    private static final String TAG = "Podcast_1586951143_67fa917738";
    private static final String TRACK_INDEX_EXTRA = "com.obrerix.dubapps.extra.TRACK_INDEX";
    private static final String EPISODE_TRACK_INDEX_KEY = "TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.obrerix.dubapps.extra.PLAYER_TYPE";
    private static final String FROM_URI_EXTRA = "com.obrerix.dubapps.extra.FROM_URI";
    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.obrerix.dubapps.PlaylistManager.extra.FILENAME";
    /**
     * Package-visible key read from the launching intent in onCreate. Its value is the track index
     * to play as soon as the playlist and the audio service are both ready, and -1 means no
     * autoplay.
     */
    static final String AUTO_PLAY_KEY = "AutoPlayTrack";

    // player type the audio service uses for this list
    private static final int PLAYER_TYPE_LIST = 2;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Passed as the maximum-age extra
     * when the saved playlist is loaded in onCreate and onRestart.
     */
    private static final long DAY_MILLISECONDS = 86400000L;

    /**
     * Managed dialog IDs handled by onCreateDialog and onPrepareDialog. TRACK_INFO_DIALOG shows
     * the gathered metadata, and GETTING_TRACK_INFO_DIALOG is the indeterminate progress shown
     * while a lookup task runs.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Kinds of ringtone request. Each one is also the request code passed to requestPermissions
     * and the value kept in pendingRingtoneType. onRequestPermissionsResult maps them to the
     * service types 1, 2 and 4.
     */
    private static final int PERMISSION_CONTEXT_TO_RINGTONE = 1;
    private static final int PERMISSION_CONTEXT_TO_NOTIFICATION = 2;
    private static final int PERMISSION_CONTEXT_TO_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult so the
     * pending ringtone request can resume once the screen closes.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * SharedPreferences keys written by saveListPosition. Only the list index is read back, by
     * restoreListPosition, which defaults to 0.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Package-visible value that doubles as the Rewind context-menu group ID (CONTEXT_REWIND).
     */
    static final int REWIND_TRACK = 18;
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. Together they let the
     * track-info dialog state, the refresh spinner request, expandability and the status text
     * survive activity recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SERVER_ERROR_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ENABLED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * One static ParentChecker is shared by every instance and is consulted only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Static switch that gates the Download and Download-and-Play context entries. It keeps its
     * default, false, unless it is assigned elsewhere.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Filled in by audioServiceConnection and cleared in onDestroy. Every use is guarded by a null
     * check because this field is null before binding completes and after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * cacheBinding is set when onStart calls bindService, and cacheBound is set when the
     * connection arrives. onStop unbinds when either flag is set, which also undoes a bind that
     * has not yet connected, and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Most recently started cache reconciliation task. Each startCacheTask call replaces it, and
     * onStop cancels whatever task it holds.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and reapplied in
     * onCreate, so an error or status message survives rotation.
     */
    private String statusText;
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from ThemeHelper, and it is
     * later used to look up the app name for share text.
     */
    int themeColor = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A pending ringtone request holds a PERMISSION_CONTEXT_* value and a playlist position, with
     * -1 in both meaning there is none. Both are set before any permission prompt and reset
     * whenever that prompt ends, whether it succeeds, is refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Created lazily by setRepeatMode and then reused, so repeated repeat-mode changes update one
     * toast instead of creating a new one each time.
     */
    private Toast toast = null;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist shown by the adapter. It is replaced by the service's instance when the two match,
     * and by the loaded or expanded playlist that PlaylistManagerReceiver receives.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether the
     * playlist comes through the PlaylistManager, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    private AudioCacheManager cacheManager;

    /**
     * Autoplay requests. onCreate resets autoPlayFirst to false. Both requests are consumed once,
     * by whichever of onServiceConnected or setupList first runs with a playlist and a service
     * present.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private int lastScrollPosition = 0xdfffffff;
    private int lastScrollOffset = 0xdfffffff;

    /**
     * audioServiceBinding is set whenever bindService is called, in onStart or playTrack, and
     * audioServiceBound is set on connection. onStop unbinds if either flag is set, and playTrack
     * binds only when audioServiceBound is false.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Runs when the audio service binds. If the service already holds a non-empty playlist, that
     * playlist is adopted only when it is the same as this one; a different non-empty playlist is
     * left alone. A service with no playlist, or an empty one, is given this activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries a reference to the service; the result is checked for null below
            // before it is used.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;

            if ( playlist != null && audioService != null ) {
                Playlist sbPlaylist = audioService.getPlaylist();
                if ( sbPlaylist != null && sbPlaylist.size() != 0 ) {
                    // After the swap the adapter and the service share one Playlist object, so the
                    // current index and playback state that the service updates are exactly what
                    // the list rows draw.
                    if ( playlist.isSameAs(sbPlaylist) ) {
                        // sbPlaylist and playlist could be different instances of the same playlist
                        playlist = sbPlaylist;
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setSendUpdates(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(sbPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    audioService.setSendUpdates(true);
                }

                // Runs the cache task now that audioService is set, so the current item's PLAYING,
                // STREAMING or PAUSED state can be written to the cache.
                startCacheTask();

                // An explicit track index takes precedence over autoPlayFirst, and both requests
                // are cleared so they fire only once. For example, launching with AutoPlayTrack =
                // 3 plays index 3 and leaves autoPlayTrack at -1.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if ( autoPlayFirst ) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Triggers onPrepareOptionsMenu again, so the go-to-current-track item appears or
            // hides depending on the service's playlist and index.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. The shared cache file is made current and the
     * per-activity file is merged into it, the same steps onStart repeats when the service is
     * already bound. The adapter then receives the cache service so rows can show cache state, and
     * the cache task reconciles entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);

            // Updates are turned back on only when the service is playing this same playlist, so
            // another list's player is not touched.
            if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) )
            {
                audioService.setSendUpdates(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCacheManager(cacheService);
            }

            startCacheTask();
        }

        // Clears the bound flag and detaches the adapter from the cache, so rows stop querying a
        // service that has gone.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheManager = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCacheManager((AudioCacheManager) null);
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; timeCurrentVisible holds the
     * visibility to apply on the next tick.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility((timeCurrentVisible ? View.VISIBLE : View.INVISIBLE));
                timeCurrentVisible = !timeCurrentVisible;
            }
        }
    });

    private boolean timeCurrentVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables execute on the main thread. It
     * is used to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;
    private int toolbarSwatch;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the spinner and the flag is cleared. It is kept in the
     * instance state so a pending spinner survives recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * is saved with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareItem = false;
    private boolean showShareOption = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Default play mode read again from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Polls the service position into the seek bar and the time label. It reschedules itself every
     * 1000 ms only while the service reports playing, so polling stops by itself after a pause or
     * stop. A position of -1 is written to the seek bar as-is and shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null && seekBar != null ) {
                int position = audioService.getPosition();

                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The local starts as SEQUENTIAL, so the method returns SEQUENTIAL. That value is applied to
     * playlists built here and to loaded or expanded ones.
     */
    private PlayOrder getPlayOrder()
    {
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;

        if ( playOrder == null ) {
            if ( playlist != null ) {
                playOrder = playlist.playOrder;
            }
            else {
                if ( audioService != null ) {
                    playOrder = audioService.getPlayOrder();
                }
                else {
                    playOrder = PlayOrder.SEQUENTIAL;
                }
            }
        }

        return playOrder;
    }

    /**
     * OFF is the repeat mode given to loaded and expanded playlists, and the fallback used by the
     * repeat indicator when there is no playlist.
     */
    private static RepeatMode getRepeatMode()
    {
        return RepeatMode.OFF;
    }

    /**
     * State of the track-info dialogs. showingTrackInfo is true while the info dialog is up. The
     * trackInfo strings are filled by putMetaDataToDialog and drawn by onPrepareDialog.
     * gettingTrackInfo is the item being looked up: it is set before the progress dialog appears
     * and cleared when the result arrives, on cancel, or in onDestroy.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, and compared by isNewBadHtml with a stream URL to decide whether a live stream is
     * queried. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the views and layout manager are set up first, then saved state is
        // restored, then the playlist is obtained, because setupList needs recyclerView and
        // layoutManager to exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586951143_67fa917738_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only if it is still -1, so a value that is already set is kept.
        if ( themeColor == -1 ) {
            themeColor = ThemeHelper.getThemeRes(this);
        }

        boolean hasTrackInfo;
        // hasTrackInfo also becomes true when a lookup was in progress at recreation, even if the
        // info dialog itself was not showing.
        if ( savedInstanceState != null ) {
            hasTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString(SERVER_ERROR_HTML_KEY);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if ( gettingTrackInfo != null ) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts a restored status or error message back into the title view of the new layout.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ENABLED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 is the default, meaning the launching intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;
        // When the PlaylistManager is already loading or expanding (for example after a rotation
        // during a refresh), no new load starts. The activity waits for that manager's broadcast
        // instead, showing the spinner only if an expansion is running.
        boolean isExpanding = Podcast_1586951143_67fa917738_PlaylistManager.isLoadingOrExpanding(this);

        if ( !isExpanding ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586951143_67fa917738_track_types, R.array.Podcast_1586951143_67fa917738_track_files);

            // Expandable playlists come from the PlaylistManager. The result arrives later as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion from the
            // resources.
            if ( playlistExpandable ) {
                needRefreshAction = true;
                long maxAge = DAY_MILLISECONDS;
                if ( showingTrackInfo || hasTrackInfo ) {
                    // refresh right away while track info is being shown
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.key = STORAGE_PATH;
                builder = builder.withResources(this, R.array.Podcast_1586951143_67fa917738_track_files,
                        R.array.Podcast_1586951143_67fa917738_track_titles, R.array.Podcast_1586951143_67fa917738_track_descriptions,
                        R.array.Podcast_1586951143_67fa917738_track_types);
                builder.expandTrigger = ExpandTrigger.MANUAL;
                builder.playOrder = getPlayOrder();
                builder.repeatMode = RepeatMode.OFF;
                builder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1586951143_67fa917738_Episode";
                playlist = builder.build();
                setupList();
            }
        }
        else {
            // On a fresh start during manager work, expandability is computed here; on recreation
            // it was already restored from the bundle.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586951143_67fa917738_track_types, R.array.Podcast_1586951143_67fa917738_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load in progress does not.
            if ( Podcast_1586951143_67fa917738_PlaylistManager.isExpanding(this) ) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the options menu. Share is pinned as an action with its icon only when
     * showShareOption is set, and removed otherwise. The refresh item is kept and remembered only
     * when needRefreshAction is true, and a spinner requested earlier is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if ( showShareOption ) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if ( menuShare != null ) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressOnReady ) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only while the service holds this same playlist and that
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoNowPlaying = menu.findItem(R.id.goto_current_track);
        if ( gotoNowPlaying != null ) {
            boolean isPlaying = false;
            if ( playlist != null && audioService != null ) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            }
            gotoNowPlaying.setVisible(isPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the pending request, then asks the user whether to open the system screen that grants
     * this app write access to system settings. OK opens that screen, and its result returns
     * through onActivityResult. Cancel, any other button and dismissal all clear the pending
     * request.
     */
    private void requestWriteSettings(final int type, int position)
    {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch ( i ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI limits the write-settings screen to this application's
                        // entry.
                        requestIntent.setData(Uri.parse("package:com.obrerix.dubapps"));
                        startActivityForResult(requestIntent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                       pendingRingtoneType = -1;
                       pendingTrackPosition = -1;
                       break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;

                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives. Cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Below API 23 the method returns true without asking the system; from API 23 on it reflects
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings()
    {
        boolean canSet = true;

        if ( Build.VERSION.SDK_INT >= 23 ) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * The result code is not used. Write access is checked again directly, and a pending request
     * resumes only if access is now granted and both pending values are set; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( pendingRingtoneType != -1 && pendingTrackPosition != -1 ) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml
     * null, "x" gives true; with lastBadHtml "x", "x" gives false; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean isNew = false;

        if ( url != null ) {
            if ( !url.equals(lastBadHtml) ) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Expands the refresh item's action view. If the menu item does not exist yet, it remembers
     * the request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and always clears a remembered start
     * request.
     */
    private void stopRefreshProgress()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file. The maximum age goes along
     * as an extra, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.action.LOAD",
                null, this, Podcast_1586951143_67fa917738_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts an expansion. The manager's static current playlist is first seeded with an empty
     * playlist built with the same key and settings as onCreate. The four resource array IDs and
     * the file name are then sent with the request to save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED arrives, or an ERROR carrying ERROR_EXPANDING.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1586951143_67fa917738_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.key = STORAGE_PATH;
        builder.expandTrigger = ExpandTrigger.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1586951143_67fa917738_Episode";
        // Set before startService, because the manager reads this static playlist.
        Podcast_1586951143_67fa917738_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586951143_67fa917738_track_files);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586951143_67fa917738_track_titles);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586951143_67fa917738_track_descriptions);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586951143_67fa917738_track_types);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call; later calls hand it the new playlist and the cache
     * service instead. After restoring the scroll position, it applies any pending autoplay.
     */
    private void setupList()
    {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1586951143_67fa917738));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
                if ( cacheService != null ) {
                    adapter.setCacheManager(cacheService);
                }
            }
        }

        restoreListPosition();

        // Autoplay only starts when the service is stopped, or is paused on a different playlist,
        // so a track already playing or paused in this list is not restarted. autoPlayTrack is
        // cleared whether or not it played.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !isPlaying) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no autoplay of any kind requested, it returns here and leaves autoPlayFirst
                // as it is.
                if ( !autoPlayFirst ) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !isPlaying) ) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // UI updates from the service only matter when it plays this playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the index as current and fetches the item through the adapter. Nothing more happens
     * without both an item and a bound service. Otherwise the playlist goes to the service and a
     * play intent for the index is started, with a resume position taken from the cache when one
     * is stored. The service is bound afterwards if it is not bound already.
     */
    private void playTrack(int index)
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            trackItem = (AudioItem) adapter.getItem(index);
        }

        if ( trackItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_LIST;
            audioService.setSendUpdates(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX_EXTRA, index);

            if ( cacheService != null ) {
                // resume from the stored position of this track
                int seekToMilliseconds = cacheService.getProgress(trackItem.uri);
                // 0 counts as a stored position, so a rewound track still sends SEEK_TO 0. A value
                // of 42000 would resume 42 seconds in, while a negative value sends no seek extra.
                if ( seekToMilliseconds >= 0 ) {
                    playIntent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekToMilliseconds);
                }
            }

            startService(playIntent);

            // Clearing the cached view makes the next setTrackTitle call look up the title view
            // again.
            titleView = null;
            if ( !audioServiceBound ) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. -1 means no row is fully visible, and is stored as 0 so restoreListPosition gets a
     * valid position. commit writes synchronously before the activity continues pausing.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null ) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstPosition == -1 ) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if ( prefsEditor != null ) {
                    prefsEditor.putInt(LIST_INDEX_KEY, firstPosition);

                    if ( playlist != null ) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the saved first row, defaulting to 0 when nothing has been saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int firstPosition = prefs.getInt(LIST_INDEX_KEY, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * The manager saves its static current playlist, so that playlist is set to this one before
     * the save request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.action.SAVE",
                null, this, Podcast_1586951143_67fa917738_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Podcast_1586951143_67fa917738_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call creates and runs a new task, replacing the reference onStop will cancel.
     */
    private void startCacheTask()
    {
        cacheTask = new PlaylistCacheTask();
        if ( cacheTask != null ) {
            cacheTask.execute();
        }
    }

    /**
     * Opens the episode screen for the tapped row, with any interstitial ad shown first. CLEAR_TOP
     * reuses an episode activity that is already in the stack. The manager's static playlist is
     * set so the episode screen works on the same playlist. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if ( position < 0 ) {
            return;
        }

        Intent episodeIntent = new Intent(this, Podcast_1586951143_67fa917738_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra(EPISODE_TRACK_INDEX_KEY, position);

        Podcast_1586951143_67fa917738_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if ( view == null ) {
            return;
        }

        Intent intent;
        Context context = this;
        // Player controls. Play restarts the service on this playlist at its current index, or 0
        // with no playlist. Prev and Next go through the service only while it plays this
        // playlist; otherwise they just move the local current index and redraw the rows.
        switch ( view.getId() ) {
            case R.id.play:
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LIST;
                    intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_EXTRA, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_LIST);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", TAG);
                }
                break;

            case R.id.pause:
                if ( audioService != null ) {
                    intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if ( isPlayingThisPlaylist() ) {
                    intent = new Intent(audioService.getPrevAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if ( isPlayingThisPlaylist() ) {
                    intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                else {
                    if ( playlist != null ) {
                        playlist.advance(TrackAdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if ( getPlayOrder() == PlayOrder.SEQUENTIAL ) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;

            case R.id.indicator_repeat:
                // Steps OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode, or
                // the one getRepeatMode reports when there is no playlist.
                switch ( playlist != null ? playlist.repeatMode : getRepeatMode() ) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Returns true for items handled here. Shuffle items, repeat items without a playlist, and
     * unknown items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        Intent intent;
        Context context = this;
        switch ( item.getItemId() ) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is saved before the refresh, so setupList can restore it
                // when the expanded list arrives.
                saveListPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", TAG);
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;

            case R.id.share:
                String textToShare = "";

                // While the service is active, the share text is the now-playing line followed by
                // the track URI. For example, "Ep 5" with URI u gives the listening_to text for
                // "Ep 5", then " u". A now-playing text equal to the no-track string adds only the
                // URI. When the service is not active, the current playlist item is described
                // instead.
                if ( audioService != null && audioService.isActive() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ( trackItem != null ) {
                        if ( textToShare.length() > 0 ) {
                            textToShare += " ";
                        }
                        textToShare += trackItem.uri;
                    }
                }
                else {
                    if ( playlist != null ) {
                        int currentIndex = playlist.getCurrentIndex();
                        if ( currentIndex != -1 ) {
                            AudioItem item1 = playlist.getCurrentItem();
                            textToShare = buildTrackDescription(item1);
                        }
                    }
                }
                // If nothing could be described, the share text falls back to the listening_to
                // string with the app name.
                if ( textToShare.length() == 0 ) {
                    String appTitle = ThemeHelper.getAppName(this, themeColor);
                    textToShare = getString(R.string.listening_to, appTitle);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        textToShare);

                startActivity(sharingIntent);
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                    // The episode screen opens only for this playlist's current track while the
                    // service holds this playlist; otherwise a toast reports that there is no
                    // current track.
                    int index = -1;
                    if ( playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) ) {
                        index = playlist.getCurrentIndex();
                    }
                    if ( index != -1 ) {
                        Intent episodeIntent = new Intent(this, Podcast_1586951143_67fa917738_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra(EPISODE_TRACK_INDEX_KEY, index);

                        Podcast_1586951143_67fa917738_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(episodeIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                processed = false;
                break;

            // The menu repeat items pass a null message, so setRepeatMode changes the mode without
            // a toast.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    processed = false;
                }
                break;

            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Produces "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    // Context menu group IDs
    private static final int MP3_CONTEXT_TO_RINGTONE = 1;
    private static final int MP3_CONTEXT_TO_NOTIFICATION = 2;
    private static final int MP3_CONTEXT_TO_ALARM = 3;
    private static final int MP3_CONTEXT_TO_SHARE = 4;
    private static final int MP3_CONTEXT_TO_TRACK_INFO = 6;

    /**
     * Group IDs for cache and playback actions. Every context entry uses the playlist position as
     * its item ID, which onContextItemSelected reads back.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = REWIND_TRACK;
    private static final int CONTEXT_DELETE = 19;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586951143_67fa917738_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * False without a cache service, or when the track is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Unlike the stream check, STREAMING still allows a download.
     */
    private boolean isCacheDownloadAllowed(String uri)
    {
        if ( cacheService == null ) {
            return false;
        }
        CacheState state = cacheService.getStatus(uri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * True only while the cache service reports DOWNLOADING for this URI.
     */
    private boolean isCacheDownloadInProgress(String uri)
    {
        return cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }

    /**
     * False without a cache service, or when the track is STREAMING, DOWNLOADING, DOWNLOADED or
     * PLAYING. Unlike the download check, QUEUED still allows streaming.
     */
    private boolean isCacheStreamAllowed(String uri)
    {
        if ( cacheService == null ) {
            return false;
        }
        CacheState state = cacheService.getStatus(uri);
        return state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Builds a row's context menu, ignoring a missing playlist or an invalid position. Remote
     * tracks that are not local files and not cached get download, cancel, stream, pause, stop and
     * rewind entries, depending on their cache state. Other tracks get play, pause, stop and
     * rewind entries driven by the playlist's playback state, plus Delete when cached. Share is
     * added last when it is enabled.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        if ( playlist == null ) {
            return;
        }
        if ( !playlist.isValidIndex(position) ) {
            return;
        }

        AudioItem contextItem = playlist.getItem(position);
        if ( contextItem != null ) {
            menu.setHeaderTitle(contextItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ( cacheService != null ) {
            if ( contextItem != null && contextItem.isRemote() && !contextItem.isLocalFile() &&
                    !cacheService.isCached(contextItem.uri) )
            {
                if ( downloadOptionsEnabled ) {
                    if ( isCacheDownloadAllowed(contextItem.uri) ) {
                        // Download-and-Play is hidden while the track is streaming, but plain
                        // Download is still offered.
                        if ( cacheService.getStatus(contextItem.uri) != CacheState.STREAMING ) {
                            menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if ( isCacheDownloadInProgress(contextItem.uri) ) {
                    menu.add(CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                if ( isCacheStreamAllowed(contextItem.uri) ) {
                    menu.add(CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // True only when the service holds this playlist and this row is its playing
                // index.
                boolean isPlayingThisPlaylist = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(position);

                if ( isPlayingThisPlaylist && audioService.isPlaying() ) {
                    menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Rewind is offered when the live position is past zero while playing or paused;
                // otherwise it is offered when the cache has stored a position past zero.
                if ( isPlayingThisPlaylist && (audioService.isPlaying() || audioService.isPaused()) ) {
                    menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if ( cacheService.getProgress(contextItem.uri) > 0 ) {
                    menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean isPlayingThisPlaylist = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(position);
                // Uses the playlist's own playback state, which syncPlaylistWithService copies
                // from the service.
                PlaybackState playbackState = playlist.playbackState;

                // Play is offered for any row except this playlist's current row while it is
                // actually playing, so a paused current track offers both Play and Stop.
                if ( !isPlayingThisPlaylist || playbackState != PlaybackState.Playing ) {
                    menu.add(CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if ( isPlayingThisPlaylist ) {
                    if ( playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing ) {
                        menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if ( playbackState != PlaybackState.Stopped ) {
                        menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if ( cacheService.getProgress(contextItem.uri) > 0 ) {
                    menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                if ( contextItem != null && cacheService.isCached(contextItem.uri) ) {
                    menu.add(CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if ( canShareItem ) {
            menu.add(MP3_CONTEXT_TO_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item ID is the playlist position and the group ID selects the action. A position of -1,
     * or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;
        int position = item.getItemId();

        Intent intent;

        if ( position != -1 ) {
            switch ( item.getGroupId() ) {
                // Ringtone, notification and alarm actions need two grants in turn: write access
                // to system settings here, then storage permission inside
                // setRingtoneWithPermission.
                case MP3_CONTEXT_TO_RINGTONE:
                    if ( canSetRingtone ) {
                        if ( canWriteSettings() ) {
                            setRingtoneWithPermission(PERMISSION_CONTEXT_TO_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_CONTEXT_TO_RINGTONE, position);
                        }
                    }
                    break;
                case MP3_CONTEXT_TO_NOTIFICATION:
                    if ( canSetNotification ) {
                        if ( canWriteSettings() ) {
                            setRingtoneWithPermission(PERMISSION_CONTEXT_TO_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_CONTEXT_TO_NOTIFICATION, position);
                        }
                    }
                    break;
                case MP3_CONTEXT_TO_ALARM:
                    if ( canSetAlarm ) {
                        if ( canWriteSettings() ) {
                            setRingtoneWithPermission(PERMISSION_CONTEXT_TO_ALARM, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_CONTEXT_TO_ALARM, position);
                        }
                    }
                    break;

                case MP3_CONTEXT_TO_SHARE:
                    if ( canShareItem ) {
                        intent = null;
                        String shareText = "";

                        if ( playlist != null ) {
                            AudioItem item1 = playlist.getItem(position);
                            if ( item1 != null ) {
                                shareText = buildTrackDescription(item1);
                                if ( shareText.length() == 0 ) {
                                    String appTitle = ThemeHelper.getAppName(this, themeColor);
                                    shareText = getString(R.string.listening_to, appTitle);
                                }
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                intent = sharingIntent;
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog for that dialog.
                case MP3_CONTEXT_TO_TRACK_INFO:
                    if ( playlist != null ) {
                        AudioItem item1 = playlist.getItem(position);
                        if ( item1 != null ) {
                            gettingTrackInfo = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Remote tracks that are not live streams are downloaded with a PendingIntent that
                // plays this index once the download is done. The request goes to the bound cache
                // service directly, or else as an intent with the URI, autoplay flag and
                // PendingIntent extras.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if ( playlist != null ) {
                        AudioItem item1 = playlist.getItem(position);
                        if ( item1 != null && item1.isRemote() && !item1.type.isLiveStream() ) {
                            // A new request code per request keeps each PendingIntent distinct,
                            // since intents that differ only in extras would otherwise resolve to
                            // the same PendingIntent.
                            int pendingIntentId = RequestCodes.next();
                            // PendingIntent that starts playing once the download is done
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                                    position, item1.title, pendingIntentId);
                            if ( pendingIntent != null ) {
                                if ( cacheService != null ) {
                                    cacheService.startDownload(item1.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(FROM_URI_EXTRA, item1.uri);
                                    intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", TAG);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same eligibility as Download-and-Play, but without autoplay: the track is only
                // queued for download.
                case CONTEXT_DOWNLOAD:
                    if ( playlist != null ) {
                        AudioItem item1 = playlist.getItem(position);
                        if ( item1 != null && item1.isRemote() && !item1.type.isLiveStream() ) {
                            if ( cacheService != null ) {
                                cacheService.requestDownload(item1.uri, false);
                            }
                            else {
                                intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_EXTRA, item1.uri);
                                intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_CANCEL_DOWNLOAD:
                    if ( playlist != null && cacheService != null ) {
                        AudioItem item1 = playlist.getItem(position);
                        if ( item1 != null ) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                // Stream and Play both go through playTrack; whether the track streams or plays
                // from cache is left to the service.
                case CONTEXT_STREAM:
                case CONTEXT_PLAY:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", TAG);
                    break;

                // Pause and Stop act only on this playlist's playing row, so a stale menu cannot
                // stop a different track.
                case CONTEXT_PAUSE:
                    if ( audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(position) ) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setSendUpdates(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_STOP:
                    if ( audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(position) ) {
                        audioService.playerType = PLAYER_TYPE_LIST;
                        audioService.setSendUpdates(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the playing row, the player seeks to 0 and the stored position is reset. For
                // any other row only the stored position is reset, which needs the cache service.
                // The rows are redrawn when something changed.
                case CONTEXT_REWIND:
                    if ( audioService != null && playlist != null ) {
                        boolean updated = false;

                        if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(position) )
                        {
                            audioService.playerType = PLAYER_TYPE_LIST;
                            audioService.setSendUpdates(true);
                            audioService.seekTo(0);
                            if ( cacheService != null ) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else {
                            if ( cacheService != null ) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }
                        if ( updated ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes a cached track through the bound cache service, or with a DELETE intent
                // when the service is not bound.
                case CONTEXT_DELETE:
                    if ( playlist != null ) {
                        AudioItem item1 = playlist.getItem(position);
                        if ( item1 != null ) {
                            if ( cacheService == null ) {
                                intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(FROM_URI_EXTRA, item1.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.removeFromCache(item1.uri);
                            }
                        }
                    }
                    break;

                default:
                    processed = false;
                    break;
            }
        }
        else {
            processed = false;
        }

        return processed || super.onContextItemSelected(item);
    }

    /**
     * Builds the share text "title (artist, album, date) uri" from whichever parts are present,
     * then wraps it in the listening_to string. For example, title "Ep 1" with only album "B"
     * gives "Ep 1 (B) " followed by the URI. With no title only the URI is used, and a null item
     * wraps an empty string.
     */
    private String buildTrackDescription(AudioItem item1)
    {
        String trackDescription = "";

        if ( item1 != null ) {
            if ( item1.title != null && item1.title.length() > 0 ) {
                trackDescription = item1.title;
                String artist = item1.artist;
                String album = item1.album;
                String date = item1.date;
                boolean hasArtistInfo = (artist != null && artist.length() > 0);
                boolean hasAlbumInfo = (album != null && album.length() > 0);
                boolean hasDateInfo = (date != null && date.length() > 0);
                if ( hasArtistInfo || hasAlbumInfo || hasDateInfo ) {
                    trackDescription += " (";
                    if ( hasArtistInfo ) {
                        trackDescription += artist;
                        if ( hasAlbumInfo ) {
                            trackDescription += ", " + album;
                        }
                        if ( hasDateInfo ) {
                            // Dates are parsed from the item's text and formatted as an
                            // abbreviated date in the device locale.
                            Date releaseDate = DateParser.parse(date);
                            trackDescription += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if ( hasAlbumInfo ) {
                        trackDescription += album;
                        if ( hasDateInfo ) {
                            Date releaseDate = DateParser.parse(date);
                            trackDescription += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if ( hasDateInfo ) {
                        Date releaseDate = DateParser.parse(date);
                        trackDescription += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackDescription += ")";
                }
                if ( trackDescription.length() > 0 ) {
                    trackDescription += " ";
                }
                trackDescription += item1.uri;
            }
            else {
                String trackUri = item1.uri;
                if ( trackUri != null && trackUri.length() > 0 ) {
                    trackDescription = item1.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the pending request, then makes sure external storage may be written. Without that
     * permission, a rationale dialog or a direct request follows, using the type as the request
     * code, and onRequestPermissionsResult finishes the job. With the permission already granted,
     * the track is set at once and the pending request cleared.
     */
    private void setRingtoneWithPermission(final int type, final int position)
    {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        // Permission names are given as literal strings; WRITE_EXTERNAL_STORAGE is the permission
        // the ringtone copy depends on.
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") )
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch ( i ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1586951143_67fa917738.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Podcast_1586951143_67fa917738.this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type
                );
            }
        }
        else {
            // ringtone types handed to SetRingtoneService: 1 ringtone, 2 notification, 4 alarm
            switch ( type ) {
                case PERMISSION_CONTEXT_TO_RINGTONE:
                    setRingtone(position, 1);
                    break;
                case PERMISSION_CONTEXT_TO_NOTIFICATION:
                    setRingtone(position, 2);
                    break;
                case PERMISSION_CONTEXT_TO_ALARM:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only and removed states count as
     * not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in this order, that external storage is mounted, that the position is a valid item,
     * that the item is not a live stream, and, for ringtones (type 1) only, that the device has
     * telephony. Then it asks SetRingtoneService to do the work with the item, the playlist folder
     * and the type. Each failure shows a toast naming the sound kind.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        boolean mediaMounted = isExternalStorageMounted();

        if ( !mediaMounted ) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist != null ) {
            AudioItem item1 = null;
            if ( playlist.isValidIndex(position) ) {
                item1 = playlist.getItem(position);
            }

            if ( item1 != null ) {
                if ( item1.type.isLiveStream() ) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if ( !hasTelephony() && ringtoneType == 1 ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Podcast_1586951143_67fa917738.this, SetRingtoneService.class);
                intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM", item1);
                intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obrerix.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int typeid)
    {
        int id;
        switch ( typeid ) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeid);
        }

        return getString(id);
    }

    /**
     * PHONE_TYPE_NONE marks a device without a cellular radio; any other type, or no
     * TelephonyManager, counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasCellular = true;    // assume there is telephony if unsure

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            int type = telephonyManager.getPhoneType();
            if ( type == TelephonyManager.PHONE_TYPE_NONE ) {
                hasCellular = false;
            }
        }

        return hasCellular;
    }

    /**
     * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
     * in the sound board's preferences. A toast appears only for a non-empty message, so calls
     * from the options menu, which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String message)
    {
        if ( audioService != null ) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences soundboard = getSharedPreferences(
            "com.obrerix.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if ( soundboard != null ) {
            SharedPreferences.Editor playModePrefs = soundboard.edit();
            if ( playModePrefs != null ) {
                playModePrefs.putString("REPEAT_MODE", newRepeatMode.name());
                playModePrefs.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // Parent class names come from a resource array rather than being hard-coded here.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same container onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup so its result is not shown by a destroyed activity. Services
        // are already unbound in onStop, so here the reference is only dropped.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
    {
        if ( swatchColor != -1 ) {
            // -1 means no swatch color was found, and the previous value is kept.
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so it is also available when the activity
        // comes back through a reload.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * When an expandable playlist's activity restarts, it acts on the manager's stored status.
     * EXPANDED triggers a fresh expansion, SAVED reloads the file with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable ) {
            AdLoader.resume();
            PlaylistStatus status = Podcast_1586951143_67fa917738_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                refreshPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DAY_MILLISECONDS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the dialog state and strings. The info dialog's scroll offset is read live from its
     * ScrollView, so onPrepareDialog can scroll back to it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if ( gettingTrackInfo != null ) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        state.putString(SERVER_ERROR_HTML_KEY, lastBadHtml);

        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressOnReady);
        state.putBoolean(REFRESH_ENABLED_KEY, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes are the PERMISSION_CONTEXT values, which map to service types 1, 2 and 4 and
     * act only when the first result is granted. Unknown codes go to the superclass. The pending
     * request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode ) {
            case PERMISSION_CONTEXT_TO_RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingTrackPosition, 1);
                }
                break;
            case PERMISSION_CONTEXT_TO_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingTrackPosition, 2);
                }
                break;
            case PERMISSION_CONTEXT_TO_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Managed dialogs are created once per ID and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView so onPrepareDialog can refill it each time, and OK or
     * cancel clears showingTrackInfo. Cancelling the progress dialog cancels the lookup and
     * removes the dialog, so the next lookup builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch ( id ) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides one heading/line/text group of the track info dialog
    private static boolean showInfoSection(View heading, View line, TextView text, String value)
    {
        // Returns whether the value is non-empty. The text is replaced only for a non-empty value;
        // an empty one hides the heading, line and text together.
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;

        if ( heading != null ) {
            heading.setVisibility(visibility);
        }
        if ( line != null ) {
            line.setVisibility(visibility);
        }
        if ( text != null ) {
            if ( hasValue ) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }

        return hasValue;
    }

    /**
     * Prepares the dialogs each time they are shown. The info branch fills the fields and, when a
     * description is shown, restores the saved scroll after layout. The progress branch starts the
     * lookup that fits the item: remote for new live-stream URLs, AssetInfoTask for assets,
     * LocalTrackInfoTask otherwise. Results arrive through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if ( id == TRACK_INFO_DIALOG ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleText != null ) {
                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title line is never blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                showInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( showInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackInfoDescription) && descriptionText != null )
                {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would have no content height to scroll into.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if ( id == GETTING_TRACK_INFO_DIALOG ) {
            final AudioItem audioItem = gettingTrackInfo;
            if ( audioItem != null ) {
                // A live stream URL that is new is queried with RemoteTrackInfoTask. A URL equal to
                // lastBadHtml shows empty metadata without a query.
                if ( audioItem.type.isLiveStream() ) {
                    if ( isNewBadHtml(audioItem.uri) ) {
                        gettingTrackInfo = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                gettingTrackInfo = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata)
                    {
                        showTrackInfo(audioItem, metadata);
                    }
                };
                if ( audioItem.isAsset() ) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Builds the path of the asset to open. Folder "audio" with URI "a.mp3"
                        // gives "audio/a.mp3", and a null or empty folder gives plain "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch ( IOException e ) {
                        // If the asset cannot be opened, the lookup is abandoned and the progress
                        // dialog removed. The removal is posted so it happens after the dialog
                        // preparation returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if ( handler != null ) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }
                LocalTrackInfoTask metadataTask = new LocalTrackInfoTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed by a posted runnable and the
            // error is recorded in analytics.
            if ( handler != null ) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
            Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service with a START intent for the list player; it is bound but not started
     * here. The cache service is both started and bound with BIND_IMPORTANT, or, if already bound,
     * its cache files are reloaded. Each receiver is registered only while its field is null, so
     * repeated onStart calls never register one twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        boolean audioStarted = audioServiceBound || audioServiceBinding;
        if ( !audioStarted ) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.obrerix.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_LIST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        boolean cacheStarted = cacheBound || cacheBinding;
        if ( !cacheStarted ) {
            cacheBinding = true;
            Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ( cacheBound && cacheService != null ) {
            cacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        if ( cacheReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null ) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrerix.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task and releases the audio binding. The cache is detached from the adapter and
     * saved before the cache service is unbound and cleared; saving after the reference is nulled
     * would have no service to save from. Receivers are unregistered, view references dropped, and
     * the spinner stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Podcast_1586951143_67fa917738_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( audioServiceBound || audioServiceBinding ) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCacheManager((AudioCacheManager) null);
        }

        AudioCacheService.saveCache(this, cacheService);

        if ( cacheBound || cacheBinding ) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if ( cacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if ( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code, with no
     * flags.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds an explicit AudioService intent carrying the track index, the list player type, the
     * playlist ID when there is one, the manager's action prefix and an optional non-empty title.
     * It also nests a PendingIntent for the manager's load intent for PLAYLIST_FILENAME, under its
     * own request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent(ACTION_PLAY_INTERNAL, null, context, AudioService.class);
        intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
        intent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_LIST);
        if ( playlist != null ) {
            intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586951143_67fa917738_PlaylistManager.getActionPrefix());
        if ( title != null && !title.isEmpty() ) {
            intent.putExtra("com.obrerix.dubapps.extra.TITLE", title);
        }
        Intent playlistIntent = Podcast_1586951143_67fa917738_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent pendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * The text is recorded even when the view cannot be found, so onSaveInstanceState still saves
     * it. The view is looked up lazily and cached.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(titleText);
        }
    }

    /**
     * Looks up the time label lazily and caches it; blinkController uses the same field.
     */
    private void setCurrentTime(String timeText)
    {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(timeText);
        }
    }

    private boolean fileExists(String path)
    {
        // False without a cache service or for a null or empty path. Otherwise the path is
        // resolved through the cache service and checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands a reloaded playlist to the audio service, keeping its current track and state
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.initComparison();
                // After Playlist.initComparison(), a service playlist that does not match the
                // current field is remapped only when it is the same as the new playlist. The
                // service's current track is carried across by matching the item, then its URI.
                // For example, a track playing at index 4 that sits at index 5 in the new list
                // makes 5 current.
                if ( !servicePlaylist.matches((Object) playlist) ) {
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        // The service holds an unrelated playlist, so it is returned to untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied to the new playlist whenever the service
                // already held a playlist, before the new one is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_LIST;
        }
    }

    /**
     * Clears the lookup state at once, then posts the UI changes so they run on the main thread
     * whatever thread delivers the result. The posted code removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata data)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if ( handler != null ) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    putMetaDataToDialog(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    Analytics.trackEvent("Podcast", "Show Track Info",
                            (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * With metadata, the title becomes the item title, a blank line and the stream title when
     * there is one. The status gets lines for online or offline (status 0 means offline),
     * listeners, peak, maximum and bitrate. Without metadata the title is the item title and the
     * status empty. Artist, album and year are always cleared, and the description comes from the
     * item.
     */
    private void putMetaDataToDialog(AudioItem audioItem, StreamMetadata metadata)
    {
        String status;
        if ( metadata != null && metadata != StreamMetadata.empty() ) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamTitle().length() > 0 ?
                    (audioItem.title + newline + newline + metadata.getStreamTitle()) :
                    audioItem.title);
            status = getString((metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( !"com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.obrerix.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to PlaylistManager results. LOADED and EXPANDED adopt the manager's static playlist,
     * apply the repeat mode and play order, reconcile with the service, rebuild the list and
     * refresh the menu. LOADED also saves the playlist. NOT_LOADED starts an expansion, and
     * EXPANDED or an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean updateService = true;
                // Checked before the field is replaced: the service is updated only if it has no
                // playlist or one that is the same as the old field, so the playlist of another
                // list's player is never overwritten.
                if ( audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) ) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder playOrder = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1586951143_67fa917738_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    setupList();
                    // The loaded playlist is saved back right away, now carrying the repeat mode
                    // and play order applied above.
                    savePlaylist();
                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ( "com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                refreshPlaylist();
            }
            else if ( "com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean updateService = true;
                if ( audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) ) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder playOrder = getPlayOrder();
                Playlist expandedPlaylist = Podcast_1586951143_67fa917738_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    setupList();
                    // No save here, because the expansion request already asked the manager to
                    // save after expanding.
                    if ( updateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LIST;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            }
            else if ( "com.obrerix.dubapps.Podcast_1586951143_67fa917738.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusName = intent.getStringExtra("com.obrerix.dubapps.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service. Status changes redraw the rows, a deletion
     * toasts when the URI belongs to this playlist, a LOADED for either cache file reruns the
     * cache task and redraws, and an error toasts its non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
            {
                String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if ( uri != null && uri.length() > 0 && playlist != null ) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ( "com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals(action) )
            {
                String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if ( uri != null && uri.length() > 0 ) {
                    if ( playlist != null ) {
                        int index = playlist.indexOfUri(uri);
                        if ( index != -1 ) {
                            Toast.makeText(Podcast_1586951143_67fa917738.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ( "com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals(action) ) {
                String fileName = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
                if ( fileName != null && (fileName.equals(SHARED_CACHE_FILENAME) ||
                        fileName.equals(CACHE_FILENAME)) )
                {
                    startCacheTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ( "com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals(action) )
            {
                String errorMessage = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                if ( errorMessage != null && errorMessage.length() > 0 ) {
                    Toast.makeText(Podcast_1586951143_67fa917738.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. Otherwise a state
     * change redraws the rows, a position change moves the seek bar and time label, and an error
     * message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(action) ) {
                intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ( "com.obrerix.dubapps.broadcast.ERROR".equals(action) ) {
                String errorString = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                if ( errorString != null ) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Runs in the background and brings cache entries for this playlist's tracks in line with the
     * files on disk. With a bound audio service it also requests queued downloads while connected,
     * turns stale PLAYING or STREAMING marks into STOPPED, and stamps the playing item's state. It
     * returns whether anything changed, so onPostExecute redraws only then.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        public PlaylistCacheTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // A local copy, because onStop clears the field while this runs.
            final AudioCacheService cacheService = Podcast_1586951143_67fa917738.this.cacheService;
            if ( playlist != null && cacheService != null ) {
                // Queued downloads are requested only when NetworkState reports a connection at
                // the moment the task runs.
                boolean autoDownloadAllowed = NetworkState.isConnected();

                if ( audioService != null ) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in for the current item so
                    // that no row counts as current.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if ( cacheService.isTracked(uri) ) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A flagged entry stays flagged only with its file present;
                                // otherwise the flag is cleared.
                                if ( cacheItem.flagged ) {
                                    boolean fileExists = fileExists(cacheItem.filePath);

                                    if ( !fileExists ) {
                                        cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED ) {
                                    // A downloaded entry becomes flagged when its file is present;
                                    // otherwise its state drops to NONE.
                                    boolean fileExists = fileExists(cacheItem.filePath);

                                    if ( fileExists ) {
                                        cacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // A queued entry has its download requested only for remote tracks
                                // that are not live streams.
                                if ( autoDownloadAllowed && state == CacheState.QUEUED ) {
                                    if ( item.isRemote() && !item.type.isLiveStream() ) {
                                        cacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if ( (state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem) ) {
                                    cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while paused; when stopped, its entry is left as it is.
                            if ( isSamePlaylist && isCurrentItem ) {
                                if ( audioService.isPlaying() ) {
                                    CacheState newState = (audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    cacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                                else if ( audioService.isPaused() ) {
                                    CacheState newState = CacheState.PAUSED;
                                    cacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( cacheService.isTracked(uri) ) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if ( cacheItem.flagged ) {
                                    boolean fileExists = fileExists(cacheItem.filePath);

                                    if ( fileExists ) {
                                        continue;
                                    }

                                    cacheService.setFlagged(uri, false);
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED ) {
                                    boolean fileExists = fileExists(cacheItem.filePath);

                                    if ( fileExists ) {
                                        cacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only for a task that was not cancelled and that changed at least one entry, and
         * only while the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
