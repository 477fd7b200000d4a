/*
 * Tests the home screen under Robolectric: which entries it lists, what tapping a PDF entry does
 * when a viewer is or is not installed, and what the reader dialog does when nothing can open its
 * link. Each test builds a fresh HomeActivity with home() and taps an entry by its label with
 * tap(). It then checks the intent, dialog or toast that the shadows recorded. installActivity
 * registers activities and intent filters with the shadow package manager, and it is always called
 * before the tap. read() drains both the bundled asset and the provider's stream, so the two
 * copies can be compared byte for byte.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndPdfTest {

    /**
     * This is the Robolectric application, whose package manager and content resolver the activity
     * also uses, so handlers registered here are visible to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible, so its list is filled
     * before a test reads it.
     */
    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the home screen's entry with that label. */
    static void tap(HomeActivity home, String label) {
        // This assumes the content view's first child is the ListView; if the layout changes, the
        // cast throws ClassCastException.
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // The label is compared with equals against each item, so the adapter's items must be
            // the label strings themselves; a null item never matches.
            if (label.equals(list.getItemAtPosition(i))) {
                // A null view is passed and both position and id are i, which is enough for a
                // listener that only reads the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // If no row carries the label, the test fails with the label named instead of clicking
        // nothing.
        throw new AssertionError("no entry " + label);
    }

    /** All the bytes of the stream, which it closes. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at end of stream; with a 4096-byte buffer a read
        // never returns 0, so > 0 acts as the end test.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        // The stream is closed here, so callers pass the result of open() directly.
        in.close();
        return out.toByteArray();
    }

    private void installActivity(String packageName, String action, String scheme, String type) throws Exception {
        // The class name is the package plus .Main, e.g. org.example.viewer.Main; resolution needs
        // the component to exist and have a matching filter.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type leaves that part of the filter unset, as the store handler below
        // registers no type.
        if (scheme != null)
            filter.addDataScheme(scheme);
        if (type != null)
            filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void homeListsEachPdfAndSettings() {
        // This relies on the same content-view layout assumption as tap().
        ListView list = (ListView) ((android.view.ViewGroup) home().findViewById(android.R.id.content)).getChildAt(0);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            entries.add(list.getItemAtPosition(i));
        // containsAll ignores order and extra entries, so the list may hold more than these five.
        assertTrue(entries.containsAll(Arrays.asList("Pdf50568.pdf", "Pdf50569.pdf", "Pdf50570.pdf", "Pdf50571.pdf", "Settings")));
    }

    @Test
    public void pdfEntryOpensItsCopyInAViewerThroughTheFileProvider() throws Exception {
        // This registers a handler for content: URIs of type application/pdf, so the tap finds a
        // viewer and starts it.
        installActivity("org.example.viewer", Intent.ACTION_VIEW, "content", "application/pdf");
        HomeActivity home = home();
        tap(home, "Pdf50570.pdf");

        // getNextStartedActivity returns the intent the activity started and takes it off the
        // shadow's queue.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Without the read grant, a viewer in another app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.obrerix.dubapps", uri.getAuthority());
        assertEquals("application/pdf", app.getContentResolver().getType(uri));
        // Reading through the resolver goes through the app's provider, so the served bytes are
        // compared with the bundled asset of the same name.
        byte[] served = read(app.getContentResolver().openInputStream(uri));
        assertArrayEquals(read(app.getAssets().open("Pdf50570.pdf")), served);
        // ISO-8859-1 maps every byte to one char, so binary PDF data decodes without loss and the
        // name search works on the raw bytes.
        assertTrue(new String(served, "ISO-8859-1").contains("Pdf50570"));
    }

    @Test
    public void pdfEntryWithoutAViewerOffersTheReaderFromTheStore() throws Exception {
        // Only a market: handler is registered, with no type, so the PDF intent finds no viewer
        // while the store link resolves.
        installActivity("org.example.store", Intent.ACTION_VIEW, "market", null);
        // With checking on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException, as on a device, instead of being recorded.
        shadowOf(app).checkActivities(true);
        HomeActivity home = home();
        tap(home, "Pdf50568.pdf");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs the work the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.adobe.reader"), store.getData());
    }

    @Test
    public void theReaderDialogSaysSoWhenNoStoreOrBrowserOpensTheLink() {
        // No handler is registered at all, so neither the PDF intent nor the store link resolves.
        shadowOf(app).checkActivities(true);
        HomeActivity home = home();
        tap(home, "Pdf50569.pdf");

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is compared with the app's own string resource, so the check holds in any
        // locale.
        assertEquals(app.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());
    }
}
