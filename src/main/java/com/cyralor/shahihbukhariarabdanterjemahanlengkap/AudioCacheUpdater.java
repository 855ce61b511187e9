/*
 * Marks one key as downloaded and pinned at PATH in a given cache file, then saves that file,
 * answering SAVED, ERROR or CANCELLED. A map that findCache returns for the file is changed in
 * place. Otherwise a new, unregistered map is filled from the file when the file exists, then
 * changed and saved.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: marks KEY downloaded at
 * PATH and pinned in that cache file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            // Any other action ends here, with no broadcast and no foreground notification.
            return;
        }
        showNotification();
        String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.KEY");
        String result = "CANCELLED";
        if (!destroyed) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                map.setFilePath(key, intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.PATH"));
                map.setPinned(key, true);
                // State goes last, so a status listener on a registered map hears DOWNLOADED only
                // after the path and the pin are set.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Creates the file when it did not exist yet.
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast." + result, intent));
        stopForeground(true);
    }
}
