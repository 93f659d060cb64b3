/*
 * Shows the settings screen built from the podcast_preferences XML resource, and offers a static
 * reader that turns the stored play-mode name back into a PlayerType.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: play mode (stream, or download first) and auto-download on Wi-Fi.
 * Both live in the default SharedPreferences (keys below), where NetworkChecker also reads
 * auto_download.
 */
public class PodcastPreferences extends PreferenceActivity {

    public static final String KEY_PLAY_MODE = "play_mode";
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";

    /**
     * The deprecation warning is suppressed for addPreferencesFromResource, which
     * PreferenceActivity still provides.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The chosen play mode; STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayMode(Context context) {
        // The default is STREAM's own name, so a missing key parses straight to STREAM;
        // SharedPreferences.getString throws ClassCastException if the key holds a non-string
        // value.
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayerType.STREAM.name());
        try {
            // valueOf accepts only an exact, case-sensitive constant name, so any other stored
            // text throws and is mapped to STREAM below.
            return PlayerType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
