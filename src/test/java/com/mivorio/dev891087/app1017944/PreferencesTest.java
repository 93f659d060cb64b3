/*
 * Drives the settings activity under Robolectric as a user would: it finds the row of the
 * play_mode list preference, clicks it to open the choice dialog, and picks the second entry. It
 * then checks that the stored play mode changed. With no choice saved, getPlayMode starts at
 * STREAM.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** The settings screen shows its title in its action bar; choosing "Download first" in the settings screen makes getPlayMode return DOWNLOAD. */
    @Test
    @SuppressWarnings("deprecation")
    public void choosingDownloadFirstSetsPlayMode() {
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals("Settings", activity.getActionBar().getTitle().toString());
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListPreference playMode = (ListPreference) activity.findPreference("play_mode");
        // Walks the root adapter until it reaches the row holding play_mode. The click position
        // adds the list's header count, because the ListView counts header views before adapter
        // rows.
        int row = 0;
        while (screen.getRootAdapter().getItem(row) != playMode) row++;
        ListView list = activity.getListView();
        list.performItemClick(null, row + list.getHeaderViewsCount(), row);
        // Runs the queued main-looper work so that the choice dialog is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, which must map to DOWNLOAD; choosing it must also close
        // the dialog.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, dialog.isShowing());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }
}
