/*
 * Finds the string resource that names the app and resolves it, so callers can keep the id and
 * load the text later.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;

/**
 * The app's name, e.g. for "Listening to …" texts.
 */
public class AppNameHelper {

    /**
     * The string resource that names the app: the application label, else app_name.
     */
    public static int getNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is not a string resource.
        return resId != 0 ? resId : R.string.app_name;
    }

    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
