package com.pelverel.greendaylagu;

/**
 * The audio cache as the screens hold it; {@link AudioCacheService} implements it.
 */
public interface CacheHelper {
}
