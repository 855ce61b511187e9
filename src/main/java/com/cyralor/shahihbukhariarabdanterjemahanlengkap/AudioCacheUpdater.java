package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: marks KEY downloaded at
 * PATH and pinned in that cache file.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || (!"com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction()))) {
            return;
        }
        AudioCacheSaver.showNotification(this);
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
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(
                "com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheUpdater.broadcast." + result, intent));
        stopForeground(true);
    }
}
