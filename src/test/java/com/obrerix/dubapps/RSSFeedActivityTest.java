/*
 * Robolectric tests for RSSFeedActivity against a local FeedServer that serves a temporary copy of
 * the stub news.xml, so a test can edit or withdraw the feed without touching the stub. Before
 * every test, start() copies the feed, starts the server, makes an AppHost and opens the screen,
 * so each test begins with the downloaded list already shown. The helpers drive that screen.
 * refresh clicks the menu item, runs the started services and waits. rows and row read the list
 * through its adapter.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedActivityTest {

    private AppHost host;
    private File served;
    private FeedServer server;
    private ActivityController<RSSFeedActivity> controller;
    private RSSFeedActivity screen;

    @Before
    public void start() throws Exception {
        // A fresh temp folder per test keeps one test's edits to news.xml out of the next test.
        served = Files.createTempDirectory("news").toFile();
        // The path is relative, so these tests depend on the working directory being the folder
        // that holds stubs/.
        Files.copy(Paths.get("stubs/feedserver/files/news.xml"), served.toPath().resolve("news.xml"));
        server = new FeedServer(served, FeedServer.PORT).start();
        host = new AppHost();
        // The screen opens only after the server is up, so the download run in open() finds the
        // feed and every test starts with its two rows.
        open();
    }

    @After
    public void stop() {
        // This stops whichever server is current; aFeedThatFailsLeavesTheListAsItWas restarts one
        // so that this call still has a live server.
        server.stop();
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(RSSFeedActivity.class).setup();
        screen = controller.get();
        // Services the screen started during setup run here, then settle lets the list's queries
        // come back.
        host.runStartedServices();
        settle();
    }

    /** Lets the list's queries, which run off the main thread, come back. */
    private void settle() throws InterruptedException {
        // Twenty rounds of a 10 ms sleep and an idle, about 200 ms in all, give the worker thread
        // time to post and the main looper time to run what it posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AbsListView rows() {
        // The recycler id names a container whose first child is the list; moving the list inside
        // the layout breaks this cast.
        return (AbsListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so any position can be checked
        // without a laid-out child.
        return rows().getAdapter().getView(position, null, rows());
    }

    private void refresh() throws InterruptedException {
        // Same steps as open(): the click, then the started services, then the settle.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        settle();
    }

    @Test
    public void opensFromHomeAndListsTheFeedsItems() {
        // Tapping the home entry only records the started intent; the rows checked below come from
        // the screen start() opened.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeAndPdfTest.tap(home, home.getString(R.string.rss_activity_title));
        assertEquals(RSSFeedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals(2, rows().getCount());
        View first = row(0);
        assertEquals("Podcast five is out", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The fifth podcast has its first episodes.", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        // Only the year must appear, so the rest of the detail text may change format.
        assertTrue(((TextView) first.findViewById(R.id.row_detail)).getText().toString().contains("2026"));
    }

    @Test
    public void refreshShowsANewItemAndAnEarlyReopenDoesNotDownload() throws Exception {
        String feed = new String(Files.readAllBytes(served.toPath().resolve("news.xml")), "UTF-8");
        // Only the temp copy the server serves is edited, so the stub news.xml stays as it was.
        Files.write(served.toPath().resolve("news.xml"), feed.replace("<item>",
                "<item><title>Fresh news</title><link>http://localhost:8089/news/fresh</link></item><item>").getBytes("UTF-8"));
        refresh();
        assertEquals(3, rows().getCount());

        // The screen is torn down fully and any services it started on the way out are run, so
        // none is pending when it reopens.
        controller.pause().stop().destroy();
        host.runStartedServices();
        controller = Robolectric.buildActivity(RSSFeedActivity.class).setup();
        screen = controller.get();
        assertNull("stored a minute ago, the feed is not downloaded again", shadowOf(host.app).getNextStartedService());
        settle();
        // These three rows come from what the refresh stored, since the reopen started no
        // download.
        assertEquals(3, rows().getCount());
    }

    @Test
    public void anItemOpensItsLinkAndSharesIt() {
        // Row 1 is the second item of the feed, the one linking to the tones page.
        row(1).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost:8089/news/tones"), view.getData());

        row(1).findViewById(R.id.row_share).performClick();
        // The share click starts an intent that wraps the SEND intent in EXTRA_INTENT, the way a
        // chooser does.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // startsWith leaves room for more text after the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://localhost:8089/news/tones"));
    }

    @Test
    public void aFeedThatFailsLeavesTheListAsItWas() throws Exception {
        // With the server down the refresh download fails, and the two rows stored at start must
        // stay.
        server.stop();
        refresh();
        assertEquals(2, rows().getCount());
        // Restarted so that stop() in @After has a running server to stop.
        server = new FeedServer(served, FeedServer.PORT).start();
    }
}
