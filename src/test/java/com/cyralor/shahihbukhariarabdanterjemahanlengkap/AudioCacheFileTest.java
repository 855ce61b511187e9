/*
 * Tests that AudioCacheService writes its item map to a named file, loads it back, and merges a
 * second file into the current one. Requests given to onStartCommand are passed on as started
 * services. Robolectric keeps those queued until runStartedServices or runNextStartedService runs
 * them, so every check on a file or a broadcast comes after one of those calls. The merge test
 * instead drives AudioCacheLoader directly and polls until the merged file has been removed.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.EXTRA;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.PREFIX;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.actions;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.context;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.idleUntil;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.record;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.runNextStartedService;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.runStartedServices;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.startCacheService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest {

    // A cache file as AudioCacheSaver writes it, holding one pinned item
    private static File writeCacheFile(String filename, String fileId) throws Exception {
        // The item is pinned because pinning, not the DOWNLOADED state, is what makes isCached
        // report it after a load; the saving test shows that a pinned QUEUED item counts too.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setFilePath(fileId, "/audio/" + fileId);
        map.setPinned(fileId, true);
        map.setState(fileId, CacheItem.CacheState.DOWNLOADED);
        // getFileStreamPath resolves a bare name inside the app's files folder, where the service
        // also looks when it is handed only that name, so the test and the service share the file.
        File file = context().getFileStreamPath(filename);
        map.save(file);
        return file;
    }

    /**
     * An empty filename, as in the LOAD_CACHE request below, makes the service use its current
     * file, which is why that LOADED broadcast names current.cache.
     */
    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "AudioCache.action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveWritesTheMapOnlyWhenAskedOrChanged() throws Exception {
        AudioCacheService service = startCacheService();
        List<Intent> saved = record("SAVED");
        service.setState("saved-item", CacheItem.CacheState.QUEUED);
        service.setPinned("saved-item", true);

        service.onStartCommand(action("SAVE_CACHE", "saved.cache"), 0, 2);
        runStartedServices();
        assertEquals(1, saved.size());
        // A separate map reads the file back, so these checks cover what reached disk rather than
        // the service's memory.
        AudioCacheMap read = new AudioCacheMap(4, null);
        read.load(context().getFileStreamPath("saved.cache"));
        assertTrue(read.isCached("saved-item"));
        assertEquals(CacheItem.CacheState.QUEUED, read.getItem("saved-item").state);

        // Nothing has changed since the save above, so with ONLY_IF_CHANGED no service is started
        // at all and no second SAVED broadcast follows.
        service.onStartCommand(action("SAVE_CACHE", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertFalse(runNextStartedService());
        assertEquals(1, saved.size());
    }

    @Test
    public void setCurrentFileLoadsItAndLoadCacheReloads() throws Exception {
        AudioCacheService service = startCacheService();
        List<Intent> events = record("LOADED", "ERROR");
        writeCacheFile("current.cache", "first");

        service.setCurrentFile("current.cache", false);
        runStartedServices();
        assertTrue(service.isCached("first"));
        assertEquals("/audio/first", service.getFilePath("first"));

        writeCacheFile("current.cache", "second");
        service.onStartCommand(action("LOAD_CACHE", ""), 0, 2);
        runStartedServices();
        assertTrue(service.isCached("second"));

        // A file that was never written gives an ERROR broadcast instead of LOADED.
        service.setCurrentFile("absent.cache", false);
        runStartedServices();
        assertEquals(Arrays.asList("LOADED", "LOADED", "ERROR"), actions(events));
        assertEquals("current.cache", events.get(1).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteTakesAnotherFileIntoTheCurrentOne() throws Exception {
        AudioCacheService service = startCacheService();
        service.setCurrentFile("main.cache", false);
        runStartedServices();
        // This is set after main.cache becomes current, so the later hasEntry check shows that the
        // merge keeps entries already in memory.
        service.setState("current-item", CacheItem.CacheState.QUEUED);
        File other = writeCacheFile("other.cache", "other-item");
        List<Intent> loaded = record("LOADED");

        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(context(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().handleIntent();
        // handleIntent returns before the other file is deleted, so the test idles and polls until
        // the file is gone.
        idleUntil(() -> !other.exists());

        assertTrue(service.isCached("other-item"));
        assertTrue(service.hasEntry("current-item"));
        // After the merge, the merged file's map is not registered under its own name; its item
        // now lives in main.cache's map.
        assertNull(AudioCacheService.findCache("other.cache"));
        assertTrue(AudioCacheService.findCache("main.cache").isCached("other-item"));
        assertEquals("other.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
