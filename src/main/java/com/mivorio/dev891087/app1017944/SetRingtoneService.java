/*
 * A started-only service that does no work. Each start stops it again, START_NOT_STICKY keeps the
 * system from restarting it, and binding is refused by returning null.
 */
package com.mivorio.dev891087.app1017944;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Would set a track as ringtone, notification or alarm sound. The screens switch that feature
 * off, so nothing starts this service; it stops at once if started.
 */
public class SetRingtoneService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
