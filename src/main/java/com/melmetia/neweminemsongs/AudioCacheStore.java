/*
 * Declares the per-uri cache operations: setters record values for a uri, getters read them back,
 * getPartialPath derives the in-progress path and generatePath picks a fresh file path in the
 * cache directory.
 */
package com.melmetia.neweminemsongs;

/**
 * A cache of songs, keyed by uri. AudioCacheMap holds the entries; AudioCacheService fronts one.
 */
public interface AudioCacheStore {

    /**
     * In AudioCacheMap it is called from setStatus and setStatusWithProgress, with the new status.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getPartialPath(String uri);

    String generatePath(String uri);
}
