/*
 * Declares what a bound client can do with the audio cache: start or request a download, delete a
 * cached file, record an item's size and status, and read an item, its file name, its full path or
 * the cache directory. Every call is keyed by the source URI except setItemPersistent, which takes
 * a file name.
 */
package com.sellevel.lagufelix;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can call: its ServiceBinder hands out the service as
 * this interface.
 */
public interface AudioCacheController {
    /**
     * Told of every status set on the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean deleteCache(String fromUri);

    void setItemSize(String fromUri, int sizeInBytes);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemSizeAndStatus(String fromUri, int sizeInBytes, CacheItem.Status status);

    String getCacheDirectory();

    boolean isItemCached(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isItemDownloaded(String fromUri);

    void setItemPersistent(String fileName, boolean persistent);

    String getItemFileName(String fromUri);

    String getItemPath(String fromUri);
}
