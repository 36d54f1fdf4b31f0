/*
 * Loads a saved AudioCacheMap from the app's private files on the IntentService worker thread, one
 * request at a time. It publishes the map through AudioCacheService.putCache, then reports the
 * outcome in a local broadcast whose action ends in the result word.
 */
package com.sellevel.lagufelix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers it with AudioCacheService under that name before
 * it broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each broadcast carries the FILENAME and
 * MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sellevel.lagufelix.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCache is reached only when load returns, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.defaultCapacity()));
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other read or parse failures, which
            // AudioCacheMap.load wraps as IOException.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.sellevel.lagufelix.AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellevel.lagufelix.extra.FILENAME", filename);
        // The flag is passed through untouched, false when absent; this service does nothing else
        // with it.
        broadcast.putExtra("com.sellevel.lagufelix.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.sellevel.lagufelix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
