/*
 * Read-only view of cache entries by URI, plus a listener type told of each entry's new status.
 */
package com.za2;

/**
 * What a screen reads from the audio cache: each item's status and resume position, keyed by URI.
 */
public interface AudioCacheApi {
    interface StatusChangeListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    int getProgress(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);
}
