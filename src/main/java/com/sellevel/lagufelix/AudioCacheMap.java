/*
 * Holds the audio cache as an access-ordered LinkedHashMap keyed by source URI, so each get or put
 * makes its entry the most recently used and eviction always takes the eldest. The setters create
 * missing entries through entry(), and a new entry past capacity evicts the eldest, deletes its
 * file and reports that to the delete listener. setStatus notifies the status listener after
 * releasing the lock. save and load write and replay the entries in order as JSON, so recency
 * survives a round trip, and mergeFrom copies another map's entries in on top.
 */
package com.sellevel.lagufelix;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URIs to their CacheItems, least recently used first. It holds at most capacity
 * entries: one more drops the least recently used and deletes its file. All access is
 * synchronized, since the saver and updater read a map on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Capacity 0 and no delete listener: any entry put into it makes size 1, above capacity, so it
     * is dropped again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of a file deleted because its entry was dropped.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * Package-private and set from outside; setStatus calls it after each status change, outside
     * the map's lock.
     */
    AudioCacheController.StatusListener statusListener;
    FileDeleteListener deleteListener;
    /**
     * getItem hands out the stored CacheItem itself, so a caller holding one sees later changes
     * made through the setters.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order, and removeEldestEntry runs after every put.
        // Example with capacity 2: put a, put b, get a, put c leaves size 3, so the eldest, b, is
        // removed and its file deleted.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                // An entry without a file name, or whose file is already gone, is dropped with no
                // delete and no listener call.
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                // The entry goes even when delete fails; the listener then gets success false.
                return true;
            }
        };
    }

    /**
     * containsKey does not count as a use, unlike get, so checking leaves the eviction order as it
     * was.
     */
    public synchronized boolean contains(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * An unknown URI gets a new empty item that is not added, so changing it changes nothing here.
     * A hit counts as a use and moves the entry to most recent.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * Empty string, not null, when the entry is missing or has no file yet.
     */
    public synchronized String getPath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Each setter creates the entry if needed, and a new entry can evict the least recently used
     * one.
     */
    public synchronized void setFileName(String fromUri, String fileName) {
        entry(fromUri).fileName = fileName;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    public synchronized void setSize(String fromUri, int sizeInBytes) {
        entry(fromUri).size = sizeInBytes;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        // Only the write is locked; the listener below runs after the lock is released.
        synchronized (this) {
            entry(fromUri).status = status;
        }
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Size and status are set under two separate locks, so another thread can see the new size
     * with the old status.
     */
    public void setSizeAndStatus(String fromUri, int sizeInBytes, CacheItem.Status status) {
        setSize(fromUri, sizeInBytes);
        setStatus(fromUri, status);
    }

    /**
     * A name for the URI's file from its last path segment, with a number added before the
     * extension while a file or another entry already has it.
     */
    public synchronized String createFileName(String fromUri) {
        // A URI with no last path segment falls back to the base name audio.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        String base = segment != null && segment.length() > 0 ? segment : "audio";
        // dot > 0 keeps a leading dot in the stem: a segment .mp3 gets no extension, so its next
        // name is .mp3-1.
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String name = base;
        // Example: with song.mp3 already on disk, i = 1 tries song-1.mp3, then song-2.mp3, until a
        // name is free both on disk and among other entries. Nothing reserves the name until the
        // caller stores it.
        for (int i = 1; new File(getDirectory(), name).exists() || isNameTaken(fromUri, name); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    /**
     * Runs under createFileName's lock. The URI's own entry is skipped, so a URI can get back the
     * name it already holds when no file with that name exists.
     */
    private boolean isNameTaken(String fromUri, String name) {
        for (Map.Entry<String, CacheItem> item : this.items.entrySet()) {
            if (!item.getKey().equals(fromUri) && item.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the audio files go: a folder of the shared music directory.
     */
    public String getDirectory() {
        // Touches no map state, so it takes no lock; the folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "lagufelix").getPath();
    }

    /**
     * Copies the other map's entries in; they win over this map's for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // other is locked only while its entries are copied and released before this map is
        // locked, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The same CacheItem objects end up in both maps. Each put makes the entry most
                // recent in the other map's order and can evict this map's eldest, deleting its
                // file.
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Callers hold the lock. Adding a new entry can evict the eldest one.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Writes the entries, least recently used first, as JSON to the app's private file.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // Iterating does not change access order, so the array runs from least to most recently
        // used, with each status stored by its enum name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName).put("size", item.size).put("status", item.status.name()).put("cached", item.cached));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        // Reads the whole file into memory before parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The loaded map has no delete listener. Entries are replayed in file order through
        // entry(), so the order comes back, and any beyond capacity evict the eldest as they
        // arrive, deleting their files.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.entry(object.getString("uri"));
                item.fileName = object.getString("file");
                item.size = object.getInt("size");
                // A name that matches no Status constant throws IllegalArgumentException, wrapped
                // into IOException below with JSON errors; a duplicate URI overwrites the earlier
                // entry's fields.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
