/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart resolves the playlist and track, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so the pairs of calls stay balanced. User
 * actions from buttons, the context menu and the options menu go out either as direct calls on a
 * bound service or as started-service intents. Broadcasts about playback state, position,
 * downloads and cache status come back in and update the seek bar, the status text and which menu
 * items are visible. The field trackIndex, an index into playlist, ties all of these paths
 * together.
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

import com.obrerix.dubapps.AudioService.PlaybackState;
import com.obrerix.dubapps.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity for a single episode. Nearly every handler reads trackIndex and playlist to decide
 * whether a service event concerns the episode on screen.
 */
public class Podcast_1587148850_f87dff2596_Episode extends AndromoActivity
{
   /**
    * One resolver is shared by every instance, because the field is static. It is used only by
    * isParentReachable, with the "material" key.
    */
   private static ParentChecker parentResolver = new ParentChecker();
   /**
    * Static flag read by onCreateContextMenu and onPrepareOptionsMenu. While it is false,
    * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu leaves
    * out both download entries.
    */
   private static boolean downloadsEnabled;

   /**
    * A value of -1 means unresolved. onCreate fills it in from ThemeHelper, and loadTrack passes
    * it to ThemeHelper.getAppName to build the analytics category.
    */
   int sourceId = -1;

   /**
    * Index of the shown episode in playlist. -1 means no episode is loaded. Only loadTrack assigns
    * it, and only after the playlist returns a non-null item for that index. It is saved under
    * "Track" in onSaveInstanceState.
    */
   private int trackIndex = -1;
   /**
    * Colour used to tint the play and pause icons and the time and status texts. applyAccentColor
    * replaces it with a swatch colour or a theme colour.
    */
   private int accentColor = -536870913;
   /**
    * When this is false, onCreateOptionsMenu removes the share item from the menu, so the share
    * case in onOptionsItemSelected cannot be chosen.
    */
   private boolean shareEnabled = false;
   /**
    * Light swatch colour, applied to the music controls and the episode header backgrounds.
    */
   private int toolbarColor;
   /**
    * Set to true only in audioConnection.onServiceConnected when a service instance is obtained.
    * Together with audioBindPending, it tells onStop whether unbindService is needed.
    */
   private boolean audioBound;
   /**
    * Set before bindService is called, so that a second onStart, or startPlayback, does not bind
    * again while the first bind is still connecting.
    */
   private boolean audioBindPending;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Set by cacheConnection.onServiceConnected. When it is true, onStart reloads the cache files
    * itself instead of waiting for the callback.
    */
   private boolean cacheBound;
   /**
    * Marks a cache bind that is still in progress. onStop unbinds when either this flag or
    * cacheBound is set.
    */
   private boolean cacheBindPending;
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Obtained in onCreate. It must exist before onStart registers the receivers and before onStop
    * unregisters them.
    */
   private LocalBroadcastManager broadcastManager;
   private FileDownloaderReceiver downloaderReceiver;
   private Playlist playlist;
   /**
    * These menu items stay null until onCreateOptionsMenu runs. Every update path null-checks them
    * because services and broadcasts can arrive before the menu is built.
    */
   private MenuItem gotoTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * The cached views below are looked up lazily on first use. onStop drops seekBar and
    * statusView, so they are looked up again later.
    */
   private ProgressBar downloadProgress;
   private TextView statusView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * Decides what the next blink tick does. When it is true the tick shows the current time, and
    * when it is false the tick hides it. The tick then flips the flag.
    */
   private boolean blinkVisible;
   /**
    * Starts as STREAM and is replaced from the preferences on every onStart. It is used by the
    * play button and by the Play context item.
    */
   private PlayerType playMode = PlayerType.STREAM;

   /**
    * Created together with the activity, so posted runnables run on the UI thread. It is used only
    * for the delayed status refresh after a delete.
    */
   private final Handler handler = new Handler();

   // toggles the current time display while blinking
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // The view is null until setCurrentTime first looks it up. Until then a tick only skips,
         // and the flag does not flip.
         if (Podcast_1587148850_f87dff2596_Episode.this.currentTimeView != null)
         {
            if (blinkVisible)
               Podcast_1587148850_f87dff2596_Episode.this.currentTimeView.setVisibility(View.VISIBLE);
            else
               Podcast_1587148850_f87dff2596_Episode.this.currentTimeView.setVisibility(View.INVISIBLE);

            // Flipping the flag after each tick makes the text alternate between visible and
            // invisible, which is the paused-state blink.
            blinkVisible = !blinkVisible;
         }
      }
   });

   @Override
   protected void setContentView()
   {
      // The layout must contain the music_controls view stub that onCreate inflates, along with
      // the other ids looked up in this class.
      setContentView(R.layout.audio_episode_main);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast_1587148850_f87dff2596_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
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
   protected boolean isDetailActivity()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentResolver.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void onToolbarSwatchReady(int lightColor, int accentColor)
   {
      // A light colour of -1 means the swatch has none. The controls and header then keep their
      // theme backgrounds, but the accent colour is still applied below.
      if (lightColor != -1)
      {
         toolbarColor = lightColor;

         LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);

         LinearLayout header = (LinearLayout) this.findViewById(R.id.episode_header);
         if (header != null)
            header.setBackgroundColor(toolbarColor);
      }

      this.applyAccentColor(accentColor);
   }

   private void applyAccentColor(int color)
   {
      // A colour of -1 asks for a colour from the toolbar theme. If that attribute does not
      // resolve, accentColor keeps its earlier value: the initial default or the last swatch
      // colour.
      if (color == -1)
      {
         // try to choose an appropriate accent color
         int attr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
         if (attr != 0)
         {
            color = ThemeAttrs.resolveControlColor(ThemeAttrs.getThemedContext(this, attr));
            accentColor = color;
         }
      }
      else
         accentColor = color;

      // SRC_IN keeps the icon's shape and replaces its colour, so both buttons take the accent
      // colour.
      ImageView playImage = (ImageView) this.findViewById(R.id.play);
      if (playImage != null)
         playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
      if (pauseImage != null)
         pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      TextView view;

      view = (TextView) this.findViewById(R.id.time_current);
      if (view != null)
         view.setTextColor(accentColor);

      view = (TextView) this.findViewById(R.id.status_text);
      if (view != null)
         view.setTextColor(accentColor);

      view = (TextView) this.findViewById(R.id.time_total);
      if (view != null)
         view.setTextColor(accentColor);

      view = (TextView) this.findViewById(R.id.track_text);
      if (view != null)
         view.setTextColor(accentColor);

      view = (TextView) this.findViewById(R.id.date_text);
      if (view != null)
         view.setTextColor(accentColor);
   }

   /**
    * The same instance is attached to the pause button and, while playback is running, to
    * buttonsView. It only sends a pause request for the shown track.
    */
   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public final void onClick(View view)
      {
         pausePlayback();
      }
   }

   /**
    * Plays using the preferred playMode. The analytics event is recorded even when play() returns
    * without starting anything.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public final void onClick(View view)
      {
         play(playMode);

         getActivityTitleForAnalytics();
         Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587148850_f87dff2596");
      }
   }

   /**
    * Single instances allow updatePlayPauseButtons to switch buttonsView between the two listeners
    * without creating new ones.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * Builds the menu for the play, pause and buttons views registered in onCreate. Nothing beyond
    * the header is added unless both cacheService and playlist are set. The ids 11 to 19 are
    * handled in onContextItemSelected.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null)
         return;

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (cacheService != null && playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         // This branch covers a remote episode that is not yet cached, so it can offer download,
         // cancel and stream. The else branch covers local, asset and already cached episodes.
         if (item != null && item.isRemote() && !cacheService.isCached(this.getCurrentUri()))
         {
            // The two download entries need the global flag and a cache state that is not QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING.
            if (downloadsEnabled && canDownload(this.getCurrentUri()))
            {
               addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(this.getCurrentUri()))
               addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            String uri = this.getCurrentUri();

            boolean showMenuItemSTREAM = true;
            // offer streaming only if the track isn't already streaming, downloading or playing
            if (cacheService != null)
            {
               CacheItem.CacheState state = cacheService.getStatus(uri);
               if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)
                  showMenuItemSTREAM = false;
            }

            if (showMenuItemSTREAM)
            {
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause and stop are offered only when the service holds this playlist at this track
            // index. That way they never act on a different episode.
            if (this.isPlayingCurrentTrack())
            {
               if (audioService.isPlaying())
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (this.isPlayingCurrentTrack())
            {
               if (audioService.isPlaying() || audioService.isPaused())
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         }
         else
         {
            // When audioService is null, isPlayingCurrentTrack returns false, so the condition
            // stops before audioService.isPlaying is evaluated and Play is always offered.
            if (audioService == null)
            {
               if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
               if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);

               if (this.isPlayingCurrentTrack())
               {
                  if (audioService.isPlaying())
                     addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isPlayingCurrentTrack())
               {
                  if (audioService.isPlaying() || audioService.isPaused())
                     addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
         }

         // Rewind appears only when the bar shows a position past zero.
         if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

         // Delete is offered for any cached URI, whether the episode came from the remote branch
         // or the local one.
         if (cacheService.isCached(this.getCurrentUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
   }

   /**
    * An item is added only when no item with that id exists yet, so one id is never listed twice
    * in the same menu.
    */
   private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId)
   {
      if (menu.findItem(menuItemId) == null)
         menu.add(0, menuItemId, 0, titleId);
   }

   /**
    * Cases that return directly skip the analytics event. Only STREAM, PLAY, and PLAY_AND_DOWNLOAD
    * with a valid item reach the "Play" trackEvent after the switch, through break.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      Intent intent;

      switch (menuItem.getItemId())
      {
         case 11: // PLAY_AND_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null)
               {
                  // A fresh request code keeps this PendingIntent separate from earlier ones that
                  // were created for other episodes.
                  int requestCode = RequestCodes.next();
                  PendingIntent pendingIntent = Podcast_1587148850_f87dff2596.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                  // With the cache service bound, the download starts directly. Without it, a
                  // DOWNLOAD intent carrying AUTOPLAY true and the pending intent starts the
                  // service instead.
                  if (cacheService != null)
                  {
                     cacheService.startDownload(this.getCurrentUri(), false, true, pendingIntent);
                  }
                  else
                  {
                     intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", this.getCurrentUri());
                     intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
                     intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(intent);
                  }
                  break;
               }
            }
            return true;
         }

         case 12: // DOWNLOAD:
         {
            // A plain download does not autoplay. The intent fallback sends AUTOPLAY false when
            // the service is not bound.
            if (cacheService != null)
            {
               cacheService.requestDownload(this.getCurrentUri(), false);
            }
            else
            {
               intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;
         }

         case 13: // CANCEL_DOWNLOAD:
         {
            // Cancelling has no intent fallback, so it does nothing while the cache service is
            // unbound.
            if (cacheService != null)
               cacheService.cancelDownload(this.getCurrentUri());
            return true;
         }

         case 14: // STREAM:
         {
            play(PlayerType.STREAM);
            break;
         }

         case 15: // PLAY:
         {
            play(playMode);
            break;
         }

         case 16: // PAUSE:
         {
            if (isPlayingCurrentTrack())
               pausePlayback();
            return true;
         }

         case 17: // STOP:
         {
            // STOP is sent only when the service holds this playlist, whichever of its tracks is
            // playing.
            if (isPlaylistActive())
            {
               intent = new Intent("com.obrerix.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         }

         case 18: // REWIND
         {
            // The service is moved to position 0, and the stored progress of the playlist's
            // current item is cleared. The shown bar is reset only if that item is the episode on
            // screen.
            if (isPlaylistActive())
            {
               audioService.seekTo(0);

               if (cacheService != null && playlist != null)
               {
                  AudioItem item = playlist.getCurrentItem();
                  if (item != null)
                     cacheService.setProgress(item.uri, 0);
               }

               if (this.getSeekBar() != null && isPlayingCurrentTrack())
               {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }
            return true;
         }

         case 19: // DELETE:
         {
            if (cacheService != null)
            {
               cacheService.removeFromCache(this.getCurrentUri());
            }
            else
            {
               intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", this.getCurrentUri());
               startService(intent);
            }
            return true;
         }

         default:
            return super.onContextItemSelected(menuItem);
      }

      // Reached only through a break in the switch: STREAM, PLAY, or PLAY_AND_DOWNLOAD once an
      // item was found.
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587148850_f87dff2596");

      return true;
   }

   /**
    * Keeps references to the goto, download, cancel and delete items so that onPrepareOptionsMenu,
    * updateGotoItem and updateMenuItems can toggle them later.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      this.gotoTrackItem = menu.findItem(R.id.goto_current_track);

      this.downloadItem = menu.findItem(R.id.download);

      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);

      this.deleteItem = menu.findItem(R.id.delete);

      // When sharing is enabled, the item is pinned to the toolbar with the share icon. When it is
      // disabled, the item is removed so it cannot appear at all.
      if (shareEnabled)
      {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Handled ids end by returning true. Unknown ids go to the superclass handler.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;

      switch (item.getItemId())
      {
         case R.id.cancel_download:
         {
            if (cacheService != null)
               cacheService.cancelDownload(this.getCurrentUri());
            break;
         }

         case R.id.delete:
         {
            if (cacheService != null)
            {
               cacheService.removeFromCache(this.getCurrentUri());
            }
            else
            {
               intent = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", this.getCurrentUri());
               startService(intent);
            }
            break;
         }

         case R.id.download:
         {
            if (cacheService != null)
            {
               cacheService.requestDownload(this.getCurrentUri(), false);
            }
            else
            {
               intent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.obrerix.dubapps.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
               startService(intent);
            }
            break;
         }

         case R.id.goto_current_track:
         {
            // messageId is set only on the failure paths. A playlist with no current index (-1)
            // shows no_current_track, and a missing playlist shows error_no_playlist.
            int messageId = 0;

            if (playlist != null)
            {
               int index = playlist.getCurrentIndex();
               if (index != -1)
               {
                  // Jumps the view to the episode the playlist marks as current, which is the one
                  // the service is playing when the playlists are shared.
                  loadTrack(index);
                  break;
               }
               else
                  messageId = R.string.no_current_track;
            }
            else
               messageId = R.string.error_no_playlist;

            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            break;
         }

         case R.id.preferences:
         {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
         }

         case R.id.rewind:
         {
            if (this.isPlaylistActive())
            {
               audioService.seekTo(0);

               if (cacheService != null && playlist != null)
               {
                  AudioItem currentItem = playlist.getCurrentItem();
                  if (currentItem != null)
                     cacheService.setProgress(currentItem.uri, 0);
               }

               if (this.getSeekBar() != null && this.isPlayingCurrentTrack())
               {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }
            break;
         }

         // Builds the share text as title, an optional parenthesised part of artist, album and
         // short date, then the URI. For example, title "Ep 5", artist "Host" and album "Season 1"
         // give "Ep 5 (Host, Season 1) " followed by the URI.
         case R.id.share:
         {
            String title = this.getTitle().toString();

            // With no playlist, the activity title is used. With a playlist but no item at
            // trackIndex, the title becomes empty and the text has only the listening_to wrapper.
            if (playlist != null)
            {
               AudioItem shareItem = playlist.getItem(trackIndex);
               if (shareItem != null)
               {
                  title = shareItem.title;
                  String artist = shareItem.artist;
                  String album = shareItem.album;
                  String releaseDate = shareItem.date;
                  boolean hasArtist = artist != null && artist.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                  if (hasArtist || hasAlbum || hasReleaseDate)
                  {
                     title += " (";

                     if (hasArtist)
                     {
                        title += artist;

                        if (hasAlbum)
                           title += ", " + album;

                        if (hasReleaseDate)
                        {
                           // The date is added only when DateParser returns a date. It is
                           // formatted as a short date with abbreviated parts.
                           final Date date = DateParser.parse(releaseDate);
                           if (date != null)
                              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if (hasAlbum)
                     {
                        title += album;

                        if (hasReleaseDate)
                        {
                           final Date date = DateParser.parse(releaseDate);
                           if (date != null)
                              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if (hasReleaseDate)
                     {
                        final Date date = DateParser.parse(releaseDate);
                        if (date != null)
                           title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }

                     title += ")";
                  }

                  title += " " + shareItem.uri;
               }
               else
                  title = "";
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The text goes to any app that accepts an ACTION_SEND with plain text, wrapped in the
            // listening_to string.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
            startActivity(intent);
            break;
         }

         case R.id.stop:
         {
            if (this.isPlaylistActive())
            {
               intent = new Intent("com.obrerix.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            break;
         }

         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * The goto item shows when the service holds this playlist and that playlist's current index is
    * a real track other than the one on screen. Cancel here shows for QUEUED or DOWNLOADING, while
    * updateMenuItems checks DOWNLOADING only.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (this.gotoTrackItem != null)
      {
         boolean isTrackActive = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());

         if (isTrackActive)
         {
            int currentTrackIndex = playlist.getCurrentIndex();

            final boolean currentTrackAvailable = (currentTrackIndex != -1 && currentTrackIndex != trackIndex);

            this.gotoTrackItem.setVisible(currentTrackAvailable);
         }
         else
            this.gotoTrackItem.setVisible(false);
      }

      if (downloadsEnabled)
      {
         if (cacheService != null && playlist != null)
         {
            String uri = this.getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // The name covers an episode that is remote and not cached, which is the only case
            // where download and cancel can apply.
            boolean trackIsAudio = item != null && item.isRemote() && !cacheService.isCached(uri);

            if (this.downloadItem != null)
               this.downloadItem.setVisible(trackIsAudio && canDownload(uri));

            if (this.cancelDownloadItem != null)
               this.cancelDownloadItem.setVisible(trackIsAudio && isQueuedOrDownloading(uri));

            if (this.deleteItem != null)
               this.deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(this.getCurrentUri()));
         }
         else
         {
            if (this.downloadItem != null)
               this.downloadItem.setVisible(false);

            if (this.cancelDownloadItem != null)
               this.cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
               deleteItem.setVisible(false);
         }
      }
      else
      {
         if (this.downloadItem != null)
            this.downloadItem.setVisible(false);

         if (this.cancelDownloadItem != null)
            this.cancelDownloadItem.setVisible(false);

         if (deleteItem != null)
            deleteItem.setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed()
   {
      // finish is called before the default back handling runs.
      this.finish();

      super.onBackPressed();
   }

   /**
    * Sets up views once, in order: broadcast manager, toolbar title, controls stub, button
    * listeners and context menus, source id, saved track index, ad banner, volume stream and
    * accent colour. Services and receivers are attached later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1587148850_f87dff2596_activity_title);

      // The stub is replaced by the episode controls layout. Passing NO_ID to setInflatedId leaves
      // the inflated root with the id from its own layout instead of the stub's id.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);
         View inflatedView = stub.inflate();
         if (inflatedView == null)
            stub.setVisibility(View.GONE);
      }


      if (this.playButton == null)
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      if (this.playButton != null)
      {
         this.playButton.setOnClickListener(playClickListener);
         // Registering the buttons for context menus is what makes onCreateContextMenu run on a
         // long press.
         this.registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      if (this.pauseButton != null)
      {
         this.pauseButton.setOnClickListener(pauseClickListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if (this.buttonsView == null)
         this.buttonsView = this.findViewById(R.id.buttons);
      if (this.buttonsView != null)
         this.registerForContextMenu(this.buttonsView);

      if (sourceId == -1)
         sourceId = ThemeHelper.getActivityIndex(this, "com.obrerix.dubapps.Podcast_1587148850_f87dff2596");

      // The restored index stays in trackIndex, so onStart reloads that episode instead of the one
      // named by the intent's TRACK_INDEX.
      if (savedInstanceState != null)
      {
         trackIndex = savedInstanceState.getInt("Track");

         if (playlist != null && trackIndex != -1)
            loadTrack(trackIndex);
      }

      if (playlist != null && trackIndex == -1)
      {
         Intent intent = getIntent();
         if (intent != null)
         {
            // This local variable shadows the field. loadTrack only stores the index once it finds
            // an item there.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast_1587148850_f87dff2596_PlaylistManager.getCurrentPlaylist();
            loadTrack(trackIndex);
         }
      }

      LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, adLayout);

      // The hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      applyAccentColor(-1);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Saved under "Track" and read back in onCreate. Bundle.getInt returns 0 when the key is
      // missing.
      outState.putInt("Track", trackIndex);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Replacing the intent means later onStart calls read the new TRACK_INDEX. A null playlist from
    * the manager keeps the existing one, and an index of -1 leaves the shown episode unchanged.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         this.setIntent(intent);

         Playlist playlist = Podcast_1587148850_f87dff2596_PlaylistManager.getCurrentPlaylist();
         if (playlist != null)
            this.playlist = playlist;

         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1)
            loadTrack(trackIndex);
      }
   }

   /**
    * Each start re-resolves the playlist and track, refreshes playMode, binds any services that
    * are not bound, reloads cache data if already bound, and registers all three receivers. It
    * ends with a seek bar refresh, which does nothing until audioService is connected.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      if (playlist == null)
         playlist = Podcast_1587148850_f87dff2596_PlaylistManager.getCurrentPlaylist();

      if (playlist != null)
      {
         int trackIndex;
         // A saved or already-loaded index wins over the intent, so rotation or returning to the
         // screen keeps the shown episode.
         if (this.trackIndex != -1)
            trackIndex = this.trackIndex;
         else
         {
            Intent intent = getIntent();
            if (intent != null)
               trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            else
               trackIndex = -1;
         }

         if (trackIndex != -1)
            loadTrack(trackIndex);
      }

      playMode = PodcastPreferences.getDefaultPlayMode(this);

      if (!audioBound && !audioBindPending)
      {
         audioBindPending = true;
         Intent intent = new Intent("com.obrerix.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
         // Player type 2 is the value play() also sends. The receiver and onServiceConnected
         // compare against it to recognise this screen's playback.
         intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindPending)
      {
         cacheBindPending = true;
         Intent intent = new Intent("com.obrerix.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // The service is also started, not only bound, so it keeps running after onStop unbinds
         // it.
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
      }
      else if (cacheBound)
      {
         if (cacheService != null)
         {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1587148850_f87dff2596_cache.dat");
         }
      }

      // onStop sets the receivers to null, so each start registers fresh ones and a receiver is
      // never registered twice.
      if (audioReceiver == null)
      {
         // Register receiver to get changes in audio state,
         // allowing us to update our seekbar and timer.

         IntentFilter intentFilter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.obrerix.dubapps.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }

      if (downloaderReceiver == null)
      {
         // Register for download complete and cancelled notifications
         // so that we can update our UI accordingly

         IntentFilter intentFilter = new IntentFilter("com.obrerix.dubapps.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS");
         intentFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }

      if (cacheReceiver == null)
      {
         // Register receiver to get download and cache status
         // messages from the cache service.

         IntentFilter intentFilter = new IntentFilter("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.ERROR");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null)
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }

      // Before the audio service connects, this only re-finds the seek bar. The connection
      // callback calls it again once audioService is set.
      updateSeekBar();
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The cache is saved before the service reference is cleared below, while cacheService may
      // still be set.
      AudioCacheService.saveCache(this, cacheService);

      // Unbinding is needed whenever bindService was called, including while a bind is still
      // pending. Clearing the flags lets the next onStart bind again.
      if (audioBound || audioBindPending)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioBindPending = false;
         audioService = null;
      }

      if (cacheBound || cacheBindPending)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindPending = false;
         cacheService = null;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (cacheReceiver != null)
      {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // These two views are dropped, so the next access looks them up again. A null seekBar also
      // ends the progressUpdater loop at its next run.
      statusView = null;
      seekBar = null;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, adLayout);
   }

   /**
    * An index with no item is ignored, and trackIndex keeps its previous value. Otherwise the text
    * views, cache status, stored progress, duration, menus and playback buttons are all refreshed
    * for the new episode.
    */
   private void loadTrack(int index)
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            this.trackIndex = index;

            String title = item.title;
            String description = item.description;
            String dateText = "";

            // A parseable date is shown as an abbreviated span relative to now, with minute
            // resolution. An unparseable date is shown as the raw string.
            if (item.date != null && item.date.length() > 0)
            {
               final Date date = DateParser.parse(item.date);
               final Date now = new Date();

               if (date != null)
                  dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               else
                  dateText = item.date;
            }

            TextView titleText = (TextView) this.findViewById(R.id.title_text);
            if (titleText != null)
               titleText.setText(title);

            TextView trackText = (TextView) this.findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null)
            {
               // The label is one-based: index 0 in a playlist of 12 gives the arguments 1 and 12.
               String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
               if (trackText != null)
               {
                  trackText.setText(trackLabel);
                  trackText.setVisibility(View.VISIBLE);
               }
            }
            else if (trackText != null)
               trackText.setVisibility(View.GONE);

            TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0)
            {
               if (dateTextView != null)
               {
                  dateTextView.setText(dateText);
                  dateTextView.setVisibility(View.VISIBLE);
               }
            }
            else if (dateTextView != null)
               dateTextView.setVisibility(View.GONE);

            String descriptionText = description;
            if (descriptionText == null)
               descriptionText = getString(R.string.no_description);

            TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
            if (descriptionTextView != null)
               descriptionTextView.setText(descriptionText);

            TextView artistHeadingView = (TextView) this.findViewById(R.id.artist_heading);
            View artistLineView = this.findViewById(R.id.artist_line);
            TextView artistView = (TextView) this.findViewById(R.id.artist_text);

            String artist = "";
            if (artist.length() > 0)
            {
               if (artistHeadingView != null)
                  artistHeadingView.setVisibility(View.VISIBLE);

               if (artistLineView != null)
                  artistLineView.setVisibility(View.VISIBLE);

               if (artistView != null)
               {
                  artistView.setText(artist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingView != null)
                  artistHeadingView.setVisibility(View.GONE);

               if (artistLineView != null)
                  artistLineView.setVisibility(View.GONE);

               if (artistView != null)
                  artistView.setVisibility(View.GONE);
            }

            // The download bar stays visible only while this URI is DOWNLOADING, so switching
            // episodes does not leave another download's bar showing.
            updateCacheStatus(item.uri);

            if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
               hideDownloadProgress();

            // Stored progress is applied only when it is greater than 0.
            restoreProgress(item.uri);

            // Duration is used as seconds here, while the bar works in milliseconds. A duration of
            // 90 gives a bar max of 90000, the same unit as the positions from getPosition.
            if (item.duration > 0)
            {
               setTotalTime(TimeFormatter.formatSeconds(item.duration));

               if (this.getSeekBar() != null)
                  this.seekBar.setMax(item.duration * 1000);
            }

            this.updateGotoItem();
            this.updateMenuItems();
            updatePlaybackState();

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast (" + ThemeHelper.getAppName(this, sourceId) + ")", "Show Track", title);
         }
      }
   }

   /**
    * Does nothing unless trackIndex is valid in the playlist. Local and asset files play at once.
    * Remote items that are not live streams play from the cache, stream in STREAM mode, or
    * otherwise download with an autoplay intent. Other items, such as live streams, cause no
    * action.
    */
   private void play(PlayerType playerType)
   {
      if (playlist != null && playlist.isValidIndex(trackIndex))
      {
         // The bound service is handed this playlist and player type 2 before the PLAY intent is
         // sent, and it is asked to send updates.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setSendUpdates(true);
         }

         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            if (item.isLocalFile() || item.isAsset())
            {
               // Playback starts from the position the seek bar shows, in milliseconds. That
               // position is also stored as the episode's progress.
               int seekPosition = this.getSeekPosition();

               Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
               intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekPosition);

               if (cacheService != null)
                  cacheService.setProgress(item.uri, seekPosition);

               updateStatus(CacheState.PLAYING);
               startPlayback(intent);
            }
            else if (!item.isLiveStream() && item.isRemote())
            {
               if (cacheService != null)
               {
                  if (cacheService.isCached(item.uri))
                  {
                     // audio file is cached, always use that file and ignore playmode setting

                     int seekPosition = this.getSeekPosition();

                     Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                     intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekPosition);

                     cacheService.setProgress(item.uri, seekPosition);

                     CacheState state;
                     // If the service is already on this URI and streaming, the label stays
                     // STREAMING instead of switching to PLAYING.
                     if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        state = CacheState.STREAMING;
                     else
                        state = CacheState.PLAYING;
                     updateStatus(state);

                     startPlayback(intent);
                  }
                  else if (playerType == PlayerType.STREAM)
                  {
                     // not cached, but we're doing stream mode, always use the remote file

                     int seekPosition = this.getSeekPosition();

                     Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 2);
                     intent.putExtra("com.obrerix.dubapps.extra.SEEK_TO", seekPosition);

                     cacheService.setProgress(item.uri, seekPosition);

                     CacheState state;
                     // A stream request for a URI the service is already playing from a local file
                     // keeps the PLAYING label.
                     if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                        state = CacheState.PLAYING;
                     else
                        state = CacheState.STREAMING;
                     updateStatus(state);

                     startPlayback(intent);
                  }
                  else if (canDownload(item.uri))
                  {
                     // not cached and not streaming, download the file

                     String uri = item.uri;
                     if (uri != null && uri.length() > 0)
                     {
                        // Downloads need mounted external storage. Otherwise a toast explains that
                        // the download could not start.
                        if (NetworkState.isExternalStorageMounted())
                        {
                           // The seek position is stored first, so the autoplay that follows the
                           // download can start from the same point.
                           int seekPosition = this.getSeekPosition();
                           cacheService.setProgress(item.uri, seekPosition);

                           if (!cacheService.startDownload(uri, false, true, Podcast_1587148850_f87dff2596.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               else
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   // **************************************************
   // Seekbar handling
   // **************************************************

   private SeekBar getSeekBar()
   {
      // Lazy lookup that re-finds the bar after onStop has set it to null.
      if (this.seekBar == null)
         this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      return this.seekBar;
   }

   private int getSeekPosition()
   {
      // Returns 0 when the bar is missing, so playback then starts from the beginning.
      int seekPosition = 0;
      if (this.getSeekBar() != null)
         seekPosition = this.seekBar.getProgress();
      return seekPosition;
   }

   private void restoreProgress(String filename)
   {
      if (cacheService != null)
      {
         final int progress = cacheService.getProgress(filename);
         if (progress > 0 && this.getSeekBar() != null)
         {
            this.seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
         }
      }
   }

   private void resetProgress()
   {
      // The bar is reset to 0 and the time shows "0:00". This is the display for stopped playback,
      // or for playback of another episode.
      if (this.seekBar == null)
         this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

      if (this.seekBar != null)
         this.seekBar.setProgress(0);

      this.setCurrentTime("0:00");
   }

   private void setTotalTime(String totalTime)
   {
      if (this.totalTimeView == null)
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      if (this.totalTimeView != null)
         this.totalTimeView.setText(totalTime);
   }

   private void setCurrentTime(String time)
   {
      if (this.currentTimeView == null)
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      if (this.currentTimeView != null)
         this.currentTimeView.setText(time);
   }

   // **************************************************
   // Menu item handling
   // **************************************************

   private void updateGotoItem()
   {
      // The menu is invalidated only when the visibility actually changes, which avoids rebuilding
      // it on every Playing broadcast.
      if (this.gotoTrackItem != null)
      {
         boolean currentSetting = this.gotoTrackItem.isVisible();

         // The item is shown when the service holds this playlist and the playlist's current index
         // is not the shown one.
         final boolean isTrackActive = audioService != null && trackIndex != -1 && this.isPlaylistActive();
         boolean currentTrackAvailable = false;

         if (isTrackActive)
         {
            final boolean isNotCurrent = !this.isCurrentTrack();
            currentTrackAvailable = isNotCurrent;
         }

         if (currentSetting != currentTrackAvailable)
         {
            this.gotoTrackItem.setVisible(currentTrackAvailable);

            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * The flag is raised when any of the three items changes visibility, so the menu is invalidated
    * at most once per call.
    */
   private void updateMenuItems()
   {
      int optionsChanged = 0;

      if (cacheService != null && playlist != null)
      {
         String uri = this.getCurrentUri();
         boolean trackIsAudio = false;
         AudioItem item = playlist.getItem(trackIndex);
         // Only a remote item that is not cached can offer download or cancel. A remote item that
         // is cached offers delete.
         if (item != null && item.isRemote() && !cacheService.isCached(uri))
            trackIsAudio = true;

         if (this.downloadItem != null)
         {
            final boolean currentSetting = this.downloadItem.isVisible();
            final boolean newSetting = trackIsAudio && canDownload(uri);

            if (currentSetting != newSetting)
            {
               this.downloadItem.setVisible(newSetting);
               optionsChanged = 1;
            }
         }

         if (this.cancelDownloadItem != null)
         {
            final boolean currentSetting = this.cancelDownloadItem.isVisible();
            final boolean newSetting = trackIsAudio && isDownloading(uri);

            if (currentSetting != newSetting)
            {
               this.cancelDownloadItem.setVisible(newSetting);
               optionsChanged = 1;
            }
         }

         if (this.deleteItem != null)
         {
            final boolean currentSetting = this.deleteItem.isVisible();
            final boolean newSetting = item != null && item.isRemote() && cacheService.isCached(this.getCurrentUri());

            if (currentSetting != newSetting)
            {
               this.deleteItem.setVisible(newSetting);
               optionsChanged = 1;
            }
         }
      }
      else
      {
         // Without the cache service or a playlist, all three items are hidden.
         if (this.downloadItem != null)
         {
            if (this.downloadItem.isVisible())
            {
               this.downloadItem.setVisible(false);
               optionsChanged = 1;
            }
         }

         if (this.cancelDownloadItem != null)
         {
            if (this.cancelDownloadItem.isVisible())
            {
               this.cancelDownloadItem.setVisible(false);
               optionsChanged = 1;
            }
         }

         if (this.deleteItem != null)
         {
            if (this.deleteItem.isVisible())
            {
               this.deleteItem.setVisible(false);
               optionsChanged = 1;
            }
         }
      }

      if (optionsChanged != 0)
         supportInvalidateOptionsMenu();
   }

   private void setStatusText(String statusText)
   {
      if (statusView == null)
         statusView = (TextView) this.findViewById(R.id.status_text);
      if (statusView != null)
         statusView.setText(statusText);
   }

   /**
    * Prefers the cache service's status and uses fallback only for NONE or when the service is
    * unbound. For example, a playing episode whose status is DOWNLOADED keeps the DOWNLOADED
    * label.
    */
   private CacheState resolveCacheState(String filename, CacheState fallback)
   {
      CacheState state = cacheService != null ? cacheService.getStatus(filename) : CacheState.NONE;
      return (state != CacheState.NONE ? state : fallback);
   }

   private void updateStatus(CacheState state)
   {
      if (statusView == null)
         statusView = (TextView) this.findViewById(R.id.status_text);
      if (statusView != null)
      {
         // STOPPED and READY show no text. Every other state shows its own label.
         if (state != CacheState.STOPPED && state != CacheState.READY)
            statusView.setText(state.getLabel(this));
         else
            statusView.setText("");
      }
   }

   private void updateCacheStatus(String filename)
   {
      if (cacheService != null)
         updateStatus(cacheService.getStatus(filename));
   }

   private void hideDownloadProgress()
   {
      if (downloadProgress == null)
         downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
      if (downloadProgress != null)
         downloadProgress.setVisibility(View.GONE);
   }

   // stores the given state, with the current playback position if there is one
   private void saveCacheState(String uri, CacheState state)
   {
      if (uri != null && cacheService != null && playlist != null)
      {
         int position;
         // A null playlist or unbound cache service skips the save entirely.
         if (isPlayingCurrentTrack())
            position = audioService.getPosition();
         else
            position = -1;

         if (position != -1)
            cacheService.updateProgress(uri, position, state);
         else
            cacheService.setStatus(uri, state);
      }
   }

   // **************************************************
   // Player and download functionality
   // **************************************************

   private void updatePlaybackState()
   {
      if (audioService != null)
      {
         updatePlayPauseButtons(audioService.isPlaying());

         PlaybackState state = audioService.getState();

         if (state == PlaybackState.Playing)
         {
            updateSeekBar();
            stopBlinking();
            updateStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
         }
         else if (state == PlaybackState.Paused)
         {
            startBlinking();
            updateStatus(CacheState.PAUSED);
         }
         else if (state == PlaybackState.Stopped)
         {
            resetProgress();
            stopBlinking();
            updateStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
         }
         else if (state == PlaybackState.Preparing)
         {
            stopBlinking();

            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null)
               {
                  // "Buffering" is shown only for remote episodes that are not cached. Local or
                  // cached playback does not need to fill a buffer.
                  if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
                     this.setStatusText(this.getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Acts only when the service's current track is this one, so pausing never stops a different
    * episode. PAUSED is stored in the cache before the PAUSE intent is sent.
    */
   private void pausePlayback()
   {
      int trackIndex = this.trackIndex;

      boolean isTrackActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

      if (isTrackActive)
      {
         if (cacheService != null)
            cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

         Intent intent = new Intent("com.obrerix.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Polls the service once a second while playing and reposts itself only while isPlaying is
    * true. The loop ends on pause, on stop, or when seekBar is null.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
         {
            // The bar moves only while the service is on this episode, but the loop keeps running
            // as long as anything is playing.
            boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (activePlaylist)
            {
               int progress = audioService.getPosition();
               // A non-positive position is shown as the start, "0:00".
               if (progress > 0)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.formatTime(progress));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }

            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Returns NONE when the cache service is unbound, so callers treat the episode as uncached.
    */
   private CacheState getCacheState(String uri)
   {
      return cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
   }

   /**
    * When the service is prepared and on this track, the bar uses the live duration and position
    * and starts the one-second updater. Otherwise it uses the stored progress, or 0. The seek
    * listener is attached again on every call.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null)
      {
         boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

         if (audioService.isPrepared() && activePlaylist)
         {
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if (progress > 0)
            {
               seekBar.setProgress(progress);
               setCurrentTime(TimeFormatter.formatTime(progress));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            // Total time comes from the service's duration here, replacing the feed value set by
            // loadTrack.
            setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
         else
         {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null)
            {
               final int progress = cacheService.getProgress(item.uri);
               if (progress > 0)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.formatTime(progress));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            else
               seekBar.setProgress(0);
         }

         // Only user drags act. The service seeks only when it is on this track, but the new
         // progress is always stored, so a later play() starts from it.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser)
            {
               // ignore change events that are invoked from the progressUpdater
               if (fromUser && audioService != null)
               {
                  boolean activePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                  if (activePlaylist)
                     audioService.seekTo(progress);
                  setCurrentTime(TimeFormatter.formatTime(progress));

                  if (cacheService != null)
                     cacheService.setProgress(getCurrentUri(), progress);
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar _seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar _seekBar)
            {
            }
         });

         // The pause button shows only while this exact episode is playing.
         updatePlayPauseButtons(audioService.isPlaying() && (activePlaylist));
      }
   }

   /**
    * After the service is started, an unbound activity binds so it can read positions. If it is
    * already bound, the seek bar is refreshed at once. Otherwise onServiceConnected refreshes it.
    */
   private void startPlayback(Intent intent)
   {
      this.startService(intent);

      // If we're not bound (either because the connection failed or because
      // this is the very first time the audio service will be called), then
      // bind so that we'll be able to access the current position once playback starts.

      if (!audioBound)
      {
         audioBindPending = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
         updateSeekBar();
   }

   private boolean isCurrentFile(String filename)
   {
      // Null and empty names never match, so the empty fallback from getCurrentUri cannot match a
      // broadcast.
      return filename != null && filename.length() > 0 && filename.equals(this.getCurrentUri());
   }

   private boolean isCurrentTrack()
   {
      // Compares the activity's own playlist index, not the service's, with the shown track.
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   private boolean isPlayingCurrentTrack()
   {
      // True when the service holds this playlist at the shown index, whether it is playing,
      // paused or stopped.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
   }

   /**
    * A true argument means playing. The pause button is shown, the play button is hidden, and a
    * tap on buttonsView pauses. A false argument reverses all three.
    */
   private void updatePlayPauseButtons(final boolean visible)
   {
      if (this.playButton == null)
         this.playButton = (ImageButton) findViewById(R.id.play);

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) findViewById(R.id.pause);

      if (this.buttonsView == null)
         this.buttonsView = this.findViewById(R.id.buttons);

      if (this.buttonsView != null)
         this.buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);

      if (this.playButton != null)
         this.playButton.setVisibility(visible ? View.GONE : View.VISIBLE);

      if (this.pauseButton != null)
         this.pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   private void startBlinking()
   {
      if (blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Stops only if the time view exists, and then forces it visible so that stopping never leaves
    * the time hidden.
    */
   private void stopBlinking()
   {
      if (blinkTimer != null)
      {
         if (this.currentTimeView != null)
         {
            blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Downloading is allowed unless the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For
    * example, CANCELLED or STREAMING allow it, while an unbound cache service does not.
    */
   private boolean canDownload(String filename)
   {
      if (cacheService == null)
         return false;

      CacheState state = cacheService.getStatus(filename);
      return !(
            state == CacheState.QUEUED
                  || state == CacheState.DOWNLOADING
                  || state == CacheState.DOWNLOADED
                  || state == CacheState.PLAYING
      );
   }

   private boolean isQueuedOrDownloading(String filename)
   {
      if (cacheService == null)
         return false;

      CacheState state = cacheService.getStatus(filename);
      return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
   }

   private boolean isDownloading(String filename)
   {
      if (cacheService == null)
         return false;

      CacheState state = cacheService.getStatus(filename);
      return state == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * Checks only that the playlists match, not the track. Stop and rewind use it, so they act on
    * whichever track the service is on.
    */
   private boolean isPlaylistActive()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
    * broadcast URIs that are checked to be non-empty, so nothing matches then.
    */
   private String getCurrentUri()
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
            return item.uri;
      }
      return "";
   }
   
   /* Defines callbacks for AudioService binding, passed to bindService()  */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         // get the AudioService instance from the binder
         ServiceBinder binder = (ServiceBinder) service;
         // If the reference yields null, the method returns early and audioBound stays false.
         // audioBindPending stays set, so onStop still unbinds.
         audioService = (AudioService) binder.serviceReference.get();
         if (audioService == null)
            return;

         audioBound = true;

         updateSeekBar();

         if (playlist != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Reconciles the two playlists. A matching one is adopted from the service so both
            // share one object. An idle service receives this playlist. A busy service playing
            // another playlist is left alone. An empty or missing service playlist is replaced.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               boolean playlistsEqual = playlist.isSameAs(servicePlaylist);
               if (playlistsEqual)
               {
                  // the service holds the same playlist, so use its copy

                  playlist = servicePlaylist;
               }
               else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                     servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                     servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
               {
                  // the service's playlist is idle, so hand it our playlist

                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }

            // The menu is rebuilt so the goto item reflects the service's playlist.
            supportInvalidateOptionsMenu();

            // if the loaded track is the current one and it is paused, show the paused state

            if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
            {
               AudioItem currentItem = playlist.getCurrentItem();
               if (currentItem != null && currentItem.matches(audioService.getCurrentItem()))
                  startBlinking();
            }
         }
         else
         {
            // we don't have a track loaded, so take over the service's
            // playlist if it belongs to this activity

            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of its own, the activity adopts the service's playlist only for
            // player type 2 and when this class matches the playlist's owner name, or contains its
            // owner tag.
            if (servicePlaylist != null && servicePlaylist.size() > 0)
            {
               int currentAudioState = audioService.getPlayerType();
               if (currentAudioState == 2)
               {
                  String currentActivityName = Podcast_1587148850_f87dff2596_Episode.this.getClass().getName();
                  if (currentActivityName.equals(servicePlaylist.ownerClassName) || currentActivityName.contains(servicePlaylist.ownerTag))
                  {
                     playlist = servicePlaylist;
                     loadTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Leaves audioBindPending as it was, so onStop still calls unbindService after a service
         // crash.
         audioBound = false;
         audioService = null;
      }
   };

   /* Defines callbacks for AudioCacheService binding, passed to bindService()  */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceReference.get();

         // The flag is set even if the reference is null, which keeps onStart from binding again.
         cacheBound = true;

         if (cacheService != null)
         {
            // The same two cache files are loaded here as in onStart's already-bound path. Their
            // LOADED broadcasts then refresh the menu.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1587148850_f87dff2596_cache.dat");

            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null)
               {
                  updateCacheStatus(item.uri);

                  // The stored progress is applied only when the service is not on this episode.
                  // While it is, the live position from the service wins.
                  if (!isPlayingCurrentTrack())
                     restoreProgress(item.uri);
               }

               updateMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Handles playback broadcasts. State changes update the UI only when they come from player type
    * 2 and describe the playlist's current item, and that item is the shown episode. Any other
    * state change resets the controls to stopped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(action))
         {
            String audioState = intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
            int playerType = intent.getIntExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);

            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.obrerix.dubapps.extra.CURRENT_ITEM");

            // Both the index match and the item match are required, so a broadcast about another
            // episode in the same playlist is treated as foreign.
            boolean activePlaylist = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem());
            if (activePlaylist)
            {
               // this intent came from an active service playlist which is paired to this activity's playlist

               PlaybackState state = PlaybackState.valueOf(audioState);

               updatePlayPauseButtons(state == PlaybackState.Playing);

               if (state == PlaybackState.Playing)
               {
                  updateSeekBar();
                  stopBlinking();
                  updateStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
               }
               else if (state == PlaybackState.Paused)
               {
                  startBlinking();
                  updateStatus(CacheState.PAUSED);
               }
               else if (state == PlaybackState.Stopped)
               {
                  resetProgress();
                  stopBlinking();
                  updateStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
               }
               else if (state == PlaybackState.Preparing)
               {
                  stopBlinking();

                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(trackIndex);
                     if (item != null)
                     {
                        if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
                           setStatusText(getString(R.string.buffering));
                     }
                  }
               }

               // The goto item is recomputed only when playback starts.
               PlaybackState value = PlaybackState.valueOf(audioState);
               if (value == PlaybackState.Playing)
                  updateGotoItem();
            }
            else
            {
               // this intent came from a different service playlist, so set all UI elements to the default (stopped) state
               resetProgress();
               updatePlayPauseButtons(false);
               stopBlinking();
            }
         }
         else if ("com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position is applied only for the shown URI, and it is also stored as that
            // episode's progress.
            String file = intent.getStringExtra("com.obrerix.dubapps.extra.FILE");
            if (Podcast_1587148850_f87dff2596_Episode.this.isCurrentFile(file))
            {
               int progress = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);

               if (getSeekBar() != null)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(TimeFormatter.formatTime(progress));
               }

               if (cacheService != null)
                  cacheService.setProgress(file, progress);
            }
         }
         else if ("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // nothing to update
         }
         else if ("com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals(action))
         {
            // The view follows the service to its new track. An unchanged index does not reload.
            int newTrackIndex = intent.getIntExtra("com.obrerix.dubapps.extra.TRACK_INDEX", -1);
            if (newTrackIndex != trackIndex)
               loadTrack(newTrackIndex);
         }
         else if ("com.obrerix.dubapps.broadcast.ERROR".equals(action))
         {
            // An error is shown only while the service is bound.
            if (audioService != null)
            {
               updateStatus(CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Handles cache service broadcasts. Apart from LOADED, each one is ignored unless its URI or
    * file equals the shown episode's URI.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.obrerix.dubapps.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.obrerix.dubapps.extra.FILENAME");
            // Only the two files loaded by this screen trigger a menu refresh.
            if (filename != null && (
                  filename.equals("audio_cache.dat") || filename.equals("Podcast_1587148850_f87dff2596_cache.dat")
            ))
               updateMenuItems();
         }
         else if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0)
            {
               if (fromUrl.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
                  updateMenuItems();
            }
         }
         else if ("com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.obrerix.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0)
            {
               if (fromUrl.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  hideDownloadProgress();
                  updateMenuItems();
                  // The download finished or the file was already cached. The status is also
                  // stored with the player's position, when it is on this track, so the cache
                  // remembers it.
                  updateStatus(CacheState.DOWNLOADED);

                  saveCacheState(fromUrl, CacheState.DOWNLOADED);
               }
            }
         }
         else if ("com.obrerix.dubapps.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0)
            {
               if (fromUrl.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  setStatusText(context.getString(R.string.status_deleted));
                  // "Deleted" is shown at once. After 4500 ms it is replaced by the playing or
                  // paused label, or else by the cache status, and the menu is refreshed.
                  if (handler != null)
                  {
                     handler.postDelayed(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           if (Podcast_1587148850_f87dff2596_Episode.this.audioService != null)
                           {
                              if (Podcast_1587148850_f87dff2596_Episode.this.audioService.isPlaying())
                                 updateStatus(CacheState.PLAYING);
                              else if (Podcast_1587148850_f87dff2596_Episode.this.audioService.isPaused())
                                 updateStatus(CacheState.PAUSED);
                              else if (Podcast_1587148850_f87dff2596_Episode.this.cacheService != null)
                                 updateStatus(cacheService.getStatus(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()));
                           }
                           else if (Podcast_1587148850_f87dff2596_Episode.this.cacheService != null)
                              updateStatus(cacheService.getStatus(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()));
                           Podcast_1587148850_f87dff2596_Episode.this.updateMenuItems();
                        }
                     }, 4500);
                  }

                  Toast.makeText(Podcast_1587148850_f87dff2596_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("com.obrerix.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0)
            {
               if (fromUrl.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  updateStatus(CacheState.CANCELLED);
                  updateMenuItems();
               }
            }
         }
         else if ("com.obrerix.dubapps.AudioCache.broadcast.ERROR".equals(action))
         {
            String fromUrl = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0)
            {
               if (fromUrl.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  String message = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                  if (message != null && message.length() > 0)
                     Podcast_1587148850_f87dff2596_Episode.this.setStatusText(context.getString(R.string.error_message, message));
                  else
                     updateStatus(CacheState.ERROR);

                  updateMenuItems();
               }
            }
         }
         else if ("com.obrerix.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            String file = intent.getStringExtra("com.obrerix.dubapps.extra.FILE");
            if (file != null && file.length() > 0)
            {
               if (file.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  String status = intent.getStringExtra("com.obrerix.dubapps.extra.STATUS");
                  if (status != null)
                  {
                     // The status extra must be the exact name of a CacheState constant for
                     // valueOf to succeed.
                     CacheState state = CacheState.valueOf(status);

                     updateStatus(state);
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   /**
    * Handles downloader broadcasts for the shown URI: progress text and bar, cancellation, and
    * errors. Each path also refreshes the menu, because the download state affects the download
    * and cancel items.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String url = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (url != null && url.length() > 0)
            {
               if (url.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  final long progress = intent.getLongExtra("com.obrerix.dubapps.extra.PROGRESS_BYTES", 0);
                  final long total = intent.getLongExtra("com.obrerix.dubapps.extra.TOTAL_BYTES", 0);
                  // With a known total, the text shows both amounts and the bar is updated.
                  // Without one, only the byte count so far is shown.
                  if (total > 0)
                  {
                     Podcast_1587148850_f87dff2596_Episode.this.setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                     // Byte counts are longs while ProgressBar takes ints, so both counts are
                     // converted by toProgressUnits before they are used.
                     int progressValue = TimeFormatter.toProgressUnits(progress);
                     int totalValue = TimeFormatter.toProgressUnits(total);

                     if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                     if (downloadProgress != null)
                     {
                        downloadProgress.setMax(totalValue);
                        downloadProgress.setProgress(progressValue);
                        // The bar hides itself once progress reaches the total, so a finished
                        // download leaves no full bar behind.
                        downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                     }
                  }
                  else
                     Podcast_1587148850_f87dff2596_Episode.this.setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));

                  updateMenuItems();
               }
            }
         }
         else if ("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String url = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (url != null && url.length() > 0)
            {
               if (url.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  updateStatus(CacheState.CANCELLED);
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
         else if ("com.obrerix.dubapps.FileDownloader.broadcast.ERROR".equals(action))
         {
            String url = intent.getStringExtra("com.obrerix.dubapps.extra.FROM_URI");
            if (url != null && url.length() > 0)
            {
               if (url.equals(Podcast_1587148850_f87dff2596_Episode.this.getCurrentUri()))
               {
                  String message = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
                  if (message != null && message.length() > 0)
                     Podcast_1587148850_f87dff2596_Episode.this.setStatusText(context.getString(R.string.error_message, message));
                  else
                     updateStatus(CacheState.ERROR);

                  // The bar is hidden and the menu refreshed, so download can be offered again
                  // after an error.
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
      }
   }
}
