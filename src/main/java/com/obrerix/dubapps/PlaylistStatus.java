/*
 * Names the load, expand and save phases of a playlist, each with an error value. Only loading and
 * expanding can be cancelled.
 */
package com.obrerix.dubapps;

/**
 * Where a playlist manager is with its list. Stored by name, so the names stay.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
