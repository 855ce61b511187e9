/*
 * Tests Audioplayer_1584413498_249c96d0c1_PlaylistManager, an IntentService that loads a playlist
 * file into a static current playlist, expands it from string-array resources, saves it, and
 * honours a cancel sent before a queued request. Each outcome is a local broadcast whose status
 * extra says what happened. The same status is kept in shared preferences, where readStatus,
 * isLoading, isExpanding and isSaving read it. Before every test a two-track playlist is saved to
 * a file and the current playlist is cleared. Requests run synchronously through handleIntent.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.actions;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.context;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.idle;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1584413498_249c96d0c1_PlaylistManager> MANAGER =
            Audioplayer_1584413498_249c96d0c1_PlaylistManager.class;
    /**
     * The manager's action and broadcast names start with its own prefix, not TestSupport.PREFIX,
     * so every name in these tests is built from this one.
     */
    private static final String PREFIX = Audioplayer_1584413498_249c96d0c1_PlaylistManager.getActionPrefix();

    private List<Intent> events;
    private String saved;

    @Before
    public void writePlaylist() throws Exception {
        // The current playlist and the broadcast manager are both static and outlive a test, so
        // both are cleared before any receiver is registered.
        Audioplayer_1584413498_249c96d0c1_PlaylistManager.setCurrentPlaylist(null);
        TestSupport.resetBroadcasts();
        // These names contain dots, so record registers them unchanged instead of putting them
        // under the AudioCache.broadcast prefix.
        events = record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Hadith");
        expander.author = "Reader";
        // The arrays run in parallel, one entry per track: files, titles, descriptions and track
        // types.
        Playlist playlist = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "audio"}).build();
        saved = new File(context().getFilesDir(), "saved.playlist").getPath();
        new Playlist.PlaylistLoader(playlist).save(context(), saved);
    }

    /**
     * Runs one request to completion and idles so its broadcasts are delivered. It then returns
     * the latest recorded broadcast, which belongs to this request only if the request sent one.
     */
    private Intent handle(Intent intent) {
        Robolectric.buildIntentService(MANAGER, intent).create().handleIntent();
        idle();
        return events.get(events.size() - 1);
    }

    private static Intent request(String action, String filename) {
        // This is an explicit intent to the manager with the action in its prefixed form; the
        // filename may be empty or null, as the error and cancel cases need.
        return new Intent(PREFIX + "action." + action, null, context(), MANAGER)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadGivesTheFreshPlaylistOrWhyNot() throws Exception {
        Intent loaded = handle(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), saved));
        assertEquals("list-1", loaded.getStringExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1584413498_249c96d0c1_PlaylistManager.getCurrentPlaylist();
        // A load installs the same Playlist object as AudioService.playlist.
        assertSame(current, AudioService.playlist);
        assertEquals("B", current.tracks.get(1).title);
        assertEquals("Reader", current.author);

        // The sleep makes the file at least 5 ms old, so a maximum age of 1 ms marks it STALE and
        // the load is refused with PLAYLIST_NOT_LOADED.
        Thread.sleep(5);
        Intent stale = handle(request("LOAD", saved)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(stale));
        // A missing file is NOT_FOUND and is also sent as PLAYLIST_NOT_LOADED, while an empty
        // filename is ERROR_LOADING and is sent as ERROR.
        assertEquals("NOT_FOUND", status(handle(request("LOAD", saved + ".none"))));
        assertEquals("ERROR_LOADING", status(handle(request("LOAD", ""))));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
                actions(events));
        // None of the failed loads replaced the playlist that the first load installed.
        assertSame(current, Audioplayer_1584413498_249c96d0c1_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsResourceTracksAndSaves() throws Exception {
        assertEquals("ERROR_EXPANDING", status(handle(request("EXPAND", ""))));
        handle(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), saved));
        String expanded = new File(context().getFilesDir(), "expanded.playlist").getPath();

        // Each extra is a string-array resource id, and platform arrays serve as test data, with
        // the first array giving the files. With SAVE_AFTER_EXPANDING the expanded playlist is
        // written to the given filename, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        handle(request("EXPAND", expanded)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(Audioplayer_1584413498_249c96d0c1_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(events));
        Playlist current = Audioplayer_1584413498_249c96d0c1_PlaylistManager.getCurrentPlaylist();
        String[] files = context().getResources().getStringArray(android.R.array.emailAddressTypes);
        // The expanded playlist holds exactly as many tracks as the files array, while its id and
        // author come from the loaded playlist.
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[0], current.tracks.get(0).file);
        assertEquals("list-1", current.id);
        assertEquals("Reader", current.author);
        assertSame(current, AudioService.playlist);

        // Loading the saved file back gives the same track count, which shows the save wrote the
        // expanded playlist.
        handle(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), expanded));
        assertEquals(files.length, Audioplayer_1584413498_249c96d0c1_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // With nothing loaded, saving fails with ERROR_SAVING, even to a file that already exists.
        assertEquals("ERROR_SAVING", status(handle(request("SAVE", saved))));
        handle(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), saved));
        String copy = new File(context().getFilesDir(), "copy.playlist").getPath();

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(request("SAVE", copy)).getAction());
        assertTrue(new File(copy).exists());
    }

    @Test
    public void cancelBeforeAQueuedLoadOrExpandCancelsIt() {
        // A cancelled load is reported through an ERROR broadcast whose status is
        // CANCELLED_LOADING, and no playlist is installed.
        cancelBefore(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), saved));
        assertEquals("CANCELLED_LOADING", status(events.get(0)));
        assertNull(Audioplayer_1584413498_249c96d0c1_PlaylistManager.getCurrentPlaylist());

        handle(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), saved));
        // The cancelled expand is also stored in shared preferences, so readStatus returns
        // CANCELLED_EXPANDING after the broadcast.
        cancelBefore(request("EXPAND", ""));
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_LOADED", "ERROR"), actions(events));
        assertEquals("CANCELLED_EXPANDING", status(events.get(2)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                Audioplayer_1584413498_249c96d0c1_PlaylistManager.readStatus(context()));
    }

    /**
     * CANCEL is delivered through onStartCommand before the queued request is handled, so that
     * request finds itself cancelled.
     */
    private static void cancelBefore(Intent queued) {
        IntentServiceController<Audioplayer_1584413498_249c96d0c1_PlaylistManager> controller =
                Robolectric.buildIntentService(MANAGER, queued).create();
        controller.get().onStartCommand(request("CANCEL", null), 0, 1);
        controller.handleIntent();
        idle();
    }

    @Test
    public void statusIsReadFromAnyContext() {
        ContextWrapper other = new ContextWrapper(context());
        handle(Audioplayer_1584413498_249c96d0c1_PlaylistManager.loadIntent(context(), saved));
        // The status lives in shared preferences, so a different Context wrapping the same
        // application can read it; after a good load it is FRESH and nothing counts as loading.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1584413498_249c96d0c1_PlaylistManager.readStatus(other));
        assertFalse(Audioplayer_1584413498_249c96d0c1_PlaylistManager.isLoading(other));


        // What the rules make of a step still running
        storeStatus("EXPANDING");
        // EXPANDING counts as loading, expanding and saving all at once, while SAVING counts as
        // saving but not as loading.
        assertTrue(Audioplayer_1584413498_249c96d0c1_PlaylistManager.isLoading(other));
        assertTrue(Audioplayer_1584413498_249c96d0c1_PlaylistManager.isExpanding(other));
        assertTrue(Audioplayer_1584413498_249c96d0c1_PlaylistManager.isSaving(other));
        storeStatus("SAVING");
        assertFalse(Audioplayer_1584413498_249c96d0c1_PlaylistManager.isLoading(other));
        assertTrue(Audioplayer_1584413498_249c96d0c1_PlaylistManager.isSaving(other));
    }

    /**
     * Writes straight into the manager's preference file under the STATUS key; commit writes
     * synchronously, so the next read sees the value.
     */
    private static void storeStatus(String status) {
        context().getSharedPreferences(
                "com.cyralor.shahihbukhariarabdanterjemahanlengkap.Audioplayer_1584413498_249c96d0c1.PlaylistManager", 0)
                .edit().putString("STATUS", status).commit();
    }
}
