/*
 * Robolectric tests for Dashboard_000. One checks the toolbar title and that each RecyclerView
 * tile shows the matching entry of activity_000_titles. The other checks that tapping tile 2
 * starts the class at index 2 of activity_000_classes, and that a stale click or an out-of-range
 * click starts nothing.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fixes the screen at 480 by 800 dp. Both tests need every tile laid out at once, because they
 * count children and look up view holders by position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class DashboardTest {

    /** The launcher screen shows its toolbar title and one tile per podcast title. */
    @Test
    public void startShowsTitleAndOneTilePerPodcast() {
        // setup() takes the activity through create, start, resume and visible, so the
        // RecyclerView has laid out its items before the checks.
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        assertEquals(activity.getString(R.string.Dashboard_000_activity_title), activity.toolbar.getTitle().toString());

        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition returns null for a position that is not laid out,
            // which would make this line throw.
            View tile = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.item_title)).getText().toString());
        }
    }

    /** Tile N, titled as the screen it opens, opens the class at index N of activity_000_classes; past the end or during a list update, nothing. */
    @Test
    public void tappingATileStartsItsScreen() {
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);

        View tile = recycler.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(activity.getString(R.string.Podcast_1589206177_1add2e0933_activity_title), ((TextView) tile.findViewById(R.id.item_title)).getText().toString());
        tile.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started component's class name must be the string at the same index as the tapped
        // tile.
        assertEquals(classNames[2], started.getComponent().getClassName());

        // a tap while the list updates, before the tile has its position again: nothing
        recycler.getAdapter().notifyDataSetChanged();
        tile.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Calls the click handler directly with the array length for both int arguments, one past
        // the last valid index.
        activity.onItemClick(null, classNames.length, classNames.length, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
