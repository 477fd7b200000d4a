/*
 * Parses feed dates by trying a fixed list of patterns in order, and formats the current time in
 * the first one.
 */
package com.obrerix.dubapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 (RSS) or ISO 8601 (Atom).
 */
public class DateParser {

    /**
     * Order matters: "yyyy-MM-dd" comes last because it would also match the start of an ISO
     * timestamp and drop its time, and the seconds-only ISO form fails at a fraction such as
     * ".123" and so falls through to the next form.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    /** Now, in the first of the forms, which parse() reads back. */
    public static String now() {
        return new SimpleDateFormat(FORMATS[0], Locale.US).format(new Date());
    }

    /** The date, or null when the text is no date of these forms. */
    public static Date parse(String text) {
        if (text == null)
            return null;
        for (String format : FORMATS) {
            try {
                // Locale.US makes English day and month names parse on any device locale, and a
                // new formatter per call shares no formatter state between threads.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Try the next form.
            }
        }
        return null;
    }
}
