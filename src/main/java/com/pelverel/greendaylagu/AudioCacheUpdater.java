/*
 * Applies one finished download to a named cache, whether or not that cache is loaded, and saves
 * it at once. The map comes from AudioCacheService, else the private file, else a new one; the
 * entry's path, saved mark and state are set, the whole map is written back, and a local broadcast
 * reports the outcome.
 */
package com.pelverel.greendaylagu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pelverel.greendaylagu.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that belongs to a cache other than the current one (SET_DOWNLOADED): marks
 * entry KEY of cache AUDIO_CACHE_FILENAME downloaded at PATH, saves that cache and broadcasts
 * SAVED with the request's extras, or ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.pelverel.greendaylagu.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent broadcast;

        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so any status listener on it hears about
            // DOWNLOADED; a map read from the file or created here has none.
            if (map == null && file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } else if (map == null) {
                map = new AudioCacheMap(null);
            }

            // Path and saved mark are set before the status, so a listener called from setStatus
            // sees a complete entry.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.markSaved(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);

            // MODE_PRIVATE rewrites the whole file with every entry, not only KEY.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }

            broadcast = new Intent("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.SAVED");
            // SAVED echoes all the request's extras; ERROR carries only the KEY.
            broadcast.putExtras(intent.getExtras());
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent("com.pelverel.greendaylagu.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra(EXTRA + "KEY", key);
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
