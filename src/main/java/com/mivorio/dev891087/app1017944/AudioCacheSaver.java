/*
 * Persists a registered cache map on the IntentService worker: onHandleIntent looks the map up by
 * FILENAME, save writes it through a temporary file, and one local broadcast reports SAVED or
 * ERROR. AudioCacheUpdater also uses save and startForegroundNotification.
 */
package com.mivorio.dev891087.app1017944;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.putCacheMap) to the
 * app-private file of that name and broadcasts SAVED, or ERROR, with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
    }

    /** Started with startForegroundService, so it shows a quiet notification while it works. */
    static void startForegroundNotification(Service service) {
        // From Android O, a service started with startForegroundService must call startForeground
        // soon after it starts, so the notification is posted only there; it uses the
        // "audio_cache" channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // No registered map, e.g. for an unknown FILENAME, is reported as ERROR and the file is
        // left untouched.
        boolean saved = (map != null) && save(this, filename, map);
        Intent result = new Intent("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"))
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Writes map to a temporary file and renames it over the index file. */
    static boolean save(Context context, String filename, AudioCacheMap map) {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            map.write(out);
            // Closing before the rename flushes the buffered data into the temporary file;
            // clearing out keeps the finally block from closing it a second time.
            out.close();
            out = null;
            // The old index stays whole until the rename, so a failed write leaves no half-written
            // index; false from renameTo counts as a failure.
            return temp.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null)
                try { out.close(); } catch (IOException e) { }
            // Removes a leftover temporary file after any failure; after a successful rename it no
            // longer exists.
            temp.delete();
        }
    }
}
