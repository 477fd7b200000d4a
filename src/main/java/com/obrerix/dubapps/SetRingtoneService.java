/*
 * Processes one request per intent on the worker thread. The AudioItem, asset folder and ringtone
 * type come from extras. copyToMediaStore inserts a MediaStore audio row in the folder for that
 * type and streams the sound into it, and the new URI then becomes the system default for the
 * type. Any IOException or RuntimeException leaves the answer at ERROR, and the answer is sent as
 * a local broadcast whose action is the result.
 */
package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies it into the shared
 * Ringtones, Notifications or Alarms folder through MediaStore and sets it through
 * RingtoneManager. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.obrerix.dubapps.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.obrerix.dubapps.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.obrerix.dubapps.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.obrerix.dubapps.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.obrerix.dubapps.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE, and the same value also picks the folder and the
        // flag in copyToMediaStore.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and becomes RINGTONE_SET only after the default has been set.
        String result = ERROR;
        try {
            Uri sound = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Answered with ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The display name is the last path segment, so a URI ending in /sounds/beep.mp3 gives
        // beep.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, item.title);
        // The MIME type is always audio/mpeg, whatever the file holds.
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            // TYPE_RINGTONE and any other value use the Ringtones folder and the ringtone flag.
            default:
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
        }
        ContentResolver resolver = getContentResolver();
        Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means MediaStore made no row, and nothing is copied.
        if (sound == null)
            throw new IOException("MediaStore refused " + name);
        // An asset opens as folder/uri, so folder sounds and uri beep.mp3 give sounds/beep.mp3;
        // any other item is read from the path of its URI.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(Uri.parse(item.uri).getPath());
             OutputStream out = resolver.openOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        } catch (IOException e) {
            // If opening either stream or copying fails with an IOException, the new row is
            // deleted before the error is rethrown, so no empty sound is left behind.
            resolver.delete(sound, null, null);
            throw e;
        }
        return sound;
    }
}
