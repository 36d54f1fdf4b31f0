/*
 * A mutable record of one cached audio file's name, size, download status and cached flag;
 * AudioCacheMap reads and writes its fields directly.
 */
package com.sellevel.lagufelix;

/**
 * One audio URI's entry in an AudioCacheMap.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The file's name inside the cache directory; empty while there is no file.
     */
    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    /**
     * No file, size 0, READY, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
