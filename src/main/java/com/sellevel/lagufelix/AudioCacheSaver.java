/*
 * Saves one registered AudioCacheMap to the app's private file of the same name on the
 * IntentService worker. This happens inside a foreground period that begins before the cache is
 * looked up and ends before the result is broadcast; AudioCacheUpdater reuses notification() for
 * its own foreground period.
 */
package com.sellevel.lagufelix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file, in the foreground since
 * AudioCacheService starts it with startForegroundService. Broadcasts SAVED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Distinct from the updater's 2, so each service shows its own notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification that the saver and the updater show while they write a cache file.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download_done).setOnlyAlertOnce(true).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes first: a service started with startForegroundService must call startForeground, or
        // the system stops it with an error.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, kept when nothing is registered under the name or the save throws.
        String action = "com.sellevel.lagufelix.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.sellevel.lagufelix.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true also removes the notification as the foreground period ends.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sellevel.lagufelix.extra.FILENAME", filename));
    }
}
