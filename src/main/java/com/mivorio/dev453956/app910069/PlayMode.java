package com.mivorio.dev453956.app910069;

/**
 * How a remote episode that is not in the cache is played; the constant's name is stored under
 * the "DEFAULT_PLAY_MODE" preference.
 */
public enum PlayMode {
    /** Play it from the network while it loads. */
    STREAM,
    /** Download it to the cache first. */
    DOWNLOAD
}
