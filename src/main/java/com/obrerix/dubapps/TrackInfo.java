/*
 * A plain mutable holder for four tag strings, with no behaviour of its own.
 */
package com.obrerix.dubapps;

/**
 * The tags of an audio file; each may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
