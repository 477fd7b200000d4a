/*
 * Exercises AudioService's play, pause, stop, next and previous handling and the Playlist rules
 * for advancing, repeating and shuffling. Every media source is given a 2000 ms duration, so
 * advancing the main looper past that makes the current track end. Commands go straight to
 * onStartCommand, followed by an idle of the main looper, and a receiver records the state, track
 * and error broadcasts in the order they arrive. lastState reads the STATE extra of the newest
 * state broadcast.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void startService() {
        // Robolectric's MediaInfo takes duration and preparation delay: each track is prepared at
        // once and ends 2000 ms after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only onCreate runs; commands are sent by hand through command().
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Two asset tracks from Audio304729/playlist_1, titled Low and High, so index 0 and index 1
     * are told apart by title.
     */
    static Playlist twoTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio304729/playlist_1", "Tones");
        return builder.setTracks(new String[]{"low_tone.wav", "high_tone.wav"}, new String[]{"Low", "High"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index sends no EXTRA_TRACK_INDEX at all, for commands that take none.
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(action))
                return broadcasts.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    private String lastState() {
        return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra("com.obrerix.dubapps.extra.STATE");
    }

    @Test
    public void playPauseAndStopTheFirstTrack() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        command(AudioService.ACTION_PLAY, 0);
        assertEquals("Playing", lastState());
        // The broadcast carries the playing item, and the playlist object's own playbackState is
        // updated too, since the service holds that same object.
        AudioItem current = last(AudioService.BROADCAST_STATE_CHANGED).getParcelableExtra("com.obrerix.dubapps.extra.CURRENT_ITEM");
        assertTrue(current.matches(playlist.getItem(0)));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        command(AudioService.ACTION_PAUSE, -1);
        assertEquals("Paused", lastState());
        // Play after pause must report Playing again.
        command(AudioService.ACTION_PLAY, 0);
        assertEquals("Playing", lastState());
        command(AudioService.ACTION_STOP, -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousMoveToTheOtherTrack() {
        service.setPlaylist(twoTracks());
        command(AudioService.ACTION_PLAY, 0);
        command(AudioService.ACTION_NEXT, -1);
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("High", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        command(AudioService.ACTION_PREVIOUS, -1);
        assertEquals(0, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        // Playing the last track with the default repeat mode: 2500 ms takes it past its 2000 ms
        // end, and the list then stops.
        command(AudioService.ACTION_PLAY, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("the last track ends the list", "Stopped", lastState());

        // The mode is set on the same playlist object the service holds; with all repeating, track
        // 1 ends and playback wraps to 0 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command(AudioService.ACTION_PLAY, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // With one track repeating, track 0 ends and starts again instead of moving on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithoutAPlaylistOrWithABadIndexAnswersError() {
        // Before any playlist is set, play answers error_no_playlist.
        command(AudioService.ACTION_PLAY, 0);
        assertEquals(service.getString(R.string.error_no_playlist),
                last(AudioService.BROADCAST_ERROR).getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE"));
        service.setPlaylist(twoTracks());
        // Index 5 is out of range for two tracks, so play answers error_invalid_track and the
        // service stays stopped.
        command(AudioService.ACTION_PLAY, 5);
        assertEquals(service.getString(R.string.error_invalid_track),
                last(AudioService.BROADCAST_ERROR).getStringExtra("com.obrerix.dubapps.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playlistOrderRules() {
        Playlist playlist = twoTracks();
        playlist.setCurrentIndex(1);
        // At the last index without repeat, a manual advance returns false and leaves the index at
        // 1.
        assertFalse(playlist.advance(Playlist.TrackAdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // Previous from 1 reaches 0, and a second previous stays at 0.
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An automatic advance under ONE_TRACK stays on 0, while a manual one still moves to 1.
        assertTrue(playlist.advance(Playlist.TrackAdvanceMode.AUTOMATIC));
        assertEquals("one track repeats when it ends", 0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.TrackAdvanceMode.MANUAL));
        assertEquals("but the user may still skip", 1, playlist.getCurrentIndex());

        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // After shuffling, advancing follows shuffleOrder rather than the index; starting from its
        // first entry, a manual advance reaches the second, and with two tracks the next one wraps
        // back to the first.
        playlist.shuffle();
        int first = playlist.shuffleOrder.get(0), second = playlist.shuffleOrder.get(1);
        playlist.setCurrentIndex(first);
        playlist.advance(Playlist.TrackAdvanceMode.MANUAL);
        assertEquals(second, playlist.getCurrentIndex());
        playlist.advance(Playlist.TrackAdvanceMode.MANUAL);
        assertEquals("the shuffled order wraps when all repeat", first, playlist.getCurrentIndex());
    }
}
