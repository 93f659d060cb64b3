/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered under AUDIO_CACHE_FILENAME,
 * or else reads the index file, records KEY's file path, cached flag and DOWNLOADED state, and
 * saves with AudioCacheSaver.save. One local broadcast that carries all the request's extras
 * reports the outcome.
 */
package com.mivorio.dev891087.app1017944;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService uses now: in its registered map if there is one, else in the
 * index file; then writes the file. Broadcasts SAVED (or ERROR) with the request's extras, so
 * KEY, PATH and the autoplay extras come back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares AudioCacheSaver's foreground notification and its id.
        AudioCacheSaver.startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.mivorio.dev891087.app1017944.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.PATH");
        boolean saved = false;
        // Filename and key must be non-empty; PATH may be null and is then stored as "".
        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)) {
            // A registered map is changed in place, so everyone holding it sees the update.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = read(filename);
            if (map != null) {
                map.setFilePath(key, path);
                map.setCached(key, true);
                // Status is set last, so a change listener on a registered map sees DOWNLOADED
                // only after the path and the cached flag are set.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                saved = AudioCacheSaver.save(this, filename, map);
            }
        }
        Intent result = new Intent("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"))
            .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The index in the file, an empty one when there is no file, null when it cannot be read. */
    private AudioCacheMap read(String filename) {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        File file = getFileStreamPath(filename);
        // A missing file yields an empty map, so the first download creates the index.
        if (!file.exists())
            return map;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            map.read(in);
            return map;
        } catch (IOException e) {
            // Null makes the caller skip the save, so an unreadable index file is left as it is
            // rather than replaced.
            return null;
        } finally {
            if (in != null)
                try { in.close(); } catch (IOException e) { }
        }
    }
}
