/*
 * Robolectric tests for the audio cache. They drive the cache service through commands and an
 * AudioCacheController, run its loader and saver services one step at a time, and record the
 * broadcasts it sends. The tests cover saving to and loading from private files and saving only
 * when the cache has changed. They also cover merging an old cache file into the current cache,
 * deleting a cached file even after the service is gone, least-recently-used eviction in
 * AudioCacheMap, unique file names and failures on unreadable or unregistered caches.
 */
package com.sellevel.lagufelix;

import static com.sellevel.lagufelix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String ONE = "http://host/one.mp3";
    private static final String TWO = "http://host/two.mp3";

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Writes a cache file holding one entry of the given size so that a test can load it later. It
     * uses a map of capacity 10 with no deletion listener, and it also returns that map.
     */
    private static AudioCacheMap saved(String filename, String uri, int size) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSize(uri, size);
        map.save(app(), filename);
        return map;
    }

    @Test
    public void saveWritesEntriesAndSkipsAnUnchangedCache() throws Exception {
        AudioCacheController controller = startCacheService();
        List<Intent> got = record(CACHE + "broadcast.SAVED");
        controller.setItemStatus(ONE, CacheItem.Status.DOWNLOADED);
        controller.setItemSize(ONE, 42);
        controller.setItemPersistent(ONE, true);
        // The command starts an AudioCacheSaver, which runNext then runs; its SAVED broadcast
        // names the file it wrote.
        command("SAVE_CACHE", "FILENAME", "a");
        runNext(AudioCacheSaver.class);
        assertEquals("a", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reloading from disk shows that the size and status survive and that the persistent flag
        // comes back as cached.
        CacheItem item = AudioCacheMap.load(app(), "a", 10).getItem(ONE);
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        // Nothing has changed since that save, so ONLY_IF_CHANGED starts no saver at all.
        command("SAVE_CACHE", "FILENAME", "a", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app()).getNextStartedService());
        // a change made after the saver wrote, before its SAVED arrives, is saved by the next one
        command("SAVE_CACHE", "FILENAME", "a");
        // The saver is built and started by hand so the test can poll until it stops itself, which
        // means its write is done, and only then change TWO.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().startCommand(0, 1).get();
        do {
            Thread.sleep(10);
        } while (!shadowOf(saver).isStoppedBySelf());
        controller.setItemStatus(TWO, CacheItem.Status.QUEUED);
        Thread.sleep(5);
        // Idling the main looper delivers the saver's SAVED broadcast after the change, and that
        // broadcast must not mark the cache as unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        command("SAVE_CACHE", "FILENAME", "a", "ONLY_IF_CHANGED", true);
        runNext(AudioCacheSaver.class);
        // The second saver did run, so TWO was written as QUEUED.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app(), "a", 10).getItem(TWO).status);
    }

    @Test
    public void setCurrentFileLoadsItKeepingEditsAndReportsAMissingFile() throws Exception {
        saved("a", ONE, 7);
        AudioCacheController controller = startCacheService();
        List<Intent> got = record(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        service.setCurrentFile("a", false);
        // This edit is made while the loader is still pending.
        controller.setItemSize(TWO, 9);
        runNext(AudioCacheLoader.class);
        assertEquals("a", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        // After loading, ONE comes from the file and TWO keeps its edit, so the loaded entries are
        // merged into the map instead of replacing it.
        assertEquals(7, controller.getItem(ONE).size);
        assertEquals(9, controller.getItem(TWO).size);
        // LOAD_CACHE reloads whatever file is current, which here is a.
        command("LOAD_CACHE");
        assertEquals("a", nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        // A missing current file ends in ERROR, the second broadcast recorded.
        service.setCurrentFile("none", false);
        runNext(AudioCacheLoader.class);
        assertEquals(CACHE + "broadcast.ERROR", got.get(1).getAction());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentCache() throws Exception {
        saved("old", ONE, 1);
        AudioCacheController controller = startCacheService();
        List<Intent> got = record(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        service.setCurrentFile("cur", false);
        controller.setItemSize(TWO, 2);
        for (String name : new String[] {"old", "gone"}) {
            // Each named file is merged into the current cache and then deleted; gone never
            // existed.
            run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MERGE_AND_DELETE", true));
            // Both runs leave true under notfound_ plus the name in the service's preferences: the
            // one that found old and the one that found no gone.
            assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + name, false));
        }
        // ONE arrives from old with size 1, while TWO, set before the merge, stays at 2.
        assertEquals(1, controller.getItem(ONE).size);
        assertEquals(2, controller.getItem(TWO).size);
        // The old file is removed asynchronously, so the test polls until it is gone.
        waitFor(() -> !app().getFileStreamPath("old").exists());
        // Only old produced a broadcast; the missing gone sent neither LOADED nor ERROR.
        assertEquals(1, got.size());
        assertEquals("old", got.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void deleteRemovesTheFileOfACachedEntry() throws Exception {
        AudioCacheController controller = startCacheService();
        List<Intent> got = record(CACHE + "broadcast.DELETED");
        // A file name plus persistence makes ONE a cached entry whose path lies in the cache
        // directory.
        service.currentCache.setFileName(ONE, "one.mp3");
        controller.setItemPersistent(ONE, true);
        File file = new File(controller.getItemPath(ONE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        command("DELETE", "FROM_URI", ONE);
        // Deletion runs in the background, and DELETED reports the uri and the path of the removed
        // file.
        waitFor(() -> got.size() == 1);
        assertFalse(file.exists());
        assertEquals(ONE, got.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), got.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(controller.isItemCached(ONE));
        // The entry stays in the map, now uncached and back at READY.
        assertEquals(CacheItem.Status.READY, controller.getItem(ONE).status);
        // the service may be gone before the deletion reports back
        service.currentCache.setFileName(TWO, "two.mp3");
        controller.setItemPersistent(TWO, true);
        assertTrue(new File(controller.getItemPath(TWO)).createNewFile());
        // The map is kept before the service is destroyed so it can be checked afterwards; the
        // late deletion still uncaches TWO in it.
        AudioCacheMap cache = service.currentCache;
        command("DELETE", "FROM_URI", TWO);
        service.onDestroy();
        waitFor(() -> got.size() == 2);
        assertFalse(cache.isCached(TWO));
    }

    @Test
    public void boundControllerChangesEntriesAndReportsStatus() throws Exception {
        AudioCacheController controller = startCacheService();
        List<Intent> got = record(CACHE + "broadcast.STATUS_CHANGE");
        assertFalse(controller.isItemDownloaded(ONE));
        // Status changes reach listeners through the main looper, so the looper is idled before
        // the checks.
        controller.setItemSizeAndStatus(ONE, 5, CacheItem.Status.QUEUED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // QUEUED already counts as downloaded for isItemDownloaded.
        assertTrue(controller.isItemDownloaded(ONE));
        assertEquals(5, controller.getItem(ONE).size);
        // With no file name set, the item path is the empty string.
        assertEquals("", controller.getItemPath(ONE));
        assertEquals("QUEUED", got.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(ONE, got.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map has capacity 2, and the listener records each evicted uri together with whether
        // its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        for (String uri : new String[] {ONE, TWO}) {
            map.setFileName(uri, map.createFileName(uri));
            new File(map.getDirectory()).mkdirs();
            assertTrue(new File(map.getPath(uri)).createNewFile());
        }
        File two = new File(map.getPath(TWO));
        // Reading ONE makes it the most recently used entry, so TWO becomes the eldest.
        map.getItem(ONE);
        // A third entry overflows the capacity of 2, so TWO is evicted, its file is deleted and
        // the listener receives TWO with true.
        map.setSize("http://host/three.mp3", 3);
        assertEquals("[" + TWO + " true]", deleted.toString());
        assertFalse(two.exists());
        assertFalse(map.contains(TWO));
        assertTrue(map.contains(ONE));
    }

    @Test
    public void newFileNamesAreUniqueInTheDirectoryAndTheMap() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "song.mp3").createNewFile());
        // Because song.mp3 already exists on disk, the first uri gets song-1.mp3. The second uri
        // has the same last segment, skips song-1 because the map holds it, and gets song-2.mp3
        // even though no such file exists.
        map.setFileName("http://a/song.mp3", map.createFileName("http://a/song.mp3"));
        assertEquals("song-1.mp3", map.getFileName("http://a/song.mp3"));
        assertEquals("song-2.mp3", map.createFileName("http://b/song.mp3"));
    }

    @Test
    public void anUnreadableCacheFileOrAnUnregisteredCacheEndsInError() throws Exception {
        try (java.io.OutputStream out = app().openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        List<Intent> got = record("com.sellevel.lagufelix.AudioCacheLoader.broadcast.ERROR", "com.sellevel.lagufelix.AudioCacheSaver.broadcast.ERROR");
        run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "bad"));
        // The loader fails on text that is not JSON and registers no cache under bad.
        assertNull(AudioCacheService.getCache("bad"));
        // Saving a file name that has no registered cache fails without writing a file; each
        // failure sends the ERROR of its own class.
        run(AudioCacheSaver.class, new Intent(app(), AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unknown"));
        assertFalse(app().getFileStreamPath("unknown").exists());
        assertEquals(2, got.size());
    }
}
