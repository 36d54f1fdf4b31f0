/*
 * Robolectric tests for PlaylistManager. Each intent is run through the manager service, and the
 * last recorded broadcast is reduced to its action name and status. The tests cover loading fresh,
 * stale, missing, unnamed and malformed playlist files, and expanding the loaded playlist with
 * tracks from resource arrays and saving it. They also cover saving under a new name, cancelling a
 * job while it waits for the worker, and the status helpers that read the manager's preferences.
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are this prefix followed by a name; run strips the prefix and keeps the
     * name.
     */
    private static final String PREFIX = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.broadcast.";
    private List<Intent> got;

    @Before
    public void setUp() {
        reset();
        // The current playlist is static and would otherwise carry over between tests, so it is
        // cleared by reflection along with AudioService.playlist.
        ReflectionHelpers.setStaticField(PlaylistManager.class, "currentPlaylist", null);
        AudioService.playlist = null;
        got = record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR", PREFIX + "PLAYLIST_EXPANDED");
    }

    /** A playlist file with one track, saved at the given time. */
    private static void write(String filename, long timestamp) throws Exception {
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            // Each track carries file, title, description and trackType, and the timestamp is what
            // a load checks for freshness.
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"name\":\"N\",\"title\":\"T\",\"author\":\"A\","
                    + "\"tracks\":[{\"file\":\"f.mp3\",\"title\":\"F\",\"description\":\"D\",\"trackType\":\"song\"}]}").getBytes("UTF-8"));
        }
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** Runs the manager and returns the last broadcast's name and status. */
    private String run(Intent intent) throws Exception {
        TestSupport.run(PlaylistManager.class, intent);
        Intent last = got.get(got.size() - 1);
        // A broadcast without a status yields null, as in PLAYLIST_LOADED null.
        return last.getAction().substring(PREFIX.length()) + " " + last.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private static Intent expand(String filename) {
        // Builds the expand job from four parallel resource arrays; the expanded playlist is then
        // saved under filename.
        return PlaylistManager.createExpandIntent(app(), R.array.playlist_track_files, R.array.playlist_track_titles,
                R.array.playlist_track_descriptions, R.array.playlist_track_types, filename, true);
    }

    @Test
    public void loadPublishesAFreshFileAndReportsMissingStaleAndUnnamedOnes() throws Exception {
        write("list", System.currentTimeMillis());
        // This file is twenty-five hours old, which ACTION_LOAD reports as STALE.
        write("old", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertEquals("PLAYLIST_LOADED null", run(intent(PlaylistManager.ACTION_LOAD, "list")));
        assertEquals("p1", got.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("N T A", playlist.name + " " + playlist.title + " " + playlist.author);
        assertEquals("f.mp3 F D song", playlist.tracks.get(0).file + " " + playlist.tracks.get(0).title + " " + playlist.tracks.get(0).description + " " + playlist.tracks.get(0).trackType);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app()));
        // A loaded playlist is also handed to AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent(PlaylistManager.ACTION_LOAD, "none")));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent(PlaylistManager.ACTION_LOAD, "old")));
        // The intent from createLoadIntent still loads the stale file that the bare ACTION_LOAD
        // intent refused.
        assertEquals("PLAYLIST_LOADED null", run(PlaylistManager.createLoadIntent(app(), "old")));
        // An empty file name is reported as an error, not as a missing file.
        assertEquals("ERROR ERROR_LOADING", run(intent(PlaylistManager.ACTION_LOAD, "")));
    }

    @Test
    public void expandGivesTheLoadedHeaderTheArrayTracksAndSavesIt() throws Exception {
        // With no playlist loaded, expansion fails.
        assertEquals("ERROR ERROR_EXPANDING", run(expand("expanded")));
        write("list", System.currentTimeMillis());
        run(intent(PlaylistManager.ACTION_LOAD, "list"));
        assertEquals("PLAYLIST_SAVED null", run(expand("expanded")));
        // PLAYLIST_EXPANDED comes just before PLAYLIST_SAVED.
        assertEquals(PREFIX + "PLAYLIST_EXPANDED", got.get(got.size() - 2).getAction());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        // The header stays from the loaded file, while the tracks are replaced by the three from
        // the arrays.
        assertEquals("p1 N T A 3", playlist.id + " " + playlist.name + " " + playlist.title + " " + playlist.author + " " + playlist.tracks.size());
        assertEquals("Evening", playlist.tracks.get(1).title);
        // Reloading the saved file proves that the expansion was written.
        run(intent(PlaylistManager.ACTION_LOAD, "expanded"));
        assertEquals("night.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(2).file);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRejectsAnEmptyName() throws Exception {
        write("list", System.currentTimeMillis());
        run(intent(PlaylistManager.ACTION_LOAD, "list"));
        assertEquals("PLAYLIST_SAVED null", run(intent(PlaylistManager.ACTION_SAVE, "copy")));
        assertEquals("PLAYLIST_LOADED null", run(intent(PlaylistManager.ACTION_LOAD, "copy")));
        // Saving under an empty name fails.
        assertEquals("ERROR ERROR_SAVING", run(intent(PlaylistManager.ACTION_SAVE, "")));
    }

    /** Hands the manager the job, then a cancel while the job waits for its worker. */
    private static PlaylistStatus cancelled(Intent job) throws Exception {
        ServiceController<PlaylistManager> controller = Robolectric.buildService(PlaylistManager.class).create();
        // mServiceLooper is the looper the manager's jobs run on; pausing it keeps the job queued
        // so that the cancel arrives while the job waits.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.withIntent(job).startCommand(0, 1);
        controller.withIntent(new Intent(PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
        shadowOf(worker).unPause();
        // Unpausing and idling lets the queued job run, and the status it leaves is then read back
        // from preferences.
        shadowOf(worker).idle();
        return PlaylistManager.readStatus(app());
    }

    @Test
    public void cancelEndsALoadOrAnExpansionAndTheStatusHelpersFollow() throws Exception {
        write("list", System.currentTimeMillis());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, cancelled(intent(PlaylistManager.ACTION_LOAD, "list")));
        run(intent(PlaylistManager.ACTION_LOAD, "list"));
        // Expansion needs a loaded playlist, so the list is loaded first.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, cancelled(expand("expanded")));
        String answers = "";
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // The helpers read the status stored under STATUS by its enum name, so writing that
            // entry directly tests the helpers on their own.
            app().getSharedPreferences(PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            answers += " " + PlaylistManager.isLoadingOrExpanding(app()) + PlaylistManager.isExpanding(app()) + PlaylistManager.isSavingOrExpanding(app());
        }
        // LOADING counts only as loading, EXPANDING satisfies all three helpers, and SAVING
        // satisfies only isSavingOrExpanding.
        assertEquals(" truefalsefalse truetruetrue falsefalsetrue", answers);
    }

    @Test
    public void aFileThatIsNotAPlaylistIsNotLoaded() throws Exception {
        try (OutputStream out = app().openFileOutput("text", Context.MODE_PRIVATE)) {
            out.write("{\"title\":\"no id, no tracks\"}".getBytes("UTF-8"));
        }
        // A file with no id and no tracks is not loaded: the status is left at LOADING and no
        // playlist is published.
        assertEquals("PLAYLIST_NOT_LOADED LOADING", run(intent(PlaylistManager.ACTION_LOAD, "text")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
