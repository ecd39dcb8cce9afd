/*
 * Groups the manager's states by operation: load outcomes, expand outcomes and save outcomes, with
 * UNKNOWN for the state before any of them.
 */
package com.dalvaza.com;

/**
 * Where the playlist manager's last load, expand or save stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
