/*
 * Updates one cache file on the worker thread while in the foreground. It takes the registered map
 * for AUDIO_CACHE_FILENAME, else loads it from disk, else starts an empty one, marks KEY as a
 * cached, downloaded file named after PATH, and saves it. Any IOException turns the result into
 * ERROR.
 */
package com.sellevel.lagufelix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: KEY becomes downloaded in
 * the cache AUDIO_CACHE_FILENAME (the registered one, or else its file), which is then written.
 * Broadcasts SAVED with the extras it got (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with
 * KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Distinct from AudioCacheSaver's 1.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.sellevel.lagufelix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sellevel.lagufelix.extra.KEY");
        String action = "com.sellevel.lagufelix.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map is changed in place, so the current cache sees the update and its
            // status listener, if set, is told; a map loaded here is only saved, not registered.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename, AudioCacheService.defaultCapacity());
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; any other read failure goes to ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path component is kept, since the map resolves names against its own
            // directory.
            cache.setFileName(key, new File(intent.getStringExtra("com.sellevel.lagufelix.extra.PATH")).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.sellevel.lagufelix.AudioCacheUpdater.broadcast.ERROR";
        }
        stopForeground(true);
        // putExtras copies every extra of the start intent, so receivers get all of them back on
        // both outcomes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
