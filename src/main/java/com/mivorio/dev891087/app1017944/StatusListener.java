/*
 * A single-method callback receiving an entry's fromUri and its new CacheItem.CacheState.
 */
package com.mivorio.dev891087.app1017944;

/**
 * Told about every status change of an entry in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
