/*
 * Only a static factory: the private constructor blocks instances, and each newMap call returns a
 * separate, empty ConcurrentHashMap, which refuses null keys and values.
 */
package com.mivorio.dev891087.app1017944;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes AudioService's playlist cache: playlists by id. The playlist managers fill it from their
 * worker threads while the service reads it on the main thread, so the map is a concurrent one.
 */
final class PlaylistRegistry {

    private PlaylistRegistry() {
    }

    static Map<String, Playlist> newMap() {
        return new ConcurrentHashMap<String, Playlist>();
    }
}
