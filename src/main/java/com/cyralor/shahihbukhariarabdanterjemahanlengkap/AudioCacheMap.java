/*
 * Keeps the per-URL cache items in an access-ordered LinkedHashMap capped at maxSize, and writes
 * them to and reads them from a tab-separated text file. Workers and the service change items
 * through small locked setters that create the entry when it is missing. setState reports real
 * changes to statusListener after leaving the lock. Eviction deletes the evicted item's file and
 * tells mapListener. save and load share one line format, so a map written by one worker can be
 * read back by another.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio items keyed by fileId. Every method locks the map, so the service's main thread
 * and the workers' threads can share it. Past maxSize entries the least recently used one is
 * dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * onDelete runs inside the map's lock, during the put that caused the eviction; deleted is the
     * result of File.delete.
     */
    public interface CacheMapListener {
        void onDelete(String fileId, String filePath, boolean deleted);
    }

    /**
     * Built once, when the class is first used, with no delete listener, so files it evicts are
     * deleted without any report.
     */
    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * volatile because setState reads it outside the lock; it is copied to a local so the null
     * check and the call see the same listener.
     */
    volatile StatusListener statusListener;
    volatile CacheMapListener mapListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheMapListener listener) {
        mapListener = listener;
        // In access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxSize 2: put a, put b, getItem(a), then put c gives size 3, so the eldest
                // entry, b, is dropped and its file deleted. get counts as a use but containsKey
                // does not.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        File file = new File(item.filePath);
        // An item with no path yet, or whose file is already gone, is dropped with no callback.
        if ((item.filePath.length() > 0) && (file.exists())) {
            boolean deleted = file.delete();
            CacheMapListener listener = mapListener;
            if (listener != null) {
                listener.onDelete(item.fileId, item.filePath, deleted);
            }
        }
    }

    // The entry for fileId, created when missing
    private CacheItem entry(String fileId) {
        CacheItem item = items.get(fileId);
        if (item == null) {
            item = new CacheItem(fileId);
            items.put(fileId, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String fileId) {
        CacheItem item = items.get(fileId);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String fileId) {
        return items.containsKey(fileId);
    }

    // The item's file is held
    public synchronized boolean isCached(String fileId) {
        CacheItem item = items.get(fileId);
        return (item != null) && (item.pinned);
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyralor.shahihbukhariarabdanterjemahanlengkap/files/audio").getAbsolutePath();
    }

    public String createFilePath(String fileId) {
        // nameUUIDFromBytes gives the same name for the same fileId every time, so one URL always
        // maps to one file in the cache directory.
        String name = UUID.nameUUIDFromBytes(fileId.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setFilePath(String fileId, String filePath) {
        entry(fileId).filePath = filePath;
    }

    public synchronized String getFilePath(String fileId) {
        CacheItem item = items.get(fileId);
        return (item != null) ? item.filePath : "";
    }

    public synchronized String getFileKey(String filePath) {
        for (CacheItem item : items.values()) {
            // The first match in least-recently-used order wins, and items without a path never
            // match.
            if ((item.filePath.length() > 0) && (item.filePath.equals(filePath))) {
                return item.fileId;
            }
        }
        return "";
    }

    public void setState(String fileId, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(fileId);
            // Compared under the lock but reported after it, so the listener may call back into
            // the map; setting the same state twice notifies once.
            changed = (item.state != state);
            item.state = state;
        }
        StatusListener listener = statusListener;
        if ((changed) && (listener != null)) {
            listener.onStatusChanged(fileId, state);
        }
    }

    public synchronized void setPinned(String fileId, boolean pinned) {
        entry(fileId).pinned = pinned;
    }

    public synchronized void setProgress(String fileId, int progress) {
        entry(fileId).progress = progress;
    }

    public void setProgressState(String fileId, int progress, CacheItem.CacheState state) {
        // The two steps take the lock separately, so another thread may see the new progress
        // together with the old state.
        setProgress(fileId, progress);
        setState(fileId, state);
    }

    // The other map's entries are the newer and replace this map's
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> newer;
        synchronized (other) {
            // Copied under other's lock, then put under this one, so the two locks are never held
            // together. The CacheItem objects are shared rather than copied, so each map sees the
            // other's changes to them, and the puts may evict past maxSize.
            newer = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : newer) {
                items.put(item.fileId, item);
            }
        }
    }

    // A cache file holds a line an item: key, file path, state and pinned, split by tabs
    synchronized void save(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Lines come out in access order, least recent first. progress is not written, so a
            // loaded item starts at 0. A line reads as key, path, DOWNLOADED and true joined by
            // tabs.
            for (CacheItem item : items.values()) {
                out.write(item.fileId + "\t" + item.filePath + "\t" + item.state.name() + "\t"
                        + item.pinned + "\n");
            }
        }
    }

    synchronized void load(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in a tab still has 4
                // fields rather than 3.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.filePath = fields[1];
                try {
                    item.state = CacheItem.CacheState.valueOf(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache state: " + line, e);
                }
                item.pinned = Boolean.parseBoolean(fields[3]);
                // Loaded items replace items with the same key and the others stay. A bad line
                // throws after the earlier lines are already in.
                items.put(item.fileId, item);
            }
        }
    }
}
