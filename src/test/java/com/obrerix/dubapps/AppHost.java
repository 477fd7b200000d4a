/*
 * Test fixture that sets up Robolectric for the app. It mounts storage, gives every media source a
 * length of 60 s, registers the audio cache, creates one AudioService and one AudioCacheService
 * and registers their binders for bindService. Tests tag bundled assets with tagAsset and then
 * call runStartedServices, which runs on the main looper whatever the app queued with
 * startService.
 */
package com.obrerix.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the device does for the app under Robolectric: it has its storage mounted, runs the app's
 * services when they are started or bound, and its audio device (Robolectric's MediaPlayer) knows
 * each track's length.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    AppHost() {
        // The audio device reads a bundled track through its descriptor: it knows the track by the
        // file that descriptor reads, so that a track's tags can be given by its path.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
            } catch (ReflectiveOperationException | IOException e) {
                return fd.toString() + offset;
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets a duration of 60000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.registerCache("audio_cache.dat", null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName player = new ComponentName(app, AudioService.class);
        // bindService to AudioService's component returns the binder of this created instance, so
        // binding and starting reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(player, audio.onBind(null));
        ComponentName downloads = new ComponentName(app, AudioCacheService.class);
        // The cache binder is registered for this exact intent, the START action plus the
        // component, so only a bind made with that intent gets it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.obrerix.dubapps.AudioCache.action.START").setComponent(downloads), downloads, cache.onBind(null));
    }

    /** The tags the audio device reads from a bundled track. */
    void tagAsset(String asset, String title, String artist, String album, String year) throws IOException {
        // The key comes from the descriptor transform above, so these tags match the same asset
        // wherever the app later opens it.
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Runs the services the app has started since, as the system would, and what they start. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        // Idling first lets queued main-thread work make its startService calls.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService and AudioCacheService intents go to the long-lived instances with
                // flags 0 and startId 1; any other class is built fresh as an IntentService and
                // handles the intent once.
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), next).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent runs the work it posted, so services started from there are
            // picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
