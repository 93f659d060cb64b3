package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Jobs P1-P7 (and D2's Up) for podcast screen A, started as the dashboard starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenATest {
    static final String A = "Podcast_1589190355_5a056f03d6";
    static final String PM = ScreenRig.P + A + ".PlaylistManager.action.";

    ScreenRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(A);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    Podcast_1589190355_5a056f03d6 open(Intent intent) {
        return rig.start(Podcast_1589190355_5a056f03d6.class, intent).get();
    }

    static View row(Podcast_1589190355_5a056f03d6 screen, int i) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** P1, P2: first start LOAD (not found) -> EXPAND -> SAVE; the next start loads the file; tapping row 2 opens its episode screen. */
    @Test
    public void p1p2_episodeListFromArraysThenFromFile() {
        ActivityController<Podcast_1589190355_5a056f03d6> first = rig.start(Podcast_1589190355_5a056f03d6.class, new Intent());
        Podcast_1589190355_5a056f03d6 screen = first.get();
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.LOAD"));
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND"));
        assertTrue(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND").getBooleanExtra(ScreenRig.P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        assertTrue(new File(rig.app.getFilesDir(), A + "_playlist.json").exists());
        String[] titles = rig.app.getResources().getStringArray(R.array.Podcast_1589190355_5a056f03d6_track_titles);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(screen, i), R.id.title_text));

        row(screen, 1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenRig.P + A + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // the next start: LOAD finds the file, no EXPAND
        first.pause().stop().destroy();
        rig.delivered.clear();
        screen = open(new Intent());
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.LOAD"));
        assertNull(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND"));
        assertEquals(titles[2], text(row(screen, 2), R.id.title_text));
    }
}
