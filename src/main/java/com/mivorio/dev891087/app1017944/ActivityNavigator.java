/*
 * Builds an explicit intent from a class name in this app's package and starts it from the given
 * context.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.content.Intent;

/** Starts a screen of this app by its class name. */
public class ActivityNavigator {
    public static void navigate(Context context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        context.startActivity(intent);
    }
}
