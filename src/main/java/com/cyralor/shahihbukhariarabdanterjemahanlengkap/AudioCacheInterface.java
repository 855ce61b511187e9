/*
 * Declares what a bound client can do with the audio cache: look items up by fileId, map fileIds
 * to file paths and back, set progress, state and pin, and queue, start or delete downloads.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface AudioCacheInterface {
    CacheItem getItem(String fileId);

    boolean hasEntry(String fileId);

    boolean isCached(String fileId);

    String getCacheDirectory();

    String getFilePath(String fileId);

    String getFileKey(String filePath);

    boolean enqueueDownload(String fileId);

    boolean download(String fileId, boolean reset, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fileId);

    void setProgress(String id, int progress);

    void setProgressState(String id, int progress, CacheItem.CacheState state);

    void setState(String id, CacheItem.CacheState state);

    void setPinned(String fileId, boolean pinned);
}
