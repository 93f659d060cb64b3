/*
 * Values are grouped by operation: loading, then saving, then expanding, each with an in-progress
 * state, its outcomes and an error state, after the initial UNKNOWN.
 */
package com.mivorio.dev891087.app1017944;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
