/*
 * Drives the PlaylistManager service through its LOAD, EXPAND, SAVE and CANCEL actions. It checks
 * the status each one reports in local broadcasts, the current playlist it leaves behind, and the
 * playlist handed to AudioService. Action and broadcast names are the MANAGER prefix followed by
 * "action." or "broadcast." and a suffix. handle starts a fresh service with an intent, waits for
 * the named broadcast, and returns its status. The Broadcasts recorder built in setUp is removed
 * in tearDown.
 */
package com.syletra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The recorder is registered only for names built from this prefix, so a mismatch with the
     * service makes every await time out.
     */
    private static final String MANAGER = "com.syletra.com.Audioplayer_1604922250_0bbe5b3110.PlaylistManager.";
    /**
     * A platform string array used for all four expand extras, so the file, title, description and
     * type lists always have the same length.
     */
    private static final int ARRAY = android.R.array.emailAddressTypes;

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private Playlist compact;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("jazz", "Jazz");
        builder.author = "Syletra";
        compact = builder.build();
        // Both are static and would otherwise carry a playlist over from an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        Broadcasts.unregisterAll();
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for PlaylistManager with no data; the filename may be null or empty.
        return new Intent(MANAGER + "action." + action, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private ServiceController<PlaylistManager> start(Intent intent) {
        // Each call builds a new service instance and sends it one start command with flags 0 and
        // startId 1.
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /** Handles the intent, waits for the broadcast and gives its STATUS or, without one, the stored status. */
    private String handle(Intent intent, String broadcast) throws Exception {
        // Clearing first makes await return this intent's broadcast, not one from an earlier step.
        broadcasts.received.clear();
        start(intent);
        Intent result = broadcasts.await(MANAGER + "broadcast." + broadcast);
        // Without a STATUS extra, the status comes from getStatus, the same way another component
        // would read it.
        return result.hasExtra(PlaylistManager.EXTRA_STATUS)
                ? result.getStringExtra(PlaylistManager.EXTRA_STATUS)
                : PlaylistManager.getStatus(app).name();
    }

    @Test
    public void loadMakesSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistFile(compact).save(app, "jazz.json");

        assertEquals("FRESH", handle(intent("LOAD", "jazz.json"), "PLAYLIST_LOADED"));
        // handle cleared the list, so index 0 is the first broadcast of this load.
        Intent loaded = broadcasts.received.get(0);
        assertEquals("jazz.json", loaded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals("jazz", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Syletra", current.author);
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistFile(compact).save(app, "old.json");
        // The sleep makes the file older than the 1 ms maximum age passed next.
        Thread.sleep(5);
        assertEquals("STALE", handle(intent("LOAD", "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L), "PLAYLIST_NOT_LOADED"));
        // A missing file is reported as NOT_FOUND. A file that does not parse leaves the status at
        // LOADING. An empty name instead sends ERROR with ERROR_LOADING.
        assertEquals("NOT_FOUND", handle(intent("LOAD", "absent.json"), "PLAYLIST_NOT_LOADED"));
        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("LOADING", handle(intent("LOAD", "broken.json"), "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", handle(intent("LOAD", ""), "ERROR"));
        // None of the failed loads replaced the null current playlist set in setUp.
        assertNull(PlaylistManager.getCurrentPlaylist());

        // createLoadIntent loads a file of any age.
        assertEquals("FRESH", handle(PlaylistManager.createLoadIntent(app, "old.json"), "PLAYLIST_LOADED"));
    }

    @Test
    public void expandAddsTracksFromResourcesThenSaves() throws Exception {
        // With no current playlist, expanding is reported as an ERROR.
        assertEquals("ERROR_EXPANDING", handle(intent("EXPAND", null), "ERROR"));

        PlaylistManager.setCurrentPlaylist(compact);
        // With SAVE_AFTER_EXPANDING, the expanded playlist is also written to expanded.json.
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, ARRAY)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, ARRAY)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, ARRAY)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, ARRAY)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // handle waits for the later PLAYLIST_SAVED broadcast; PLAYLIST_EXPANDED arrives earlier
        // and stays in the received list.
        assertEquals("SAVED", handle(expand, "PLAYLIST_SAVED"));
        String[] entries = app.getResources().getStringArray(ARRAY);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("jazz", broadcasts.all(MANAGER + "broadcast.PLAYLIST_EXPANDED").get(0)
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // The expanded playlist has one track per array entry, while title and author carry over
        // from the compact playlist.
        assertEquals(entries.length, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        assertEquals("Jazz", expanded.title);
        assertEquals("Syletra", expanded.author);

        // Reloading the saved file shows that the tracks were written, with titles taken from the
        // titles array.
        handle(PlaylistManager.createLoadIntent(app, "expanded.json"), "PLAYLIST_LOADED");
        assertEquals(entries[0], PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
    }

    @Test
    public void saveWritesCurrentPlaylistOrFails() throws Exception {
        // SAVE fails both with no current playlist and, after one is set, with an empty filename.
        assertEquals("ERROR_SAVING", handle(intent("SAVE", "jazz.json"), "ERROR"));
        PlaylistManager.setCurrentPlaylist(compact);
        assertEquals("ERROR_SAVING", handle(intent("SAVE", ""), "ERROR"));

        assertEquals("SAVED", handle(intent("SAVE", "jazz.json"), "PLAYLIST_SAVED"));
        // The file is read back without the service, through PlaylistFile and the Playlist
        // constructor.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "jazz.json");
        assertEquals("Syletra", new Playlist(file, app).author);
    }

    @Test
    public void cancelBeforeLoadOrExpandEndsItCancelled() throws Exception {
        PlaylistManager.setCurrentPlaylist(compact);
        new Playlist.PlaylistFile(compact).save(app, "jazz.json");
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            // The same service instance then gets the LOAD or EXPAND command with startId 2, so
            // the earlier cancel affects the job that follows it.
            ServiceController<PlaylistManager> manager = start(intent("CANCEL", null));
            // Nothing is delivered until the looper idles, so clearing here keeps only the reports
            // of the cancelled job.
            broadcasts.received.clear();
            manager.withIntent(intent(action, "jazz.json")).startCommand(0, 2);
            assertEquals(action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING",
                    broadcasts.await(MANAGER + "broadcast.ERROR").getStringExtra(PlaylistManager.EXTRA_STATUS));
            // A second report, such as ERROR_EXPANDING, would have come by now.
            Thread.sleep(50);
            // Delivers anything the service posted during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            // The cancelled job sends exactly one broadcast.
            assertEquals(1, broadcasts.received.size());
            assertEquals(action.equals("LOAD") ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING,
                    PlaylistManager.getStatus(app));
        }
        // Neither cancelled job replaced the current playlist object.
        assertSame(compact, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusIsReadableFromAnotherComponent() throws Exception {
        // Before any command in this test, the stored status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app));
        PlaylistManager.setCurrentPlaylist(compact);
        handle(intent("SAVE", "jazz.json"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        // Once a save has finished, none of the activity checks reports work in progress.
        assertFalse(PlaylistManager.isBusy(app));
        assertFalse(PlaylistManager.isWorking(app));
        assertFalse(PlaylistManager.isExpanding(app));
    }
}
