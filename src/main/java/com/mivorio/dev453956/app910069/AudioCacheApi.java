package com.mivorio.dev453956.app910069;

/**
 * Read access to the download cache, as the track list needs it. Implemented by
 * AudioCacheService.
 */
public interface AudioCacheApi {
    /**
     * Download status of the track whose cache key (its uri) is key.
     */
    CacheItem.CacheItemStatus getStatus(String key);

    /** Saved playback position of the track in ms, -1 when none is saved. */
    int getProgress(String key);
}
