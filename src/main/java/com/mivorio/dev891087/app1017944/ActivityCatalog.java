/*
 * Maps screen class names to analytics ids and ids back to titles through two parallel string
 * arrays, so an id stays valid only while both arrays keep the same order.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;

/**
 * Screen ids for analytics: a screen's id is its index in the dashboard's activity_000_classes,
 * its name the title at that index of activity_000_titles.
 */
public class ActivityCatalog {

    /**
     * The index of the class name, or -1 when the dashboard does not list it.
     */
    public static int getId(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Exact, case-sensitive match; a null className matches nothing and gives -1.
            if (classes[i].equals(className))
                return i;
        }
        return -1;
    }

    /**
     * The title of the screen with that id, or "" for an unknown id.
     */
    public static String getName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Negative or too large ids, such as the -1 from getId, give "".
        return id >= 0 && id < titles.length ? titles[id] : "";
    }
}
