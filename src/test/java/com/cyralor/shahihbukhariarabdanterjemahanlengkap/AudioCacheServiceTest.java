/*
 * Tests AudioCacheService through the instance its binder returns. It covers item state, progress
 * and pinning, the file path each queued download gets in the cache folder, deletion of a cached
 * file, and eviction from a full map. Items are keyed by their URL. Changes go out as local
 * broadcasts such as STATUS_CHANGE and DELETED, which carry the URL and, for deletions, the file
 * path. These reach the recorded lists only when the main looper runs, so each test idles or polls
 * before checking them.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.EXTRA;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.PREFIX;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.actions;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.idle;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.idleUntil;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.record;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.startCacheService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    // A file at the item's cache path, as a finished download leaves it
    private static File writeCachedFile(AudioCacheService service, String fileId) throws Exception {
        // This works only after enqueueDownload has given the item a path: for an item with no
        // entry, getFilePath returns an empty string.
        File file = new File(service.getFilePath(fileId));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void startAndBindHandBackTheRunningService() {
        Intent start = new Intent(PREFIX + "AudioCache.action.START");
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // The binder returns the very service instance that the START command created.
        assertSame(controller.get(), ((ServiceBinder<?>) controller.get().onBind(start)).getService());
    }

    @Test
    public void itemsAreSetAndQueriedThroughTheBoundService() {
        AudioCacheService service = startCacheService();
        List<Intent> changes = record("STATUS_CHANGE");
        String id = "http://localhost/track.mp3";

        assertFalse(service.hasEntry(id));
        assertEquals("", service.getFilePath(id));
        service.setState(id, CacheItem.CacheState.DOWNLOADING);
        service.setState(id, CacheItem.CacheState.DOWNLOADING);
        // Progress and state are set in one call, which gives one DOWNLOADED broadcast; the entry
        // now exists, yet isCached stays false until the item is pinned.
        service.setProgressState(id, 40, CacheItem.CacheState.DOWNLOADED);
        assertTrue(service.hasEntry(id));
        assertFalse(service.isCached(id));
        service.setPinned(id, true);
        assertTrue(service.isCached(id));
        assertEquals(40, service.getItem(id).progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(id).state);
        // An id with no entry still yields an item, in state READY, rather than null.
        assertEquals(CacheItem.CacheState.READY, service.getItem("other").state);

        idle();
        // A state set again unchanged sends nothing
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(id, changes.get(1).getStringExtra(EXTRA + "FILE"));

        // A queued download gives the item a path of its own in the cache folder
        assertTrue(service.enqueueDownload("http://localhost/other.mp3"));
        String path = service.getFilePath("http://localhost/other.mp3");
        assertTrue(path.startsWith(service.getCacheDirectory()));
        // getFileKey maps a cache path back to the URL it was made for; an empty path maps to an
        // empty key.
        assertEquals("http://localhost/other.mp3", service.getFileKey(path));
        assertEquals("", service.getFileKey(""));
    }

    @Test
    public void deleteRemovesTheCachedFileAndUnpinsTheItem() throws Exception {
        AudioCacheService service = startCacheService();
        String id = "http://localhost/delete.mp3";
        service.enqueueDownload(id);
        File file = writeCachedFile(service, id);
        service.setPinned(id, true);
        List<Intent> deleted = record("DELETED");

        // Not cached: nothing to delete
        assertFalse(service.deleteCached("http://localhost/none.mp3"));
        // DELETE names the item by its URL in FROM_URI. The work finishes outside this call, so
        // the test polls until the DELETED broadcast arrives.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", id), 0, 2);
        idleUntil(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(id));
        assertEquals(id, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // TO_PATH carries the removed file, which is the same path getFilePath gave before the
        // deletion.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        AudioCacheService service = startCacheService();
        // A map sized for two entries is registered under small.cache, and setCurrentFile then
        // makes it the map the service uses.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(2, null));
        service.setCurrentFile("small.cache", false);
        List<Intent> events = record("DELETED", "ERROR");

        service.enqueueDownload("http://localhost/1.mp3");
        File oldest = writeCachedFile(service, "http://localhost/1.mp3");
        service.enqueueDownload("http://localhost/2.mp3");
        // The third download overflows the two-entry map, so the oldest entry, 1.mp3, is dropped
        // and its file on disk deleted, with one DELETED broadcast and no ERROR.
        service.enqueueDownload("http://localhost/3.mp3");
        idle();

        assertFalse(oldest.exists());
        assertFalse(service.hasEntry("http://localhost/1.mp3"));
        assertTrue(service.hasEntry("http://localhost/3.mp3"));
        assertEquals(Arrays.asList("DELETED"), actions(events));
        assertEquals("http://localhost/1.mp3", events.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
