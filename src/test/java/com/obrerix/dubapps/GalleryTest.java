/*
 * Tests the Gallery147469 photo grid and its photo screen: opening from home, the thumbnails,
 * opening a photo, the wallpaper and share menu items, and Up. A hand-written MediaStoreProvider
 * is registered for the media store authority; it records the values inserted into it and answers
 * with id 1, so the wallpaper copy can be found and checked. AsyncTasks run inline, so an idle
 * main looper means the photos have loaded.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The device's media store, which takes the row of a copied picture by its path. Robolectric's
     * own one refuses a path, as Android 10 did.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The values passed to the last insert; the wallpaper test reads the copied file's path
         * from its DATA entry.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns an empty cursor with the requested columns, so every lookup finds no rows.
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 1, the id the wallpaper test expects in the data of the attach
            // intent.
            return ContentUris.withAppendedId(uri, 1);
        }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final MediaStoreProvider mediaStore = new MediaStoreProvider();

    @Before
    public void installMediaStore() {
        // Registered before each test, so the screen's resolver calls for the media store reach
        // this instance.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Photos load in the test's own thread, so a screen is drawn once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Gallery147469 gallery() {
        // setup, then an idle, so drawing and the inline photo loads are finished before the grid
        // is read.
        Gallery147469 gallery = Robolectric.buildActivity(Gallery147469.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static AbsListView grid(Gallery147469 gallery) {
        return (AbsListView) ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Long-presses the photo's cell and picks the context menu item with that title. */
    private static void longPress(Gallery147469 gallery, int position, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        // getChildAt takes a laid-out child, so the position must be on screen. The first menu
        // item whose title equals the string picks the action.
        grid(gallery).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(gallery.getString(titleResId))) {
                gallery.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + gallery.getString(titleResId));
    }


    @Test
    public void opensFromHomeAndShowsAThumbnailPerPhoto() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeAndPdfTest.tap(home, home.getString(R.string.Gallery147469_activity_title));
        assertEquals(Gallery147469.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Gallery147469 gallery = gallery();
        AbsListView grid = grid(gallery);
        // Four photos, one cell each; cell 2 must have its thumbnail drawable set once loading has
        // finished.
        assertEquals(4, grid.getCount());
        ImageView thumbnail = (ImageView) grid.getChildAt(2).findViewById(R.id.thumbnail);
        assertNotNull(thumbnail.getDrawable());
        assertEquals(gallery.getString(R.string.Gallery147469_activity_title), gallery.getTitle());
    }

    @Test
    public void tappingAThumbnailOpensThatPhoto() {
        Gallery147469 gallery = gallery();
        grid(gallery).getChildAt(1).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        // The tapped position travels as index_position; the same intent then builds the photo
        // screen, since Robolectric does not launch it.
        assertEquals(1, open.getIntExtra("index_position", -1));

        Gallery147469_Content photo = Robolectric.buildActivity(Gallery147469_Content.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = (ImageView) photo.findViewById(R.id.photo);
        // The shown photo must be drawn at its 480-pixel intrinsic width.
        assertEquals(480, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void wallpaperAsksForStorageThenOffersTheCopyToSetAs() throws Exception {
        Gallery147469 gallery = gallery();
        longPress(gallery, 0, R.string.photo_context_menu_wallpaper);
        // The wallpaper item first asks for WRITE_EXTERNAL_STORAGE; nothing is started until the
        // answer comes.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is made in the shadow and the result handed to the screen by hand, since
        // Robolectric does not call back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A chooser wraps an ATTACH_DATA intent whose data is the media store row the provider
        // returned; the copy named wallpaper.png must hold the same bytes as red.png.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        File copy = new File(mediaStore.inserted.getAsString(MediaStore.Images.Media.DATA));
        assertEquals("wallpaper.png", copy.getName());
        assertArrayEquals(HomeAndPdfTest.read(gallery.getAssets().open("Gallery147469/gallery_11/red.png")), HomeAndPdfTest.read(new FileInputStream(copy)));
    }

    @Test
    public void shareSendsAContentUriThatReadsBackThePhoto() throws Exception {
        Gallery147469 gallery = gallery();
        // Share on cell 2 sends image/jpeg with a stream URI; reading that URI through the
        // resolver must give the bytes of blue.png.
        longPress(gallery, 2, R.string.photo_context_menu_share);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] served = HomeAndPdfTest.read(gallery.getContentResolver().openInputStream(photo));
        assertArrayEquals(HomeAndPdfTest.read(gallery.getAssets().open("Gallery147469/gallery_11/blue.png")), served);
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Gallery147469 gallery = gallery();
        // Up must start HomeActivity and finish the gallery.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }
}
