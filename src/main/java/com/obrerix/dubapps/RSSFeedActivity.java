/*
 * Sets up the shared RSS screen base for the app's own feed through overrides: a fixed feed URL,
 * external links, no media, Home as the up target and its own options menu. Both refresh hooks do
 * nothing.
 */
package com.obrerix.dubapps;

import android.content.Intent;
import android.view.Menu;

/**
 * The app's RSS feed screen: the feed named by R.string.rss_feed_url, whose items open in the
 * app that shows their link.
 */
public class RSSFeedActivity extends RSSActivityBase {

    /**
     * One static checker is shared by every instance and decides whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.rss_feed_url);
    }

    @Override
    protected LinkAction getLinkMode() {
        return LinkAction.EXTERNAL;
    }

    @Override
    protected Class<?> getLinkActivityClass() {
        // No activity class is given, and links open through EXTERNAL mode.
        return null;
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, HomeActivity.class);
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme_NoActionBar;
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.rss_activity_title);
    }

    @Override
    protected void onBeforeRefresh() {
    }

    @Override
    protected void onRefreshFinished() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are inflated before super runs, so the base class already sees them.
        getMenuInflater().inflate(R.menu.rss_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
