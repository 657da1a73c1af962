package com.pelverel.greendaylagu;

import com.pelverel.greendaylagu.CacheItem.CacheState;

/**
 * Told of every status change in an {@link AudioCacheMap}, possibly on a background thread.
 */
public interface StatusListener {

    void onStatusChanged(String fromUri, CacheState status);
}
