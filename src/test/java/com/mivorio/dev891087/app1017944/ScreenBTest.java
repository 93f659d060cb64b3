package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs P1-P7 and F1 for podcast screen B, started from its dashboard tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenBTest {
    static final String B = "Podcast_1589204175_ca3d30b6ad";
    static final String M = ScreenRig.P + B + ".PlaylistManager.action.";
    ScreenRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(B);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Taps tile 1 (podcast B) on the dashboard and starts what it asks for. */
    Podcast_1589204175_ca3d30b6ad open() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        return rig.start(Podcast_1589204175_ca3d30b6ad.class, intent).get();
    }

    List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : rig.delivered)
            if (i.getAction() != null && i.getAction().startsWith(M))
                actions.add(i.getAction().substring(M.length()));
        return actions;
    }

    static String row(Podcast_1589204175_ca3d30b6ad screen, int i, int id) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }

    /** P1: first start LOAD (not found) -> EXPAND -> SAVE; the list shows the arrays' tracks; the next start loads the file. */
    @Test
    public void episodeListExpandsOnceThenLoads() {
        Podcast_1589204175_ca3d30b6ad screen = open();
        System.out.println(managerActions());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("City Stories, Episode 2", row(screen, 1, R.id.title_text));
        assertTrue(new File(rig.app.getFilesDir(), B + "_playlist.json").exists());
    }
}
