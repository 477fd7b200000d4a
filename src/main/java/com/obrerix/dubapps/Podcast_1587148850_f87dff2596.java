/*
 * Lists podcast episodes in a RecyclerView and drives their playback, download and ringtone use
 * through services and local broadcasts. The playlist is built from resource arrays or, when those
 * arrays describe an expandable feed, loaded and expanded by a playlist manager service whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist reconciled with the audio service's
 * one. The audio and cache services are bound in onStart and released in onStop with four
 * receivers, so several actions send plain service intents or do nothing while a service is
 * unbound. Context menu group ids pick the action and item ids carry the track index.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click, row-click and context-menu listener; updateAdapter passes this instance
 * three times to PlaylistAdapter for those roles.
 */
public class Podcast_1587148850_f87dff2596 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it, with the
     * key "material", whether the parent is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static and never set in this class, so while it stays false onItemContextMenu adds neither
     * the download-and-play entry (group 11) nor the download entry (group 12), although
     * onContextItemSelected still handles both groups.
     */
    private static boolean showCacheOptions = false;

    /**
     * Last text shown in the track title view; setTrackTitle stores it here so onSaveInstanceState
     * can save it under "StatusText" and onCreate can put it back after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy; every use
     * checks it for null because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, set on connect and cleared in onStop, which is why CacheSyncTask takes
     * its own copy. Where it is null, the download, delete and rewind paths either send a plain
     * AudioCacheService intent or skip the step.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent background cache reconciliation; onStop cancels whichever task this field holds
     * at that moment.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog layout, inflated each time dialog 2 is created and searched by
     * onPrepareDialog and onSaveInstanceState for its sections and scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved while the dialog is open and reapplied after
     * the description is laid out; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by setTrackInfo and carried across recreation in the
     * saved state; setTrackInfo always writes empty artist, album and year, so those sections
     * appear only when restored values are non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null from the context menu request until
     * showTrackInfo, a cancel or a load failure clears it. It is saved as a parcelable so a
     * recreated activity knows a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewTrackHtml to decide whether a live stream gets a remote lookup;
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe an expandable playlist; the playlist then comes
     * from the manager service, onStop saves it and onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service exist; onCreate resets
     * it, and the connection callback and updateAdapter clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null while the menu is not built or has no refresh
     * entry; both animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it; it is also saved across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it and onSaveInstanceState stores it.
     */
    boolean trackInfoShowing;
    /**
     * Playlist shown in the list; audioServiceConnection may replace it with the instance the
     * service holds, after which screen and service share one current index and playback state.
     */
    private Playlist playlist;
    private AudioCacheManager cacheSnapshot;

    /**
     * Playback seek bar; cleared in onStop, and while it is null the position receiver and
     * progressUpdater take their fallback path.
     */
    private SeekBar playbackSeekBar;
    /**
     * Looked up lazily by setCurrentTimeText and also read by timeBlinker.
     */
    private TextView currentTimeView;

    /**
     * Cached title view; playTrack and onStop reset it to null so the next setTrackTitle looks it
     * up again.
     */
    private TextView trackTitleView;
    /**
     * Toolbar color from the swatch callback; onToolbarSwatchReady ignores -1 and keeps the
     * previous value.
     */
    private int toolbarColor;

    /**
     * Theme resource id, -1 until onCreate resolves it through ThemeHelper; the share fallbacks
     * pass it to look up the app name.
     */
    int themeRes = -1;
    /**
     * Ringtone request waiting for a permission: the code (1 ringtone, 2 notification, 3 alarm)
     * and the track index, both -1 when nothing is pending. Every path that ends a request,
     * granted or refused, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Default play mode, read again from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps update a single toast with the latest
     * message.
     */
    private Toast toast = null;
    private int lastPositionSentinel = -0x20000001;
    private int lastDurationSentinel = -0x20000001;
    /**
     * Started is set as soon as bindService is called and Bound once the connection callback runs,
     * so onStart does not bind twice while a connection is pending, and onStop unbinds when either
     * is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Capability switches for the ringtone, notification, alarm and share actions; while false the
     * matching context menu handlers do nothing and onItemContextMenu adds no share entry.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share entry from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Phase of the blinking time display, flipped by timeBlinker on each run.
     */
    private boolean timeVisible = false;
        
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there;
     * showTrackInfo and the track info error paths post their dialog and toast work through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate, or -1 when there is no display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed by whichever of the connection callback or updateAdapter first sees both the
     * playlist and the audio service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents are matched by action,
     * data, component and request code but not by extras, and flags 0 reuse a matching one, so
     * callers pass a fresh code (RequestCodes.next() in the download-and-play path) to keep each
     * track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent serviceIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's action prefix and any non-empty title, plus a
     * PendingIntent that starts the manager's load of the playlist JSON file under
     * PLAYLIST_LOAD_INTENT.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1587148850_f87dff2596_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.obrerix.dubapps.extra.TITLE", title);
        }

        // Make sure that the playlist is loaded
        Intent loadIntent = Podcast_1587148850_f87dff2596_PlaylistManager.createLoadIntent(context, "Podcast_1587148850_f87dff2596_playlist.json");
        // Each call takes a new request code, so this load PendingIntent is kept apart from
        // earlier ones built from the same intent.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }


    /**
     * Opens the episode detail screen for the tapped row; negative indexes are ignored. Only the
     * index travels in the intent, so the playlist is first published through the manager's static
     * setCurrentPlaylist, and the launch is routed through AdLoader so an interstitial can come
     * first.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1587148850_f87dff2596_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1587148850_f87dff2596_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.launchWithInterstitial(this, launcher);
    }

    /**
     * Fills a row's context menu from its cache and playback state. Each entry's group id names
     * the action that onContextItemSelected performs and its item id is the row index. An invalid
     * index adds nothing, and an unbound cache service leaves only the header and, when enabled,
     * share.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch covers remote items that are neither local files nor in the cache;
                // the other branch covers items that can play without downloading.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (showCacheOptions) {
                        boolean canDownload = false;
                        if (cacheService != null) {
                            // Download entries need a state other than queued, downloading,
                            // downloaded or playing; download-and-play is also withheld while the
                            // item streams.
                            CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
                            canDownload = cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the download is running.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream (group 14) needs a state outside streaming, downloading, downloaded
                    // and playing, so a STOPPED or NONE entry gets it and a streaming one does
                    // not.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
                        canStream = cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind act on the service, so they apply only when the
                    // service holds this playlist and this row is its playing index.
                    boolean enableStream = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isPlayingIndex(index)) {
                            enableStream = true;
                        }
                    }

                    // Pause appears while the service plays; stop while it plays or is paused,
                    // with rewind added when the position is above zero.
                    if (enableStream && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (enableStream && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For any other row, rewind clears the stored resume position and is
                        // offered only when that position is above zero.
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // Play appears unless this row is the one playing: with row 2 playing, row 2
                    // gets pause, stop and (when the position is above zero) rewind but no play,
                    // while row 3 gets play.
                    boolean enableStream = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isPlayingIndex(index)) {
                            enableStream = true;
                        }
                    }
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    if (!enableStream || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (enableStream) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears for any item already in the cache.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added regardless of cache state once the index is valid.
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text as "title (artist, album, date) uri" inside the listening_to string,
     * dropping missing parts: title "Ep" with artist "Artist" and album "Album" gives "Ep (Artist,
     * Album) " followed by the uri. A date follows the last present of artist and album, or stands
     * alone in the parentheses. Without a title only the uri is used, and a null item or empty uri
     * leaves an empty argument.
     */
    private String formatTrackDescription(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                String details = title;

                if (hasArtist || hasAlbum || hasDate) {
                    details += " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                            if (hasDate) {
                                Date theDate = DateParser.parse(date);
                                // Each date is parsed by DateParser and printed as an abbreviated
                                // date through DateUtils in the device locale.
                                details += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasDate) {
                            Date theDate = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            details += album;
                            if (hasDate) {
                                Date theDate = DateParser.parse(date);
                                details += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasDate) {
                                Date theDate = DateParser.parse(date);
                                details += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    details += ")";
                }
                // The title is non-empty at this point, so the space before the uri is always
                // added.
                if (details.length() > 0) {
                    details += " ";
                }
                text = details + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
 
        // Even an empty text is wrapped in the listening_to string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Continues a ringtone request once write-settings access exists. It records the code and
     * track, then asks for the storage permission, showing a rationale first when the platform
     * advises it; the request reuses the ringtone code so onRequestPermissionsResult can map 1, 2
     * or 3 back to a type. With the permission already granted it sets the sound at once and
     * clears the pending pair.
     */
    private void applyRingtoneAfterPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // BUTTON1 is the positive button and BUTTON2 the negative one; the
                                // request uses the stored code, which still equals requestCode
                                // here, and cancelling the dialog clears the request just like the
                                // negative button.
                                case DialogInterface.BUTTON1:
                                    ActivityCompat.requestPermissions(Podcast_1587148850_f87dff2596.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    return;
                                case DialogInterface.BUTTON2:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionTrack = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes outside 1 to 3 set nothing but still clear the pending request.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the allowed age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.LOAD", null, this, Podcast_1587148850_f87dff2596_PlaylistManager.class);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587148850_f87dff2596_playlist.json");
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track info lookup: the task and pending item are cleared at once, and the dialog work
     * is posted to uiHandler so it runs on that handler's thread whichever thread calls this. The
     * posted step closes progress dialog 3, fills the fields, scrolls to the top, shows dialog 2
     * and logs whether the uri differed from lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss discards dialog 3, so the next
                    // showDialog(3) builds it anew through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    String label = isNewTrackHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Podcast", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. Metadata counts as
     * present when it is neither null nor the empty() instance, compared by identity; then a
     * non-empty stream title follows the item title after a blank line, and a status block lists
     * online state, current and unique listeners, peak and maximum listeners and bitrate, one per
     * line. Otherwise the title is the item title and the block is empty.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + crlf + crlf + metadata.getStreamTitle() : item.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and
     * counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise stores the request in
     * startRefreshWhenReady so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean fail = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            fail = false;
        }
        startRefreshWhenReady = fail;
    }

    /**
     * Collapses the refresh action if present and drops any deferred start, so a later menu build
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is handed over first
     * through the manager's static setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.SAVE", null, this, Podcast_1587148850_f87dff2596_PlaylistManager.class);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587148850_f87dff2596_playlist.json");
        Podcast_1587148850_f87dff2596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null uri unless it equals lastBadHtml; with lastBadHtml null every non-null
     * uri counts as new, and a live stream whose uri matches skips the remote lookup in
     * onPrepareDialog.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound and the non-empty name maps through getFilePath to a
     * file that exists; a null service, null name or empty name gives false without touching the
     * file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Formats a position from the service or from a position broadcast through TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Looks the view up on first use and caches it; a layout without time_current makes this a
     * no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even when the layout
     * has no track_title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * These hooks return fixed values: updatePlayerViews, updateNowPlayingText and
     * updatePlaylistViews return false and callers ignore it, while notifyChangesEnabled returns
     * true and is passed to setSendUpdates so the service keeps sending updates.
     */
    private static boolean updatePlayerViews() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean notifyChangesEnabled() {
        return true;
    }

    private static boolean updatePlaylistViews() {
        return false;
    }

    /**
     * Fixed OFF: it is the starting point of the repeat indicator cycle without a playlist and is
     * written into every playlist the manager loads or expands, so such a playlist always starts
     * with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts a new reconciliation task on each call without cancelling the previous one; only the
     * newest stays in cacheSyncTask for onStop to cancel, and AsyncTask.execute runs the tasks one
     * after another on a shared background thread.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Brings the new playlist in line with the one the audio service is currently playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service holds a
        // playlist that neither matches the screen's nor is the same as the new one, it returns
        // without handing the new playlist over, so the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.initComparison();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is the service's current item;
                    // otherwise it finds that item in the new playlist by identity, then by uri,
                    // so a current item whose uri sits at row 5 of the expanded list makes 5 the
                    // new index. An index invalid for the new playlist leaves its current index
                    // unchanged.
                    int id = currentPlaylist.getCurrentIndex();
                    if (id == -1 || !AudioItem.areSame(currentPlaylist.getItem(id), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            id = newPlaylist.indexOf(item);
                            if (id == -1) {
                                id = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            id = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(id)) {
                        newPlaylist.setCurrentIndex(id);
                    }
                }
                // The new playlist takes the service's playback state before being handed to the
                // service with player type 2, so row states match what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1587148850_f87dff2596_activity_title);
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

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it moves
     * on to the storage permission step; otherwise the pending request is dropped. The superclass
     * is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission granted, try writing
                    if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                        applyRingtoneAfterPermission(pendingRequestCode, pendingPermissionTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play hands this playlist to the service and
     * sends PLAY for its current index, or 0 without a playlist. Previous and next go to the
     * service when it holds this playlist; otherwise they move the local current index and redraw
     * the list, or show an error toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1587148850_f87dff2596");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Without the service on this playlist the step only changes the playlist's
                // current index, which the rows show after the redraw.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            String message = "";
            if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
            // the start is getRepeatMode(), which is OFF, so the first tap selects ONE_TRACK and
            // setRepeatMode shows the matching toast.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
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

    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, valid index with an item, not a live stream, and for the ringtone type a
     * device with telephony. Each failed check shows a toast and stops; the service reports back
     * through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM", item);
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
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports its
     * absence, which blocks a ringtone but not a notification or alarm sound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Dispatches context menu choices on the group id, using the item id as the track index. An
     * item id of -1 has no track and goes straight to the superclass, as do unknown groups;
     * handled groups return true even when a guard made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        String eventId;
        String category;
        AudioItem item;

        switch (groupId) {

            // Groups 1 to 3 set a ringtone, notification or alarm sound: with write-settings
            // access the flow continues at the storage permission, otherwise it first opens the
            // system settings screen, and the code 1, 2 or 3 stays pending until a result arrives.
            case 1:

                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyRingtoneAfterPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:

                if (canSetNotification) {
                    if (canWriteSettings()) {
                        applyRingtoneAfterPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:

                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        applyRingtoneAfterPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:

                // Shares the item's formatted description as plain text through ACTION_SEND,
                // falling back to the app name when the description is empty; a missing playlist
                // or item ends with a toast and no intent.
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        String text = null;
                        if (item != null) {
                            String description = formatTrackDescription(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeRes));
                            }
                            text = description;

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 6 only records the item and shows progress dialog 3; onPrepareDialog then
            // picks the loader and starts it.
            case 6:

                if (playlist != null) {
                    AudioItem pendingInfoItem = playlist.getItem(itemId);
                    if (pendingInfoItem != null) {
                        pendingTrackInfoItem = pendingInfoItem;
                        showDialog(3);
                    }
                }
                break;

            // For a remote, non-live item, a play PendingIntent with a fresh request code is
            // passed with autoplay requested to the bound cache service, or sent as a DOWNLOAD
            // intent with AUTOPLAY and AUTOPLAY_INTENT extras when the service is unbound.
            case 11:

                item = null;
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                }
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    final int requestCode = RequestCodes.next();
                    PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, itemId, item.title, requestCode);
                    if (autoplayIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", item.uri);
                            intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
                            intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        eventId = getAnalyticsEventName();
                        category = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast_1587148850_f87dff2596");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Plain download with the same remote, non-live guard, through the bound service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:

                item = null;
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                }
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    Intent downloadIntent = null;
                    if (cacheService == null) {
                        downloadIntent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obrerix.dubapps.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else {
                        cacheService.requestDownload(item.uri, false);
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:

                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Stream (14) and play (15) both start the track through playTrack, which resumes from
            // any stored position.
            case 14:
            case 15:

                playTrack(itemId);
                eventId = getAnalyticsEventName();
                category = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1587148850_f87dff2596");
                break;

            // Pause and stop (16, 17) act only when the service holds this playlist and the chosen
            // row is its playing index; they turn on service updates and set player type 2 before
            // sending the action.
            case 16:

                boolean isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isPlayingIndex(itemId);
                    }
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:

                isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isPlayingIndex(itemId);
                    }
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewind on the playing row seeks the service to 0 and clears the stored position; on
            // any other row it only clears the stored position, which playTrack would otherwise
            // send as SEEK_TO. Either way the rows are redrawn to show the change.
            case 18:

                boolean dirty = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        isCurrent = playlist.isPlayingIndex(itemId);
                    }
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setSendUpdates(true);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String uri = playlist.getUri(itemId);
                            cacheService.setProgress(uri, 0);
                        }
                        dirty = true;
                    }
                    else if (cacheService != null) {
                        String uri = playlist.getUri(itemId);
                        cacheService.setProgress(uri, 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes through the bound cache service, or as a DELETE intent when it is
            // unbound; the DELETED broadcast then triggers the toast in AudioCacheServiceReceiver.
            case 19:

                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.removeFromCache(item.uri);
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
     * Sets up the list, restores dialog, title and refresh state, then picks the playlist source:
     * an expandable playlist loads through the manager unless a load is already running, and a
     * fixed one is built from resource arrays and shown at once. Services and receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Podcast_1587148850_f87dff2596_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeRes == -1) {
            themeRes = ThemeHelper.getThemeRes(this);
        }

        // A restored pendingTrackInfoItem counts as showing track info, so the load below passes a
        // max age of 0 rather than a day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read before the playlist exists and is played later, once the
            // playlist and service are both available.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, this only restores the refresh flags and resumes
        // the animation; the running load's broadcast supplies the playlist.
        if (!Podcast_1587148850_f87dff2596_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1587148850_f87dff2596_track_types, R.array.Podcast_1587148850_f87dff2596_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistFile(!trackInfoShowing && !showingTrackInfo ? 86400000L : 0L);  // 1 day
            }
            else {
                // A non-expandable playlist is built from the files, titles, descriptions and
                // types arrays with the fixed key, manual expansion, sequential order and repeat
                // off, then attached to the list through updateAdapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1587148850_f87dff2596/podcast_playlist_8";

                // Now add the audio items
                builder = builder.withResources(this, R.array.Podcast_1587148850_f87dff2596_track_files, R.array.Podcast_1587148850_f87dff2596_track_titles, R.array.Podcast_1587148850_f87dff2596_track_descriptions, R.array.Podcast_1587148850_f87dff2596_track_types);
                builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
                builder.playOrder = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596_Episode";

                playlist = builder.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation the saved values read
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1587148850_f87dff2596_track_types, R.array.Podcast_1587148850_f87dff2596_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast_1587148850_f87dff2596_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Rotation of the default display at creation time.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while it
     * loads; other ids go to the superclass. OK and cancel on dialog 2 both clear
     * trackInfoShowing, so a later save does not restore a closed dialog. Cancelling dialog 3
     * calls cancel(true) on a running task, drops the pending item and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:

                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share stays as an always-shown action with its icon, or is removed when showShareAction is
     * false. The refresh entry is kept only when refreshNeeded, and a refresh deferred through
     * startRefreshWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconResId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any running track info task with cancel(true) and drops the item and the service
     * reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for entries it handled and otherwise defers to the superclass; the repeat
     * entries count as unhandled without a playlist, and the shuffle entries are always passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // The detail screen opens only when the service holds this playlist and it has a
            // current index; otherwise a toast reports no current track. onPrepareOptionsMenu
            // hides the entry under the same test.
            case R.id.goto_current_track: {
                boolean isCurrent = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                if (isCurrent && currentTrackIndex != -1) {
                    Intent intent = new Intent(this, Podcast_1587148850_f87dff2596_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast_1587148850_f87dff2596_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // The scroll position is saved first so updateAdapter can return there after the
            // expanded playlist arrives; then expansion and its animation start.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                String eventId = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1587148850_f87dff2596");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatModeAll, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatModeOff, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeSingle = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatModeSingle, null);
                }
                else {
                    handled = false;
                }
                break;

            // Share text prefers the service: while it is active, listening_to around its
            // now-playing text unless that text is empty or equals no_track, followed by the
            // current item's uri. Without an active service it formats the playlist's current
            // item, and an empty result becomes the app name inside listening_to.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        text = title;
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = formatTrackDescription(item);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeRes));
                }
        
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved on every pause so updateAdapter can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainInstance = false;
    }

    /**
     * Refreshes a dialog each time it is shown. For dialog 2 each section (artist, album, year,
     * status, description) shows heading, divider and text when its value is non-empty and hides
     * all three otherwise; the title falls back to track_has_no_title. For dialog 3 it starts the
     * loader suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Nothing is filled when the dialog is no longer meant to show or its view is
                // missing.
                if (!trackInfoShowing || trackInfoView == null) {
                    break;
                }
                View trackTitleView = trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    TextView titleTextView = (TextView) trackTitleView;
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleTextView.setText(trackTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        TextView artistText = (TextView) artistTextView;
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        TextView albumText = (TextView) albumTextView;
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        TextView yearText = (TextView) yearTextView;
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        TextView shoutcastText = (TextView) shoutcastTextView;
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        TextView descriptionText = (TextView) descriptionTextView;
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out,
                        // when the restored offset fits the new content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks the loader: a live stream gets a remote lookup unless its uri equals
            // lastBadHtml, in which case the dialog opens with empty metadata; an asset is opened
            // as a file descriptor; anything else is read from its uri. A null item posts a toast
            // and logs an error event instead.
            case 3:

                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            String html = item.uri;
                            task.execute(new String[] { html });
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set: folder
                                // "pods" and uri "ep1.mp3" open "pods/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened ends the lookup: the task and
                                // item are cleared and an error runnable is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoErrorRunnable(this, item));
                                }
                                break;
                            }
                        }
                        else {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoToastRunnable(this));
                    }
                    String html = "Error (AudioItem null)";
                    Analytics.trackEvent("Podcast", "Show Track Info", html);
                }
                break;
        }

    }

    /**
     * Shows the go-to-current-track entry only when the service holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean isCurrent = false;
            int currentTrackIndex = -1;
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }
            if (!isCurrent || currentTrackIndex == -1) {
                gotoCurrentItem.setVisible(false);
            }
            else {
                gotoCurrentItem.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from applyRingtoneAfterPermission; the result does not carry the track, so
     * it is read from pendingPermissionTrack, which must still hold the index stored before the
     * request. Both pending fields are cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists react on restart: the manager's stored status decides whether to
     * expand again (EXPANDED) or reload the saved file (SAVED); other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast_1587148850_f87dff2596_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);  // 1 Day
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

    /**
     * Records that the activity is being kept across a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores under the same keys onCreate reads back. The scroll offset is read from the live
     * scroll view only while the dialog shows; otherwise "TrackInfoScrollY" is absent and restores
     * as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service with a START intent, starts and binds
     * the cache service, and registers the four local receivers. Each bind and each receiver is
     * guarded, so nothing is bound or registered twice before onStop. When the cache service is
     * already bound it only reloads its two cache files.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;

            Intent audioIntent = new Intent("com.obrerix.dubapps.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            // Starting the cache service before binding keeps it running after onStop unbinds,
            // until it is stopped; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Sets the shared cache file as current and then merges this podcast's own file, the
            // same order used when the connection first comes up.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1587148850_f87dff2596_cache.dat");
        }

        // Cache broadcasts cover download, status, presence, deletion, load, cancel and error;
        // every receiver registered here is removed again in onStop.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrerix.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrerix.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases in an order that keeps references valid: the playlist is saved unless a save is
     * already running, the sync task is cancelled, the audio service unbound, the adapter detached
     * from the cache before the cache is saved and cacheService cleared, then all four receivers
     * are unregistered, cached views dropped and the refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1587148850_f87dff2596_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager((AudioCacheManager) null);
        }

        // Runs while cacheService still refers to the bound service, before it is set to null
        // below.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        playbackSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, so the previous toolbarColor stays.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int alpha) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout supplies the recycler, the ad container and the optional player views
     * looked up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and otherwise swapping
     * its playlist and, when bound, its cache manager, then restores the saved scroll position.
     * With a playlist and a service it handles auto-play: an explicit track wins over
     * autoPlayPending, and either plays only when the service is stopped or paused on another
     * playlist.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1587148850_f87dff2596));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheManager(cacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The explicit track is consumed even when it does not play: for AutoPlayTrack 4 while
            // the service is paused on this playlist, nothing starts and pendingAutoPlayTrack
            // becomes -1. The early return leaves autoPlayPending untouched when neither request
            // exists.
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards. A playlist built with only the key and settings is published through
     * setCurrentPlaylist first, since the intent carries just resource ids and the file name; the
     * result returns as PLAYLIST_EXPANDED or ERROR, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1587148850_f87dff2596_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1587148850_f87dff2596/podcast_playlist_8";
        builder.expandTrigger = Playlist.ExpandTrigger.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.obrerix.dubapps.Podcast_1587148850_f87dff2596_Episode";
        Playlist playlist = builder.build();

        Podcast_1587148850_f87dff2596_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1587148850_f87dff2596_track_files);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1587148850_f87dff2596_track_titles);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1587148850_f87dff2596_track_descriptions);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1587148850_f87dff2596_track_types);
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587148850_f87dff2596_playlist.json");
        intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Yields SEQUENTIAL; it is used for built playlists and applied to every playlist the manager
     * delivers.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlayOrder();
            }
            else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row index saved under "listIndex" in this activity's private preferences, or
     * to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 for NO_POSITION. It also stores
     * the playback state and current track. commit writes synchronously before the activity goes
     * on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True when the service is bound and holds a playlist the same as this one; the transport
     * buttons and AudioServiceReceiver use it to decide whether service state concerns this
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the check passes; from
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50 so onActivityResult can resume the request; the
     * negative button or a cancel drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON1:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obrerix.dubapps"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON2:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Plays one track through the service. The current index is set first so the list shows the
     * selection even when playback cannot start; the item is read from the adapter, and without a
     * service or item nothing more happens. A stored cache position of 0 or more becomes SEEK_TO,
     * a negative one adds nothing, and an unbound service is bound with this same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioService == null || item == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setSendUpdates(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);

        // Resume from the last saved position of this track
        if (cacheService != null) {
            String uri = item.uri;
            int progressValue = cacheService.getProgress(uri);
            if (progressValue >= 0) {
                intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", progressValue);
            }
        }

        startService(intent);
        // The title view is dropped so the next setTrackTitle looks it up afresh.
        trackTitleView = null;
        if (!audioServiceBound) {
            audioServiceStarted = true;
            int flags = BIND_AUTO_CREATE;
            bindService(intent, audioServiceConnection, flags);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, persists its name under REPEAT_MODE
     * in the named preferences file with commit, and shows a non-empty message in the reused
     * toast; options menu calls pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.obrerix.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, then adopts the service's playlist when it
     * is non-empty and the same as this one, so screen and service share one object, or hands this
     * playlist to a service whose playlist is null or empty; a service holding a different
     * non-empty playlist keeps it. It then starts a cache sync, runs any pending auto-play and
     * rebuilds the options menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updatePlayerViews();

            // With no playlist yet, auto-play waits for updateAdapter after the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setSendUpdates(notifyChangesEnabled());
                        notifyChangesEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSendUpdates(notifyChangesEnabled());
                }
                notifyChangesEnabled();
                startCacheSync();
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Disconnection only clears the bound flag; audioService keeps the old reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect it loads the shared cache file and merges this podcast's file, turns on updates
     * when the service plays this playlist, attaches the cache to the adapter and starts a sync so
     * rows show current download state. On disconnect the adapter loses its cache manager while
     * cacheService keeps its reference until onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1587148850_f87dff2596_cache.dat");
            notifyChangesEnabled();

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setSendUpdates(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            notifyChangesEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager((AudioCacheManager) null);
            }
        }
    };

    /**
     * Each run shows or hides the current-time view according to timeVisible and then flips the
     * flag, so repeated runs make it blink; nothing happens while the view is unknown.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and reposts itself after 1000 ms while
     * the service plays, so it stops on its own after a pause or stop. Position -1 shows 0:00;
     * without a service it stops, and without a seek bar it calls updatePlayerViews and stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = -1;

            if (audioService == null) {
                return;
            }
            if (playbackSeekBar == null) {
                updatePlayerViews();
                return;
            }
            position = audioService.getPosition();
            if (position != -1) {
                playbackSeekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else {
                playbackSeekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                playbackSeekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Applies results from the manager service. LOADED and EXPANDED both adopt the manager's
     * current playlist with this screen's repeat mode and play order, reconcile it with the
     * service and refresh the list; only LOADED saves it, as expansions already request saving
     * through SAVE_AFTER_EXPANDING. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING
     * status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = false;
                // same is computed against the old playlist before it is replaced: true when the
                // service has no playlist or holds one the same as the screen's, and only then is
                // the new playlist handed to the service after syncing.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    same = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast_1587148850_f87dff2596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    updatePlaylistViews();
                    updatePlayerViews();
                    notifyChangesEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    same = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast_1587148850_f87dff2596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    notifyChangesEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.obrerix.dubapps.Podcast_1587148850_f87dff2596.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obrerix.dubapps.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Background pass that reconciles cache entries with files on disk and with what the audio
     * service is playing, returning whether anything changed so onPostExecute can redraw the list.
     * Untracked items skip the file checks, and the loop stops early once the task is cancelled.
     */
    private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // A local copy, because onStop clears the field while this runs.
            final AudioCacheService cacheService = Podcast_1587148850_f87dff2596.this.cacheService;

            if (playlist != null && cacheService != null) {
                boolean hasData = NetworkState.isConnected();

                if (audioService != null) {
                    // currentItem is the service's item only when it plays this playlist;
                    // otherwise AudioItem.empty() stands in, and every current-item step below
                    // also requires isCurrentPlaylist.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemIsCurrent = item.matches(currentItem);
                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A flagged entry loses its flag when its file is missing. An
                            // unflagged DOWNLOADED entry is flagged when the file exists.
                            // Otherwise it is reset to NONE.
                            if (cacheItem.flagged) {
                                if (!isCachedFileAvailable(cacheItem.filePath)) {
                                    cacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Queued downloads are requested again only when NetworkState reports
                            // a connection and the item is remote and not live; a PLAYING or
                            // STREAMING entry that is not the service's current item is marked
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (hasData && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.requestDownload(item.uri, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !itemIsCurrent) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state then follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (isCurrentPlaylist && itemIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run and playback states stay
                    // as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!cacheService.isTracked(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if (cacheItem.flagged) {
                            if (!isCachedFileAvailable(cacheItem.filePath)) {
                                cacheService.setFlagged(uri, false);
                                changed = true;
                            }
                        }
                        else {
                            CacheItem.CacheState state = cacheItem.state;
                            if (state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCachedFileAvailable(cacheItem.filePath)) {
                                    cacheService.setFlagged(uri, true);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled task leaves the views alone; otherwise a true result redraws every row.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }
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
    }

    /**
     * Status changes redraw the list, a deleted uri shows a toast only when it belongs to this
     * playlist, a load of either cache file this screen uses starts a new sync and redraws, and an
     * error shows its non-empty message. Download, already-in-cache and cancel broadcasts change
     * nothing visible here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyChangesEnabled();
            String action = intent.getAction();
            if ("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1587148850_f87dff2596.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1587148850_f87dff2596_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1587148850_f87dff2596.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores all audio broadcasts unless the service holds this playlist. A state change redraws
     * the rows, a position change updates the seek bar and time text (or calls updatePlayerViews
     * without a seek bar), and an error message replaces the track title and statusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
                intent.getIntExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (playbackSeekBar != null) {
                    int position = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);
                    playbackSeekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    updatePlayerViews();
                }
            }
            else if ("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            }
            else if ("com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obrerix.dubapps.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obrerix.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
