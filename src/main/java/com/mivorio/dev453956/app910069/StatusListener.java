package com.mivorio.dev453956.app910069;

/**
 * Told by AudioCacheMap when the status or the availability of an entry changes.
 */
public interface StatusListener {
    /**
     * Called with the key of the entry that changed and its status after the change.
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
