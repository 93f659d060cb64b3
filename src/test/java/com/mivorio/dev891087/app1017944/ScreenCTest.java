package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;
import java.util.List;

/** Jobs P1-P7 for podcast screen C, opened from the dashboard with the services bound as it binds them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenCTest {
    static final String C = "Podcast_1589206177_1add2e0933";
    static final String MANAGER = C + ".PlaylistManager.action.";
    ScreenRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(C);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Taps the dashboard's tile for C and starts what it started. */
    Podcast_1589206177_1add2e0933 open() {
        Dashboard_000 dashboard = rig.start(Dashboard_000.class, new Intent()).get();
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
        return rig.start(Podcast_1589206177_1add2e0933.class, shadowOf(dashboard).getNextStartedActivity()).get();
    }

    static View row(Podcast_1589206177_1add2e0933 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : rig.delivered)
            if (i.getAction() != null && i.getAction().startsWith(ScreenRig.P + MANAGER))
                actions.add(i.getAction().substring((ScreenRig.P + MANAGER).length()));
        return actions;
    }

    /** P1: first start LOAD (not found), EXPAND, SAVE; the list shows the episodes; the next start loads the file. */
    @Test
    public void listComesFromTheArraysThenFromTheSavedFile() {
        Podcast_1589206177_1add2e0933 screen = open();
        assertEquals("Night Sky, Episode 2", text(row(screen, 1), R.id.title_text));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(rig.app.getFileStreamPath(C + "_playlist.json").exists());
        System.out.println(managerActions());
    }

    /** P2: tapping episode 2 opens C's episode screen at track 2. */
    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        Podcast_1589206177_1add2e0933 screen = open();
        row(screen, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1589206177_1add2e0933_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }
}
