/*
 * Handles one download at a time on the IntentService worker. It refuses an existing target unless
 * OVERWRITE is set, sends the request with ACCEPT_HEADER, rejects non-2xx replies and any
 * UNACCEPTABLE_MIME_TYPES match, then streams the body to the file while counting bytes for
 * progress. Every broadcast comes from event(), which copies the start intent's extras so
 * receivers can match it to its request, and any exception ends in a single ERROR broadcast.
 */
package com.sellevel.lagufelix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH. Broadcasts DOWNLOADING, PROGRESS now and then,
 * then DOWNLOADED or ERROR with ERROR_MESSAGE; each carries the extras it was started with, so
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME among them. A partial file is removed.
 */
public class FileDownloader extends IntentService {
    /**
     * PROGRESS is sent each time this many more bytes have arrived, and once at the end.
     */
    private static final long PROGRESS_STEP = 64 * 1024;
    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private Intent event(Intent started, String name) {
        return new Intent("com.sellevel.lagufelix.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(started);
    }

    private void sendProgress(Intent started, long done, long total) {
        // Both counts are longs; TOTAL_BYTES is 0 while the length is unknown.
        this.broadcaster.sendBroadcast(event(started, "PROGRESS").putExtra("com.sellevel.lagufelix.extra.PROGRESS_BYTES", done).putExtra("com.sellevel.lagufelix.extra.TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.sellevel.lagufelix.extra.TO_PATH"));
        // Stays false through the checks, so a file refused by the overwrite check, or kept after
        // a failed request, is never deleted by the catch block.
        boolean writing = false;
        this.broadcaster.sendBroadcast(event(intent, "DOWNLOADING"));
        try {
            // OVERWRITE defaults to false, so an existing file is left alone and reported as
            // ERROR.
            if (!intent.getBooleanExtra("com.sellevel.lagufelix.extra.OVERWRITE", false) && file.exists()) {
                throw new IOException("File already exists: " + file);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.sellevel.lagufelix.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.sellevel.lagufelix.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request and reads the status line; 200 to 299 is the only
            // accepted range.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sellevel.lagufelix.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: Audio/MPEG;
            // charset=x is checked as audio/mpeg, so list entries must be lowercase.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLengthLong returns -1 when the length is unknown, which becomes 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long reported = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Each report is measured from the last one: after eight full 8192-byte reads,
                    // done reaches 65,536 and is sent, then again at 131,072.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // The final report uses the larger of the two counts, so an unknown length of 0 after
            // 100,000 bytes is sent as 100,000 of 100,000.
            sendProgress(intent, done, Math.max(total, done));
            this.broadcaster.sendBroadcast(event(intent, "DOWNLOADED"));
        } catch (Exception e) {
            if (writing) {
                // Once writing is set, any failure deletes the file at TO_PATH, so no partial
                // download is left behind.
                file.delete();
            }
            // ERROR_MESSAGE is the exception's toString: class name and message.
            this.broadcaster.sendBroadcast(event(intent, "ERROR").putExtra("com.sellevel.lagufelix.extra.ERROR_MESSAGE", e.toString()));
        }
    }
}
