/*
 * Declares the cache path a bound client can query and the callback that reports each item's
 * status change.
 */
package com.caldarel;

/**
 * What a bound client can ask the audio cache for.
 */
public interface AudioCacheApi {

    String getCachePath();

    interface StatusListener {
        void onStatusChanged(String item, CacheItem.Status status);
    }
}
