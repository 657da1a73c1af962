/*
 * Rebuilds a stored AudioCacheMap on the IntentService worker thread, one intent at a time, and
 * announces the outcome by a local broadcast whose action ends in the chosen result word.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map in the app's private file FILENAME into a new map, registers it with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED; a missing file answers
 * FILE_NOT_FOUND, a bad one ERROR. Each result has the FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.pelverel.greendaylagu.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;

        // Resolved inside the app's private files directory, the same place openFileOutput writes
        // to in AudioCacheSaver.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    // The map is registered before LOADED: the service looks it up then.
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
                } finally {
                    in.close();
                }
                result = "LOADED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.pelverel.greendaylagu.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Only echoed back, false when absent; this service does nothing else with it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
