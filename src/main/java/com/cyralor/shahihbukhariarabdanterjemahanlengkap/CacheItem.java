/*
 * A plain mutable record with no locking of its own; AudioCacheMap reads and writes its fields
 * under the map's lock.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

/**
 * One cached audio file, keyed by its URL.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String fileId;
    public String filePath = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean pinned;

    CacheItem(String fileId) {
        this.fileId = fileId;
    }

    public static CacheItem empty() {
        // A fresh item on each call and in no map, so changes made to it are kept nowhere.
        return new CacheItem("");
    }
}
