package com.obrerix.dubapps;

import java.util.Locale;

/**
 * Times as the player shows them: m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    /** A time in ms. */
    public static String formatTime(int milliseconds) {
        return formatSeconds(Math.max(0, milliseconds) / 1000);
    }

    /** A time in seconds. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }
}
