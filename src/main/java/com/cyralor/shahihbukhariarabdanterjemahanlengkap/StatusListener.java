/*
 * Called by AudioCacheMap.setState outside its lock, and only when a state changes.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

public interface StatusListener {
    void onStatusChanged(String fileId, CacheItem.CacheState status);
}
