/*
 * Shows one podcast episode from the loaded playlist and lets the user play, pause, stream,
 * download, rewind and delete it. onStart fetches the playlist from the playlist manager, loads
 * the track index taken from saved state or the TRACK_INDEX extra, binds the player and cache
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds the
 * services and unregisters the receivers. The bound AudioService plays the audio, and the
 * AudioCacheService tracks download status and saved playback position per URI. The receivers push
 * changes from both services back into the status text, seek bar, play/pause buttons and menu item
 * visibility. trackIndex, playlist and the two service references are the state that handlers
 * read, and updates are checked against the displayed track's URI or index before they are
 * applied.
 */
package com.obrerix.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays details of an episode from a podcast
 */
public class Podcast_1586951415_3ba499d676_Episode extends AndromoActivity  {
    /**
     * Index of this activity among the app's activities. It is looked up once in onCreate while
     * still -1 and used to name the app in the Show Track analytics event.
     */
    int activityId = -1;

    /**
     * Playlist position of the episode on screen, or -1 until loadTrack accepts an index that has
     * an item. It is saved under the "Track" key and read back in onCreate. Handlers compare it
     * with the player's index to decide whether a player event belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it whether a
     * parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    private boolean shareEnabled = false;
    /**
     * Background color from the toolbar swatch, applied to the controls bar and the episode
     * header. It is left unset when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Tint for the play/pause icons and for the time, status, track and date texts.
     * applyThemeColor overwrites it with a passed tint or with one resolved from the toolbar
     * theme; if neither is available, this initial value is used.
     */
    private int toolbarTint = 0xDFFFFFFF;

    // play/pause controls
    private View buttonsView;
    /**
     * The play and pause buttons share one spot, and updatePlayPauseButtons makes one of them
     * visible and the other gone. Both are looked up lazily, so either onCreate or
     * updatePlayPauseButtons may be the first to resolve them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 means none is available. The backgrounds then keep their layout colors,
     * but the tint is still applied. Views are looked up on each call and skipped when the layout
     * lacks them.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTint) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing the tint through lets applyThemeColor resolve it from the theme when the caller
        // gave -1.
        applyThemeColor(toolbarTint);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586951415_3ba499d676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbarTint of -1 triggers a lookup of the toolbar theme's control color. The result is
     * stored in the field before any control is colored, so later calls that reuse
     * this.toolbarTint see the same value. When the theme attribute resolves to 0, the stored tint
     * is left as it was.
     */
    private void applyThemeColor(int toolbarTint) {
        // do we have to calculate toolbarTint, or did it get passed in?
        if (toolbarTint == -1) {
            // no, we have to calculate toolbarTint ourselves
            int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context toolbarTheme = ThemeAttrs.getThemedContext(this, themeAttr);
                toolbarTint = ThemeAttrs.resolveControlColor(toolbarTheme);
                this.toolbarTint = toolbarTint;
            }

        } else {
            this.toolbarTint = toolbarTint;
        }

        // SRC_IN paints the tint color only inside the drawable's opaque area, so each icon keeps
        // its shape but takes the tint.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarTint);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.toolbarTint);
        }

        TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(this.toolbarTint);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(this.toolbarTint);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(this.toolbarTint);
        }
    }

    /**
     * Sets up views and listeners once. Binding, receivers and playlist loading happen in onStart,
     * so they are undone and redone with each stop/start cycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586951415_3ba499d676_activity_title);

        // The controls layout is inflated into the stub at runtime. If inflation yields nothing,
        // the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID makes the inflated root keep the id declared in its own layout instead of
            // taking an id from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // complete initializing the play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Context menus are registered on both buttons and on their container, so a long press on
        // any of them opens the per-episode menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            activityId = ThemeHelper.getActivityIndex(this, "com.obrerix.dubapps.Podcast_1586951415_3ba499d676");
        }

        // On a fresh instance the playlist has not been set yet, so a restored index is kept in
        // trackIndex and loaded later by onStart once the playlist is fetched.
        if (savedInstanceState != null) {
            // restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                // load the track
                loadTrack(trackIndex);
            }
        }

        // if no track was restored, check whether we were sent here from a playlist list view,
        // and load that track from the loaded playlist
        if ((playlist != null) && (trackIndex == -1)) {
            // Falls back to the TRACK_INDEX extra sent from the list screen. loadTrack leaves the
            // screen unchanged when the playlist has no item at that index.
            Intent intent = getIntent();
            if (intent != null) {
                int bundledTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586951415_3ba499d676_PlaylistManager.getLoadedPlaylist();

                loadTrack(bundledTrackIndex);
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, baseLayout);
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to resolve the tint from the toolbar theme and to color the
        // controls that were just inflated.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, baseLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The menu is rebuilt on each long press from the current cache and player state. Ids 11 to 19
     * are handled in onContextItemSelected: 11 download and play, 12 download, 13 cancel, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Only the title is added until both
     * the cache service and the playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            // getItem may return null, for example before a track is loaded. That case takes the
            // else branch below, which offers only the play, pause, stop, rewind and delete
            // options.
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Remote episodes that are not cached get the download, cancel, stream, pause and stop
            // options. Local, embedded or already cached items go to the else branch.
            if ((currentAudioItem != null) && currentAudioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                // queue items for download
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered for both queued and active downloads.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is added only when the URI is not streaming, downloading, downloaded,
                // playing or paused. States such as NONE or QUEUED therefore allow it.
                CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(getCurrentUri()) : CacheItem.CacheState.NONE;
                if ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING)) {
                    if ((status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED)) {
                        // streaming/streamable
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                }

                // if the current track is playing, offer Pause option
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // if the current track is playing or paused, offer Stop option
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // local or embedded file, so play option (never offer stream for local/embedded files)
                if (audioService == null) {
                    // With no player bound, isPlayingThisTrack is false, so the first operand is
                    // true and Play is added without calling audioService.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // if not playing the current track, offer Play option
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // if the current track is playing, offer Pause option
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // if the current track is playing or paused, offer Stop option
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // in any case (local, downloaded, streaming), offer "rewind" option
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // allow deleting of downloaded, or cached files
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The menu item references are captured in onCreateOptionsMenu, so each one is null-checked.
     * Their visibility is recalculated every time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                goToTrackItem.setVisible(false);
            } else {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go to current track is shown when the player holds this playlist and the
                // playlist's current index differs from the displayed one, for example current
                // index 3 while index 1 is shown. An index of -1 means there is no current track.
                goToTrackItem.setVisible(isPlayingThisPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            }
        }

        // The download items need downloads enabled plus both the cache service and the playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();

            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Only remote items that are not yet cached can be downloaded or cancelled. Delete
            // instead requires the item to be cached.
            boolean itemIsDownloadable = (currentAudioItem != null)  && currentAudioItem.isRemote() && !audioCacheService.isCached(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(itemIsDownloadable && isDownloadable(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(itemIsDownloadable && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            // remove the options menu to download episodes
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Saves the cache state before unbinding, so statuses and progress are written while the
     * service reference is still held. After this the service references are null, and any handler
     * that runs later has to tolerate that.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the items in the cache
        AudioCacheService.saveCache(this, audioCacheService);

        // unbind from the player service
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        // unbind from the cache service
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // unregister receiver from player service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister receiver from the file downloader
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // unregister receiver from the cache service
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // discard status view
        statusView = null;
        // Clearing seekBar also ends the positionUpdater loop, which stops re-posting itself once
        // seekBar is null. statusView is looked up again on its next use.
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save values to instance state
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps references to the go-to, download, cancel and delete items, so refreshMenuItems and
     * updateGoToItem can toggle them without inflating the menu again. The share item is shown as
     * an action when shareEnabled is true and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        // This three-argument call is an overload provided by the base activity, not the
        // framework's onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Actions that only talk to services return directly. Preferences and share break out of the
     * switch and reach the shared startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.removeFromCache(getCurrentUri());
                } else {
                    // Without a bound cache service, the request is sent as a start command to
                    // AudioCacheService carrying the URI, so it still reaches the service. The
                    // download case below does the same.
                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Moves the screen to the playlist's current track. A toast explains the failure when
            // there is no playlist or no current index.
            case R.id.goto_current_track:
                int currentTrackIndex = -1;
                int errorMessageResId = 0;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        errorMessageResId = R.string.no_current_track;
                    }
                } else {
                    errorMessageResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                // preferences
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Builds the shared text from the episode title, then a parenthesized list of
            // whichever artist, album and parsed date exist, then a space and the URI. For
            // example, title Ep 5 with artist Host and no album or date gives Ep 5 (Host) followed
            // by the URI. A date that DateParser cannot read is dropped. With no playlist, the
            // activity title is shared instead.
            case R.id.share:
                // share this
                String title = this.getTitle().toString();
                String trackTitle = "";

                // include metadata
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        trackTitle = item1.title;
                        String attribution = item1.artist;
                        String source = item1.album;
                        String publishDate = item1.date;

                        // are there details from the podcast feed?
                        boolean hasAttribution = (attribution != null) && (attribution.length() > 0);
                        boolean hasSource = (source != null) && (source.length() > 0);
                        boolean hasDate = (publishDate != null) && (publishDate.length() > 0);

                        if (hasAttribution || hasSource || hasDate) {
                            // append the "from" info
                            trackTitle += " (";

                            if (hasAttribution) {
                                trackTitle += attribution;
                                if (hasSource) {
                                    trackTitle += ", " + source;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSource) {
                                trackTitle += source;
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }
                        String uri = item1.uri;
                        trackTitle += " " + uri;
                    }
                    title = trackTitle;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;

            // Seeks the player to 0 and stores 0 as the cached progress of the playlist's current
            // item. The seek bar and time text are reset only when that item is the displayed one.
            case R.id.rewind:
                // player options
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        AudioItem currentItem = playlist != null ? playlist.getCurrentItem() : null;
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // STOP is sent as a start command to AudioService, and only when the player holds
                // this playlist.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.obrerix.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * The item ids match those added in onCreateContextMenu. The cases that start playback (11
     * when an item exists, 14 and 15) break out of the switch to record a Play analytics event;
     * the others return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int menuItemId = item.getItemId();
        PlayerType playerType;

        switch (menuItemId) {
            case 11:
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        int requestCode = RequestCodes.next();
                        // The pending play intent for this playlist and track goes with the
                        // download request, which has autoplay set. Without a bound service, the
                        // same values travel as extras in a start command.
                        PendingIntent autoplayIntent = Podcast_1586951415_3ba499d676.buildPendingPlayIntent(this, playlist, trackIndex, currentAudioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
                            intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12:
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14:
                // offer stream for this URI (if streaming)
                playerType = PlayerType.STREAM;
                startPlayback(playerType);
                break;

            case 15:
                // offer play for this URI
                playerType = playbackMode;
                startPlayback(playerType);
                break;

            case 16:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.obrerix.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        AudioItem currentItem = playlist != null ? playlist.getCurrentItem() : null;
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.removeFromCache(getCurrentUri());
                } else {
                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // the actions that start playback or a download-and-play are tracked as plays
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode","Play","Podcast_1586951415_3ba499d676");
        return true;
    }

    /**
     * The playlist and track are loaded before binding, so that onServiceConnected can compare
     * them with the player's playlist. setupSeekBar runs last, after the receivers are registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Keeps a playlist that is already held, for example one adopted from the player or set by
        // onNewIntent. Otherwise it takes the one the playlist manager has loaded.
        if (playlist == null) {
            playlist = (Podcast_1586951415_3ba499d676_PlaylistManager.getLoadedPlaylist());
        }

        if (playlist != null) {
            // load the track
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // not tracking the current track? check the intent for a bundled TRACK_INDEX
                Intent intent = getIntent();
                if (intent != null) {
                    int bundledTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (bundledTrackIndex != -1) {
                        loadTrack(bundledTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a mode changed on the preferences screen applies when the user
        // returns here.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The pending flag prevents a second bind while the first connection has not been
        // delivered yet.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;

            Intent intent = new Intent("com.obrerix.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            // player type 2 is the podcast player
            intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // attempt to load cache
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1586951415_3ba499d676_cache.dat");
        }

        // register broadcast listener for the player service
        if (audioReceiver == null) {
            // Each receiver field is null between onStop and onStart, so the null checks keep a
            // receiver from being registered twice. The receivers are registered through
            // LocalBroadcastManager, so they only get broadcasts sent inside this app.
            // NOW_PLAYING_TEXT_CHANGED is received but causes no update.
            IntentFilter audioFilter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // register broadcast listener for the file downloader
        if (downloadReceiver == null) {
            // FileDownloaderReceiver turns PROGRESS broadcasts into the byte-count status and the
            // download progress bar, and handles CANCELLED and ERROR for the displayed URI.
            IntentFilter downloadFilter = new IntentFilter("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        // register broadcast listener for the audio cache service
        if (cacheReceiver == null) {
            // AudioCacheServiceReceiver matches most of these actions by the episode URI. LOADED
            // is matched instead by the two cache file names used in onStart.
            IntentFilter cacheFilter = new IntentFilter("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        setupSeekBar();
    }

    /**
     * Runs when the existing activity is reused for another episode. setIntent makes later
     * getIntent calls, such as the one in onStart, see the new TRACK_INDEX. The current playlist
     * is kept if the manager has none loaded.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist loadedPlaylist = Podcast_1586951415_3ba499d676_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int bundledTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (bundledTrackIndex != -1) {
                loadTrack(bundledTrackIndex);
            }
        }
    }

    /**
     * Switches the screen to the given index when the playlist has an item there; otherwise it
     * does nothing and trackIndex keeps its old value. It fills in the title, position, date and
     * description. It then reads the cache status and saved progress, sets the duration, refreshes
     * the menus and syncs with the player before recording a Show Track event.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String publishDate = "";
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();

                    if (date != null) {
                        // Formats the date as a relative, abbreviated time span at minute
                        // resolution. A date that DateParser cannot read is shown as its raw text.
                        publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        publishDate = audioItem.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView numberView = (TextView)findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position is shown one-based: index 0 of a 12-item playlist reads as 1 of
                    // 12.
                    String index = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (numberView != null) {
                        numberView.setText(index);
                        numberView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (numberView != null) {
                        numberView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if ((publishDate != null) && (publishDate.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(publishDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                // artist starts empty and nothing below sets it, so the else branch runs and hides
                // the artist heading, line and text.
                String artist = "";

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string instead.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);
                // The download bar stays visible only while this URI is downloading. Any other
                // state hides it, including the NONE reported when no cache service is bound.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                updateProgressFromCache(audioItem.uri);

                // A positive duration sets the total time text and a seek bar max of duration
                // times 1000; for example, 95 gives 95000. A duration of 0 or less leaves both as
                // they were.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // These calls re-evaluate the menus and the player state against the new
                // trackIndex. syncPlaybackState does nothing until the player is bound.
                updateGoToItem();
                refreshMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + ThemeHelper.getAppName(this, activityId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Set just before bindService and cleared in onStop, so onStart and startAudioService do not
     * bind again while a connection is outstanding.
     */
    private boolean audioBindPending;

    /**
     * True from the moment onServiceConnected obtains a non-null service until a disconnect or
     * onStop.
     */
    private boolean audioBound;
    private boolean cacheBindPending;
    /**
     * Set in cacheConnection.onServiceConnected even when the service reference came back null,
     * and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * setupSeekBar looks it up again on each call and getSeekBar resolves it lazily. It is null
     * after onStop, which is what halts positionUpdater.
     */
    private SeekBar seekBar;
    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is created,
     * so every use checks them.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static, so all instances share it. When it is false, the options menu hides download, cancel
     * and delete, and the context menu leaves out the two download entries.
     */
    private static boolean downloadEnabled;
    private Podcast_1586951415_3ba499d676_Episode.PlayClickListener playListener = new Podcast_1586951415_3ba499d676_Episode.PlayClickListener();
    private Podcast_1586951415_3ba499d676_Episode.PauseClickListener pauseListener = new Podcast_1586951415_3ba499d676_Episode.PauseClickListener();
    /**
     * Set from the binder's service reference on connection and nulled on disconnect or in onStop.
     * Uses are guarded either directly or through isPlayingThisTrack and isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * The playlist being browsed. audioConnection may replace it with the player's own instance
     * when the two match, so both then refer to the same object, current index included.
     */
    private Playlist playlist;
    /**
     * When this screen has a playlist, it adopts the player's copy if the two are the same. If the
     * player is preparing, playing or paused on a different playlist, it leaves the player alone;
     * otherwise it hands its own playlist over as player type 2. When this screen has no playlist,
     * it adopts the player's only if that one is a non-empty type-2 playlist owned by this class,
     * then shows its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference can yield null, and in that case nothing is marked bound.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // sync the seek bar with the player
            setupSeekBar();

            // can the player resume playing this track?
            if (playlist != null) {
                // fetch incumbent playlist from service
                Playlist incumbentPlaylist = audioService.getPlaylist();
                // A missing or empty player playlist is replaced with ours outright.
                if ((incumbentPlaylist != null) && (incumbentPlaylist.size() != 0)) {
                    // yes, is the incumbent playlist the same as what we have?
                    if (playlist.isSameAs(incumbentPlaylist)) {
                        // yes, use the incumbent playlist
                        playlist = incumbentPlaylist;
                    } else {
                        // are we in prepare or play or pause state?
                        if ((incumbentPlaylist.playbackState == AudioService.PlaybackState.Preparing) || (incumbentPlaylist.playbackState == AudioService.PlaybackState.Playing) || (incumbentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                            // yes, leave the service's playlist alone
                        } else {
                            // no, apply the playlist to the service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // no, apply the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu now that the player is known, so Go to current track
                // and the download items reflect it.
                supportInvalidateOptionsMenu();

                // if we are paused, and this is the current track, then stop the blink
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.matches(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // load the playlist from the player
                Playlist incumbentPlaylist = audioService.getPlaylist();
                if ((incumbentPlaylist != null) && (incumbentPlaylist.size() > 0) && audioService.getPlayerType() == 2) {
                    String podcastClass = Podcast_1586951415_3ba499d676_Episode.this.getClass().getName();
                    // Ownership counts as either an exact match on the owner class name or an
                    // owner tag contained in this class's name.
                    if (podcastClass.equals(incumbentPlaylist.ownerClassName) || podcastClass.contains(incumbentPlaylist.ownerTag)) {
                        playlist = (incumbentPlaylist);
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Loads the shared cache file and this podcast's cache file, then shows the displayed track's
     * status. Cached progress is applied only when the player is not on this exact track, so the
     * saved value does not overwrite the player's live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                // attempt to load cache
                audioCacheService.loadAndMerge("Podcast_1586951415_3ba499d676_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        boolean overrideCache = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        if (!overrideCache) {
                            // the player is not on this track, so take the position from the cache
                            updateProgressFromCache(item.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Adds an item with the given id and string resource only if none with that id exists, so
     * calling it twice for one id leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int action, int id) {
        MenuItem menuItem = menu.findItem(action);
        if (menuItem == null) {
            menu.add(0, action, Menu.NONE, id);
        }
    }

    /**
     * Attached to the play button, and through updatePlayPauseButtons also to the buttons
     * container while nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode","Play","Podcast_1586951415_3ba499d676");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * State changes are applied only when they are for player type 2 and the playlist's current
     * index equals trackIndex with a matching broadcast item. Otherwise the screen shows the
     * stopped look: seek bar at 0, play button visible and the time blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.obrerix.dubapps.extra.CURRENT_ITEM");
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                && (playlist.getCurrentIndex() == trackIndex)
                && (currentItem.matches(playlist.getCurrentItem()))
                ) {

                    // update us for the current item
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState status;
                    if (audioState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        // Playing shows the cache's status for the URI when it has one, for
                        // example STREAMING or DOWNLOADED, and PLAYING when the cache reports
                        // NONE.
                        status = Podcast_1586951415_3ba499d676_Episode.this.getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
                    } else if (audioState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        status = CacheItem.CacheState.PAUSED;
                    } else if (audioState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        status = Podcast_1586951415_3ba499d676_Episode.this.getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
                    } else if (audioState == AudioService.PlaybackState.Preparing) {
                        // Preparing returns before setStatusText below, so the buffering text set
                        // here for a remote, uncached item is not replaced. Unrecognized states
                        // also return without changes.
                        startBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusText(status);

                    // if playing, update Go to Track
                    audioState = AudioService.PlaybackState.valueOf(state);
                    if (audioState == AudioService.PlaybackState.Playing) {
                        updateGoToItem();
                    }
                } else {
                    // reset player state
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }

            } else if ("com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.obrerix.dubapps.extra.FILE");
                // Only positions for the displayed URI move the seek bar. The same value is saved
                // as the URI's cached progress, which setupSeekBar and startPlayback later read
                // back.
                if (isCurrentItem(file)) {
                    int position = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text
            } else if ("com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the field is named explicitly. A
                // missing extra gives -1, and loadTrack accepts an index only if the playlist has
                // an item there.
                int trackIndex = intent.getIntExtra("com.obrerix.dubapps.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1586951415_3ba499d676_Episode.this.trackIndex) {
                    // the player switched to another track, switch also to follow it
                    loadTrack(trackIndex);
                }
            } else if ("com.obrerix.dubapps.broadcast.ERROR".equals(action)) {
                // ERROR is not checked against the displayed track; it shows the error status
                // whenever a player is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }

        }
    }

    /**
     * Acts only when the player holds this playlist at the displayed track. The cache status is
     * marked PAUSED before the PAUSE command is sent to AudioService.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.obrerix.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }


    /**
     * Applies the download visibility rules outside menu preparation; here cancel follows
     * isDownloading. The menu is invalidated only when a visibility actually changed, so frequent
     * progress broadcasts do not force a rebuild each time.
     */
    private void refreshMenuItems() {
        boolean visibilityChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();

            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean itemIsDownloadable = (currentAudioItem != null) && currentAudioItem.isRemote() && !audioCacheService.isCached(currentUri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = itemIsDownloadable && isDownloadable(currentUri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    visibilityChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = itemIsDownloadable && isDownloading(currentUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    visibilityChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isCached(getCurrentUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    visibilityChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    visibilityChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    visibilityChanged = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    visibilityChanged = true;
                }
            }
        }
        if (visibilityChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Maps the player's state the same way the STATE_CHANGED broadcast does, but reads it straight
     * from the bound player and does not check which track it is on. With no player bound it does
     * nothing.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            // get the state of the player
            AudioService.PlaybackState audioState = audioService.getState();
            CacheItem.CacheState status;
            if (audioState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                status = getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
            } else if (audioState == AudioService.PlaybackState.Paused) {
                stopBlink();
                status = CacheItem.CacheState.PAUSED;
            } else if (audioState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                status = getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
            } else if (audioState == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }

            setStatusText(status);
        }
    }

    /**
     * Finds the seek bar if needed and sets it and the current time to zero. The time text is
     * reset even when no seek bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on each call and does nothing without a bound player. When the
     * player is prepared on this track, the max and position come from the player, and a
     * one-second position poll starts if it is playing. Otherwise the position comes from the
     * cache's saved progress.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            final boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
            final boolean sameTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // positionUpdater re-posts itself while playing, so this single post starts a
                    // loop that runs until playback stops or onStop nulls seekBar.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                // load position from cache
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null)) {
                    int position = audioCacheService.getProgress(item.uri);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags are acted on. The player is seeked only when it is on this track,
            // but the time text and cached progress update either way. A drag on an episode that
            // is not playing is therefore remembered and used as SEEK_TO by startPlayback.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        // human seek
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the player is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Compares the playlist's own current index with the displayed index, without asking the
     * player.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only with a bound player that holds this playlist at the displayed index.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null or empty file name never matches, so no broadcast matches while no track is
     * displayed.
     */
    private boolean isCurrentItem(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentUri());
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns false without a cache service, or when the URI is queued, downloading, downloaded or
     * playing. Any other status, such as NONE, PAUSED or ERROR, allows a download.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING) || (status == CacheItem.CacheState.DOWNLOADED) || (status == CacheItem.CacheState.PLAYING)) {
            return false;
        }
        return true;
    }

    /**
     * Reports NONE when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * The seek bar's progress, or 0 without one. startPlayback uses it as the SEEK_TO start point
     * and saves it as cached progress.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * The view is cached on the first call. startBlink checks this field, so blinking does nothing
     * until this method has run once.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Visible when the player holds this playlist and its current index differs from the displayed
     * track. The menu is invalidated only when the visibility changes.
     */
    private void updateGoToItem() {
        if (goToTrackItem != null) {
            boolean currentVisibility = goToTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlayingThisPlaylist() && !isCurrentTrack();
            if (currentVisibility != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Saved progress is applied only when it is positive, so a URI with no saved position leaves
     * the seek bar as it was.
     */
    private void updateProgressFromCache(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Without a cache service, the status text is left alone.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            setStatusText(status);
        }
    }

    private ProgressBar downloadProgress;
    /**
     * URI of the displayed item, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void setStatusMessage(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * The container's click listener follows the visible button, so a tap anywhere on it pauses
     * while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseListener : playListener);
        }

        // swap play/pause
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When bound, hands this playlist to the player as type 2 with updates on, then picks a route
     * by item kind. Local files and assets play directly, while live streams and non-remote items
     * do nothing. Remote items play from the cache if cached, stream when playerType is STREAM, or
     * else start a download that autoplays. Each route that plays sends the seek bar position as
     * SEEK_TO and records it as cached progress.
     */
    private void startPlayback(PlayerType playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setSendUpdates(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // play the local file
                    Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (item.isLiveStream() || !item.isRemote()) {
                    // nothing to do for stream-only or non-downloadable items

                } else if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        // play from cache
                        Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);

                        // The status is STREAMING when the player is already streaming this URI,
                        // and PLAYING otherwise.
                        setStatusText((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    } else if ((playerType == PlayerType.STREAM)) {
                        // play or stream from remote
                        Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);

                        // The status is PLAYING when the player is already playing this URI from a
                        // local file, and STREAMING otherwise.
                        setStatusText((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    } else if (isDownloadable(item.uri)) {
                        // download
                        String uri = item.uri;
                        if ((uri != null) && (uri.length() > 0)) {
                            // Downloads need external storage to be mounted. The seek position is
                            // saved as progress before the request, and a refused request or
                            // missing storage is reported with a toast.
                            if (NetworkState.isExternalStorageMounted()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                boolean requested = audioCacheService.startDownload(uri, false, true, Podcast_1586951415_3ba499d676.buildPendingPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                if (!requested) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // A remote item can be neither played nor downloaded without a bound cache
                    // service.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the command first, then binds if the player is not bound yet, so the new connection
     * can sync the screen. When it is already bound, the seek bar is resynced directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the text; any other state shows its label.
     */
    private void setStatusText(CacheItem.CacheState cacheStatus) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if ((cacheStatus == CacheItem.CacheState.STOPPED) || (cacheStatus == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * For example, with no cache service the status is NONE, so defaultStatus is returned; a known
     * status such as DOWNLOADED is returned unchanged.
     */
    private CacheItem.CacheState getCacheStatusOr(String url, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Applies cache service broadcasts for the displayed URI to the status text, the download bar
     * and the menu items. For LOADED, either cache file name counts as a match.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586951415_3ba499d676_cache.dat"))) {
                    // LOADED refers to a whole cache file rather than one URI, so it is matched by
                    // file name.
                    refreshMenuItems();
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    refreshMenuItems();
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    refreshMenuItems();

                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // When the player is on this track, its current position is stored together
                    // with the DOWNLOADED state; otherwise only the state changes.
                    if ((audioCacheService != null) && (playlist != null)) {
                        // take the player's position if the player is on this track
                        int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            // yes, update cache and set status
                            audioCacheService.updateProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            // no, just set the status
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

                    // Shows the deleted message, then after 4500 ms restores the status from the
                    // player (playing or paused) or from the cache and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                refreshMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast_1586951415_3ba499d676_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

                    setStatusText(CacheItem.CacheState.CANCELLED);

                    refreshMenuItems();
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    refreshMenuItems();
                }
            } else if ("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.obrerix.dubapps.extra.FILE");
                // STATUS_CHANGE names its URI in the FILE extra rather than FROM_URI.
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.obrerix.dubapps.extra.STATUS");

                    if (statusString != null) {
                        // STATUS must be the name of a CacheItem.CacheState constant; valueOf throws
                        // IllegalArgumentException on any other string.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusText(status);

                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Tracks download byte progress, cancellation and errors for the displayed URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String item = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((item != null) && (item.length() > 0) && item.equals(getCurrentUri()) ) {
                    long progressBytes = intent.getLongExtra("com.obrerix.dubapps.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.obrerix.dubapps.extra.TOTAL_BYTES", 0);
                    // With a known total, it shows x of y and a progress bar that hides itself
                    // once current reaches max. An unknown total of 0 shows only the bytes
                    // received. Byte counts go through toProgressUnits before they reach the
                    // ProgressBar.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int current = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(current);
                            downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    refreshMenuItems();
                }
            } else if ("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((item != null) && (item.length() > 0) && item.equals(getCurrentUri()) ) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();

                    refreshMenuItems();
                }
            } else if ("com.obrerix.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if ((item != null) && (item.length() > 0) && item.equals(getCurrentUri()) ) {
                    String errorMessage = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    // toggles the current time between visible and invisible while blinking
    private boolean blinkVisible;
    /**
     * Each tick flips the current time between visible and invisible. Ticks do nothing until
     * currentTimeView has been resolved.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts blinking from a visible time display. It does nothing until setCurrentTime has
     * resolved currentTimeView.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Created while the activity is constructed, so it posts to that thread's looper. It is used
     * for the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * The default until onStart reads the preferred mode. The play button and the context menu's
     * Play use it.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Polls the player each second while it is playing. It updates the bar only for this track but
     * keeps polling either way. It stops re-posting once playback is paused or stopped, the player
     * unbinds, or seekBar is nulled.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                final boolean sameTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);

                if (sameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };
}
