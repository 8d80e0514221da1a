/*
 * A mutable record of one cached track's state, with one shared empty instance for unknown uris
 * and a field-by-field copy() for handing entries out.
 */
package com.ixlerel.dev17601.app613926;

/**
 * One entry of the audio cache, keyed by the track uri in AudioCacheMap. fileName is the last
 * segment of path, the file inside the cache directory (see AudioCacheService.getCacheFilePath).
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    /**
     * EMPTY is a single shared object with public mutable fields; a change made to it would show
     * up in every lookup of an uncached uri.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean cached;
    public String fileName = "";
    public String path = "";
    public int progress;
    /** Resume position in milliseconds. */
    public int position;

    /**
     * The shared item returned for uris the cache does not hold; its status is NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A shallow copy is enough here: every field is a primitive, an enum or an immutable String,
     * so the copy shares no mutable state with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.cached = cached;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
