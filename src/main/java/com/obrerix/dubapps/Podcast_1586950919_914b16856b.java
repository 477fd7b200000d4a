/*
 * Runs a podcast screen that lists a playlist in a RecyclerView, plays tracks through a bound
 * AudioService and downloads or deletes them through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * by the playlist manager service, which hands the result back through its static current playlist
 * and a PLAYLIST_LOADED or PLAYLIST_EXPANDED local broadcast. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves state, unbinds and unregisters them
 * in turn. Context-menu entries carry the action as the group id and the track index as the item
 * id, and onContextItemSelected dispatches on that pair. Setting a ringtone first gets the system
 * write-settings permission, then the storage permission, and then hands the track to
 * SetRingtoneService. Track info is fetched behind progress dialog 3 and shown in dialog 2, with
 * the text kept in fields so it survives recreation.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that is both the click listener for the player buttons and the item-click and
 * context-menu listener the PlaylistAdapter calls back into. It stores no playback state of its
 * own: the bound services keep it, and it repaints from their state and broadcasts.
 */
public class Podcast_1586950919_914b16856b extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code 1, 2 or 3 for the ringtone, notification or alarm step that is waiting on a
     * permission. It is -1 when nothing is pending, and every outcome of the permission flow sets
     * it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest. It is kept across the write-settings
     * screen and the storage permission prompt so the result handlers know which track to use, and
     * it is -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * serviceBound is true once onServiceConnected has run. serviceBinding is true from the bind
     * call until onStop. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null until then and
     * again after onDestroy, so almost every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service instance, or null while it is not bound. Context-menu download entries and the
     * cache sync work need it, and several actions fall back to sending an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * audioCacheBound and audioCacheStarting mirror serviceBound and serviceBinding for the cache
     * service. They keep onStart from binding twice and tell onStop whether an unbind is needed.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same list, or by the playlist the manager service loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Last status or error text shown in the track title view. It is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner as soon as it finds this flag.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh action in the options menu. It is true for expandable playlists and is
     * restored across recreation.
     */
    private boolean needRefreshAction;
    private AudioCacheManager pendingPlaylistSource;
    /**
     * Latest cache sync task started. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private PlayerType playerType = PlayerType.STREAM;
    int themeIndex = -1;
    private int toolbarSwatch;
    private boolean shareMenuEnabled = false;
    /**
     * True while the track info dialog is meant to be on screen. The OK and cancel handlers clear
     * it, and it is saved so the dialog content can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog. It is captured on save and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the info dialog. fillTrackInfo sets them,
     * onPrepareDialog displays them, and they are saved in the instance state; a null or empty
     * string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value restored from the bundle means a fetch
     * was under way when the activity was destroyed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewInvalidHtml. It is restored from and written back
     * to the instance state under its bundle key.
     */
    volatile String lastInvalidHtml;
    /**
     * Single toast reused by setRepeatMode, so quick repeated taps replace the text of one toast
     * instead of queuing several.
     */
    private Toast toast = null;
    private int noneMask = -536870913;
    private int unsetMask = -536870913;
    /**
     * These three flags gate the ringtone, notification and alarm context actions, groups 1, 2 and
     * 3 in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Static, so it is shared by every instance. It gates the download entries offered in the item
     * context menu.
     */
    private static boolean canDownload;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the track resource arrays describe a playlist that must be expanded by the manager
     * service. When true, the playlist is loaded, saved and refreshed through that service instead
     * of being built directly.
     */
    private boolean playlistExpandable;
    private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();
    /**
     * Gates both the share entry in the item context menu and its handler.
     */
    private boolean shareEnabled = false;
    /**
     * Visibility that the blink timer applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread. The dialog work triggered by background track-info callbacks relies on this.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the current-time view in turn, giving a blinking time display.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily in setTimeText, so it can still be null here.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, then reposts itself every 1000
     * ms while the service is playing. The loop ends on the first run where playback has stopped,
     * where the service is gone or where the seek bar has been cleared by onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the text shows 0:00
                // instead of formatting the negative value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar ties the loop to that view's message queue, and
                    // it is the only place that reschedules the runnable.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * When true, the first track is played once the audio service connects, unless a specific
     * autoplay track takes priority; both paths clear it.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission was granted there, the ringtone flow moves
     * on to the storage step using the saved request and index; otherwise the pending state is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set, because a cancel in the confirm dialog
                    // already reset them to -1.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStorageForRingtone(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play, pause and stop act only through the service,
     * while previous and next either drive the service or, when it is playing some other playlist,
     * just move this playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the track
                    // index in the intent refers to this list. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    // 2 is the player type value that every play path in this activity writes,
                    // both on the service field and in the intent extra.
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                    // startService hands the intent to the already bound service's onStartCommand,
                    // so the action is carried out by the service and not here.
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1586950919_914b16856b");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, previous only moves this playlist's
                // current index locally; notifyDataSetChanged repaints the highlighted row without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                    shuffleMode = Playlist.PlayOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode on each tap: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS and ALL_TRACKS back to OFF. With no playlist the mode counts as OFF,
                // so the first tap asks for ONE_TRACK and shows the matching toast.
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
                }
            }
        }
    }

    /**
     * The group id selects the action added by onItemContextMenu, and the item id is the track
     * index. Every group handled here returns true even when a null check skips the work, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means the item carries no track index, so it is not one of this activity's entries.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Shares a plain-text line describing the track through ACTION_SEND, letting the user
            // choose the app.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Remembers the item and opens progress dialog 3; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play, only for remote items that are not live streams. The
            // PendingIntent is the play request that the cache service fires once the file is
            // ready.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, because PendingIntent matching ignores extras and flags 0 would
                        // return the old intent with its old track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplay = pendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (autoplay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplay);
                            } else {
                                Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", autoplay);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586950919_914b16856b");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only, with autoplay false. It goes to the bound service if there is one,
            // otherwise as a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound service; unlike download and delete there is no intent
            // fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Pause and stop (group 17) act only when this row is the track playing in the
            // service's playlist. The service's update flag is turned on before the command is
            // sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // Stream (14) and Play (15) both start the track through playTrackAt, which resumes
            // from any saved cache progress.
            case 14:
            case 15: {
                playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586950919_914b16856b");
            }
            break;

            // Rewind. For the track now playing it seeks to 0 and also resets the stored progress.
            // For any other track it only resets the stored progress, which needs the cache
            // service. The list is repainted only if one of these resets happened.
            case 18: {
                boolean wasPlaying = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        wasPlaying = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            wasPlaying = true;
                        }
                    }
                    if (wasPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Removes the cached file, either directly or by a DELETE intent to the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Ringtone (1), notification (2) and alarm (3) share one flow. Without the system
            // write-settings permission the user is first sent to ask for it; with it, the flow
            // goes straight to the storage-permission step. The group number is reused as the
            // permission request code.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            }
            break;

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            }
            break;

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and menu state, reads an autoplay request and then
     * gets a playlist in one of three ways. If the manager service is already loading or
     * expanding, it waits for that broadcast. An expandable playlist is loaded from its saved
     * JSON. Any other playlist is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586950919_914b16856b_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list never resizes itself as items change, which lets RecyclerView skip relayouts of
        // the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex starts at -1 and is looked up only once.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeRes(this);
        }

        boolean bindWithShowingTrackInfo = false;
        // Everything restored here is what onSaveInstanceState wrote, read back under the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a track-info fetch was interrupted. It feeds the
            // max-age choice below together with showingTrackInfo.
            bindWithShowingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved status is pushed back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start playing, or -1. It is used once, either when the service
            // connects or in updateList, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // Another load or expand is already running, so no new request is sent and the result
        // arrives through PlaylistManagerReceiver. The expandable and refresh flags are worked out
        // here only on a fresh start; after recreation the restored values stand.
        if (Podcast_1586950919_914b16856b_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586950919_914b16856b_track_types,
                        R.array.Podcast_1586950919_914b16856b_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expand, not for a plain load.
            if (Podcast_1586950919_914b16856b_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586950919_914b16856b_track_types,
                    R.array.Podcast_1586950919_914b16856b_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a cached playlist may be up to one day old unless the track info is being shown
                long maxAge = (showingTrackInfo || bindWithShowingTrackInfo) ? 0L : 86400000L;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is set on the builder in expandPlaylist.
                builder.key = "Podcast_1586950919_914b16856b/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast_1586950919_914b16856b_track_files,
                        R.array.Podcast_1586950919_914b16856b_track_titles,
                        R.array.Podcast_1586950919_914b16856b_track_descriptions,
                        R.array.Podcast_1586950919_914b16856b_track_types);
                // Non-expandable playlists are built and shown synchronously here, so they never
                // involve the manager service.
                resourceBuilder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1586950919_914b16856b_Episode";
                playlist = resourceBuilder.build();
                updateList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no default display is available.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is the indeterminate progress dialog shown while track info loads. Dialog 2 is the
     * info dialog itself. Both come from the managed-dialog API, which caches dialogs until
     * removeDialog is called.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch task, forgets the item and
                // removes the cached dialog so the next showDialog(3) builds a fresh one. Nothing
                // happens if no task is running.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields each time
                // dialog 2 is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so the dialog is not brought
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then removes the share and refresh items when they are not
     * enabled. refreshMenuItem is kept only while refresh is offered, because the spinner methods
     * act on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands over to an overload in the base activity that takes the inflater and an extra
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container onCreate uses.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info task with interruption and drops the item and service references
     * before the activity goes away.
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
     * Handles options-menu picks. Every handled case sets menuProcessed, and anything not handled
     * here, including a repeat item picked with no playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean menuProcessed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when this playlist is the
                // one the service holds and it has a current index; otherwise it shows a
                // no-current-track toast.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrent && trackIndex != -1) {
                        intent = new Intent(this, Podcast_1586950919_914b16856b_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The episode screen gets the playlist through the manager's static
                        // current playlist, not through the intent, so it has to be set before
                        // startActivity.
                        Podcast_1586950919_914b16856b_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        menuProcessed = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuProcessed = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                menuProcessed = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the expand request, because the refreshed
                // list is shown again at that saved position.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586950919_914b16856b");
                Analytics.trackEvent("Podcast", "Refresh", null);
                menuProcessed = true;
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuProcessed = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
            }
            break;

            case R.id.share: {
                // When the service is active, the text is the listening_to string for the
                // now-playing text, then a space, then the current item's uri. The now-playing
                // text is skipped when it is empty or equals the no_track string. Otherwise the
                // current playlist item is described, and if the text is still empty the app name
                // fills the listening_to string.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                menuProcessed = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                menuProcessed = true;
            }
            break;
        }
        // Unhandled ids still reach the superclass even after this switch.
        return menuProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state to preferences every time the screen leaves
        // the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the view. For dialog 3 it starts the background task that fetches the info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfo = null;
                    View heading;
                    View line;

                    trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfo != null) {
                        // An empty or missing title is shown as the track_has_no_title text
                        // instead of a blank line.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        trackInfo.setText(text);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view. All
                    // three are shown when the value is non-empty and all are set to GONE
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoArtist);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoAlbum);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoYear);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoShoutcast);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoDescription);
                            trackInfo.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout pass;
                                // before that the ScrollView has no content height and the offset
                                // would not stick.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Captured in a final local so the callbacks below still refer to this item after
                // trackInfoItem is cleared by showTrackInfo or onDestroy.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams are queried with RemoteTrackInfoTask, which feeds its
                        // StreamMetadata into showTrackInfo. When the uri equals lastInvalidHtml,
                        // the dialog opens at once with empty metadata.
                        if (isNewInvalidHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener webpageHandler = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            RemoteTrackInfoTask webpageTask = new RemoteTrackInfoTask(webpageHandler);
                            // Stored in trackInfoTask so cancelling the progress dialog or
                            // onDestroy can interrupt the task.
                            trackInfoTask = webpageTask;
                            webpageTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // The file callbacks ignore the TrackInfo they receive and show the item's
                        // own fields with StreamMetadata.empty().
                        MetadataCallback fileHandler = new MetadataCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo result) {
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
                            trackInfoTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist's folder when one is set, so the
                                // path becomes folder/uri.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask urlTask = new LocalTrackInfoTask(fileHandler);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so removal of the progress dialog
                    // is posted to run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Shows the go-to-current-track item only when this playlist is the service's and has a
     * current index. onServiceConnected and the playlist broadcasts call
     * supportInvalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            Playlist playlist = this.playlist;
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                hasCurrentTrack = isCurrent && trackIndex != -1;
            }

            gotoMenuItem.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStorageForRingtone and map to ringtone types 1, 2
     * and 4. An empty grantResults array, as after an interrupted request, counts as denied. The
     * pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, picks up whatever the manager last recorded while the screen was
     * stopped: EXPANDED triggers a new expand, and SAVED reloads the saved file if it is at most a
     * day old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast_1586950919_914b16856b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and menu flags that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the broadcast receivers, each guarded so that repeated
     * onStart calls without an onStop do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The chosen play mode is stored here, but every intent this activity builds still sends
        // player type 2.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obrerix.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. The START action in the intent is
            // not delivered to onStartCommand by a bind.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. Being started keeps it running after
            // onStop unbinds, so downloads can continue while this screen is stopped.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586950919_914b16856b_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears each one, so registrations stay balanced.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.obrerix.dubapps.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obrerix.dubapps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Undoes onStart. It saves the expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters every receiver and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save while the manager is saving or expanding is skipped, so two writes never
            // overlap.
            if (!Podcast_1586950919_914b16856b_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses its cache manager before the cache service is unbound, so rows drawn
        // after this point do not query a service that is going away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager((AudioCacheManager) null);
        }

        // Cache state is saved while the service reference is still held, just before it is
        // cleared below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheStarting) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again the next time they are used.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the pending spinner flag.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bodySwatch, int headerSwatch) {
        // -1 means no body swatch was found; the previous color is kept.
        if (bodySwatch != -1) {
            toolbarSwatch = bodySwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout that holds the recycler, the ad container and the player views
        // this activity looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, takes the service from the binder and lines up this playlist with the one the
     * service holds before running any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same list, this
                // activity adopts the service's instance so both share the current index and
                // state. If the service's playlist is null or empty, it is handed this one. A
                // different playlist in the service is left alone.
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    if (playlist.isSameAs(nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSendUpdates(true);
                }
                startCacheSync();
                // An explicit autoplay track wins over playFirstOnConnect, and both are consumed
                // so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // Recomputes menu visibility now that isSameAs against the service can be evaluated.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService reference stays set.
            serviceBound = false;
        }
    };

    /**
     * On connect, loads the cache files, attaches the service to the adapter and starts a sync
     * pass that reconciles cache records with playback. On disconnect, detaches it from the
     * adapter.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The current file is set before the per-playlist cache file is merged in, the same
            // order as in onStart. Either file's LOADED broadcast triggers another sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586950919_914b16856b_cache.dat");
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (isCurrent) {
                    audioService.setSendUpdates(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            pendingPlaylistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager((AudioCacheManager) null);
            }
        }
    };

    /**
     * A negative index, such as RecyclerView's -1 for no position, is ignored. The episode screen
     * gets the index in the intent and the playlist through the manager, and opens via the
     * interstitial launcher.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1586950919_914b16856b_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1586950919_914b16856b_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-row menu. Each entry's group id is the action and its item id the row index,
     * the same pair onContextItemSelected dispatches on. Nothing is added for an invalid index,
     * and the cache-dependent entries need a bound cache service.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote items not yet cached get the download branch; every other item, including
                // local and cached files, gets the play branch below.
                boolean downloadPlay = audioItem != null && audioItem.isRemote() &&
                        !audioItem.isLocalFile() &&
                        !audioCacheService.isCached(audioItem.uri);
                if (downloadPlay) {
                    if (canDownload) {
                        String uri = audioItem.uri;
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                        // Download is offered unless the record is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. For example, a STOPPED record gets Download, and also
                        // Download-and-play because it is not STREAMING.
                        boolean canStartDownload = false;
                        if (audioCacheService != null) {
                            state = audioCacheService.getStatus(uri);
                            canStartDownload = state != CacheItem.CacheState.QUEUED;
                            canStartDownload = canStartDownload && state != CacheItem.CacheState.DOWNLOADING;
                            canStartDownload = canStartDownload && state != CacheItem.CacheState.DOWNLOADED;
                            canStartDownload = canStartDownload && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canStartDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = false;
                    String uri = audioItem.uri;
                    CacheItem.CacheState state = CacheItem.CacheState.NONE;
                    if (audioCacheService != null) {
                        state = audioCacheService.getStatus(uri);
                        isDownloading = state == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (isDownloading) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri2 = audioItem.uri;
                    CacheItem.CacheState state2 = CacheItem.CacheState.NONE;
                    // Stream is offered unless the record is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING. A QUEUED or STOPPED record therefore still shows Stream.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        state2 = audioCacheService.getStatus(uri2);
                        canStream = state2 != CacheItem.CacheState.STREAMING;
                        canStream = canStream && state2 != CacheItem.CacheState.DOWNLOADING;
                        canStream = canStream && state2 != CacheItem.CacheState.DOWNLOADED;
                        canStream = canStream && state2 != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs this row to be playing in the service's playlist. Stop and
                    // rewind also accept a paused track. For any other row, rewind appears only
                    // when the cache holds a saved position above 0.
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayingIndex(itemIndex);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Here the row's state comes from playlist.playbackState, which
                    // syncServicePlaylist copies from the service. Play is hidden only for the row
                    // that is already Playing, Pause shows for Playing or Preparing, and Stop
                    // shows for anything but Stopped.
                    boolean playExisting = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayingIndex(itemIndex);
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!playExisting || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (playExisting) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache reports as cached.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both services' playlists are the same list. The previous and next buttons and
     * AudioServiceReceiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to read the saved playlist JSON if it is no older than maxAge
     * milliseconds. A maxAge of 0 forces a fresh expand through the PLAYLIST_NOT_LOADED path.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.LOAD", null,
                this, Podcast_1586950919_914b16856b_PlaylistManager.class);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586950919_914b16856b_playlist.json");
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before Android 6.0 (M), writing system settings is granted at install, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE. A missing TelephonyManager is
     * treated as having telephony, so the ringtone is not blocked in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only a read-write MEDIA_MOUNTED state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If
     * permission is missing, it first shows an explanation when the system asks for one, and the
     * answer arrives in onRequestPermissionsResult. If permission is already there, the ringtone
     * is set at once.
     */
    private void requestStorageForRingtone(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1586950919_914b16856b.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            // permission request codes 1..3 map to ringtone types 1, 2 and 4
            switch (permissionRequest) {
                case 1:
                    setTrackAsRingtone(index, 1);
                    break;
                case 2:
                    setTrackAsRingtone(index, 2);
                    break;
                case 3:
                    setTrackAsRingtone(index, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the pending request and asks the user to allow system-settings writes. OK opens the
     * system's manage-write-settings screen for this package with request code 50, handled in
     * onActivityResult. Cancel, back or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obrerix.dubapps"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. Callers pass a fresh request
     * code, because an existing PendingIntent with an equal intent and the same code would be
     * returned with its old extras.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent autoplay = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, autoplay, 0);
    }

    /**
     * The play intent names the track index, the playlist id and the manager key prefix. It also
     * carries a PendingIntent for the manager's load intent on this screen's playlist JSON, taking
     * a second fresh request code. The title extra is added only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", index);
        intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586950919_914b16856b_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.obrerix.dubapps.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1586950919_914b16856b_PlaylistManager.createLoadIntent(context, "Podcast_1586950919_914b16856b_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Checks, in order, external storage, the playlist, the index, that the item is not a live
     * stream, and telephony, toasting on the first failure. Only then does it pass the item, the
     * playlist folder and the type to SetRingtoneService. The telephony check applies only to type
     * 1, so a notification sound (type 2) can still be set on a device without a phone.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obrerix.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the lowercase activity type plus a suffix, giving podcast_event.
     */
    private static String buildEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Podcast".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Reacts to cache-service broadcasts. Status changes repaint the list, deletions of this
     * playlist's tracks show a toast, loads of either cache file rerun the sync, and errors with a
     * message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(fromUri);
                        // indexOfUri returns -1 for a uri that is not in this playlist; no toast
                        // is shown then.
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast_1586950919_914b16856b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
                // Only the two cache files this screen loads trigger a resync; LOADED broadcasts
                // for other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1586950919_914b16856b_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String operation = null;
                operation = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                if (operation != null && operation.length() > 0) {
                    Toast.makeText(Podcast_1586950919_914b16856b.this, operation, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts only when the service is playing this playlist, so
     * another screen's playback does not move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(intentAction)) {
                    intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
                    intent.getIntExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = 0;
                        // The extra defaults to 0 when missing, so the bar and the text then show
                        // the start.
                        position = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                } else if ("com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.obrerix.dubapps.broadcast.ERROR".equals(intentAction)) {
                    String statusText = null;
                    statusText = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                    // Only a non-null error message replaces the status text.
                    if (statusText != null) {
                        setStatusText(statusText);
                    }
                }
            }
        }
    }

    /**
     * Stores the text even if the view cannot be found, so it is still saved and restored. The
     * view is looked up lazily because onStop and playTrackAt set the cached reference to null.
     */
    private void setStatusText(String newStatusText) {
        statusText = newStatusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    /**
     * Looks the time view up lazily and caches it, and does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. The playlist published through setCurrentPlaylist is built from the settings
     * only, with no arrays, and carries the key, play order, repeat mode and detail screen to the
     * manager. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1586950919_914b16856b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1586950919_914b16856b/podcast_playlist_3";
        builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1586950919_914b16856b_Episode";

        Podcast_1586950919_914b16856b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586950919_914b16856b_track_files);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586950919_914b16856b_track_titles);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586950919_914b16856b_track_descriptions);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586950919_914b16856b_track_types);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586950919_914b16856b_playlist.json");
        // Because the manager is told to save after expanding, the EXPANDED handler does not save
        // again.
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager saves whatever its static current playlist holds, so that has to be set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.action.SAVE", null,
                this, Podcast_1586950919_914b16856b_PlaylistManager.class);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586950919_914b16856b_playlist.json");
        Podcast_1586950919_914b16856b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Moves the current track and playback state of the service's playlist over to the given playlist
    private void syncServicePlaylist(Playlist nowPlaying) {
        if (audioService != null && nowPlaying != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Prepares Playlist's comparison state before matches is called.
                Playlist.initComparison();
                // If the service's playlist matches this one, the current index is already in
                // step. Otherwise the sync goes on only when the service's playlist isSameAs
                // nowPlaying, and returns without touching the service when it does not.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(nowPlaying)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when the item there is the
                    // service's current item. Otherwise the current item is looked up in
                    // nowPlaying, first with indexOf and then by uri; for example, an item found
                    // only by uri at index 4 makes 4 the new current index.
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = nowPlaying.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = nowPlaying.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves nowPlaying's current index
                    // unchanged.
                    if (nowPlaying.isValidIndex(trackIndex)) {
                        nowPlaying.setCurrentIndex(trackIndex);
                    }
                }
                nowPlaying.playbackState = audioService.getState();
            }
            // Runs even when the service had no playlist, so the service always ends up holding
            // nowPlaying.
            audioService.setPlaylist(nowPlaying);
            audioService.playerType = 2;
        }
    }

    /**
     * Takes the playlist the manager loaded or expanded, syncs it with the service and redisplays
     * it. A failed load falls back to an expand, and an expand error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the same list as the old one, so it is handed the new instance below.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loaded = Podcast_1586950919_914b16856b_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A loaded playlist has its repeat mode reset to OFF and its play order taken
                    // from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // A freshly loaded playlist is written back right away through the manager.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved copy was loaded, so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loaded = Podcast_1586950919_914b16856b_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops even when no playlist came back, so the spinner never stays on after an
                // expand finishes.
                stopRefreshSpinner();
            } else if ("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.obrerix.dubapps.Podcast_1586950919_914b16856b.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.obrerix.dubapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.obrerix.dubapps.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Attaches the playlist to the list and runs a pending autoplay. The adapter is created once
     * with this activity as both its click and context-menu listener; later calls swap in the
     * playlist and the cache manager. The saved scroll position is restored each time.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        boolean isCurrent = false;

        if (recyclerView.getAdapter() == null) {
            // The adapter can be created while the cache service is still null;
            // audioCacheConnection attaches it once bound.
            recyclerView.setAdapter(new
                    PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1586950919_914b16856b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // An autoplay track starts only when the service is stopped, or paused on some
                // other playlist, so playback of this list is not restarted. Either way it is
                // consumed; for example, with autoPlayTrack 3 and the service paused on this same
                // list, nothing plays and the value becomes -1.
                if (autoPlayTrack >= 0) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no pending autoplay the method ends here. When the service is not bound
                    // yet, the flags stay set for onServiceConnected.
                    return;
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, gives the service this playlist and sends a play intent
     * for the index. The track resumes from the cache's saved position when that is 0 or more.
     * Nothing is sent unless both the adapter's item and the service exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index is set first, even if nothing is sent, so the highlighted row
            // follows the request.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so the title view is looked up again on the next status update.
            trackTitleView = null;
            // If the service connection dropped, it is bound again with the same intent so
            // audioService stays current.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts a new sync pass on each call. The field holds only the latest task, which onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * False when the cache is unbound or the path is null or empty. Otherwise it resolves the
     * cache-relative path through the service and checks that the file exists.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * audio service is playing. It returns whether anything changed so the list is repainted only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean hasUpdate = false;
            // A local copy, because onStop clears the field while this runs.
            final AudioCacheService audioCacheService = Podcast_1586950919_914b16856b.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Network state is read once for the whole pass.
                boolean networkAvailable = NetworkState.isConnected();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() stands in for the
                    // current item, and isCurrent is checked wherever isPlaying is used.
                    AudioItem currentItem = (isCurrent ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.matches(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem item = audioCacheService.getCacheItem(uri);
                                // A flagged record is unflagged unless its file exists.
                                if (item.flagged) {
                                    boolean hasFile = cachedFileExists(item.filePath);
                                    if (!hasFile) {
                                        audioCacheService.setFlagged(uri, false);
                                        hasUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record is flagged when its file is present, and
                                    // set to NONE otherwise.
                                    boolean hasFile = cachedFileExists(item.filePath);
                                    if (hasFile) {
                                        audioCacheService.setFlagged(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdate = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are re-requested only while the network is up,
                                // and only for remote items that are not live streams.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.requestDownload(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isPlaying) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasUpdate = true;
                                    }
                                }
                            }
                            // For the service's current track, the state is written from the
                            // service: STREAMING or PLAYING while playing, depending on
                            // isStreaming, and PAUSED while paused. A stopped service changes
                            // nothing here.
                            if (isCurrent && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasUpdate = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file consistency is fixed. A flagged record
                    // whose file exists, or any record neither flagged nor DOWNLOADED, is skipped
                    // without counting as an update.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem item = audioCacheService.getCacheItem(uri);
                                if (item.flagged) {
                                    boolean hasFile = cachedFileExists(item.filePath);
                                    if (hasFile) {
                                        continue;
                                    } else {
                                        audioCacheService.setFlagged(uri, false);
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cachedFileExists(item.filePath);
                                    if (hasFile) {
                                        audioCacheService.setFlagged(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                // Reached only after one of the file fixes above changed the
                                // record.
                                hasUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return hasUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task cancelled by onStop does not touch the views.
            if (isCancelled()) {
                return;
            }
            // The list is repainted only when the pass changed something and the view still
            // exists.
            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        public CacheSyncTask() {
        }
    }

    /**
     * Builds the share text. A titled item gives the title, then artist, album and date in
     * parentheses joined by commas with absent parts skipped, then a space and the uri. An
     * untitled item gives the uri alone. For example, a title with only a date gives the title,
     * the abbreviated date in parentheses, then the uri. The result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                name = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String releaseDate = audioItem.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0);
                if (hasArtist || hasAlbum || hasReleaseDate) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasReleaseDate) {
                            Date releaseDateValue = DateParser.parse(releaseDate);
                            // Release dates are parsed with DateParser and shown as a date with an
                            // abbreviated month name.
                            name = name + ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasReleaseDate) {
                            Date releaseDateValue = DateParser.parse(releaseDate);
                            name = name + ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasReleaseDate) {
                            Date releaseDateValue = DateParser.parse(releaseDate);
                            name = name + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    name = name + ")";
                }
                if (name.length() > 0) {
                    name = name + " ";
                }
                name = name + audioItem.uri;
            } else {
                String assetFile = audioItem.uri;
                if (assetFile != null && assetFile.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        name = getString(R.string.listening_to, name);
        return name;
    }

    private boolean isNewInvalidHtml(String html) {
        // True for any non-null uri that differs from lastInvalidHtml.
        return (html != null) && !html.equals(lastInvalidHtml);
    }

    private void restoreListPosition() {
        // Reads the index written by saveListState from this activity's private preferences,
        // defaulting to the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Fills the info-dialog fields. With real metadata, not the shared empty instance, the title
     * gets a blank line and the stream title appended when that is non-empty, and the stats text
     * lists online status, listeners, peak, maximum and bitrate. Without metadata the stats text
     * is empty. Artist, album and year are always set to empty, so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata audioResult) {
        String shoutcastText;
        if (audioResult != null && audioResult != StreamMetadata.empty()) {
            String seperatorLine = System.getProperty("line.separator");
            trackInfoTitle = audioResult.getStreamTitle().length() > 0
                    ? audioItem.title + seperatorLine + seperatorLine + audioResult.getStreamTitle()
                    : audioItem.title;
            // Any non-zero status counts as online.
            shoutcastText = getString(audioResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + seperatorLine
                    + getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + seperatorLine
                    + getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + seperatorLine
                    + getString(R.string.metadata_max_listeners, audioResult.maxListeners) + seperatorLine
                    + getString(R.string.metadata_bitrate, audioResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from task callbacks and from the main thread. It clears the task and item at once,
     * then posts the dialog swap to the main-thread handler: the progress dialog is removed, the
     * fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata audioResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, audioResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Podcast", "Show Track Info",
                            isNewInvalidHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears the pending flag.
     * Before the menu exists, it sets startProgressWhenReady so onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        boolean handled = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            handled = false;
        }
        startProgressWhenReady = handled;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the same title resource as the toolbar.
        return getString(R.string.Podcast_1586950919_914b16856b_activity_title);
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
        // The possible parent activities are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper that all instances share.
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rotation of the default display read in onCreate, or -1 if none was available.
     */
    private int displayRotation = -1;
    /**
     * Track requested through the AutoPlayTrack extra, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Created in onCreate and used to save and restore the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible or the list is
     * empty. It also saves the playlist's playback state name and current index. commit writes
     * synchronously, so the values are on disk before the activity stops.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * named preferences file. The shared toast shows only non-empty text, so the options-menu
     * path, which passes null, changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.obrerix.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
}
