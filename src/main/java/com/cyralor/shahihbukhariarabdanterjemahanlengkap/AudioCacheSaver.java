/*
 * Writes a registered map back to its file while in the foreground, and answers with one broadcast
 * ending in SAVED, ERROR or CANCELLED.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification();
        String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // Cancel is checked only before writing. A map that findCache does not return, or a failed
        // write, ends as ERROR.
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheSaver.broadcast." + result, intent));
        // true also removes the notification shown at the start.
        stopForeground(true);
    }
}
