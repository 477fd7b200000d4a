/*
 * Base for screens that list the items of one RSS feed. On create and on resume it inserts a
 * channel row titled and linked by the feed URL, reads it back, and starts RssService when forced
 * or when the last update is missing or more than five minutes old. A start receiver and a
 * response receiver watch broadcasts for this URL: they drive a refresh action view, and when
 * processing ends they stamp the channel's last_update. The channel's items come through
 * CursorLoader 1 and are swapped into the list, and item clicks open a details activity or an
 * external link according to getLinkMode. Subclasses supply the feed URL, link handling, theme,
 * analytics names and refresh callbacks.
 */
package com.obrerix.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
    extends AndromoRecyclerActivity
    implements LoaderManager.LoaderCallbacks,
        ItemActions.OnItemClickListener, ItemActions.OnItemShareListener
{
  /**
   * Non-null while a download is in flight; refreshFeed returns early while it is set, so each
   * screen starts one download at a time.
   */
  private RSSResponseReceiver responseReceiver;
  private RSSStartReceiver startReceiver;
  private MenuItem refreshItem;
  /**
   * Remembers a requested animation when the menu is not built yet; onCreateOptionsMenu replays
   * it.
   */
  private boolean refreshing;
  /**
   * Stays -1 until refreshFeed reads the channel row; onCreateLoader filters items by it.
   */
  private long channelId = -1;
  /**
   * Set in onCreate, one per screen. Both receivers compare incoming URLs against it.
   */
  private String feedUrl;

  /**
   * Stays -1 until onCreate fills it, unless a subclass sets it first; used for the title passed
   * to the details activity.
   */
  int titleResId = -1;

  protected abstract boolean isMediaSupported();

  protected abstract String getFeedUrl();

  /**
   * How the details of a list item are displayed when a user clicks on it.
   */
  public enum LinkAction { DETAILS, DETAILS_IN_APP, EXTERNAL }

  /** Implementations indicate how to handle displaying details when user clicks on a list item. */
  protected abstract LinkAction getLinkMode();

  /** Returns Details Activity class to display when user clicks on a list item, for Intent constructor. */
  protected abstract Class<?> getLinkActivityClass();

  /** Returns activity to launch when user navigates up out of Details Activity. */
  protected abstract Intent getUpIntent();

  /** Implementations must provide the theme resource id for the activity plus its details. */
  public abstract int getThemeResId();

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected abstract String getAnalyticsType();
  protected abstract String getAnalyticsTitle();
  @Override
  protected String getActivityTypeForAnalytics() { return getAnalyticsType(); }
  @Override
  protected String getActivityTitleForAnalytics() { return getAnalyticsTitle(); }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  protected abstract void onBeforeRefresh();

  protected abstract void onRefreshFinished();

  /**
   * Clearing the field is what lets refreshFeed start another download.
   */
  protected final void unregisterResponseReceiver()
  {
    if (responseReceiver != null)
    {
      unregisterReceiver(responseReceiver);
      responseReceiver = null;
    }
  }

  protected final void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      refreshing = false;
    }
    else
    {
      refreshing = true;
    }
  }

  /**
   * onRefreshFinished runs even when no refresh was active, as happens on every onPause.
   */
  protected final void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    onRefreshFinished();

    refreshing = false;
  }

  /**
   * The null check keeps onCreate followed by onResume from registering twice; onPause unregisters
   * and clears it.
   */
  private void registerStartReceiver()
  {
    if (startReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obrerix.dubapps.intent.action.FEED_STARTING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      startReceiver = new RSSStartReceiver();

      registerReceiver(startReceiver, filter);
    }
  }

  /**
   * Downloads when forced, when last_update is empty or unparseable, or when last_update plus five
   * minutes is earlier than now. Example: an update at 10:00 gives a threshold of 10:05; at 10:04
   * the comparison is positive and nothing is fetched, at 10:06 it is negative and the feed
   * downloads.
   */
  public final void refreshFeed(boolean forceDownload)
  {
    if (responseReceiver != null || feedUrl == null || feedUrl.equals(""))
    {
      return;
    }

    ContentResolver contentResolver = getContentResolver();

    ContentValues values = new ContentValues();
    values.put("title", feedUrl);
    values.put("link", feedUrl);

    Uri uri = contentResolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
    Date lastUpdateDate;
    Date now;
    String nowStr = DateParser.now();
    Cursor cursor;
    boolean doDownload = false;

    cursor = contentResolver.query(uri, null, null, null, null);
    // If the row cannot be read, doDownload stays false and no download starts.
    if (cursor != null && cursor.moveToFirst())
    {
      channelId = ContentUris.parseId(uri);

      if (!forceDownload)
      {
        String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

        if (lastUpdate == null || lastUpdate.equals(""))
        {
          doDownload = true;
        }
        else
        {
          lastUpdateDate = DateParser.parse(lastUpdate);

          if (lastUpdateDate != null)
          {
            // Plus 5 minutes
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastUpdateDate);

            // Set threshold at 5 minutes
            calendar.add(Calendar.MINUTE, 5);

            lastUpdateDate = calendar.getTime();
            now = DateParser.parse(nowStr);

            // If now fails to parse, the expression yields -1, so the feed downloads.
            if ((lastUpdateDate != null && now != null ? lastUpdateDate.compareTo(now) : -1) < 0)
            {
              doDownload = true;
            }
          }
          else
          {
            // can't tell the date of the last update, to the download again
            doDownload = true;
          }
        }
      }
      else
      {
        doDownload = true;
      }

      cursor.close();
    }

    if (doDownload)
    {
      if (!forceDownload)
      {
        // A forced refresh skips onBeforeRefresh.
        onBeforeRefresh();
      }
      IntentFilter filter = new IntentFilter("com.obrerix.dubapps.intent.action.FEED_PROCESSED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      responseReceiver = new RSSResponseReceiver();
      this.registerReceiver(responseReceiver, filter);

      // reset the time
      ContentValues valuesUpdate = new ContentValues();
      // last_update is blanked before the service starts, so if the download never completes, the
      // next refreshFeed finds it empty and downloads again; the response receiver writes the real
      // time back.
      valuesUpdate.put("last_update", "");
      contentResolver.update(FeedContract.ChannelsTable.CONTENT_URI, valuesUpdate, "_id=?", new String[]{"" + channelId});

      // start downloading the channel's feed
      Intent intent = new Intent(this, RssService.class);
      intent.putExtra("URL", feedUrl);
      intent.putExtra("CHANNEL_ID", channelId);
      intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
      intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
      this.startService(intent);
    }
    else
    {
      unregisterResponseReceiver();
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    feedUrl = getFeedUrl();

    if (titleResId == -1)
    {
      titleResId = ThemeHelper.getThemeRes(this);
    }

    // The start receiver is registered and refreshFeed runs before initLoader, so channelId is set
    // before onCreateLoader uses it.
    registerStartReceiver();

    refreshFeed(false);

    // Without a feed URL no list loader is created and the list stays empty.
    if (feedUrl != null && !feedUrl.equals(""))
    {
      // List loaders
      getSupportLoaderManager().initLoader(1, null, this);
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
  {
    // Only items of the current channel are selected; a channelId of -1 selects none.
    String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data", "thumb"};

    String[] args = {Long.toString(channelId)};

    String selection = "channel_id = ?";

    return new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, selection, args);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu is built after onCreate, so a refresh that began earlier has its animation replayed
    // here.
    refreshItem = menu.findItem(R.id.refresh);

    if (refreshing)
    {
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * The two DETAILS modes differ only in OPEN_LINK_IN_APP; EXTERNAL leaves the intent null, so the
   * extras block below is skipped.
   */
  @Override
  public final void onItemClick(Cursor cursor, int position)
  {
    if (position < 0)
    {
      return;
    }

    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    Intent intent = null;

    switch (getLinkMode())
    {
      case DETAILS:
        intent = new Intent(this, getLinkActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("OPEN_LINK_IN_APP", false);
        break;

      case DETAILS_IN_APP:
        intent = new Intent(this, getLinkActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("OPEN_LINK_IN_APP", true);
        break;

      case EXTERNAL:
        try
        {
          FeatureFlags.openExternalLink(this, link);
        }
        catch (ActivityNotFoundException ex)
        {
          Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }

        break;
    }

    if (intent != null)
    {
      // POSITION and CHANNELID let the details activity find the clicked item within the same
      // channel query.
      intent.putExtra("POSITION", position);
      intent.putExtra("CHANNELID", channelId);
      intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeHelper.getAppName(this, titleResId));
      intent.putExtra("SUPPRESS_ADMOB", false);
      intent.putExtra("SUPPRESS_ADS", false);
      intent.putExtra("UP_INTENT", getUpIntent());
      intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
      intent.putExtra("ThemeResourceId", getThemeResId());

      try
      {
        ActivityLauncher.launch(this, intent);
      }
      catch (ActivityNotFoundException ex)
      {
        // No activity can show the details; ignore.
      }
    }
  }

  @Override
  public final void onItemShare(Cursor cursor, int position)
  {
    if (position < 0)
    {
      return;
    }

    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

    intent.setType("text/plain");
    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

    // The shared text is the link followed by ": " and the item's title. An empty link is shared
    // unchanged.
    if (!link.equals(""))
      link += ": " + cursor.getString(cursor.getColumnIndexOrThrow("title"));

    intent.putExtra(android.content.Intent.EXTRA_TEXT, link);

    startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
  }

  @Override
  public void onLoaderReset(Loader loader)
  {
    // Drops the list's cursor so it no longer references one the loader is releasing.
    swapCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    int itemId = item.getItemId();

    switch (itemId)
    {
      case R.id.refresh:
        refreshFeed(true);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data)
  {
    Cursor cursor = (Cursor)data;
    // Only loader 1 exists, the channel items query from onCreate.
    switch (loader.getId())
    {
      case 1:
        swapCursor(cursor);
        break;
    }
  }

  @Override
  public void onPause()
  {
    // Unregistering the response receiver and stopping RssService means a download cut short never
    // stamps last_update, so onResume's refreshFeed downloads again.
    super.onPause();

    if (startReceiver != null)
    {
      this.unregisterReceiver(startReceiver);
      startReceiver = null;
    }

    unregisterResponseReceiver();
    stopRefreshAnimation();

    Intent i = new Intent(this, RssService.class);
    stopService(i);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // On first start onCreate already registered it and the guard skips it; onResume's refreshFeed
    // returns early if onCreate's call already started a download.
    registerStartReceiver();

    refreshFeed(false);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  /**
   * Starts the refresh animation for starting broadcasts whose URL matches this screen's feed.
   */
  public class RSSStartReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String url = intent.getStringExtra("URL");

      // Is this broadcast an intent we care about?
      if (url != null && url.equals(feedUrl))
      {
        startRefreshAnimation();
      }
    }
  }

  /**
   * Handles processed broadcasts for this screen's URL; with STARTING false it ends the refresh
   * and stamps last_update, otherwise it falls through to start the animation.
   */
  public class RSSResponseReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String url = intent.getStringExtra("URL");
      boolean starting = intent.getBooleanExtra("STARTING", false);

      if (!intent.getAction().equals("com.obrerix.dubapps.intent.action.FEED_STARTING"))
      {

        if ((url == null) || (!url.equals(feedUrl)))
          // Is this broadcast an intent we care about?
          return;

        if (!starting)
        {
          stopRefreshAnimation();
          // Unregistering here is what allows the next refreshFeed to start a new download.
          unregisterResponseReceiver();

          // The time is taken when processing ends, so the five-minute window in refreshFeed
          // counts from completion rather than from the request.
          String nowStr = DateParser.now();
          ContentResolver contentResolver = getContentResolver();

          ContentValues values = new ContentValues();
          values.put("last_update", nowStr);
          contentResolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});

          return;
        }
      }

      startRefreshAnimation();
    }
  }
}
