package com.melmetia.neweminemsongs;

/**
 * One song's entry in the cache.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String uri;
    String path = "";
    Status status = Status.NONE;
    int progress;
    boolean downloaded;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The entry of a uri that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
