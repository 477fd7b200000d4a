/*
 * Declares just the two play modes, with no fields or methods.
 */
package com.obrerix.dubapps;

/**
 * How a podcast episode is played: streamed from its URL, or downloaded to the cache first and
 * played from there. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
