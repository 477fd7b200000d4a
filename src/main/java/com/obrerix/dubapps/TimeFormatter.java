/*
 * Formats player times and download sizes as strings, and converts bytes to the KB that progress
 * bars count in.
 */
package com.obrerix.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as the player shows them: m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    /** A time in ms. */
    public static String formatTime(int milliseconds) {
        // Negative values become 0 and milliseconds truncate to whole seconds: 3,725,000 ms is
        // 3725 s, shown as 1:02:05, and 59,999 ms shows as 0:59.
        return formatSeconds(Math.max(0, milliseconds) / 1000);
    }

    /** A time in seconds. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }

    /** Bytes done of a total, as the format (two %s) gives them, e.g. "1.2 MB of 3.4 MB". */
    public static String formatByteProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** Bytes done when the total is unknown, as the format (one %s) gives them. */
    public static String formatByteCount(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Bytes in the KB a ProgressBar counts in, since it takes int values. */
    public static int toProgressUnits(long bytes) {
        // The division truncates, so 1,500 bytes count as 1, and a progress value and its maximum
        // must both be converted this way.
        return (int) (bytes / 1024);
    }
}
