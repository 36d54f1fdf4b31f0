/*
 * Keeps one in-memory AudioCacheMap as the cache of the current cache file, starts audio downloads
 * into it, and leaves loading, saving and the recording of downloads for other cache files to the
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, whose results come back as
 * local broadcasts to four inner receivers. Maps pass between components by file name through the
 * static audioCaches map: startSaver and setCurrentFile publish them there, and setCurrentFile and
 * mergeCache take them back out with getCache. Each download that download() starts raises
 * foregroundCount and shows the foreground notification, and each counted end event lowers it. At
 * zero the cache is saved if lastChangeTime is newer than lastSaveTime, and the notification is
 * removed. Receivers are registered in onCreate and removed in onDestroy, which then starts a last
 * save if anything changed.
 */
package com.sellevel.lagufelix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by every instance and by static callers through getCache and putCache. It stays null
     * until the first putCache creates it, so getCache must treat null as "nothing stored".
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Set in onCreate. Every broadcast this service sends and every result it receives goes
     * through this in-process manager, so nothing is used before onCreate runs.
     */
    LocalBroadcastManager broadcaster;
    /**
     * An extra status observer, called after the STATUS_CHANGE broadcast and only when non-null.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * The name the saver is writing, or empty when no save is running. startSaver refuses a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The name the loader is reading, or empty. startLoader refuses to reload this name, and
     * loader error and cancel results count only when they match it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates and the foreground
     * notification share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download that download() starts, and lowered when a counted download
     * ends. When it reaches zero the cache is saved if changed and the foreground
     * notification is removed. It is never left below zero.
     */
    private int foregroundCount;
    /**
     * Milliseconds from System.currentTimeMillis, stamped by status changes and loads. Compared
     * with lastSaveTime in hasUnsavedChanges; both start at 0, so there is nothing to save until
     * the first change.
     */
    private long lastChangeTime;
    /**
     * Set only when a save finishes, from saveStartTime.
     */
    private long lastSaveTime;
    /**
     * When the running save started. A change made while it runs may miss the file, so a
     * finished save counts from here.
     */
    private long saveStartTime;
    /**
     * URIs with a download in flight that should lower foregroundCount when they end. Every
     * removal path sets it back to null once it is empty, so readers check for null first, as
     * isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * The cache file whose map is currentCache. download() tags each request with it, and the
     * downloader receiver compares event tags against it to tell current-file downloads from
     * others.
     */
    String currentFilename = "";
    /**
     * A load to run after the running save ends. It is read and cleared when a save finishes, is
     * cancelled or fails, and cleared when that name starts loading or finishes loading.
     */
    private String queuedFilename = "";
    /**
     * Attached to each map this service adopts. A successful deletion becomes a DELETED broadcast;
     * a failed one becomes an ERROR broadcast carrying the unable_to_delete_file text with the
     * path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created at field initialisation with defaultCapacity(). onCreate attaches the status
     * listener to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
    /**
     * Attached to the current map. Each reported status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the status enum name and the URI
     * before passing the change on to listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sellevel.lagufelix.extra.STATUS", status.name());
            intent.putExtra("com.sellevel.lagufelix.extra.FILE", fromUri);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for cache files other
     * than the current one. SAVED may fire the autoplay intent and always broadcasts DOWNLOADED
     * for a non-empty key; CANCELLED and ERROR only settle the pending entry. In each case the
     * count is lowered only for a key that is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sellevel.lagufelix.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sellevel.lagufelix.extra.PATH");
                    // Autoplay fires only when the flag is true and a PendingIntent came with it.
                    if (intent.getBooleanExtra("com.sellevel.lagufelix.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.sellevel.lagufelix.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to start
                            }
                        }
                    }
                    // A key that is not pending still gets its DOWNLOADED broadcast, but leaves
                    // foregroundCount alone, so a download this count never included cannot end
                    // the foreground state early.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // With two counted downloads the count is 2. The first end lowers it to 1
                        // and nothing else happens; the second lowers it to 0, saveIfChanged
                        // starts a save if changes are newer than the last save, and
                        // stopForeground(true) removes the notification.
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sellevel.lagufelix.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sellevel.lagufelix.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a request to fold another file into
     * the current cache; without it a result matters only for the current or loading file, and
     * stale results for other names are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.sellevel.lagufelix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.sellevel.lagufelix.extra.MERGE_AND_DELETE", false)) {
                        // mergeCache returns false for the current name or when no map is stored
                        // under the name, and then nothing is stamped or broadcast.
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With preserveEdits true, if the map now stored under this name differs
                        // from the current one, its mergeFrom is called with the current map
                        // before it becomes current, so changes made while the load ran are handed
                        // over.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        // Stamping the load as a change makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged result.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared after the broadcast so startLoader accepts this name again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.sellevel.lagufelix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                // A missing file in a merge request only sets its notfound flag in preferences; no
                // error is broadcast.
                if (intent.getBooleanExtra("com.sellevel.lagufelix.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.sellevel.lagufelix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                // An error in a merge request is dropped without a broadcast; a normal load error
                // is handled like FILE_NOT_FOUND, without the preference flag.
                if (!intent.getBooleanExtra("com.sellevel.lagufelix.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.sellevel.lagufelix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename. All three outcomes clear
     * savingFilename and then start any queued load; only SAVED moves lastSaveTime forward, so
     * after a cancel or error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.sellevel.lagufelix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Taken when the save started, not when it finishes.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // Example: a save starts at 1000, a status change comes at 1500, and the save
                    // ends at 2000. lastSaveTime becomes 1000, which is below 1500, so
                    // hasUnsavedChanges stays true and the next saveIfChanged writes again.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sellevel.lagufelix.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so a later startSaver for this name
                    // is accepted.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        // startLoader clears queuedFilename only when it actually starts; this
                        // clear also drops the entry when startLoader refused it because that name
                        // is already loading.
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.sellevel.lagufelix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.sellevel.lagufelix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrent is 1 when the event's cache file tag equals
     * currentFilename. The current map is changed for current-file events and for URIs it already
     * contains; a DOWNLOADED event for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.sellevel.lagufelix.extra.AUDIO_CACHE_FILENAME");
            // Cleared only in the DOWNLOADED branch, for another file's download that is not
            // pending, so that end event leaves foregroundCount unchanged.
            int counted = 1;
            int isCurrent;
            if (cacheFilename == null || !cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = 0;
            } else {
                isCurrent = 1;
            }
            String path;
            String notifText = "";
            // Each action string matches at most one of the branches below.
            if ("com.sellevel.lagufelix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent != 0 || AudioCacheService.this.currentCache.contains(fromUri))) {
                    path = intent.getStringExtra("com.sellevel.lagufelix.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks a current-file URI pending. Another file's download stays unmarked, so
                    // its end event lowers foregroundCount only if download() counted it.
                    if (isCurrent != 0) {
                        AudioCacheService.this.addPending(fromUri);
                    }
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.sellevel.lagufelix.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.sellevel.lagufelix.extra.TO_PATH", path);
                    AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            // A finished download sets the cached flag and DOWNLOADED status, may fire autoplay,
            // removes the URI from the pending set, broadcasts DOWNLOADED and lowers the count
            // when counted.
            if ("com.sellevel.lagufelix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent != 0 || AudioCacheService.this.currentCache.contains(fromUri)) {
                        path = intent.getStringExtra("com.sellevel.lagufelix.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setCached(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.sellevel.lagufelix.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.sellevel.lagufelix.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to start
                                }
                            }
                        }
                        // Example: download() started a URI while file "a" was current, then "b"
                        // became current. The event is tagged "a", so isCurrent is 0, but the URI
                        // is still pending, so counted stays 1 and the count is lowered. An
                        // unpending URI tagged "a" gives counted 0.
                        if (isCurrent == 0) {
                            if (!AudioCacheService.this.isPending(fromUri)) {
                                counted = 0;
                            }
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        if (counted != 0) {
                            AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // downloads made for another cache file are recorded by AudioCacheUpdater
                    if (isCurrent == 0) {
                        path = intent.getStringExtra("com.sellevel.lagufelix.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && path != null && path.length() > 0) {
                            // The updater gets every extra of the downloader event, then the cache
                            // file name, and the URI and path under KEY and PATH, the names
                            // AudioCacheUpdaterReceiver reads.
                            Intent updaterIntent = new Intent("com.sellevel.lagufelix.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sellevel.lagufelix.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.sellevel.lagufelix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.sellevel.lagufelix.extra.PATH", path);
                            // ContextCompat starts it as a foreground service on Android O and
                            // later, and with startService on older releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            long progressBytes;
            // Progress updates the foreground notification in place with the target's file name
            // part and a determinate bar.
            if ("com.sellevel.lagufelix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent != 0 || AudioCacheService.this.currentCache.contains(fromUri))) {
                    progressBytes = intent.getLongExtra("com.sellevel.lagufelix.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.sellevel.lagufelix.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.sellevel.lagufelix.extra.TO_PATH");
                    if (toPath != null) {
                        // show only the file name part of the target path
                        int idx = toPath.lastIndexOf('/');
                        // A path without '/' is tried with '\\'. Example: "music/a.mp3" gives
                        // "a.mp3"; "a.mp3" has neither separator and is shown whole.
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            notifText = toPath.substring(idx + 1);
                        } else {
                            notifText = toPath;
                        }
                    }
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one. setProgress takes int values,
                    // so both byte counts are cast from long.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(notifText).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.sellevel.lagufelix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download sets CANCELLED and lowers the count for a current-file
                // event or a pending URI; unlike DOWNLOADED, a current-file event lowers it even
                // when the URI is not pending.
                String fromUri = intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent != 0 || AudioCacheService.this.currentCache.contains(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent != 0 || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.sellevel.lagufelix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent != 0 || AudioCacheService.this.currentCache.contains(fromUri))) {
                    // Sets ERROR, then broadcasts an error. An empty message gives an ERROR with
                    // an empty FILE extra; otherwise the message is sent in the FILE extra. The
                    // count is then settled as for a cancel.
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.sellevel.lagufelix.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.sellevel.lagufelix.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    }
                    if (isCurrent != 0 || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Raises the count before going foreground. Each call passes the same id, so several downloads
     * share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored. A null cache removes the entry instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; apply() writes it in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (!(filename == null || filename.length() <= 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is placed in audioCaches under that
     * name first. A save of the name already being written is refused, and saveStartTime is
     * stamped for the SAVED result.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (!(filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.sellevel.lagufelix.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || audioCaches == null) {
            return null;
        }
        return audioCaches.get(filename);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message; callers use it when they have no text
     * to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, carries the text in ERROR_MESSAGE and the URI or file name in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sellevel.lagufelix.extra.FILE", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    // Takes over the loaded cache of the given file as the current one and deletes that file.
    private boolean mergeCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0 && !filename.equals(this.currentFilename)) {
                AudioCacheMap cache = getCache(filename);
                if (cache != null) {
                    cache.deleteListener = this.fileDeleteListener;
                    cache.statusListener = this.statusListener;
                    // The loaded map takes in the current map's entries through mergeFrom, unless
                    // it already is the current map or there is none.
                    if (!(cache == this.currentCache || this.currentCache == null)) {
                        cache.mergeFrom(this.currentCache);
                    }
                    this.currentCache = cache;
                    // The merged map is stored under the current file's name, so the next save of
                    // currentFilename writes it. Example: with "a" current, merging "b" leaves b's
                    // merged map current and stored under "a", deletes file "b", sets notfound_b
                    // and removes the "b" entry.
                    putCache(this.currentFilename, this.currentCache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, where the loaded file is looked up.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                // the result of this deletion is not needed
                            }
                        }).execute(new String[]{path});
                    }
                    markNotFound(this, filename);
                    if (!(filename == null || filename.length() <= 0 || audioCaches == null)) {
                        audioCaches.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null URI or an empty pending set gives false.
     */
    final boolean isPending(String fromUri) {
        if (this.pendingDownloads == null || fromUri == null) {
            return false;
        }
        return this.pendingDownloads.contains(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. Ongoing and alert-once, so each
            // progress update redraws without sounding again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Backed by an ArraySet, so adding a URI twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Each accessor below falls back to an empty or false value when currentCache is null, as it
     * is after onDestroy.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public final boolean isItemCached(String fromUri) {
        return this.currentCache != null ? this.currentCache.isCached(fromUri) : false;
    }

    public final CacheItem getItem(String fromUri) {
        return this.currentCache != null ? this.currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isItemDownloaded(String fromUri) {
        // True when the current map has an entry for the URI, whether or not the file is marked
        // cached.
        return this.currentCache != null ? this.currentCache.contains(fromUri) : false;
    }

    public final void setItemPersistent(String fileName, boolean persistent) {
        if (this.currentCache != null) {
            // Persistence is kept as the map's cached flag.
            this.currentCache.setCached(fileName, persistent);
        }
    }

    public final String getItemFileName(String fromUri) {
        return this.currentCache != null ? this.currentCache.getFileName(fromUri) : "";
    }

    public final String getItemPath(String fromUri) {
        return this.currentCache != null ? this.currentCache.getPath(fromUri) : "";
    }

    /**
     * Returns true when the download is already pending, already on disk, or started. Returns
     * false when there is no cache, the URI is empty, or there is no connection. Only a download
     * it starts raises foregroundCount.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat call for an in-flight URI returns true without starting
        // another download or raising the count.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry whose file has vanished from disk falls through and is downloaded again.
        if (!overwrite && this.currentCache.isCached(fromUri)) {
            String path = this.currentCache.getPath(fromUri);
            if (new File(path).exists()) {
                this.currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // Setting QUEUED goes through the status listener, which stamps a change and broadcasts
        // STATUS_CHANGE.
        this.currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        new File(this.currentCache.getDirectory()).mkdirs();
        // A new file name is made for each download, and the request's target path is taken from
        // it.
        this.currentCache.setFileName(fromUri, this.currentCache.createFileName(fromUri));
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.sellevel.lagufelix.extra.FROM_URI", fromUri);
        intent.putExtra("com.sellevel.lagufelix.extra.TO_PATH", this.currentCache.getPath(fromUri));
        intent.putExtra("com.sellevel.lagufelix.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.sellevel.lagufelix.extra.AUTOPLAY", autoplay);
        // Tags the request with the file current now; the receiver compares this tag to
        // currentFilename when events arrive, which may be after the current file has changed.
        intent.putExtra("com.sellevel.lagufelix.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.sellevel.lagufelix.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.sellevel.lagufelix.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.sellevel.lagufelix.extra.OVERWRITE", false);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.sellevel.lagufelix.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        // The count is raised and the notification shown before the downloader starts; the URI is
        // then marked pending so later calls stop at the first check.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        addPending(fromUri);
        return true;
    }

    public final boolean requestDownload(String fromUri) {
        // Plain request: no overwrite, no autoplay.
        return download(fromUri, false, false, null);
    }

    public final boolean deleteCache(String fromUri) {
        // Requires a connection and the cached flag. It returns true once these pass, even if the
        // path turns out empty and nothing is deleted.
        if (this.currentCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected() && this.currentCache.isCached(fromUri)) {
            final String path = this.currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted in the background, and the flags change only when the
                    // callback reports success, on the cache that held the item even if the
                    // service is gone by then.
                    final AudioCacheMap cache = this.currentCache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    // The file is already gone, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    this.currentCache.setCached(fromUri, false);
                    this.currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void saveCache(String filename) {
        // Saves the current map under the given name, which need not be currentFilename.
        startSaver(filename, this.currentCache);
    }

    public final void setItemSize(String fromUri, int sizeInBytes) {
        if (this.currentCache != null) {
            this.currentCache.setSize(fromUri, sizeInBytes);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int sizeInBytes, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setSizeAndStatus(fromUri, sizeInBytes, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.FROM_URI", fromUri);
        intent.putExtra("com.sellevel.lagufelix.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.FROM_URI", fromUri);
        intent.putExtra("com.sellevel.lagufelix.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.lagufelix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.lagufelix.extra.FROM_URI", fromUri);
        intent.putExtra("com.sellevel.lagufelix.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The name is recorded as loading before the service starts, so results can be matched; a
     * request for the name already loading is ignored.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sellevel.lagufelix.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * With no stored map, an empty placeholder is made current and stored under the name, and a
     * load starts; its LOADED result calls this again with preserveEdits true to adopt the loaded
     * map. With a stored map, it is adopted directly, merging the current map's edits only when
     * preserveEdits is true.
     */
    final void setCurrentFile(String fileName, boolean preserveEdits) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            this.currentCache = new AudioCacheMap(defaultCapacity(), this.fileDeleteListener);
            this.currentCache.statusListener = this.statusListener;
            putCache(fileName, this.currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = this.fileDeleteListener;
            cache.statusListener = this.statusListener;
            if (!(!preserveEdits || this.currentCache == null || cache == this.currentCache)) {
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        // Set last, after any load has started, so LOADED results are compared against the new
        // name.
        this.currentFilename = fileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A quiet channel, hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser already made a map; it is replaced only when null or the shared
        // EMPTY instance, and then gets the status listener.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(defaultCapacity(), this.fileDeleteListener);
        }
        this.currentCache.statusListener = this.statusListener;
        // Each receiver is registered once; the null checks stop a second registration. Saving and
        // loading names start empty with their receivers.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellevel.lagufelix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sellevel.lagufelix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sellevel.lagufelix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sellevel.lagufelix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sellevel.lagufelix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellevel.lagufelix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sellevel.lagufelix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sellevel.lagufelix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellevel.lagufelix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sellevel.lagufelix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sellevel.lagufelix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sellevel.lagufelix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result is handled after this point, including that of
        // the last save started below.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs while currentCache is still set, so the saver gets the current map through
        // audioCaches.
        saveIfChanged();
        if (this.currentCache != null) {
            // Listeners are detached so the map no longer calls back into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; SET_ITEM and unknown actions do nothing.
        if (!action.equals("com.sellevel.lagufelix.AudioCache.action.START")) {
            if (action.equals("com.sellevel.lagufelix.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                // An empty name falls back to currentFilename; if both are empty, startSaver
                // ignores the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when changes are newer than the
                // last finished save.
                if (!intent.getBooleanExtra("com.sellevel.lagufelix.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.sellevel.lagufelix.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                startLoader(filename);
            } else if (!action.equals("com.sellevel.lagufelix.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.sellevel.lagufelix.AudioCache.action.DOWNLOAD")) {
                    // A null AUTOPLAY_INTENT extra reaches download() as null and is not added to
                    // the downloader request.
                    download(intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI"), intent.getBooleanExtra("com.sellevel.lagufelix.extra.OVERWRITE", false), intent.getBooleanExtra("com.sellevel.lagufelix.extra.AUTOPLAY", false), intent.getParcelableExtra("com.sellevel.lagufelix.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.sellevel.lagufelix.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI"));
                }
            }
        }
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly newer: a change stamped in the same millisecond as the save start counts as
        // saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always saves under currentFilename.
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }
}
