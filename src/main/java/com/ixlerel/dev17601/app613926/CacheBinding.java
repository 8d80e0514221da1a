/*
 * Read-only view of the audio cache, keyed by track uri. getItem hands out a copy or the shared
 * empty item, and isCached answers a yes-or-no query. StatusListener carries change notices to
 * whoever registers one.
 */
package com.ixlerel.dev17601.app613926;

/**
 * What the screens and their list adapter read from the audio cache. AudioCacheService implements
 * it; screens reach the service through its binder.
 */
public interface CacheBinding {

    /**
     * Told of every change to a cache entry (status, cached flag, path or resume position), with
     * the entry's status after the change. May be called off the main thread.
     */
    interface StatusListener {
        /**
         * Because calls may come off the main thread, a listener that touches views has to post
         * its work to the main thread first.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    /**
     * A copy of the entry for uri, or CacheItem.empty() when the cache has none.
     */
    CacheItem getItem(String uri);

    boolean isCached(String uri);
}
