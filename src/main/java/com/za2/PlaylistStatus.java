/*
 * Lists the stages a playlist manager reports while loading, expanding and saving, each with its
 * end states.
 */
package com.za2;

/**
 * Where a playlist manager is in its work; kept in preferences under STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
