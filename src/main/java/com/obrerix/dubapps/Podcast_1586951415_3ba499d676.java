/*
 * Shows a podcast's episode list and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService, while a playlist-manager service loads, expands and saves the
 * playlist. onCreate either builds the playlist from resource arrays or asks the manager for it;
 * PlaylistManagerReceiver swaps the result into the playlist field, hands it to the player and
 * rebuilds the adapter. onStart binds both services and registers four local-broadcast receivers,
 * and onStop undoes all of it, so service references hold only between those calls. Context-menu
 * entries carry the action in their group id and the track index in their item id.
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Listens to its own transport buttons through onClick and to the adapter's row taps and
 * context-menu requests; setupAdapter passes this activity three times to the PlaylistAdapter
 * constructor to wire those up.
 */
public class Podcast_1586951415_3ba499d676 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value and resumes any parked ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ringtone kinds as sent to SetRingtoneService and accepted by ringtoneTypeName: 1, 2 and 4.
     * They differ from the request types 1, 2, 3 used by the context-menu groups and permission
     * requests, so request type 3 is mapped to ALARM (4) in setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO has the same
     * number as NOTIFICATION, but dialog ids and ringtone kinds are never compared with each
     * other.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids; each entry's item id is the track index. onContextItemSelected also
     * treats groups 1, 2, 3 (ringtone, notification, alarm) and 6 (track info) specially, so a new
     * group must avoid those values as well as these.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Action and extra names exchanged with AudioService, AudioCacheService, SetRingtoneService
     * and the playlist manager; sender and receiver match only when the strings are identical, so
     * renaming one here changes which intents this activity sends or recognises.
     */
    private static final String AUDIO_PLAYLIST_INTENT = "com.obrerix.dubapps.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_PLAYLIST_MANAGER_NAME = "com.obrerix.dubapps.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String CUR_TRACK = "com.obrerix.dubapps.extra.TRACK_INDEX";
    private static final String SEEK_TO = "com.obrerix.dubapps.extra.SEEK_TO";
    private static final String PLAYER_TYPE = "com.obrerix.dubapps.extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID = "com.obrerix.dubapps.extra.PLAYLIST_ID";
    private static final String TITLE = "com.obrerix.dubapps.extra.TITLE";
    private static final String SEEK_GUIDE = "com.obrerix.dubapps.audio.action.START";
    private static final String PLAY = "com.obrerix.dubapps.audio.action.PLAY";
    private static final String NEW_TRACK = "com.obrerix.dubapps.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING = "com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String PLAYER_POSITION = "com.obrerix.dubapps.broadcast.POSITION_CHANGED";
    private static final String PLAYER_ERROR = "com.obrerix.dubapps.broadcast.ERROR";
    private static final String SEEK_POS = "com.obrerix.dubapps.extra.SEEK_POSITION";
    private static final String STATE = "com.obrerix.dubapps.extra.STATE";
    private static final String PLAYER_STATE = "com.obrerix.dubapps.broadcast.STATE_CHANGED";
    private static final String DOWNLOADED = "com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED = "com.obrerix.dubapps.AudioCache.broadcast.DELETED";
    private static final String DOWNLOAD_AND_PLAY = "com.obrerix.dubapps.AudioCache.action.DOWNLOAD";
    private static final String FROM_URI = "com.obrerix.dubapps.extra.FROM_URI";
    private static final String AUTOPLAY = "com.obrerix.dubapps.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.obrerix.dubapps.extra.AUTOPLAY_INTENT";
    private static final String DELETE = "com.obrerix.dubapps.AudioCache.action.DELETE";
    private static final String LOADED = "com.obrerix.dubapps.AudioCache.broadcast.LOADED";
    /**
     * Main cache file name; cacheService is pointed at it before the per-podcast AUDIO_CACHE_FILE
     * is merged in, and a LOADED broadcast naming either file triggers a cache refresh here.
     */
    static final String MAIN_AUDIO_CACHE = "audio_cache.dat";
    private static final String AUDIO_CACHE_SERVICE_START = "com.obrerix.dubapps.AudioCache.action.START";
    private static final String CACHE_ESTABLISHED = "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DOWNLOAD_CANCELLED = "com.obrerix.dubapps.AudioCache.broadcast.CANCELLED";
    private static final String ERROR = "com.obrerix.dubapps.AudioCache.broadcast.ERROR";
    private static final String ERROR_MESSAGE = "com.obrerix.dubapps.extra.ERROR_MESSAGE";
    private static final String CACHE_STATUS_CHANGE = "com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra key under which the playlist file name travels to the manager; each use of it in this
     * activity passes PLAYLIST_SETTINGS_FILE.
     */
    static final String PLAYLIST_FILENAME = "com.obrerix.dubapps.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_SAVE = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.SAVE";
    private static final String EXPAND = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.EXPAND";
    private static final String LOAD = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_LOADED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = "com.obrerix.dubapps.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_SETTINGS_FILE = "Podcast_1586951415_3ba499d676_playlist.json";
    /**
     * Key given to every playlist this activity builds, both the resource-built one in onCreate
     * and the skeleton sent for expansion in reloadPlaylist.
     */
    private static final String PLAYLIST_PATH = "Podcast_1586951415_3ba499d676/podcast_playlist_6";
    private static final String AUDIO_CACHE_FILE = "Podcast_1586951415_3ba499d676_cache.dat";
    private static final String PLAYLIST_MANAGER_ERROR = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676.PlaylistManager.broadcast.ERROR";
    private static final String SET_RINGTONE_ERROR = "com.obrerix.dubapps.SetRingtoneService.ERROR";
    private static final String RINGTONE_SET = "com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET";
    /**
     * Keys in the activity's private preferences written by savePlaybackState; only LIST_INDEX is
     * read back here, by restoreScrollPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_INDEX = "currentTrack";

    /**
     * Static switch checked in onItemContextMenu; while it is false, no download entries are
     * offered for uncached remote tracks.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent for the "material" theme
     * can be reached.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to showStatus; it is saved in the instance bundle and shown again by
     * onCreate, so an error message survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheConnecting is set before bindService and cacheBound in the connection callback; onStart
     * skips binding while either is true, and onStop unbinds when either is true, so a bind still
     * in progress is released too.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent CacheUpdateTask; startCacheUpdate overwrites it without cancelling the previous
     * one, and onStop cancels only the one held here.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the TRACK_INFO dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the dialog's content outside the dialog: fillTrackInfo sets them,
     * the bundle saves and restores them, so the dialog can be redrawn after recreation without
     * fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for GETTING_TRACK_INFO. While non-null it is parcelled into
     * the bundle and onCreate treats it as a track-info restore; showTrackInfo and the progress
     * dialog's cancel reset it to null.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isDifferentFromLastBad compares against: a live stream with exactly this URI gets
     * empty metadata without a remote lookup. Declared volatile and carried through the bundle.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource track list needs expanding by the playlist manager; it picks the load
     * path in onCreate, makes onStop save the playlist and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set when track 0 should start as soon as playlist and service are both ready; setupAdapter
     * or onServiceConnected consumes it, whichever finds both first. onCreate starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the toolbar refresh entry, null when the menu has none. refreshSpinning
     * records a spin requested before that item existed so onCreateOptionsMenu can start it late;
     * needsRefreshAction decides whether the entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needsRefreshAction;
    /**
     * True while the TRACK_INFO dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected it may be the very instance the service
     * returns from getPlaylist, so setCurrentIndex here then acts on that shared object.
     */
    private Playlist playlist;
    private AudioCacheManager playlistSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int themeColor;
    /**
     * Theme resource, resolved once in onCreate while still -1; used to get the app name for share
     * fallbacks.
     */
    int themeId = -1;
    /**
     * Ringtone request parked while permissions are asked for: request type (1 to 3) and track
     * index, -1 meaning none. Granting, denying and cancelling each end with both reset to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode, re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast, so rapid repeat-mode taps replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    private int lastPlayPosition = -536870913;
    private int lastSavedPosition = -536870913;
    /**
     * Same pairing as cacheBound and cacheConnecting: serviceStarting is set when a bind is
     * requested, serviceBound when it completes, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread; track-info results use it to reach the dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once, by setupAdapter or onServiceConnected, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceReference leads to the AudioService
            // instance; any other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            isVerbose();
            // Reconciles playlists: if the service holds a non-empty playlist that isSameAs ours,
            // ours is replaced by the service's instance so this screen works on the player's own
            // object; if the service holds nothing, ours is handed over; a different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setSendUpdates(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSendUpdates(usesAudioCache());
                }
                usesAudioCache();
                startCacheUpdate();
                // An explicit track from the launching intent wins over the pending track-0
                // request. Both are cleared afterwards so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu reconsiders the
            // go-to-current-track entry, which depends on audioService.
            Podcast_1586951415_3ba499d676.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at the main cache file, then merges this podcast's own
            // cache file into it; onStart repeats the same two calls when it finds the service
            // already bound.
            cacheService.setCurrentFile(MAIN_AUDIO_CACHE);
            cacheService.loadAndMerge(AUDIO_CACHE_FILE);
            usesAudioCache();
            // Position updates are switched on only when the player is working on this activity's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setSendUpdates(true);
            }
            // The adapter may exist before the cache service connects, so it receives the cache
            // manager here; setupAdapter covers the opposite order.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(cacheService);
            }
            // Runs cache reconciliation now that cacheService is set, since CacheUpdateTask only
            // reconciles while cacheService is non-null.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistSource = null;
            usesAudioCache();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Detaches the adapter from the lost service so rows stop querying it.
                adapter.setCacheManager(null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the current flag and then inverts it, so successive runs alternate
            // visible and invisible; until the time view has been looked up, runs do nothing.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Moves the seek bar along while the service is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position: the bar receives -1 and the label
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself every second only while the player reports playing, so
                    // the loop ends by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1586951415_3ba499d676.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isVerbose();
            }
        }
    };

    /**
     * Wraps buildPlayIntent for a service start. Android tells PendingIntents apart by request
     * code and intent, not by extras, so callers pass a fresh code from RequestCodes.next() to
     * keep one track's intent from replacing another's.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist trackPlaylist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, trackPlaylist, trackIndex, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist trackPlaylist, int trackIndex, String title) {
        // Builds an explicit PLAY intent for AudioService carrying the track index, player type 2,
        // the playlist id when a playlist is given, the manager prefix and a title when non-empty,
        // plus a nested PendingIntent that starts the playlist manager's load of the settings
        // file.
        Intent intent = new Intent(PLAY, null, context, AudioService.class);
        intent.putExtra(CUR_TRACK, trackIndex);
        intent.putExtra(PLAYER_TYPE, 2);
        if (trackPlaylist != null) {
            intent.putExtra(PLAYLIST_ID, trackPlaylist.id);
        }
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_NAME, Podcast_1586951415_3ba499d676_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(TITLE, title);
        }
        Intent loadIntent = Podcast_1586951415_3ba499d676_PlaylistManager.createLoadIntent(context,
                "Podcast_1586951415_3ba499d676_playlist.json");
        // A fresh request code keeps each nested load intent distinct as well.
        intent.putExtra(AUDIO_PLAYLIST_INTENT, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text: the title, then in brackets whichever of album, artist and date exist,
     * comma-separated, then the URI, all inserted into the listening_to string. Example: title "Ep
     * 1", artist "Ann", no album, a date present gives "Ep 1 (Ann, <date>) <uri>". With no title
     * only the URI is used; with neither, the string gets an empty argument.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";
                    if (hasAlbum) {
                        String withAlbum = details + album;
                        if (hasArtist) {
                            withAlbum = withAlbum + ", " + artist;
                        }
                        if (hasDate) {
                            // Each of the three date branches parses with DateParser and formats
                            // with the same DateUtils flags, so a date reads the same whatever
                            // else is present.
                            Date parsedDate = DateParser.parse(date);
                            details = withAlbum + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        } else {
                            details = withAlbum;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                    }
                    title = details + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                text = title + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    // requestType: 1 = ringtone, 2 = notification, 3 = alarm.
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        // The request is parked first because the permission answer arrives later, in
        // onRequestPermissionsResult or after the rationale dialog.
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means writing to external storage is not yet
        // allowed; the rationale dialog comes first when Android asks for one, otherwise the
        // system prompt appears straight away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 and -1 are Android's negative and positive button ids; the
                            // positive button requests the permission with the parked request type
                            // as request code, anything else drops the parked request.
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast_1586951415_3ba499d676.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request type doubles as request code, which is how onRequestPermissionsResult
            // knows which ringtone kind to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Permission already granted: request type 3 maps to ALARM (4), 1 and 2 map to the kinds
        // of the same value; any other value does nothing.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this granted path; the paths above return early and leave the request
        // parked for the permission callback or the dialog to clear.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the settings file, passing maxAgeMillis in the
     * MAX_AGE_MILLISECS extra; onCreate and onRestart pass 86400000 (one day), and onCreate passes
     * 0 while track info is showing or being restored. Answers are handled by
     * PlaylistManagerReceiver's loaded and not-loaded branches.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(LOAD, null, this, Podcast_1586951415_3ba499d676_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, PLAYLIST_SETTINGS_FILE);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Task and item are cleared before the dialog swap, so a bundle saved from now on records
        // no fetch in progress and onCreate will not restart one. The dialog work is posted to the
        // main handler whatever thread the task's callback runs on.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    // The analytics label records whether the item's URI differed from
                    // lastBad7Html.
                    Analytics.trackEvent("Podcast", "Show Track Info",
                            isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        // Applies the mode in three places: the player if bound, the local playlist, and the
        // REPEAT_MODE entry of the shared preferences file, stored by enum name and committed
        // synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.obrerix.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            if (feedback != null && feedback.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(feedback);
                    toast.show();
                }
            }
        }
    }

    /**
     * Metadata counts only when non-null and not the very instance StreamMetadata.empty() returns,
     * since the comparison is by reference. With metadata the title gains the stream title after a
     * blank line, and a five-line block is built: online or offline, current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? audioItem.title + property + property + metadata.getStreamTitle() : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked on both paths, so onPrepareDialog hides those
        // sections; only title, status block and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Fixed build-time switches.
    private static boolean isVerbose() {
        return false;
    }

    /**
     * True only when a cache service is bound, the path is non-empty and the file at the service's
     * resolved path exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL; otherwise true unless the URL equals lastBad7Html exactly.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Parks the request, then offers the system screen where the user lets this package modify
     * system settings; the answer returns to onActivityResult under WRITE_SETTINGS_REQUEST, which
     * rechecks canWriteSettings.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obrerix.dubapps"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service holds no
        // playlist, the new one is handed over as is; the index is carried over only when the
        // service's playlist differs from the old local one but isSameAs the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initComparison();
                // If the service's playlist differs from the old local one and is not the same as
                // the new one either, the player is on an unrelated playlist and is left
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is the one playing; otherwise
                    // the playing item is looked up in the new list, first as an item, then by
                    // URI. Example: service index -1, playing item found at position 5 of the new
                    // list, so the new current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state onto the new list, where onItemContextMenu reads it as
                // playbackState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void showStatus(String status) {
        // The text is remembered for onSaveInstanceState; the title view is looked up lazily
        // because playTrackAt and onStop drop the cached reference.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private static boolean updatesNowPlayingText() {
        return false;
    }

    private void playTrackAt(int index) {
        // The item comes from the adapter rather than the playlist, so nothing plays until the
        // adapter exists. The service receives our playlist and an explicit play action carrying
        // the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setSendUpdates(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(CUR_TRACK, index);
            // Resumes where the cache service last recorded progress for this URI; a negative
            // value sends no seek extra, while 0 sends an explicit start.
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra(SEEK_TO, seekPosition);
                }
            }
            startService(intent);
            titleView = null;
            // Binding with the play intent as well covers a play issued before onStart's bind
            // completed; serviceStarting keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, an
        // item that is not a live stream, and for the ringtone kind alone a phone-capable device.
        // Each failure shows its own toast; success hands item, folder and kind to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone kind needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!isPhoneCapable() && ringtoneType == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    svc.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.obrerix.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svc);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    private static boolean usesAudioCache() {
        return true;
    }

    /**
     * Repeat mode applied to every loaded or expanded playlist in PlaylistManagerReceiver,
     * replacing whatever mode the loaded list carried.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts ringtone kinds 1, 2 and 4 only; request type 3 must be mapped to ALARM first, or
     * this throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
        }
        return getString(nameId);
    }

    private static boolean logsPlaylistLoad() {
        return false;
    }

    /**
     * Evaluates to podcast_event.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private void reloadPlaylist() {
        // Builds an empty skeleton playlist with this podcast's key and settings, places it in the
        // manager's static loaded-playlist slot before EXPAND is sent, and passes the resource
        // arrays to expand from. SAVE_AFTER_EXPANDING asks for the result to be written to the
        // settings file; the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
        Intent intent = new Intent(EXPAND, null, getApplicationContext(), Podcast_1586951415_3ba499d676_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_PATH;
        builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676_Episode";
        Podcast_1586951415_3ba499d676_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586951415_3ba499d676_track_files);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586951415_3ba499d676_track_titles);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586951415_3ba499d676_track_descriptions);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586951415_3ba499d676_track_types);
        intent.putExtra(PLAYLIST_FILENAME, PLAYLIST_SETTINGS_FILE);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps playlist and cache manager into it, then
     * restores the saved scroll position. Auto-play is consumed here only when the service is
     * already bound; otherwise onServiceConnected does it.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1586951415_3ba499d676));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheManager(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the player is stopped, or paused
                // on some other playlist. Paused on this playlist, nothing starts, but the request
                // is still dropped.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending request there is nothing to consume, so
                // the flag reset below is skipped.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play order given to every playlist built or loaded here. It starts from SEQUENTIAL; the
     * fallbacks through the local playlist and then the service apply only to a null starting
     * value.
     */
    private Playlist.PlayOrder currentShuffleMode() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void restoreScrollPosition() {
        // Scrolls to the first fully visible row recorded by savePlaybackState, or to row 0 if
        // nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as 0. The playback state's enum name and the current index are written only when a playlist
     * exists, and nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only: true whenever the bound service holds a playlist isSameAs ours,
     * whether it is playing, paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no user-granted write-settings switch, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A new task is created each time because an AsyncTask can run only once. execute uses
     * AsyncTask's default serial executor, so overlapping requests run one after another.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute(new Void[0]);
        }
    }

    private boolean isPhoneCapable() {
        // A null TelephonyManager counts as capable; only PHONE_TYPE_NONE (0) marks the device as
        // unable to take the ringtone kind.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED: external storage present with read
        // and write access.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner starts now and nothing is deferred; otherwise
        // refreshSpinning makes onCreateOptionsMenu start it once the item exists.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    private void savePlaylist() {
        // Places the current playlist in the manager's static slot before SAVE is sent, the same
        // handoff reloadPlaylist uses for expansion.
        Intent intent = new Intent(PLAYLIST_SAVE, null, this, Podcast_1586951415_3ba499d676_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, PLAYLIST_SETTINGS_FILE);
        Podcast_1586951415_3ba499d676_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. Otherwise the episode screen opens at this index with
     * CLEAR_TOP after the playlist is placed in the manager's static slot; the launch goes through
     * AdLoader so an interstitial can come first.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586951415_3ba499d676_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1586951415_3ba499d676_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Offers entries by cache and playback state. A remote, non-local, uncached item gets
     * download, cancel and stream choices; any other item gets play, pause, stop, rewind and
     * delete. Only share is offered while the cache service is unbound. Example: remote uncached
     * track, status NONE, downloads enabled gives download-and-play, download and stream; while
     * DOWNLOADING those give way to cancel; while STREAMING only download remains of the three.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState status = cacheService.getStatus(audioItem.uri);
                        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus = cacheService.getStatus(audioItem.uri);
                    if (streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent starts true and holds only if the service has this playlist and
                    // the row is its playing index; this branch then reads the player's live state
                    // for pause, stop and rewind.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isPlayingIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isPlayingIndex(index)) {
                        isCurrent = false;
                    }
                    // This branch reads the state copied onto the playlist rather than the player:
                    // play unless this is the current track and Playing, pause while Playing or
                    // Preparing, stop unless Stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        // For a row that is not current, rewind appears when the cache service
                        // holds progress above 0 for its URI.
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for files the cache service reports as cached.
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586951415_3ba499d676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored in favour of
     * calling canWriteSettings again; when allowed, a parked request continues with the
     * storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands our playlist to the service and sends a play action for its
     * current index, or 0 without a playlist; pause and stop go to the service when bound. Prev
     * and next go to the player when it holds our playlist, otherwise they only move the local
     * selection and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast
     * for each.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(CUR_TRACK, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1586951415_3ba499d676");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    Playlist.PlayOrder newOrder = Playlist.PlayOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.PlayOrder newOrder = Playlist.PlayOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index; -1 goes to the superclass. Group 6 stores the item and shows
     * the progress dialog, and onPrepareDialog then starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 need two permissions: with write-settings already allowed the flow
                // goes straight to the storage check, otherwise the write-settings screen comes
                // first and onActivityResult resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // Builds share text for the chosen item, falling back to the listening_to
                    // string with the app name when describeItem returns nothing; a missing
                    // playlist or item ends with a toast and no share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded. The pending play intent gets
                    // a fresh request code so it is not merged with another track's; with the
                    // cache service bound the download starts through it, otherwise
                    // AudioCacheService is started with the download action, the autoplay flag and
                    // that intent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(DOWNLOAD_AND_PLAY, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(AUTOPLAY, true);
                                downloadIntent.putExtra(AUTOPLAY_INTENT, playIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586951415_3ba499d676");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same two routes as download-and-play, but with AUTOPLAY false and no play intent.
            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(DOWNLOAD_AND_PLAY, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling goes only through the bound cache service; while it is unbound the
                // choice has no effect.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_STREAM:
            // Stream and play both go through playTrackAt, which also resumes at the progress
            // saved in the cache.
            case MENU_GROUP_PLAY:
                playTrackAt(itemId);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586951415_3ba499d676");
                break;
            case MENU_GROUP_PAUSE:
                // The row is rechecked against the player's playing index because the player may
                // have moved on since the menu was built; the action is sent only if it still
                // matches.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setSendUpdates(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setSendUpdates(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_REWIND:
                // Rewind on the playing row seeks the player to 0 and clears saved progress; on
                // any other row it only clears saved progress, which needs the cache service. The
                // list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                // Deletion goes through the bound cache service or, when unbound, through a DELETE
                // intent to AudioCacheService; the DELETED broadcast later shows a toast if the
                // URI is in this playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(FROM_URI, audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.removeFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Restores dialog and refresh state from the bundle, reads AutoPlayTrack, then picks the
     * playlist path. If the manager is idle, an expandable list is requested from it and any other
     * is built straight from the resource arrays; if the manager is busy, its broadcast delivers
     * the list later and only the spinner is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586951415_3ba499d676_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeRes(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was showing or a fetch was in progress,
        // which makes the load below pass 0 as maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatus(this.statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Podcast_1586951415_3ba499d676_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586951415_3ba499d676_track_types, R.array.Podcast_1586951415_3ba499d676_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                // 86400000 ms is one day.
                requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = PLAYLIST_PATH;
                // Built synchronously, so setupAdapter can run at once; expandable lists arrive
                // later through PlaylistManagerReceiver.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Podcast_1586951415_3ba499d676_track_files,
                        R.array.Podcast_1586951415_3ba499d676_track_titles,
                        R.array.Podcast_1586951415_3ba499d676_track_descriptions,
                        R.array.Podcast_1586951415_3ba499d676_track_types);
                resourceBuilder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                resourceBuilder.playOrder = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1586951415_3ba499d676_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Sets both flags only on a fresh start; after recreation they already came from
                // the bundle.
                this.needsRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586951415_3ba499d676_track_types, R.array.Podcast_1586951415_3ba499d676_track_files);
            }
            // An expand already running keeps its spinner across recreation.
            if (Podcast_1586951415_3ba499d676_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * TRACK_INFO wraps the inflated track-info layout, and both its OK button and cancel clear
     * showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops
     * the fetch task and removes the dialog, so a fresh one is created next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share only when shareVisible and refresh only when needsRefreshAction; the refresh
     * item is remembered so the spinner methods can reach it, and a spin requested earlier starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running fetch and drops the item and player references; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Go-to-current-track opens the episode screen only while the service holds this playlist with
     * a current index, otherwise it shows a toast. Refresh saves list state and re-expands. Share
     * prefers the player's now-playing text and URI while it is active, then the local current
     * item, then the app name. Repeat entries need a playlist; shuffle entries and unknown ids
     * fall to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (sameAsService && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1586951415_3ba499d676_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1586951415_3ba499d676_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                reloadPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586951415_3ba499d676");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder newOrder = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder newOrder = Playlist.PlayOrder.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback state are saved on every pause, so restoreScrollPosition
        // finds them on the next setup.
        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * For TRACK_INFO, each section (artist, album, year, status block, description) shows with its
     * heading and divider when its text is non-empty and hides all three otherwise. For
     * GETTING_TRACK_INFO, the fetch task for trackInfoItem is chosen and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it lands
                        // after the description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Live streams use a remote lookup unless their URI equals lastBad7Html, in which case
            // empty metadata is shown at once. Assets are read through a file descriptor,
            // everything else through a task given the URI. Each task reports back through
            // showTrackInfo.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadata -> showTrackInfo(audioItem, metadata));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = audioItem;
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask((StreamMetadata metadata) -> showTrackInfo(audioItem, metadata));
                    trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "pod" and
                        // URI "ep1.mp3" give "pod/ep1.mp3"; a null or empty folder leaves the URI
                        // alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, filled from the
                        // item alone.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalTrackInfoTask localTask = new LocalTrackInfoTask((StreamMetadata metadata) -> showTrackInfo(audioItem, metadata));
                trackInfoTask = localTask;
                localTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item the progress dialog is removed and the failure is recorded in
            // analytics.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Go-to-current-track is visible only while the service holds this playlist and it has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (sameAsService && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the request types used by setRingtoneWithPermission. A granted result
     * (0) sets the matching kind; the parked request is cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: after an expand the list is expanded again; after a save
     * the saved file is reloaded with a one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Podcast_1586951415_3ba499d676_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change; onPause clears it.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state that onCreate reads back under the same keys. The scroll offset
     * is read live only while the dialog shows; otherwise no offset is written and onCreate
     * defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player without starting it, so binding alone keeps it alive unless something else
     * started it; the cache service is both started and bound, so it outlives the unbind in
     * onStop. Each receiver is registered with LocalBroadcastManager only if not already
     * registered, mirroring onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(SEEK_GUIDE, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent cacheIntent = new Intent(AUDIO_CACHE_SERVICE_START, null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, 65);
        } else if (cacheBound && cacheService != null) {
            // Already bound: points the service at this podcast's cache again, as
            // onServiceConnected does.
            cacheService.setCurrentFile(MAIN_AUDIO_CACHE);
            cacheService.loadAndMerge(AUDIO_CACHE_FILE);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADED);
            filter.addAction(CACHE_STATUS_CHANGE);
            filter.addAction(CACHE_ESTABLISHED);
            filter.addAction(DELETED);
            filter.addAction(LOADED);
            filter.addAction(DOWNLOAD_CANCELLED);
            filter.addAction(ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYER_STATE);
            filter.addAction(NOW_PLAYING);
            filter.addAction(PLAYER_POSITION);
            filter.addAction(NEW_TRACK);
            filter.addAction(PLAYER_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist only while the manager is neither saving nor expanding. The
     * cache task is cancelled before cacheService is nulled, and the cache is saved before
     * unbinding, while the service reference still exists. Receivers, views and the spinner are
     * released last.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1586951415_3ba499d676_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheConnecting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 is ignored, keeping the previous colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            themeColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's broadcasts. For a loaded or expanded list, the service gets it
            // unless bound to a different playlist, decided before the field is replaced; the list
            // then has repeat reset to OFF, is synced with the player and bound to the adapter. A
            // loaded list is saved back; reloadPlaylist already asks for SAVE_AFTER_EXPANDING. A
            // failed load falls back to expanding, and an expand error stops the spinner.
            String action = intent.getAction();
            boolean loaded = PLAYLIST_LOADED.equals(action);
            boolean updateService = true;
            if (loaded) {
                // && binds tighter than ||: the push is skipped when no service is bound, or when
                // it holds a non-null playlist unlike the current one. Example: service with no
                // playlist gets it; service on another podcast does not.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.PlayOrder playOrder = currentShuffleMode();
                // The loaded list is taken from the manager's static slot, not from the intent.
                Playlist loadedPlaylist = Podcast_1586951415_3ba499d676_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    logsPlaylistLoad();
                    isVerbose();
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if (PLAYLIST_NOT_LOADED.equals(action)) {
                reloadPlaylist();
                return;
            }
            if (PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.PlayOrder playOrder = currentShuffleMode();
                Playlist expandedPlaylist = Podcast_1586951415_3ba499d676_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_MANAGER_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Cache broadcasts. Status changes redraw the list; deletion of a URI in this playlist
         * shows a toast; a load of either of this activity's cache files reruns reconciliation and
         * redraws; an error shows its message when one is present.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
            String action = intent.getAction();
            if (CACHE_STATUS_CHANGE.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!DOWNLOADED.equals(action) && !CACHE_ESTABLISHED.equals(action)) {
                if (DELETED.equals(action)) {
                    String uri = intent.getStringExtra(FROM_URI);
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1586951415_3ba499d676.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (LOADED.equals(action)) {
                    String cacheFile = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
                    // Loads of any other cache file are ignored.
                    if (cacheFile != null && (cacheFile.equals(MAIN_AUDIO_CACHE) || cacheFile.equals(AUDIO_CACHE_FILE))) {
                        startCacheUpdate();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!DOWNLOAD_CANCELLED.equals(action) && ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast_1586951415_3ba499d676.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra(FROM_URI);
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOfUri(uri);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are ignored unless the service holds this playlist. State changes
         * redraw the rows, position updates move the seek bar and time label when the bar exists,
         * and errors appear in the title via showStatus.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if (PLAYER_STATE.equals(action)) {
                intent.getStringExtra(STATE);
                intent.getIntExtra(PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (PLAYER_POSITION.equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(SEEK_POS, 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                    return;
                }
                isVerbose();
                return;
            }
            if (NOW_PLAYING.equals(action)) {
                updatesNowPlayingText();
                return;
            }
            if (!NEW_TRACK.equals(action) && PLAYER_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Started by startCacheUpdate; onPostExecute runs on the main thread and redraws the list
         * only when doInBackground reports a change.
         */
        public CacheUpdateTask() {
        }

        /**
         * With the player bound, each item's cache entry is reconciled with the disk and the
         * player; without it, only the disk check runs. The loop checks isCancelled each step so
         * onStop's cancel ends it early, and the return value says whether any entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            // A local copy, because onStop clears the field while this runs.
            final AudioCacheService cacheService = Podcast_1586951415_3ba499d676.this.cacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads are requested again only while NetworkState reports a
                // connection.
                boolean downloadAllowed = NetworkState.isConnected();
                if (audioService != null) {
                    boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is the comparison
                    // item and servicePlaying is false, so the current-row block below is skipped
                    // for every row.
                    AudioItem currentItem = servicePlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A flagged entry stays flagged only while its file is on disk. An
                                // unflagged DOWNLOADED entry becomes flagged under that condition.
                                // Otherwise it is reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setFlagged(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Example: track A was STREAMING and the player has moved to B; A
                                // is set to STOPPED here and B gets its state from the block
                                // below.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.requestDownload(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the entry and
                            // does not count as a change.
                            if (servicePlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the file checks run, with the same outcomes as in the
                    // bound branch.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.flagged) {
                                    if (isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setFlagged(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setFlagged(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled, reported a change and the list still
            // exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
