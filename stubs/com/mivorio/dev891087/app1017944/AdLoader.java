package com.mivorio.dev891087.app1017944;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: shows no ads. What is handed over to run after an interstitial
 * runs at once.
 */
public class AdLoader {

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void runAfterInterstitial(Activity activity, Runnable runnable) {
        runnable.run();
    }

    public static void onActivityRestart() {
    }
}
