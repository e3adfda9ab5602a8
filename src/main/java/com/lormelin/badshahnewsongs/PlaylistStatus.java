package com.lormelin.badshahnewsongs;

/**
 * State of a playlist manager's last job. The managers keep it in their shared prefs by name(),
 * and send it by name() in the STATUS extra, so the constants must keep their names.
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
