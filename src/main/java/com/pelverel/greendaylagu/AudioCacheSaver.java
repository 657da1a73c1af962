/*
 * Persists a live AudioCacheMap to disk on the IntentService worker thread and reports the outcome
 * by local broadcast. Each start first puts the service in the foreground, then queues the intent
 * for onHandleIntent.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (see {@link AudioCacheService#putCacheMap}) to
 * the app's private file of that name, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.pelverel.greendaylagu.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays ERROR unless the write completes; an unregistered FILENAME also ends as ERROR
        // without touching the file.
        String result = "ERROR";

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the file's earlier content rather than appending to it.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    // writeTo works from a snapshot, so the map can keep changing during the
                    // write.
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                // Reached only when open, write and close all succeed; an IOException from any of
                // them skips it.
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.pelverel.greendaylagu.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
