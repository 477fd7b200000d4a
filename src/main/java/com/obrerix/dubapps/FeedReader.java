/*
 * Downloads an RSS feed over HTTP and pulls the episodes out of it with a pull parser. Fields are
 * gathered while inside an item element and turned into an AudioItem at the item's end tag, but
 * only when an enclosure URL was seen. Any XML parse error surfaces as an IOException, like a
 * network error.
 */
package com.obrerix.dubapps;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the episodes of a podcast's RSS feed.
 */
public class FeedReader {

    /** Fetches the feed and returns an item for each of its episodes that has an enclosure. */
    public static List<AudioItem> readEpisodes(String feedUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
            // Any status other than 200, redirects included, ends the read with an IOException
            // before the body is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return parseEpisodes(in);
            }
        } finally {
            // Runs after the stream is closed and on every path, including a parse failure.
            connection.disconnect();
        }
    }

    /** The feed's items: title, description, pubDate, the enclosure's URL and the duration. */
    static List<AudioItem> parseEpisodes(InputStream in) throws IOException {
        List<AudioItem> episodes = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags keep their prefix in getName(), which is why
            // "itunes:duration" is matched as a literal name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String title = "", description = "", date = "", enclosure = null, duration = "";
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Resets every field at each new item so values from the previous episode
                        // never carry over.
                        title = description = date = duration = "";
                        enclosure = null;
                    } else if (inItem && "enclosure".equals(name)) {
                        // An enclosure without a url attribute leaves this null, and the episode
                        // is then dropped at its end tag.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (inItem && "title".equals(name)) {
                        // nextText() leaves the parser on this element's end tag, so the loop's
                        // next() moves past it. Tags outside an item, such as the channel's own
                        // title, are ignored because inItem is false.
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if (inItem && "pubDate".equals(name)) {
                        date = parser.nextText().trim();
                    } else if (inItem && "itunes:duration".equals(name)) {
                        duration = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    if (enclosure != null) {
                        AudioItem episode = new AudioItem(enclosure, AudioItem.TrackType.REMOTE, title, description);
                        episode.date = date;
                        // Converted here so a missing or malformed duration becomes 0 rather than
                        // failing the feed.
                        episode.duration = seconds(duration);
                        episodes.add(episode);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Not an RSS feed", e);
        }
        return episodes;
    }

    /** "ss", "mm:ss" or "hh:mm:ss" in seconds; 0 when absent or unreadable. */
    private static int seconds(String duration) {
        int total = 0;
        try {
            // Each part shifts the total by 60; "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723. An
            // empty string splits to [""], whose parse fails and yields 0.
            for (String part : duration.split(":"))
                total = total * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        return total;
    }
}
