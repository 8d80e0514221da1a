/*
 * Lists the states of a playlist's load, expand and save requests: each kind of request has an
 * in-progress value, one or more results and an error value, and UNKNOWN precedes any request.
 */
package com.ixlerel.dev17601.app613926;

/**
 * State of a playlist manager's last request (load, expand or save). The managers keep its name in
 * shared preferences, so the screens read it back with valueOf.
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
