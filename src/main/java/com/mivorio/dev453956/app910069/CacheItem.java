package com.mivorio.dev453956.app910069;

import android.content.Context;

/**
 * One entry of the download cache, kept by AudioCacheMap under the track's URL.
 */
public class CacheItem {

    /**
     * Status of a track in the cache, shown on the track row and on the episode screen.
     */
    public enum CacheItemStatus {
        /**
         * 0 marks the one status without text, so getDisplayText returns "" for it instead of
         * calling getString.
         */
        NONE(0),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int textId;

        CacheItemStatus(int textId) {
            this.textId = textId;
        }

        /** Readable status; NONE has no text. */
        public String getDisplayText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    /** True while the downloaded file is kept (set by AudioCacheMap.setPersistent). */
    public boolean available;

    /** Name of the downloaded file in the cache directory; null or empty when there is none. */
    public String fileName;

    /**
     * A new entry starts as NONE, so a track that was never queued or played shows no status text.
     */
    public CacheItemStatus status = CacheItemStatus.NONE;

    /** Saved playback position in ms, -1 when none is saved. */
    public int progress = -1;

    /** A fresh entry that records nothing. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
