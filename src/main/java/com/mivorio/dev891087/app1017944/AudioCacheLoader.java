/*
 * Runs one load per request on the IntentService worker: it checks the FILENAME extra, reads the
 * app-private index file into a fresh map, and registers that map with AudioCacheService only
 * after the whole file has been read. Every non-null request ends in one local broadcast, whose
 * action suffix names the outcome.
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
 * Reads the cache index file FILENAME (an app-private file) into a new AudioCacheMap, registers it
 * with AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * request's extras (FILENAME, MERGE_AND_DELETE) are echoed in every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
        if ((filename == null) || (filename.length() == 0)) {
            broadcast("ERROR", intent);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        // The map has no delete callback, so entries dropped for capacity while reading still lose
        // their files but are reported to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            map.read(in);
        } catch (IOException e) {
            // A partly read map is discarded here and nothing is registered.
            broadcast("ERROR", intent);
            return;
        } finally {
            if (in != null)
                try { in.close(); } catch (IOException e) { }
        }
        AudioCacheService.putCacheMap(filename, map);
        broadcast("LOADED", intent);
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the extras lets the receiver tell which file was meant, and whether
        // MERGE_AND_DELETE was asked, without keeping its own state.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
