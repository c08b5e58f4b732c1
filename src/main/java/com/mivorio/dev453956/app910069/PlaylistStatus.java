package com.mivorio.dev453956.app910069;

/**
 * What the playlist manager is doing or last did. The name is stored in the manager's shared
 * preferences and sent in its broadcasts, so constants must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * Each stage has an in-progress state followed by its possible outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
