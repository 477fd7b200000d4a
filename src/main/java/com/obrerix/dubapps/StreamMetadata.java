/*
 * Holds the seven comma-separated values of a SHOUTcast 7.html page. parse builds an instance from
 * the page text, and empty() returns one shared instance whose numbers are 0 and whose title is
 * empty.
 */
package com.obrerix.dubapps;

/**
 * What a SHOUTcast server's 7.html status page tells of a live stream.
 */
public class StreamMetadata {

    /**
     * Every empty() call returns this same object.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The result of a lookup that found nothing. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song or show that plays now; "" when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the page's values: current listeners, status, peak, max, unique listeners, bitrate
     * and the title, which may itself hold commas. Null when the page is not such a list.
     */
    static StreamMetadata parse(String page) {
        // Tags are stripped and the split is limited to 7 parts so that commas stay in the title:
        // "<body>5,1,10,100,4,128,Song, Live</body>" gives current 5, status 1, peak 10, max 100,
        // unique 4, bitrate 128 and the title "Song, Live".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7)
            return null;
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // Any non-integer among the first six values makes the whole page unreadable.
            return null;
        }
        metadata.streamTitle = values[6].trim();
        return metadata;
    }
}
