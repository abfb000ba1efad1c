/*
 * A mutable record whose fields AudioCacheMap reads and writes directly. A new item has an empty
 * path, READY status, is unavailable and sits at position zero.
 */
package com.caldarel;

/**
 * One cached URI: where its file is, what is happening to it, whether the file is there to be
 * played, and its position in a list.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public boolean available;
    public int position;

    /**
     * A new item with no path, as returned for a URI that is not in a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
