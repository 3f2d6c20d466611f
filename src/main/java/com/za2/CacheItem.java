/*
 * Holds one episode's cache entry as public mutable fields; a new or empty item starts as NONE
 * with position 0, not synced, and no file name.
 */
package com.za2;

import android.content.Context;

/**
 * One entry of an audio cache map: the state of an episode's download and its resume position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The text shown for this status; the labels array follows the order of the constants.
         */
        public String getLabel(Context context) {
            // The ordinal indexes the label array, so adding or reordering a constant needs the
            // same change in cache_status_labels, or the labels shift or the lookup runs out of
            // bounds.
            return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /**
     * Resume position in milliseconds.
     */
    public int progress;
    /**
     * True while the downloaded file stands in for the remote URI.
     */
    public boolean synced;
    /**
     * Name of the downloaded file in the cache folder, "" when there is none.
     */
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
