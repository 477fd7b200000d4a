/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls, a seek bar and
 * per-track context actions, and drives playback through a bound AudioService. On creation the
 * playlist is either built directly from resource arrays or requested from
 * Audio304729_PlaylistManager. That service answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter playlist and a reconciled service playlist.
 * Playback commands go to AudioService as intents, and its state, position and title changes come
 * back through AudioServiceReceiver to update the controls. Binding and receiver registration
 * happen in onStart and are undone in onStop, while shuffle and repeat modes persist in shared
 * preferences. Permission flows, track info dialogs and AudioCacheService downloads hang off the
 * context menu.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio304729 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Taken from the binder in audioConnection; null until the first connection and reset to null
	 * in onDestroy, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when cacheConnection connects; while it is null, the download, queue and delete context
	 * actions fall back to starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Background cache reconciliation; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the track info dialog (id 2); filled by showTrackInfo or the local metadata
	 * callback, and saved and restored through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeHelper.getThemeRes, and the share
	 * actions pass it to ThemeHelper.getAppName.
	 */
	int appThemeColor = -1;
	private int toolbarColor;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for the progress dialog (id 3); a non-null value after
	 * restore is treated as a pending fetch in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose remote info fetch reported an error; isNewHtml skips the remote
	 * fetch for that uri. Declared volatile so the write from the fetch callback is seen by other
	 * threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Audio304729_PlaylistManager (load or expand) rather than
	 * from the resource arrays directly; onStop then saves it and onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0, after which the flag
	 * is cleared.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while the refresh action exists in the menu; null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner should run; if the menu item did not exist yet, onCreateOptionsMenu
	 * starts the spinner once it does.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog should show content; cleared by its OK button and cancel
	 * listener.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private String statusText;
	/**
	 * -1 means no pending request. requestCode is 1 (ringtone), 2 (notification) or 3 (alarm) and
	 * type is the playlist index; both survive the permission dialogs and are cleared once the
	 * request finishes or is declined.
	 */
	private int pendingRequestCode = -1, pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors; accentColor tints active controls and inactiveColor tints
	 * the shuffle and repeat indicators when off.
	 */
	private int accentColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	private boolean audioServiceBound = false, audioServiceBinding = false;

	/**
	 * These flags gate the matching context-menu entries and actions (and share in the options
	 * menu); onItemContextMenu and onContextItemSelected both check them, so a disabled action
	 * cannot run even with a stale menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * Flipped on each blink tick so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the activity's thread, so runnables posted to it from fetch callbacks run on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" intent extra, -1 for none; consumed once by either the
	 * service connection or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect the activity reconciles playlists with the service. If the service already holds
	 * a non-empty playlist that isSameAs the activity's, the activity adopts the service's
	 * instance so index and state stay in step. If the service holds none or an empty one, it is
	 * given the activity's playlist. Either way a pending auto-play or refresh start then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			updateNowPlayingUi();

			// A paused service on this playlist resumes the blinking time display that onStop's
			// view reset would otherwise lose.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service instance keeps its current index and playback state;
					// the adapter is pointed at the same object so the list highlights the right
					// row.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setPendingPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPendingPlay(false);
				}
				// autoPlayTrack wins over refreshPending; both flags are cleared so neither fires
				// again from refreshList.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending){
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Indicators are refreshed after the playlist settles because getShuffleMode and
			// getRepeatMode may fall back to the playlist or service values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file and then merges in this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio304729_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	// toggles the current time display while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkVisible, so two ticks give one full on/off cycle; ticks before
			// the view is found do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops on its own
	 * when playback pauses or stops and updatePlayPauseButtons or the next Playing broadcast
	 * restarts it through updateNowPlayingUi.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
	        if (audioService == null || seekBar == null) {
		        return;
	        }
		    int currentPosition = audioService.getPosition();
		    // A position of -1 means the service has none; the label then shows 0:00 instead of a
		    // formatted time.
		    if (currentPosition != -1) {
			    seekBar.setProgress(currentPosition);
			    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
		    }
		    else {
		    	seekBar.setProgress(currentPosition);
		        setCurrentTimeText("0:00");
		    }

            if (audioService.isPlaying()) {
            	seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Resolves accentColor and inactiveColor, then tints every control. With themeColor -1 the
	 * accent comes from the toolbar theme's control color; any other value is used as given. If
	 * the toolbar theme attribute resolves to 0 and themeColor is -1, accentColor keeps its
	 * previous value.
	 */
	private void applyThemeColors(final int themeColor) {
		final ImageView playIcon, pauseIcon;
		final TextView titleText, timeText, timeText2;
		final ImageView prevIcon, nextIcon;
		final ImageView shuffleIndicator, repeatIndicator;

		if (themeColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeAttrs.resolveControlColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = themeColor;
		}
		// inactiveColor starts equal to accentColor and is replaced by the blended color only when
		// a toolbar theme exists.
		inactiveColor = accentColor;

		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeAttrs.getThemedContext(this, toolbarTheme);
			inactiveColor = ThemeAttrs.blendColor(themedContext, accentColor);
		}

		playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(accentColor);

		timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(accentColor);

		prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

		shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

		timeText2 = (TextView)findViewById(R.id.time_total);
		if (timeText2 != null)
			timeText2.setTextColor(accentColor);
	}

	/**
	 * Builds share text from an item's tags. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; with only a year it gives "Song (1999)". If showsUrl is true
	 * the uri is appended after a space. With no title the uri alone is used, and with neither the
	 * argument is empty. The result is always passed through the listening_to string resource.
	 */
	private String describeTrack(final AudioItem audioItem) {
		final String PROP_SEP = ", ";
		String s;
		String desc = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum)
							s += PROP_SEP + album;
						if (hasYear)
							s += PROP_SEP + year;
					}
					else if (hasAlbum) {
						s += album;
						if (hasYear)
							s += PROP_SEP + year;
					}
					else {
						if (hasYear)
							s += year;
					}
					s += ")";
					title = s;
				}
				if (audioItem.showsUrl()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				desc = title;
			}
			else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					desc = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * set an audio item as ringtone, notification sound, or alarm sound, asking for the storage permission first if needed
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param type index of the playlist item
	 */
	private void requestSoundSet(final int requestCode, final int type) {
		int permissionCheck;
		// Stored before any dialog so the dialog callbacks, onRequestPermissionsResult and
		// onActivityResult can pick the request back up.
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// explain why the permission is needed before asking again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingRequestCode (1, 2 or 3), so
								// onRequestPermissionsResult can tell which sound type to set.
								ActivityCompat.requestPermissions(Audio304729.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), callback, oncancel);
			}
			else {
				ActivityCompat.requestPermissions(Audio304729.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// permission granted; proceed
			switch (requestCode) {
				case 1:
					startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * start the playlist manager service to load the playlist
	 * @param maxExpirationMillisecs maximum age of cached playlist in milliseconds
	 */
	private void loadPlaylist(long maxExpirationMillisecs) {
		// Max age example: onCreate and onRestart pass 24 * 60 * 60000 = 86,400,000 ms (24 hours);
		// onCreate passes 0 when a track info dialog is showing or pending.
		Intent intent = new Intent("com.obrerix.dubapps.Audio304729.PlaylistManager.action.LOAD", null, this,
				Audio304729_PlaylistManager.class);
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Audio304729_playlist.json");
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpirationMillisecs);
		startService(intent);
	}

	/**
	 * show the track info dialog for a stream item
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		// Cleared at once so a later progress-dialog cancel finds no task to cancel.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// UI work is posted to the handler because this can be called from a fetch callback;
			// it removes the progress dialog (id 3) before showing the info dialog (id 2).
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String info, sep = System.getProperty("line.separator");
					// StreamMetadata.empty() is compared by reference, so the error path and the
					// skipped-fetch path both land in the plain branch.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						if (streamMetadata.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + sep + sep + streamMetadata.getStreamTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status selects the online text, zero the offline text;
						// listener counts and bitrate follow, one per line.
						StringBuilder sb = new StringBuilder(getString(streamMetadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(sep).append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners));
						sb.append(sep).append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));
						sb.append(sep).append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));
						sb.append(sep).append(getString(R.string.metadata_bitrate, streamMetadata.bitrate));
						info = sb.toString();
					}
					else {
						trackInfoTitle = audioItem.title;
						info = "";
					}
					trackInfoShoutcast = info;
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Analytics records whether the stream uri had not already failed, using the
					// same isNewHtml test as onPrepareDialog.
					Analytics.trackEvent("Audio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints with accentColor; SEQUENTIAL resets the shuffle
	 * drawable and tints with inactiveColor. Any other order takes the same look as SEQUENTIAL and
	 * returns early.
	 */
	private void updateShuffleIndicator(final Playlist.PlayOrder playOrder) {
		ImageButton shuffleIndicator;
		shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (playOrder) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to both the activity playlist and the service playlist, persists it under
	 * PLAYLIST_MODE and shows the message if it is non-empty (menu selections pass null, so they
	 * show no toast).
	 */
	private void setShuffleMode(final Playlist.PlayOrder playOrder, final String s) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.playOrder = playOrder;
			if (playOrder == Playlist.PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
			if (playOrder == Playlist.PlayOrder.SHUFFLE) {
				// copy the activity's shuffle order to the service playlist when the sizes match
				boolean copied = false;
				Playlist currentPlaylist = playlist;
				// The activity's shuffle order is copied only when the service list is empty or
				// the same size, so both step through tracks identically; a size mismatch makes
				// the service shuffle on its own.
				if (currentPlaylist != null
					&& playlist != null
					&& playlist.shuffleOrder != null
					&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())
					) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * OFF and any unlisted mode use the plain repeat drawable with inactiveColor; ONE_TRACK uses
	 * the repeat-one drawable and ALL_TRACKS the plain one, both with accentColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator;
		repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				default:
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
			}
			repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, persists it under REPEAT_MODE and
	 * toasts a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Both buttons share one callback, which tells them apart by the which argument; back or
	 * outside-touch cancellation goes to oncancel instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener callback, final DialogInterface.OnCancelListener oncancel) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(oncancel)
			.create()
			.show();
	}

	/**
	 * The play button is shown unless the service is playing this activity's playlist; exactly one
	 * of play and pause is visible. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPlay;
		showPlay = !isPlaying || !isPlaylistActive();
		if (this.playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPlay) {
				this.playButton.setVisibility(View.VISIBLE);
			} else {
				this.playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlay)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the cache path through the cache service and checks that the file exists; false with no
	 * cache service or an empty path.
	 */
	private boolean isCachedFileAvailable(final String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null uri and for the uri that last failed; any other uri gets a remote fetch.
	 */
	private boolean isNewHtml(final String html){
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Asks the user to open the system write-settings screen for this package with request code
	 * 50; onActivityResult continues the pending sound request once the permission is granted.
	 */
	private void requestSettingsPermission(final int requestCode, final int type) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = type;
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//call startActivityForResult using intent ACTION_MANAGE_WRITE_SETTINGS
						{
							Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.obrerix.dubapps");
							myIntent.setData(uri);
							startActivityForResult(myIntent, 50);
						}
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), callback, oncancel);
	}

	/**
	 * hand the new playlist to the audio service, keeping the service's current track selected
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands the new playlist to the service while keeping its current track. If the service
		// playlist differs from the activity's current playlist and is not isSameAs the new one,
		// the service is left untouched. Otherwise the service's current index is reused when it
		// still points at the service's current item; else the item is looked up in the new list
		// by item and then by uri. The service's playback state is copied onto the new list before
		// it is set.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Index -1, or a mismatch between the indexed item and the service's current
					// item, means the index cannot be trusted and is recomputed.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates one Toast lazily and reuses it, only updating its text, instead of creating one per
	 * call; null or empty messages show nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up on first use and caches it.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item present, not a live
	 * stream, and for ringtones a phone-capable device. Only then is SetRingtoneService started
	 * with the item, playlist folder and RingtoneManager type. getSoundTypeName throws for types
	 * other than ringtone, notification and alarm.
	 */
	private void startSetRingtoneService(final int index, final int type) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.obrerix.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obrerix.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the playlist cursor, takes the item from the adapter and, only when both an item and
	 * the service exist, gives the service this playlist and sends a play intent carrying
	 * TRACK_INDEX. trackTitleView is cleared so updateNowPlayingUi replaces the title, and a bind
	 * is started if the service is not yet bound.
	 */
	private void playTrackAt(final int index) {
		AudioItem audioItem;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) this.recyclerView.getAdapter());
		audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPendingPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!this.audioServiceBound) {
				this.audioServiceBinding = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Dispatches the music controls. Play sends the current index (0 without a playlist); prev and
	 * next go to the service only while this playlist is active, otherwise they just move the
	 * playlist cursor and redraw. Shuffle toggles SEQUENTIAL to SHUFFLE and anything else back;
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int resId = view.getId();
			if (resId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio304729");
				}
			}
			else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (resId == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (resId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (resId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (resId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id encodes the playlist index; onContextItemSelected decodes both. Invalid indexes
	 * get an empty menu, and the info entry needs a non-null item.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, final int index) {
		AudioItem audioItem = null;
		if (playlist != null && playlist.isValidIndex(index)) {
			audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative indexes are ignored; anything else starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}

		//selecting the item to start playing
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio304729");
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is not NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If settings are now writable and
	 * a request is pending, the sound flow resumes, which may still ask for storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestSoundSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position before the activity leaves the foreground, and clears
	 * retainingInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Uses the activity-private preferences; index 0 is used when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first completely visible row, with NO_POSITION stored as 0, along with the
	 * playlist's playback state name and current index. Nothing is written until the layout
	 * manager exists.
	 */
	private void saveListPosition() {
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Separate preferences file from getPreferences; it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.obrerix.dubapps.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to SEQUENTIAL when unset; a stored name that is not a PlayOrder constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.PlayOrder loadShuffleMode() {
		Playlist.PlayOrder playOrder = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			playOrder = Playlist.PlayOrder.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		}
		return playOrder;
	}

	/**
	 * Defaults to OFF when unset; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences pref = getPrefs();
		if (pref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * The persisted value wins; the playlist, then the service, then SEQUENTIAL are used only when
	 * the preferences lookup yields null.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder playOrder = null;
		playOrder = loadShuffleMode();
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			}
			else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			}
			else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Same precedence as getShuffleMode, ending with OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Share is removed unless enabled. The refresh item is kept only when needsRefresh, and a
	 * spinner requested before the menu existed is started now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (!needsRefresh) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpinner();
			}
		}
		result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * Runs before each display of the menu and checks the submenu entries that match the current
	 * shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem submenuItem;
		MenuItem menuItem;
		Playlist.RepeatMode repeatMode;
		int resId;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				resId = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				submenuItem = submenu.findItem(resId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				submenuItem = submenu.findItem(resId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle selections leave handled false, so the superclass also sees them; repeat selections
	 * count as handled only with a playlist. Share text comes from the service's now-playing text
	 * (skipping the no_track placeholder) plus the uri when showsUrl is true, otherwise from
	 * describeTrack on the playlist's current item, and falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int resId;
		boolean handled = false;

		resId = item.getItemId();
		switch (resId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio304729");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				AudioItem audioItem;
				String s = "";
				String desc;
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (s.length() > 0)
							s += " ";
						s += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					s = describeTrack(audioItem);
				}
				desc = (s.length() == 0) ? getString(R.string.listening_to, ThemeHelper.getAppName(Audio304729.this, appThemeColor)) : s;

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Without the menu item the request is remembered in refreshAnimating and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		refreshAnimating = pending;
	}

	/**
	 * Always clears the remembered request, even when no menu item exists.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * The playlist is passed through Audio304729_PlaylistManager.setLoadedPlaylist rather than as
	 * an intent extra, and must be set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obrerix.dubapps.Audio304729.PlaylistManager.action.SAVE", null, this,
				Audio304729_PlaylistManager.class);
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Audio304729_playlist.json");
		Audio304729_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * start the playlist manager service to expand the playlist
	 */
	private void expandPlaylist() {
		// Seeds the manager with an empty builder playlist carrying the key, modes and this class
		// name, then sends the resource array ids for files, titles, descriptions and types.
		// SAVE_AFTER_EXPANDING makes the manager persist the result, and the outcome arrives as
		// PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
		Playlist.PlaylistBuilder builder;

		Intent intent = new Intent("com.obrerix.dubapps.Audio304729.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio304729_PlaylistManager.class);

		builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio304729/playlist_1";
		builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
		builder.playOrder = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.detailActivityClassName = this.getClass().getName();
		Audio304729_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio304729_track_files);
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio304729_track_titles);
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio304729_track_descriptions);
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio304729_track_types);
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.FILENAME", "Audio304729_playlist.json");
		intent.putExtra("com.obrerix.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then restores the scroll
	 * position. Auto-play and refresh starts fire only when the service is stopped, or paused on a
	 * different playlist (&& binds tighter than ||); a service paused on this same playlist keeps
	 * its track. autoPlayTrack and refreshPending are cleared once a service exists.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return this.getString(R.string.Audio304729_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(com.obrerix.dubapps.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	 * Inflates the music controls into their stub, wires the control listeners, sets up the list
	 * and restores the dialog and refresh state. It then either asks the playlist manager to load
	 * an expandable playlist or builds one directly from the resource arrays. If the manager is
	 * already loading or expanding, it only restores the expandable flags on a fresh start and
	 * shows the spinner during an expand.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio304729_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden so no empty control area remains.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appThemeColor == -1) {
			appThemeColor = ThemeHelper.getThemeRes(this);
		}

		// true while the track info dialog is showing or being prepared
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in flight at save time counts as pending, which later forces a 0 ms
			// max age for the playlist load.
			if (this.trackInfoItem != null)
				trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent myIntent = getIntent();
		if (myIntent != null) {
			autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
			myIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		if (!Audio304729_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio304729_track_types, R.array.Audio304729_track_files);
			if (this.playlistIsExpandable) {
				this.needsRefresh = true;
				// With no track info dialog showing or pending, a cached playlist up to 24 hours
				// (86,400,000 ms) old is accepted; otherwise 0 is passed.
				long ageMilliseconds = !this.showingTrackInfo && !trackInfoPending ? 24 * 60 * 60000L : 0L;
				loadPlaylist(ageMilliseconds);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio304729/playlist_1";
				builder = builder.withResources(this,
						R.array.Audio304729_track_files,
						R.array.Audio304729_track_titles,
						R.array.Audio304729_track_descriptions,
						R.array.Audio304729_track_types);
				builder.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
				builder.playOrder = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.detailActivityClassName = this.getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		}
		else {
			// Only a fresh start recomputes the flags here; after recreation the bundle values
			// restored above are kept.
			if (savedInstanceState == null) {
				this.playlistIsExpandable = this.needsRefresh = Playlist.isExpandable(this, R.array.Audio304729_track_types, R.array.Audio304729_track_files);
			}
			if (Audio304729_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive colors from the toolbar theme until
		// onToolbarSwatchReady supplies a real color.
		applyThemeColors(-1);
	}

	/**
	 * A bgColor of -1 leaves the control background alone; the theme color is reapplied either
	 * way, -1 again meaning the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int themeColor) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			final LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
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
	 * Marks that a configuration-change retain is in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, a manager status of EXPANDED triggers a fresh expand and SAVED a
	 * reload with a 24-hour max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio304729_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an in-flight fetch so its callback does not post dialogs to a destroyed activity.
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

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Id 2 is the track info dialog, built around an inflated layout kept in trackInfoView for
	 * onPrepareDialog. Id 3 is an indeterminate progress dialog whose cancellation aborts the
	 * fetch. removeDialog elsewhere discards them so they are rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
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
				break;
			case 3:
				{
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
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 each section's heading, divider and text are shown only
	 * when its field is non-empty. For id 3 a fetch starts: remote stream info for live streams
	 * (unless the uri already failed), asset metadata for asset items and local metadata
	 * otherwise, each ending in the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		int resId;
		View view;
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					resId = R.id.title_text;
					textView = (TextView)trackInfoView.findViewById(resId);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					resId = R.id.artist_heading;
					view = trackInfoView.findViewById(resId);
					resId = R.id.artist_line;
					View view2 = trackInfoView.findViewById(resId);
					resId = R.id.artist_text;
					textView = (TextView) trackInfoView.findViewById(resId);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					resId = R.id.album_heading;
					view = trackInfoView.findViewById(resId);
					resId = R.id.album_line;
					view2 = trackInfoView.findViewById(resId);
					resId = R.id.album_text;
					textView = (TextView) trackInfoView.findViewById(resId);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					resId = R.id.year_heading;
					view = trackInfoView.findViewById(resId);
					resId = R.id.year_line;
					view2 = trackInfoView.findViewById(resId);
					resId = R.id.year_text;
					textView = (TextView) trackInfoView.findViewById(resId);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					resId = R.id.shoutcast_heading;
					view = trackInfoView.findViewById(resId);
					resId = R.id.shoutcast_line;
					view2 = trackInfoView.findViewById(resId);
					resId = R.id.shoutcast_text;
					textView = (TextView) trackInfoView.findViewById(resId);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					resId = R.id.description_heading;
					view = trackInfoView.findViewById(resId);
					resId = R.id.description_line;
					view2 = trackInfoView.findViewById(resId);
					resId = R.id.description_text;
					textView = (TextView) trackInfoView.findViewById(resId);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (view2 != null) view2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling earlier would be limited by the old content
								// height.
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
						if (view != null) view.setVisibility(View.GONE);
						if (view2 != null) view2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if (trackInfoItem != null) {
					final AudioItem audioItem = trackInfoItem;
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							RemoteTrackInfoTask.TrackLoadListener callback = new RemoteTrackInfoTask.TrackLoadListener() {
								@Override
								public void onTrackLoaded(final StreamMetadata streamMetadata) {
									showTrackInfo(audioItem, streamMetadata);
								}

								@Override
								public void onError(String url, int code) {
									// Recording the failed uri makes later requests for it go
									// straight to the empty-metadata path.
									lastBadHtml = audioItem.uri;
									showTrackInfo(audioItem, StreamMetadata.empty());
								}
							};
							RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{ audioItem.uri });
						} else {
							// 7.html already failed for this stream; show the standard info
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						trackInfoItem = audioItem;
						MetadataCallback callback = new MetadataCallback() {
							@Override
							public void onTrackInfoLoaded(final TrackInfo trackInfo) {
								// A null TrackInfo leaves artist, album and year null, which hides
								// those sections, and the title falls back to the playlist title.
								final String title = trackInfo == null ? null : trackInfo.title;
								final String artist = trackInfo == null ? null : trackInfo.artist;
								final String album = trackInfo == null ? null : trackInfo.album;
								final String year = trackInfo == null ? null : trackInfo.year;
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String fileName, folder;
								fileName = audioItem.uri;
								folder = playlist != null ? playlist.folder : null;
								// Assets are read under the playlist folder when one is set; for
								// example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if (folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								AssetFileDescriptor afd = Audio304729.this.getAssets().openFd(fileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);
							trackInfoTask = localTrackInfoTask;
							localTrackInfoTask.execute(new String[]{ audioItem.uri });
						}
					}
				}
				else {
					// Reached when the dialog is shown with no item, for instance after a cancel
					// cleared it; the dialog is removed again.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Codes 1 to 3 mirror requestSoundSet; on grant the stored playlist index is passed on.
	 * Pending state is cleared for every code, including denials and unrelated codes sent to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Loads the player type preference, binds to AudioService with the START action unless already
	 * bound or binding, and registers each of the three local receivers once; onStop unregisters
	 * them and nulls the fields so the next start registers again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			Intent playIntent = new Intent("com.obrerix.dubapps.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
			bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obrerix.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obrerix.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("com.obrerix.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("com.obrerix.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obrerix.dubapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		this.updateNowPlayingUi();
	}

	/**
	 * seekBar is looked up fresh on every call because onStop nulls it. Without an active service
	 * playlist the controls reset to 0:00 and no_track. Otherwise max, position and both time
	 * labels come from the service, the progress updater starts while playing and a new seek
	 * listener is installed.
	 */
	private void updateNowPlayingUi() {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar != null) {
				if (audioService == null || !isPlaylistActive()) {
					this.seekBar.setEnabled(false);
					this.seekBar.setProgress(0);
					this.updatePlayPauseButtons(false);
					this.setCurrentTimeText("0:00");
					this.setTotalTimeText("0:00");
					this.setTrackTitle(getString(R.string.no_track));
					this.stopBlinking();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					this.seekBar.setEnabled(true);
					if (audioService.isActive()) {
						seekBar.setMax(audioService.getDuration());
						// The service title replaces the shown one only when no title view is
						// cached, no status was set, or the status is the no_track placeholder, so
						// titles set by broadcasts are not overwritten.
						if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						String time;
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							time = TimeFormatter.formatTime(seekPosition);
						} else {
							seekBar.setProgress(0);
							time = "0:00";
						}
						setCurrentTimeText(time);

						int duration = audioService.getDuration();
						setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						seekBar.setProgress(0);
					}
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only while this playlist is active in the
							// service; the time label follows the drag either way.
							if (fromUser) {
								if (audioService == null)
									return;
								if (isPlaylistActive())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.formatTime(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
					this.updatePlayPauseButtons(audioService.isPlaying());
				}
			}

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds, unregisters all receivers and drops cached views so onStart finds them
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Audio304729_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (this.audioServiceBound || this.audioServiceBinding) {
			unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	/**
	 * Looks the view up on first use and caches it.
	 */
	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Only acts once the time view has been found, and leaves it visible so a stopped blink never
	 * hides the time.
	 */
	private void stopBlinking() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so it is saved in the instance state and
	 * restored in onCreate.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The item id is the playlist index and the group id the action. For the sound groups,
	 * write-settings permission is checked first, then storage permission in requestSoundSet.
	 * Groups 11 to 19 drive the cache and player; unknown groups go to the superclass and every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AudioItem audioItem;
		int groupId;
		int index;

		index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		groupId = item.getGroupId();
		switch (groupId) {
			case 6: // track info
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						requestSoundSet(1, index);
					}
					else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			case 2: // notification sound
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						requestSoundSet(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3: // alarm sound
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						requestSoundSet(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			case 4: // share
		    	if (this.shareContextEnabled) {
					Intent intent2 = null;
			    	if (this.playlist != null) {
			    		AudioItem audioItem2 = this.playlist.getItem(index);
			    		if (audioItem2 != null) {
			    			String s = this.describeTrack(audioItem2);
					        final String desc = (s.length() == 0) ? getString(R.string.listening_to, ThemeHelper.getAppName(Audio304729.this, appThemeColor)) : s;
			    			intent2 = new Intent();
						    intent2.setAction(Intent.ACTION_SEND);
						    intent2.setType("text/plain");
						    intent2.putExtra(Intent.EXTRA_TEXT, desc);
			    		}
			    		else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
			    	}
			    	else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
			    	if (intent2 != null)
						startActivity(intent2);
			    }
			    break;
			case 11: // download, then play
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Two RequestCodes.next values keep the play and load PendingIntents
						// distinct, so one does not replace the other.
						int requestCode = RequestCodes.next();
						Playlist myPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent intent = new Intent("com.obrerix.dubapps.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.obrerix.dubapps.extra.TRACK_INDEX", index);
						intent.putExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
						if (myPlaylist != null) {
							intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_ID", myPlaylist.id);
						}
						intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Audio304729_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							intent.putExtra("com.obrerix.dubapps.extra.TITLE", trackTitle);
						Intent loadIntent = Audio304729_PlaylistManager.createLoadIntent(this, "Audio304729_playlist.json");
						intent.putExtra("com.obrerix.dubapps.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// The play intent is wrapped so the cache service can fire it after the
						// download finishes; the direct call is used when bound, an AUTOPLAY
						// download intent otherwise.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obrerix.dubapps.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obrerix.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio304729");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // queue download
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent2 = new Intent("com.obrerix.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.obrerix.dubapps.extra.FROM_URI", audioItem.uri);
							intent2.putExtra("com.obrerix.dubapps.extra.AUTOPLAY", false);
							startService(intent2);
						}
						else {
							audioCacheService.requestDownload(audioItem.uri, false);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15: // play
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio304729");
				break;
			case 16: // pause
				// Pause and stop only act when this playlist is the service's and the chosen row
				// is the playing one.
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayingIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPendingPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayingIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPendingPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // replay from start
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// For the playing row the service seeks to 0 and the saved cache progress is
					// reset; for any other row only the cache progress is reset, which needs the
					// cache service.
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayingIndex(index)) {
						audioService.startPosition = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete downloaded file
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent2 = new Intent("com.obrerix.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.obrerix.dubapps.extra.FROM_URI", audioItem.uri);
							startService(intent2);
						}
						else
							audioCacheService.removeFromCache(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.obrerix.dubapps.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist,
	 * re-apply the persisted modes, sync the service, redraw and refresh the indicators. LOADED
	 * also saves the playlist and restarts blinking when paused; EXPANDED stops the spinner.
	 * NOT_LOADED falls back to expanding, and ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String s;
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.PlayOrder playOrder;
			PlaylistStatus status;
			boolean serviceUsesPlaylist;

			action = intent.getAction();
			if ("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service keeps the new playlist unless it is playing a different one
				serviceUsesPlaylist = true;
				// Decided before playlist is replaced, so the comparison is against the old
				// playlist. It stays true when the service has no playlist, and it is false
				// whenever audioService is null, which keeps the later audioService calls from
				// running without a service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceUsesPlaylist = false;
				}
				repeatMode = Audio304729.this.getRepeatMode();
				playOrder = Audio304729.this.getShuffleMode();
				loadedPlaylist = Audio304729_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}
			else if ("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceUsesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceUsesPlaylist = false;
				}
				repeatMode = Audio304729.this.getRepeatMode();
				playOrder = Audio304729.this.getShuffleMode();
				loadedPlaylist = Audio304729_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obrerix.dubapps.Audio304729.PlaylistManager.broadcast.ERROR".equals(action)) {
				s = intent.getStringExtra("com.obrerix.dubapps.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws when the STATUS extra is not a PlaylistStatus name.
					status = PlaylistStatus.valueOf(s);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 * STATE_CHANGED maps each playback state to the buttons, blink, seek bar and title and then
	 * redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
	 * title and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String s;
			RecyclerView.Adapter adapter;

			action = intent.getAction();

			if (!isPlaylistActive())
				return;

			if ("com.obrerix.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				s = intent.getStringExtra("com.obrerix.dubapps.extra.STATE");
				intent.getIntExtra("com.obrerix.dubapps.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState; valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop, a real title is cleared to an empty string, but the
						// no_track placeholder is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.obrerix.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obrerix.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.obrerix.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obrerix.dubapps.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					// playback has stopped and a title is already shown; clear the text
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.obrerix.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				//do  nothing; player will be stopped or playing now
			}
			else if ("com.obrerix.dubapps.broadcast.ERROR".equals(action)) {
				s = intent.getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so it always returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True only when a service is bound, the activity has a playlist and the service's playlist
	 * isSameAs it.
	 */
	private boolean isPlaylistActive() {
		boolean isActive = false;
		if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist())) {
			isActive = true;
		}
		return isActive;
	}

	/**
	 * Reconciles AudioCacheService entries with files on disk and with the player, returning
	 * whether anything changed so onPostExecute can redraw the list. owner must be assigned before
	 * execute, since doInBackground reads all state through it. The loop checks isCancelled before
	 * each item so onStop's cancel stops it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio304729 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean isOnline = NetworkState.isConnected();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For a different playlist the empty item is used, so no row counts as the
					// current media.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = owner.playlist.size(); i < n && !this.isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrentMedia = audioItem.matches(currentItem);
							if (owner.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
								// A flagged item stays flagged only with its file present. A
								// downloaded item becomes flagged under the same condition and
								// otherwise drops back to NONE.
								if (cacheItem.flagged) {
									if (!owner.isCachedFileAvailable(cacheItem.filePath)) {
										owner.audioCacheService.setFlagged(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheItem.filePath)) {
										owner.audioCacheService.setFlagged(path, true);
									}
									else {
										owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// While online, queued remote non-live items are handed to the
								// downloader; an item left PLAYING or STREAMING that is no longer
								// the current track is set to STOPPED.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.requestDownload(audioItem.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentMedia)) {
									owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's cache state follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (isCurrentPlaylist && isCurrentMedia) {
								//in playlist, is current track
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the flagged and downloaded checks run; no play
					// states are changed.
					for (int i = 0, n = owner.playlist.size(); i < n && !this.isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (owner.audioCacheService.isTracked(path)) {
								boolean sync = false;
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
								if (cacheItem.flagged) {
									if (!owner.isCachedFileAvailable(cacheItem.filePath)) {
										owner.audioCacheService.setFlagged(path, false);
										sync = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheItem.filePath)) {
										owner.audioCacheService.setFlagged(path, true);
									}
									else {
										owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									sync = true;
								}
								if (sync) {
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or a false result leaves the list as it is.
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
