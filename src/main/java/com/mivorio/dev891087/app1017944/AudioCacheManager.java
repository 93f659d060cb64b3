/*
 * Lets episode lists read an episode's saved position and download state by its key.
 */
package com.mivorio.dev891087.app1017944;

/**
 * Read access to the download cache (AudioCacheService), as the episode lists use it.
 */
public interface AudioCacheManager {
    /** The saved position in ms, -1 when none. */
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
