package com.pelverel.greendaylagu;

import android.os.Environment;

/**
 * The audio cache's settings.
 */
public class CacheSettings {

    /**
     * True when external storage, which holds the downloaded audio, is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
