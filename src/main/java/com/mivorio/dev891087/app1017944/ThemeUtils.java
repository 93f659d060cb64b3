/*
 * Reads activity themes from the package manager and resolves theme attributes. It does this
 * either by building a fresh Theme from a resource id or by reading a given context's theme.
 * appContext is static state set only by getThemeForActivity, so resolveAttribute returns 0 until
 * that has run at least once.
 */
package com.mivorio.dev891087.app1017944;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups. resolveAttribute reads with the application context that getThemeForActivity
 * was last handed.
 */
public class ThemeUtils {

    private static Context appContext;

    /** The theme the manifest gives the activity (or the application's); 0 if none. */
    public static int getThemeForActivity(Context context, String className) {
        // Stored before the lookup, so resolveAttribute works even when the activity is not found.
        appContext = context.getApplicationContext();
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown class falls back to the application-wide theme, which may itself be 0.
            return context.getApplicationInfo().theme;
        }
    }

    /** The value of attr in the theme: a resource id, or the plain data; 0 if unresolved. */
    public static int resolveAttribute(int themeResId, int attr) {
        if (appContext == null || themeResId == 0) {
            return 0;
        }
        // A new Theme for each call, with the style applied with force, so no earlier call leaves
        // anything behind.
        Resources.Theme theme = appContext.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final value.
        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A reference yields its resource id, for example a color resource. An inline value, such
        // as a literal color, yields its raw data.
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    /** The resource id attr refers to in the context's theme; 0 if unresolved. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // -1, the int for opaque white, is returned when the theme has no color for the attribute.
        // recycle releases the TypedArray afterwards.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
