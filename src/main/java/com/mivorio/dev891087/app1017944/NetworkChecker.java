/*
 * Answers connectivity and storage questions for the rest of the app. init() stores the
 * application context in a volatile static field so that the no-argument checks can read it from
 * any thread. Each network check goes through getActiveNetworkInfo(), which yields null when there
 * is no context or no connectivity service, and that null reads as false.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Network, Wi-Fi, auto-download and storage checks. The no-argument methods use the application
 * context that the app's components hand over with init(Context); before that they answer false.
 */
public final class NetworkChecker {

    private static volatile Context appContext;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so the static field holds
        // no Activity; a null argument leaves any earlier context in place.
        if (context != null)
            appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null)
            return null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo(appContext);
        return (info != null) && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isOnWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isOnWifi() {
        return isOnWifi(appContext);
    }

    /** The "auto_download" preference (default false), which downloads on Wi-Fi only. */
    public static boolean isAutoDownloadEnabled() {
        Context context = appContext;
        // All three must hold: a context, the preference switched on, and a connected Wi-Fi
        // network.
        return (context != null)
            && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", false)
            && isOnWifi(context);
    }

    /** External storage is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
