/*
 * Holds an activity and an intent until run() starts that intent from that activity; running it
 * twice starts it twice.
 */
package com.mivorio.dev891087.app1017944;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
