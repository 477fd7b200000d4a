/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. onStart takes the playlist from Podcast31601_PlaylistManager, shows the
 * track at trackIndex, binds AudioService and AudioCacheService, and registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. The service connections reconcile this screen's playlist with the one AudioService
 * holds. Broadcasts from the player, the cache and the file downloader then drive the status text,
 * seek bar, play/pause buttons and menu items, and every callback null-checks the shared playlist
 * and service references.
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

import com.obrerix.dubapps.CacheItem.CacheState;

import java.util.Date;

// PODCAST EPISODE ACTIVITY (MEDIA + ADS)
public class Podcast31601_Episode extends AndromoActivity {
    /**
     * Shared by every instance of the class. isParentReachable asks it whether the parent screen
     * can be reached, passing the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Only read in this class. While it is false, onPrepareOptionsMenu hides the download,
     * cancel-download and delete items, and onCreateContextMenu leaves out the two download
     * entries, IDs 11 and 12.
     */
    private static boolean offlineEnabled = false;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by cacheConnection and cleared on disconnect and in onStop. It is null both before the
     * bind completes and after the service goes away, so every caller checks it, and several fall
     * back to sending an Intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set before bindService is called, so a second onStart does not bind again while the
     * connection is still pending. onStop clears it together with cacheBound.
     */
    private boolean cacheBindRequested;
    /**
     * Set from the binder in audioConnection and reset to null on disconnect or in onStop. Many
     * checks compare its playlist and currentTrackIndex with this screen's to decide whether the
     * shown episode is the one the player is on.
     */
    private AudioService audioService;
    private boolean audioBound;
    /**
     * Same role as cacheBindRequested, but for the audio bind. startAndBindService also sets it
     * when it binds while sending a play command.
     */
    private boolean audioBindRequested;
    /**
     * The playlist this screen shows; trackIndex indexes into it. When AudioService already holds
     * a playlist that isSameAs this one, the connection callback replaces this reference with the
     * service's instance, so getCurrentIndex then reports the player's position in the list.
     */
    private Playlist playlist;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Blinks the current-time text while the shown track is paused. startStatusBlink starts it and
     * stopStatusBlink stops it.
     */
    private BlinkTimer blinker;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Toggled on each blink tick to choose the next visibility of the current-time text.
     */
    private boolean statusBlinkOn;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu has been created, hence the
     * null checks wherever these items are used.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * -1 until onCreate resolves it with ThemeHelper.getActivityIndex. The analytics category
     * logged in showTrack is built from it.
     */
    int themeId;
    /**
     * Index of the shown episode in playlist, or -1 while none is shown. showTrack sets it,
     * onSaveInstanceState stores it under "Track", and onCreate reads it back.
     */
    private int trackIndex;
    private boolean shareEnabled;
    /**
     * Starts as STREAM and is overwritten in onStart by PodcastPreferences.getDefaultPlayMode. The
     * play button and context item 15 pass it to startPlayback.
     */
    private PlayerType playMode;
    /**
     * Posts the delayed status refresh that follows a deleted download. It is final and created in
     * the initializer, so it is never null.
     */
    private final Handler handler;
    /**
     * A self-rescheduling tick that copies the player's position into the seek bar and
     * current-time text once a second.
     */
    private Runnable progressUpdater;
    private int textColor;
    /**
     * The last toolbar swatch background, applied to the controls and header layouts in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Single instances shared by the play and pause buttons; updatePlayPauseButtons also swaps
     * them onto the buttons row.
     */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    /**
     * Looked up lazily. Only FileDownloaderReceiver shows it, during a download of the shown file,
     * and hideDownloadProgress hides it.
     */
    private ProgressBar downloadProgress;

    private ServiceConnection audioConnection;

    private ServiceConnection cacheConnection;
    {
        // This instance initializer runs during construction, before onCreate, so the listeners,
        // connections and blinker already exist when onCreate and onStart hand them to views and
        // bindService.
        themeId = -1;
        trackIndex = -1;
        shareEnabled = false;
        playMode = PlayerType.STREAM;
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Returns without rescheduling when the view or the service is missing, which ends
                // the loop until refreshPlaybackUi posts it again.
                if (seekBar == null) {
                    return;
                }
                if (audioService == null) {
                    return;
                }
                // The position is shown only while the service is playing or paused, its playlist
                // is this screen's, and its current index equals trackIndex. If another episode is
                // playing, the seek bar is left alone, but the loop keeps running while that
                // episode plays.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isActivePlaylist = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isActivePlaylist = true;
                    }
                    boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int currentTime = audioService.getPosition();
                        // A position of zero or below is shown as 0:00 with the bar at the start.
                        if (currentTime > 0) {
                            seekBar.setProgress(currentTime);
                            setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // Reschedules itself one second later only while playing. Once paused or
                    // stopped the loop ends; a Playing state broadcast calls refreshPlaybackUi,
                    // which posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
        textColor = -536870913;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // On connect this callback stores the service and refreshes the controls, then reconciles
        // playlists. If the screen has a playlist, that list is either given to the service or
        // replaced by the service's instance. If it has none, the service's list is taken over
        // when this class owns it.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service. If get() yields null, the
                // callback stops before audioBound is set, and the screen behaves as unbound.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                if (audioService == null) {
                    return;
                }
                audioBound = true;
                refreshPlaybackUi();
                if (playlist != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // Same list, so the service's instance is taken and the current index and
                        // playback state come from the player.
                        if (Podcast31601_Episode.this.playlist.isSameAs(playlist)) {
                            Podcast31601_Episode.this.playlist = playlist;
                        } else if (playlist.playbackState != AudioService.PlaybackState.Preparing && playlist.playbackState != AudioService.PlaybackState.Playing && playlist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(Podcast31601_Episode.this.playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // The service has no list or an empty one, so this screen's playlist
                        // becomes the player's, with the same playerType 2 that every playback
                        // path here sets.
                        audioService.setPlaylist(Podcast31601_Episode.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Invalidated so onPrepareOptionsMenu re-evaluates the goto item now that the
                    // service is known.
                    supportInvalidateOptionsMenu();
                    // If the player is paused on the episode shown here and the items match, the
                    // time starts blinking so the paused state shows at once.
                    if (audioService != null && Podcast31601_Episode.this.playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = Podcast31601_Episode.this.playlist.getCurrentItem();
                        if (item != null && item.matches(audioService.getCurrentItem())) {
                            startStatusBlink();
                        }
                    }
                } else {
                    // Without a playlist of its own, the screen adopts the service's list only
                    // when it is non-empty, has player type 2, and names this class as its owner,
                    // either by exact class name or by a class name containing ownerTag. It then
                    // shows the service's current index.
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast31601_Episode.this.getClass().getName();
                        if (className.equals(playlist.ownerClassName) || className.contains(playlist.ownerTag)) {
                            Podcast31601_Episode.this.playlist = playlist;
                            showTrack(Podcast31601_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the reference is dropped. audioBindRequested stays set, so onStart does not
                // issue another bind, while onStop still unbinds because the flag is set.
                audioBound = false;
                audioService = null;
            }
        };

        // On connect this callback selects and merges the cache files, shows the stored status and
        // saved position of the shown episode, and refreshes the download menu items.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;

                if (cacheService != null) {
                    // audio_cache.dat is made current and Podcast31601_cache.dat is merged into
                    // it. onStart repeats the same two calls when the service is already bound,
                    // and AudioCacheServiceReceiver refreshes the menu when a LOADED broadcast
                    // names either file.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast31601_cache.dat");
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            refreshStatus(currentItem.uri);

                            // The player's own position wins while it is on this track
                            if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                                restoreSavedProgress(currentItem.uri);
                            }
                        }

                        // Runs only with a playlist, since download, cancel and delete visibility
                        // all depend on the shown item.
                        updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheService = null;
            }
        };
        // Each tick flips statusBlinkOn and applies the matching visibility to the current-time
        // text. Nothing happens until that view has been looked up, and stopStatusBlink makes it
        // visible again when blinking ends.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeText != null) {
                    int nextVisibility;
                    if (statusBlinkOn) {
                        nextVisibility = 0;
                    } else {
                        nextVisibility = 4;
                    }
                    currentTimeText.setVisibility(nextVisibility);
                    statusBlinkOn = !statusBlinkOn;
                }
            }
        });
    }
    /**
     * Lazy lookup. onStop nulls seekBar, so the view is found again after a restart. Callers then
     * use the field directly, relying on this call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * menu.add does not check IDs, so this guard keeps a single entry per ID if the same ID is
     * offered twice while building a context menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * -1 means no preferred colour, so the control colour of the theme named by the toolbar_theme
     * attribute is used; if that attribute resolves to 0, the previous textColor is kept. Any
     * other value is stored as is. The result then tints the play and pause icons and colours the
     * time, status, track and date texts, skipping any view missing from the layout.
     */
    private void applyTextColor(int preferredTextColor) {
        if (preferredTextColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarTextColor = ThemeAttrs.resolveControlColor(ThemeAttrs.getThemedContext(this, toolbarThemeId));
                preferredTextColor = toolbarTextColor;
                textColor = preferredTextColor;
            }
        } else {
            textColor = preferredTextColor;
        }
        int finalTextColor = textColor;

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(finalTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(finalTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(finalTextColor);
        }
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(finalTextColor);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(finalTextColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(finalTextColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(finalTextColor);
        }
    }

    /**
     * Acts only when the player is on this screen's playlist and track, so another episode cannot
     * be paused from here. The cache status is set to PAUSED before the PAUSE action is sent, so
     * the stored status changes before the player reports its new state.
     */
    private void pausePlayback() {
        boolean isPlayingCurrentTrack = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (isPlayingCurrentTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
            }
            startService(new Intent("com.obrerix.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * A stored position of 0 or less leaves the seek bar as it is rather than resetting it. A
     * positive one moves both the bar and the time text.
     */
    private void restoreSavedProgress(String uri) {
        if (cacheService != null) {
            int savedPosition = cacheService.getProgress(uri);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    /**
     * Without the cache service nothing can be downloaded. Files already queued, downloading,
     * downloaded or playing are refused; every other state, NONE included, allows a new download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(uri);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Shows the item only when the player uses this screen's playlist and its current index
     * differs from trackIndex, that is, when another episode of the list is the current one. The
     * menu is invalidated only when the visibility actually flips.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean shouldShow = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack()) {
                shouldShow = true;
            }
            if (wasVisible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalText);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache. Without the cache
     * service or a playlist, all three are hidden. supportInvalidateOptionsMenu is called only if
     * at least one item changed, and onPrepareOptionsMenu then applies its own rules, which also
     * involve offlineEnabled and treat QUEUED files as cancellable.
     */
    private void updateMenuItems() {
        if (cacheService == null || playlist == null) {
            boolean menuChanged = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        String currentUri = getCurrentFileUri();
        AudioItem currentItem = playlist.getItem(trackIndex);
        // Downloadable means a remote item that is not cached yet. If such an item has status
        // QUEUED, canDownload refuses it and isDownloading is false, so this method hides both the
        // download and the cancel items.
        boolean isDownloadable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(currentUri);

        boolean menuChanged = false;
        if (downloadItem != null) {
            boolean shouldShow = false;
            if (isDownloadable && canDownload(currentUri)) {
                shouldShow = true;
            }
            boolean wasVisible = downloadItem.isVisible();
            if (wasVisible != shouldShow) {
                downloadItem.setVisible(shouldShow);
                menuChanged = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean shouldShow = isDownloadable && isDownloading(currentUri);
            boolean wasVisible = cancelDownloadItem.isVisible();
            if (wasVisible != shouldShow) {
                cancelDownloadItem.setVisible(shouldShow);
                menuChanged = true;
            }
        }
        // Delete is offered for any remote item that is already cached, whatever its status.
        if (deleteItem != null) {
            boolean shouldShow = false;
            if (currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentFileUri())) {
                shouldShow = true;
            }
            boolean wasVisible = deleteItem.isVisible();
            if (wasVisible != shouldShow) {
                deleteItem.setVisible(shouldShow);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Writes free text, such as buffering or byte progress, whereas updateStatusText writes a
     * CacheState label into the same view.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(uri);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * The buttons row gets whichever listener matches the state, so a tap anywhere on the row
     * pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            View.OnClickListener clickListener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(clickListener);
        }

        if (playButton != null) {
            // GONE rather than INVISIBLE, so the play and pause buttons take turns in the same
            // spot.
            int visibility = isPlaying ? 8 : 0;
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null) {
            int visibility = isPlaying ? 0 : 8;
            pauseButton.setVisibility(visibility);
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

    private CacheState getCacheState(String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
    }

    /**
     * STOPPED and READY show an empty label; every other state shows its getLabel text.
     */
    private void updateStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            String label;
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                label = "";
            } else {
                label = status.getLabel(this);
            }
            statusText.setText(label);
        }
    }

    /**
     * Makes index the shown episode and fills every view from its AudioItem; nothing changes when
     * there is no playlist or getItem returns null. It then pulls status, saved position and
     * duration from the cache, refreshes the menus, syncs the buttons with the player, and logs a
     * Show Track event. onStart, onNewIntent, the goto item, the service connection and
     * TRACK_CHANGED all enter here.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem track = playlist.getItem(index);
        if (track == null) {
            return;
        }
        trackIndex = index;
        String title = track.title;
        String description = track.description;
        String date = "";
        if (track.date != null && track.date.length() > 0) {
            Date parsed = DateParser.parse(track.date);
            Date now = new Date();
            // A parseable date becomes a span relative to now, with a minimum resolution of 60000
            // ms, one minute. An unparseable date is shown as the raw string.
            date = parsed != null
                    ? DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), 60000L, 327680).toString()
                    : track.date;
        }

        TextView headerTitle = (TextView)findViewById(R.id.title_text);
        if (headerTitle != null) {
            headerTitle.setText(title);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The label is 1-based: index 2 in a list of 10 fills the x_of_y string with 3 and 10.
            String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (date == null || date.length() <= 0) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description is replaced by the no_description string; an empty one is shown
            // as empty.
            String descriptionValue = description != null ? description : getString(R.string.no_description);
            descriptionText.setText(descriptionValue);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        boolean hasArtist = "".length() > 0;
        if (hasArtist) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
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

        // The progress bar stays only while this file is DOWNLOADING, because
        // FileDownloaderReceiver keeps updating it then.
        refreshStatus(track.uri);
        if (getCacheState(track.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreSavedProgress(track.uri);
        // track.duration feeds both the total text, via formatSeconds, and the bar maximum scaled
        // by 1000. For 1800, the text is formatted from 1800 and the max becomes 1800000. With 0
        // or less, neither is touched.
        if (track.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }

        updateGotoMenuItem();
        updateMenuItems();
        // Returns at once while AudioService is unbound.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + ThemeHelper.getAppName(this, themeId) + ")", "Show Track", title);
    }

    /**
     * True only when the player holds this screen's playlist and its current index is the shown
     * track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A looser check: the player holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with trackIndex. After the service connection
     * adopts the player's instance, this reflects the player's position.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Empty or null URIs never match. Broadcasts carrying an empty file name are therefore
     * ignored, even when no episode is shown and getCurrentFileUri also yields an empty string.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * NONE means the cache has no record, so the caller's state is used instead; a local episode
     * that is playing shows PLAYING rather than NONE. Without the cache service, the fallback is
     * always returned.
     */
    private CacheState resolveCacheState(String uri, CacheState fallbackState) {
        CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
        if (status == CacheState.NONE) {
            status = fallbackState;
        }
        return status;
    }

    /**
     * Returns 0 when the seek bar is missing. startPlayback passes this value as SEEK_TO and
     * stores it as the episode's progress.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31601_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Parent classes come from the activity_000_classes string array.
     */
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
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    /**
     * Handles the IDs added in onCreateContextMenu, 11 to 19. Every handled ID returns true even
     * when its guard fails, so a skipped action never falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                AudioItem currentItem;
                if (playlist != null && (currentItem = playlist.getItem(trackIndex)) != null) {
                    // Download and play: the pending intent from
                    // Podcast31601.createPlayPendingIntent is handed to the cache so playback of
                    // this track can start when the download finishes. With the service bound, it
                    // is called directly; otherwise the same request goes out as a DOWNLOAD intent
                    // with AUTOPLAY extras.
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast31601.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31601");
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast31601");
                    return true;
                }
                return true;
            }
            // Plain download with AUTOPLAY false, using the same choice between a direct call and
            // an intent.
            case 12: {
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentFileUri(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            // Cancelling needs the bound service; without it, the item is consumed and nothing
            // happens.
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                    return true;
                }
                return true;
            }
            // Item 14 always streams and ignores the preferred mode; item 15 uses playMode from
            // preferences.
            case 14:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31601");
                return true;
            case 15:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31601");
                return true;
            // Pause is routed through pausePlayback, which repeats the same track check.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.obrerix.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    return true;
                }
                return true;
            // Rewind seeks the player to 0 and clears the saved progress of the playlist's current
            // item, which may differ from the shown one. The seek bar is reset only when the shown
            // track is the playing one.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            // Delete goes through the service when it is bound, otherwise through a DELETE intent.
            // The DELETED broadcast then updates this screen.
            case 19: {
                if (cacheService != null) {
                    cacheService.removeFromCache(getCurrentFileUri());
                    return true;
                }
                Intent deleteIntent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }
    /**
     * Builds the controls and wires them before any service is bound. Most playlist-dependent
     * setup happens later in onStart, which runs after this and again after every stop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31601_activity_title);
        // The episode_controls layout is inflated into the music_controls stub; if inflation
        // yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Long-pressing the play button, the pause button or the buttons row opens the context
        // menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
            themeId = ThemeHelper.getActivityIndex(this, "com.obrerix.dubapps.Podcast31601");
        }

        // The index saved under "Track" in onSaveInstanceState comes back here, and onStart shows
        // it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // The intent's TRACK_INDEX picks the track when none was restored.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31601_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrack);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        setVolumeControlStream(3);
        // -1 selects the toolbar theme colour; onToolbarSwatchReady may later replace it with a
        // swatch colour.
        applyTextColor(-1);
    }
    /**
     * Builds the context menu from the shown episode's cache and player state; with no cache
     * service or playlist, only the header is set. Remote, uncached episodes get download, cancel,
     * stream, pause and stop entries; other episodes get play, pause and stop. Rewind needs a seek
     * position above 0, and delete needs a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isItemDownloadable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentFileUri());
            if (isItemDownloadable) {
                // The download entries also require offlineEnabled and a status that canDownload
                // accepts.
                if (offlineEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFileUri();
                CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. A file with status NONE or CANCELLED, for example, gets the
                // entry.
                boolean isStreamable = cacheService != null && status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
                if (isStreamable) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar shows a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isCached(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    /**
     * Captures the four items whose visibility other methods change. Without shareEnabled, the
     * share item is removed; with it, the item shows the share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, options);
        gotoTrackItem = options.findItem(R.id.goto_current_track);
        downloadItem = options.findItem(R.id.download);
        cancelDownloadItem = options.findItem(R.id.cancel_download);
        deleteItem = options.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = options.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            options.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, options, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * setIntent makes later getIntent calls see this intent. The playlist is replaced only when
     * the manager returns one, and the track changes only when TRACK_INDEX is present, so an
     * intent without it keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast31601_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrack != -1) {
                showTrack(requestedTrack);
            }
        }
    }
    /**
     * Options-menu counterparts of the context actions. Each handled ID returns true, including
     * when its guard fails.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.requestDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                    return true;
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.obrerix.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            // Jumps to the playlist's current track. With no playlist, or a current index of -1, a
            // long toast explains why instead.
            case R.id.goto_current_track:
                int errorMessageResId;
                if (playlist == null) {
                    errorMessageResId = R.string.error_no_playlist;
                } else {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex == -1) {
                        errorMessageResId = R.string.no_current_track;
                    } else {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                }
                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.removeFromCache(getCurrentFileUri());
                } else {
                    intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // The share text is the title, an optional list of details in parentheses, and the
                // URI. For title Ep 5, artist Host, no album and a parseable date, it becomes Ep 5
                // (Host, followed by the formatted date and a closing parenthesis, then a space
                // and the URI. A date DateParser cannot parse is dropped. Without a playlist, the
                // activity title is shared instead.
                String itemText = "";
                String currentTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String firstDetail = currentItem.artist;
                        String secondDetail = currentItem.album;
                        String dateText = currentItem.date;
                        boolean hasFirstDetail = firstDetail != null && firstDetail.length() > 0;
                        boolean hasSecondDetail = secondDetail != null && secondDetail.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasFirstDetail || hasSecondDetail || hasDate) {
                            title = title + " (";
                            if (hasFirstDetail) {
                                title = title + firstDetail;
                                if (hasSecondDetail) {
                                    title = title + ", " + secondDetail;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(dateText);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasSecondDetail) {
                                title = title + secondDetail;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(dateText);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(dateText);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                }
                            }

                            title = title + ")";
                        }
                        title = title + " ";
                        itemText = title + currentItem.uri;
                    }
                    currentTitle = itemText;
                }
                // Sent as a plain-text ACTION_SEND, wrapped in the listening_to string.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, currentTitle));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onPause() {
        super.onPause();

    }
    /**
     * Runs whenever the menu is prepared. The goto item is visible only when the player holds this
     * playlist and its current index is valid and not the shown track. The download items also
     * require offlineEnabled, and here cancel is shown for QUEUED files as well as DOWNLOADING
     * ones.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean shouldShow = isActivePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(shouldShow);
            }
        }
        if (offlineEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                boolean shouldShow = false;
                if (currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentFileUri())) {
                    shouldShow = true;
                }
                deleteItem.setVisible(shouldShow);
            }
        } else {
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
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores trackIndex under "Track" for onCreate to restore.
        savedInstanceState.putInt("Track", trackIndex);
    }
    @Override
    public void onStart() {
        // The order matters: the playlist and track are shown first, playMode is refreshed from
        // preferences, then both services are bound, the receivers are registered, and the
        // controls are synced. Each step has its own flag or null check, so repeated starts do not
        // bind or register twice.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast31601_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        showTrack(requestedTrack);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with BIND_AUTO_CREATE creating it if needed, and the
        // START intent carries player type 2.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.obrerix.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it can keep running after onStop
        // unbinds it. If it is already bound, only the cache files are reloaded.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.obrerix.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, 65);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast31601_cache.dat");
        }
        // Receivers are created only when null. onStop unregisters and nulls them, so each start
        // registers one of each.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obrerix.dubapps.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        // The cache is saved first, while cacheService is still set, then both services are
        // unbound and the receivers unregistered. statusText and seekBar are nulled so they are
        // looked up again after the next start.
        super.onStop();
        AudioCacheService.saveCache(this, cacheService);
        // audioBindRequested is reset together with the bound flag, so the next onStart binds
        // again. A bind still pending is released too.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the controls and header backgrounds unchanged. The text colour is
        // applied either way, and -1 there again falls back to the toolbar theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(textColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Sends the command first, then binds if not already bound. When the service is already bound,
     * no onServiceConnected will follow, so the controls are refreshed directly instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }
    /**
     * Chooses how to play the shown episode. Local files and assets play directly. Remote episodes
     * play from the cache when stored, stream in STREAM mode, and otherwise are downloaded first,
     * with playback queued by a pending intent. Live streams and other non-remote items do
     * nothing. Each PLAY intent carries trackIndex and the seek bar position, which is also stored
     * as the episode's progress; a bar at 95000 resumes there.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The playlist is handed to the bound player before the PLAY intent, so its TRACK_INDEX
        // refers to this list. When the player is not bound yet, audioConnection does the handover
        // when it connects.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setSendUpdates(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (item.isLocalFile() || item.isAsset()) {
            Intent playIntent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekPosition);
            }
            updateStatusText(CacheState.PLAYING);
            startAndBindService(playIntent);
            return;
        }
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }
        // Remote items need the cache to decide between cached playback, streaming and
        // downloading, so without it only an error toast appears.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (cacheService.isCached(item.uri)) {
            Intent playIntent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // The status shows STREAMING only when the player is already streaming this very file,
            // otherwise PLAYING.
            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheState.STREAMING : CacheState.PLAYING);
            startAndBindService(playIntent);
            return;
        }
        if (mode == PlayerType.STREAM) {
            Intent playIntent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // The reverse case: STREAMING unless the player is already on this file and playing it
            // locally.
            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                    ? CacheState.PLAYING : CacheState.STREAMING);
            startAndBindService(playIntent);
            return;
        }
        // Download mode: fetch the file first, playback starts from the cache
        if (canDownload(item.uri)) {
            // Needs a non-empty URI and mounted external storage. The seek position is saved first
            // so playback from the cache resumes there. If startDownload returns false, an error
            // toast appears.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (NetworkState.isExternalStorageMounted()) {
                    cacheService.setProgress(item.uri, getSeekPosition());
                    if (!cacheService.startDownload(uri, false, true, Podcast31601.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Applies the player's current state to this screen, like STATE_CHANGED handling but without
     * its track checks. Playing refreshes the controls and shows the cache status or PLAYING;
     * Paused blinks; Stopped resets the bar; Preparing shows buffering only for a remote file that
     * is not in the cache.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            stopStatusBlink();
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startStatusBlink();
            updateStatusText(CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopStatusBlink();
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopStatusBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
    /**
     * Reacts to player broadcasts. STATE_CHANGED is applied only for player type 2 with an item
     * matching the playlist's current item, and only while that current index is the shown track.
     * Any other state broadcast resets this screen to idle, with the bar at 0, the play button
     * showing and no blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.obrerix.dubapps.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // rejects any other string.
                    boolean isPlaying = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    CacheState nextCacheState;
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopStatusBlink();
                        nextCacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        nextCacheState = CacheState.PAUSED;
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        nextCacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }

                    updateStatusText(nextCacheState);
                    // After Playing, the goto item may need to appear or disappear.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                        return;
                    }
                    return;
                }
                resetSeekBar();
                updatePlayPauseButtons(false);
                stopStatusBlink();
                return;
            }
            // Position updates for the shown file move the seek bar and store the position in the
            // cache, so it is restored when the episode is shown again.
            if ("com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
                return;
            }
            if ("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // The player moved to another track, so the screen follows it; showTrack ignores an
            // index with no item.
            if ("com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                int nextTrackIndex = intent.getIntExtra("com.obrerix.dubapps.extra.TRACK_INDEX", -1);
                if (nextTrackIndex != trackIndex) {
                    showTrack(nextTrackIndex);
                }
                return;
            }
            // Errors are shown only while bound, and they are not filtered by file.
            if ("com.obrerix.dubapps.broadcast.ERROR".equals(action) && audioService != null) {
                updateStatusText(CacheState.ERROR);
            }
        }
    }
    /**
     * Reacts to cache broadcasts. LOADED is matched by file name against the two cache files;
     * every other action is handled only when its URI is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31601_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }
            if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
                return;
            }

            // A finished or already-cached download hides the progress bar and marks the file
            // DOWNLOADED.
            if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        // Stores the player's position with the DOWNLOADED status. -1 stands for
                        // "the player is not on this episode", and then only the status is set.
                        int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.updateProgress(uri, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            // Shows the deleted message, then 4500 ms later replaces it. PLAYING or PAUSED is
            // shown when the bound player is in that state, otherwise the cache status, and the
            // menus are refreshed.
            if ("com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast31601_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            // STATUS_CHANGE carries the file under FILE rather than FROM_URI, and its STATUS must
            // name a CacheState constant for valueOf.
            if ("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.obrerix.dubapps.extra.STATUS");
                    if (statusName != null) {
                        CacheState status = CacheState.valueOf(statusName);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }
    /**
     * Reacts to file downloader broadcasts for the shown file: progress text and bar, cancellation
     * and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // With a known total, both byte counts pass through toProgressUnits. The bar
                    // is shown while the converted progress is below the converted total and
                    // hidden once they meet. A total of 0 means the size is unknown, so only the
                    // byte count is shown and the bar is not touched.
                    long progressBytes = intent.getLongExtra("com.obrerix.dubapps.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.obrerix.dubapps.extra.TOTAL_BYTES", 0L);
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKb = TimeFormatter.toProgressUnits(progressBytes);
                        int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb ? 0 : 8);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
                return;
            }
            // Completion is handled through the cache receiver's DOWNLOADED broadcast instead.
            if ("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                return;
            }
            if ("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.obrerix.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
        }
    }
    /**
     * Refreshes the seek bar, times and buttons. When the player is prepared on the shown track,
     * its duration and position are used, and the tick loop is started if it is playing; otherwise
     * the cache's saved progress is shown. The seek listener is installed again on every call.
     */
    private void refreshPlaybackUi() {
        // Always looked up again, replacing any cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActivePlaylist = false;
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                isActivePlaylist = true;
            }
            boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                int currentTime;
                seekBar.setMax(audioService.getDuration());

                currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();
                setTotalTimeText(totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null) {
                    int savedProgress = cacheService.getProgress(currentItem.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without cache data, the bar is reset but the time text keeps its last value.
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the player only when it is on the shown track, but the new position
            // is always stored in the cache. Dragging on an episode that is not playing therefore
            // sets where startPlayback will begin.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            boolean isCurrentTrackPlaying = isCurrentTrack && audioService.isPlaying();
            updatePlayPauseButtons(isCurrentTrackPlaying);
        }
    }
    /**
     * Returns an empty string when no episode is shown; isCurrentFile never matches that value.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    private void refreshStatus(String uri) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(uri);
            updateStatusText(status);
        }
    }
    private void startStatusBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Makes the time text visible again, so a stop during a hidden phase does not leave it hidden.
     * Does nothing before the view has been looked up.
     */
    private void stopStatusBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {

        }
        @Override
        public final void onClick(View view) {
            // Goes through pausePlayback, which acts only when the shown track is the one playing.
            pausePlayback();
        }
    }
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {

        }
        @Override
        public final void onClick(View view) {
            // Plays with the preferred mode and logs a Play event.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31601");
        }
    }

}
