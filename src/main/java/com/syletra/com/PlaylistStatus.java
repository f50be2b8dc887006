/*
 * States the playlist manager records: UNKNOWN plus in-progress, done, error and cancelled
 * outcomes of loading, expanding and saving.
 */
package com.syletra.com;

/**
 * What the playlist manager last did. The manager stores these names, so they are not renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
