/*
 * Robolectric tests of SetRingtoneService that run it synchronously through handleIntent, then
 * check the local broadcast it answers with and the ringtone it leaves set. setAsRingtone listens
 * for both answer actions and sends one ASSET track from the playlist_1 folder as a ringtone. It
 * then returns the single action that came back.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String setAsRingtone(AudioItem item) {
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent's categories must all be in the filter, so adding DEFAULT lets an answer match
        // whether or not it carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio304729/playlist_1")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on this thread, so it is done on return; idling the
        // main looper then delivers the local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer: the service must never send both RINGTONE_SET and ERROR for one
        // request.
        assertEquals(1, answers.size());
        return answers.get(0);
    }


    @Test
    public void setsABundledTrackAsTheRingtone() throws Exception {
        AudioItem tone = new AudioItem("middle_tone.wav", AudioItem.TrackType.ASSET, "Middle", "");
        assertEquals(SetRingtoneService.RINGTONE_SET, setAsRingtone(tone));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone is read back through the content resolver and compared byte for byte with
        // the bundled asset.
        assertArrayEquals(HomeAndPdfTest.read(app.getAssets().open("Audio304729/playlist_1/middle_tone.wav")),
                HomeAndPdfTest.read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aMissingFileAnswersError() {
        AudioItem missing = new AudioItem("no_such.wav", AudioItem.TrackType.ASSET, "None", "");
        assertEquals(SetRingtoneService.ERROR, setAsRingtone(missing));
        // Robolectric starts each test with no default ringtone, so null shows the failed request
        // changed nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
