/*
 * Handles one feed request per intent on the IntentService worker thread. It announces the start,
 * deletes the channel's stored items if asked, downloads the feed and streams it through
 * storeItems, which inserts each item as its tag closes, and then announces the end. Network and
 * XML failures are swallowed, so the end broadcast always follows the start.
 */
package com.obrerix.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an RSS feed and stores its items under their channel (FeedContract); an item already
 * stored stays as it is. It broadcasts FEED_STARTING, then FEED_PROCESSED, also when the feed
 * could not be read.
 */
public class RssService extends IntentService {

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String url = request.getStringExtra("URL");
        // When CHANNEL_ID is missing, items are stored under channel -1.
        long channelId = request.getLongExtra("CHANNEL_ID", -1);
        boolean media = request.getBooleanExtra("MEDIA_SUPPORT", false);
        sendBroadcast(new Intent("com.obrerix.dubapps.intent.action.FEED_STARTING").setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));
        // Every item of the channel is deleted before the download, so items still in the feed
        // come back as new inserts.
        if (request.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
            getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI, "channel_id=?", new String[]{Long.toString(channelId)});
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                storeItems(in, channelId, media);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException e) {
            // The stored items stay as they were.
        }
        // It is sent after success and failure alike and always carries STARTING false.
        sendBroadcast(new Intent("com.obrerix.dubapps.intent.action.FEED_PROCESSED").setPackage(getPackageName())
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url).putExtra("STARTING", false));
    }

    private void storeItems(InputStream in, long channelId, boolean media) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        // item is null outside an item, so the channel-level title, link and description are
        // ignored.
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text and document events, so only tag events match a name.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name)) {
                    item = new ContentValues();
                    item.put("channel_id", channelId);
                } else if (item != null && "enclosure".equals(name)) {
                    // The enclosure URL is kept only when the request allows media.
                    if (media)
                        item.put("media_link", parser.getAttributeValue(null, "url"));
                } else if (item != null && ("title".equals(name) || "link".equals(name) || "description".equals(name)
                        || "pubDate".equals(name) || "content:encoded".equals(name))) {
                    // nextText moves to the matching end tag; a tag that holds child elements
                    // throws, which ends the whole feed, but items already inserted stay.
                    String text = parser.nextText().trim();
                    if ("description".equals(name)) {
                        item.put("summary", text);
                        item.put("description", text);
                    } else {
                        // pubDate is stored as pubdate and content:encoded as content, while title
                        // and link keep their own names.
                        item.put("pubDate".equals(name) ? "pubdate" : "content:encoded".equals(name) ? "content" : name, text);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                // An item without a link still gets an empty one.
                if (!item.containsKey("link"))
                    item.put("link", "");
                getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, item);
                // It is reset so that tags between items are not added to the item just stored.
                item = null;
            }
        }
    }
}
