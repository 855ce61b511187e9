/*
 * Loads a saved cache file into memory on the worker thread and answers with one broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. The map that findCache returns for
 * the file is filled in place. When findCache returns none, a new map of the default size is
 * handed to registerCache before loading, and only when the file exists.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into the map registered under that
 * name, registering a new map when none is.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCache(filename, map);
            }
            try {
                map.load(file);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Checked after the load, so a destroy during loading turns any result, even LOADED, into
        // CANCELLED, while the map keeps whatever was read.
        if (destroyed) {
            result = "CANCELLED";
        }
        send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.AudioCacheLoader.broadcast." + result, intent));
    }
}
