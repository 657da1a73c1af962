/*
 * Fixed answers for the cache options, plus a check on external storage.
 */
package com.pelverel.greendaylagu;

import android.os.Environment;

/**
 * The audio cache's settings.
 */
public class CacheSettings {

    /**
     * The app has no setting for it: the cache is always kept.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * The app has no setting for it: queued items are not downloaded by themselves.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /**
     * True when external storage, which holds the downloaded audio, is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED means mounted read-write; a read-only mount reports another state, so it
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
